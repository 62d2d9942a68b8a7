package com.r3.corda.networkmanage.common.cryptoservice.utimaco

/**
 * Object which is a singleton reference to a HashMap containing the Utimaco HSM error messages, loaded from the resources.
 */
object UtimacoHsmErrors {

    /**
     * Object containing the Utimaco HSM error messages.
     */
    val errors: Map<Int, String> by lazy {
        load()
    }

    /**
     * Constructs a HashMap of the Utimaco HSM error messages from their text-file representation in the resources.
     *
     * @return HashMap of HSM errors as given by Utimaco.
     */
    fun load(): Map<Int, String> {
        // Load errors as a HashMap
        val errors = HashMap<Int, String>()
        // The resource alternates code lines and message lines. The accumulator holds a pending
        // code, or null once a pair is stored, and a trailing unpaired line is dropped.
        // Long.decode accepts hex forms, and toInt keeps the low 32 bits.
        javaClass.classLoader.getResourceAsStream("utimaco/hsm_errors").bufferedReader().use { it.lines().reduce(null) { last, new ->
            if (last == null) {
                new
            } else {
                // parse the error code held on the previous line
                val lastNo = java.lang.Long.decode(last)

                (lastNo.toInt()).let { errors.put(it, new) }

                // set values back to default state
                null
            }
        } }
        return errors
    }
}
