package com.r3.enm.nsconfig

import com.r3.enm.logging.LoggingContext
import com.typesafe.config.Config

/**
 * Parses a config block whose class is chosen by the block's content, such as its `type` key.
 */
interface ConfigParser<T : Any> {
    fun parse(config: Config, parentPath: String, ctx: LoggingContext): ParsingResult<out T>
}
