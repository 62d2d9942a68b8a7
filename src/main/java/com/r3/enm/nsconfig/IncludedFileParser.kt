/*
 * Wraps another ConfigIncluder, passing include requests to it and recording in missingFiles each
 * included file absent from disk. The wrapped includer comes from the constructor or withFallback;
 * without one, include calls throw NullIncluderException.
 */
package com.r3.enm.nsconfig

import com.typesafe.config.ConfigIncludeContext
import com.typesafe.config.ConfigIncluder
import com.typesafe.config.ConfigIncluderFile
import com.typesafe.config.ConfigObject

import java.io.File

/**
 * [ConfigIncluder] that stores list of included files that were missing.
 *
 * @param defaultIncluder [ConfigIncluder] that will be used for parsing of the included files.
 */
class IncludedFileParser(
        val missingFiles: MutableSet<File> = LinkedHashSet(),
        private val defaultIncluder: ConfigIncluder? = null
) : ConfigIncluder, ConfigIncluderFile {

    override fun include(context: ConfigIncludeContext?, what: String?): ConfigObject {
        return defaultIncluder?.include(context, what) ?:
                throw NullIncluderException()
    }

    override fun withFallback(fallback: ConfigIncluder?): ConfigIncluder {
       return if (defaultIncluder != null) {
           // Modification not needed.
           this
       } else {
           // The copy shares this missingFiles set, so misses found through it show here.
           IncludedFileParser(missingFiles, fallback)
       }
    }

    override fun includeFile(context: ConfigIncludeContext?, what: File?): ConfigObject {
        if (defaultIncluder is ConfigIncluderFile && what != null) {
            if (what.exists().not()) {
                // Recorded but still passed on; the wrapped includer decides what a missing file
                // means.
                missingFiles.add(what)
            }
            return defaultIncluder.includeFile(context, what)
        } else {
            // Other includers get the file path as a string.
            return defaultIncluder?.include(context, what.toString()) ?:
                    throw NullIncluderException()
        }
    }
}
