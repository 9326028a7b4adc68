// Stand-in for the CAS ad SDK (com.cleversolutions.ads), which no registry serves: the
// initialisation result types CasManager reads, InitializationListener, InitialConfiguration
// (error, countryCode) and AdError (message).
package com.cleversolutions.ads

fun interface InitializationListener {
    fun onCASInitialized(config: InitialConfiguration)
}

/** error is null when initialisation succeeded. */
class InitialConfiguration(val error: String?, val countryCode: String?)

class AdError(val message: String)
