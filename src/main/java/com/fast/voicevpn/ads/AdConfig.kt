/*
 * Holds ad settings (a link, two delays in seconds and two domain lists), with one fixed companion
 * instance; nothing here loads or changes the values.
 */
package com.fast.voicevpn.ads

data class AdConfig(
    val link: String,
    val delaySeconds: Int,
    val internalDomains: List<String>,
    val externalDomains: List<String>,
    val increasedDelaySeconds: Int
) {

    companion object {
        /**
         * Fixed defaults: a 30-second delay, a 10-second increased delay, one internal domain and
         * no external domains.
         */
        val staticConfig = AdConfig(
            link = "https://555.mark.qureka.com/intro/question",
            delaySeconds = 30,
            internalDomains = listOf("qureka.com"),
            externalDomains = listOf<String>(),
            increasedDelaySeconds = 10
        )
    }
}
