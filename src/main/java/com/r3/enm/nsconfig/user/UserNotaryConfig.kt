/*
 * Holds a user's notary settings and turns them into a runtime notary config. The notary is
 * identified either by a node info file or by an X500 name string, never both. Validation rules
 * passed to the base class check the identifier and the file. instantiate then wraps the path, the
 * parsed name and the validating flag.
 */
package com.r3.enm.nsconfig.user

import com.r3.enm.nsconfig.ConfigContext
import com.r3.enm.nsconfig.RuntimeConfigInstantiable
import com.r3.enm.nsconfig.ValidationRule
import com.r3.enm.nsconfig.runtime.InstantiatedRuntimeNotaryConfig
import com.r3.enm.nsconfig.runtime.PrimWrapper
import com.r3.enm.nsconfig.runtime.RuntimeNotaryConfig
import net.corda.core.identity.CordaX500Name
import net.corda.core.internal.exists
import java.nio.file.Path

/**
 * The first rule set checks the identifier, and the second checks that the file exists. A rule
 * that concerns an absent field returns true, so a null path or null name passes those checks.
 */
data class UserNotaryConfig(
        val notaryNodeInfoFile: Path? = null,
        val notaryX500Name: String? = null,
        val validating: Boolean) : RuntimeConfigInstantiable<RuntimeNotaryConfig>(
        setOf(
                ValidationRule(
                        """notary identifier""",
                        """- exactly one of notaryNodeInfoFile and notaryX500Name should be provided""",
                        {(notaryX500Name == null) != (notaryNodeInfoFile == null)})
                , ValidationRule(
                """notaryX500Name""",
                """- the name of the notary must be a valid X500 name""",
                {notaryX500Name?.let { try {
                    // Parsing is used only to decide whether the name is valid, and the parsed
                    // result is discarded.
                    CordaX500Name.parse(notaryX500Name)
                    true
                } catch (e: IllegalArgumentException) {
                    // An unparsable name fails this rule, which reports the error rather than
                    // throwing it.
                    false
                } } ?: true })),
        setOf(
                ValidationRule(
                        "notaryNodeInfoFile",
                        "- $notaryNodeInfoFile file does not exist",
                        { notaryNodeInfoFile?.exists() ?: true })
                )) {
    // Each of the three wrapped values can be null except validating.
    override fun instantiate(context: ConfigContext): RuntimeNotaryConfig {
        // The name is parsed again here, and a malformed string throws IllegalArgumentException
        // from this line. A null name gives a null, so with a path only, the name slot wraps null.
        val name: CordaX500Name? = this.notaryX500Name?.let { CordaX500Name.parse(it) }
        return InstantiatedRuntimeNotaryConfig(this,
                PrimWrapper.setTo(notaryNodeInfoFile),
                PrimWrapper.setTo(name),
                PrimWrapper.setTo(validating))
    }
}
