/*
 * Maps a user's shell settings to and from a JPA row in shell_config, holding directory paths as
 * strings. fromUserConfig builds an entity with no id from a possibly null UserShellConfig.
 * toUserShellConfig rebuilds the config by turning the stored strings back into paths. removeIds
 * returns a copy with the generated id cleared.
 */
package com.r3.enm.nspersistence.zoneservice

import com.r3.enm.nsconfig.user.UserShellConfig

import java.io.Serializable
import java.nio.file.Paths

import javax.persistence.Column
import javax.persistence.Entity
import javax.persistence.GeneratedValue
import javax.persistence.GenerationType
import javax.persistence.Id
import javax.persistence.Table

@Entity
@Table(name="shell_config")
data class ShellConfigEntity(
  @Id
  @GeneratedValue(strategy = GenerationType.SEQUENCE) val id: Long? = null,
  @Column(name = "commands_directory")
  val commandsDirectory: String?,
  @Column(name = "user_name")
  val user: String?,
  @Column(name = "shell_password")
  val password: String?,
  @Column(name = "port")
  val sshdPort: Int?,
  @Column(name = "ssh_host_key_directory")
  val sshHostKeyDirectory: String?,
  @Column(name = "local_shell")
  val localShell: Boolean?
): Serializable {
    companion object {
        /**
         * Returns null for a null input; otherwise id stays null so the sequence supplies one when
         * the row is persisted.
         */
        fun fromUserConfig(userConfig: UserShellConfig?): ShellConfigEntity? {
            return userConfig?.let {
                ShellConfigEntity(
                  commandsDirectory = it.commandsDirectory?.toString(),
                  user = it.user,
                  password = it.password,
                  sshdPort = it.sshdPort,
                  sshHostKeyDirectory = it.sshHostKeyDirectory?.toString(),
                  localShell = it.localShell
                )
            }
        }
    }
    fun toUserShellConfig(): UserShellConfig {
        // A null column skips Paths.get and stays null, so a missing directory round-trips as
        // null; a stored "cmds" becomes a relative Path.
        return UserShellConfig(commandsDirectory?.let { Paths.get(it) }, user, password, sshdPort, sshHostKeyDirectory?.let { Paths.get(it) }, localShell)
    }
    // Copy of this entity without its database id
    fun removeIds(): ShellConfigEntity {
        return copy(id = null)
    }
}
