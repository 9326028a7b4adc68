// Stand-in for the CAS ad SDK entry point (com.cleversolutions.ads.android.CAS), which no registry
// serves: CAS.buildManager().withCasId().withTestAdMode().withCompletionListener().build(context).
// There is no ad network here: build() checks the CAS id and reports the result, with the
// device's country, to the listener on the main thread.
package com.cleversolutions.ads.android

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.cleversolutions.ads.InitialConfiguration
import com.cleversolutions.ads.InitializationListener

object CAS {

    @JvmStatic
    fun buildManager(): ManagerBuilder = ManagerBuilder()

    class ManagerBuilder internal constructor() {
        private var casId: String? = null
        private var testAdMode = false
        private var listener: InitializationListener? = null

        fun withCasId(casId: String): ManagerBuilder = apply { this.casId = casId }

        fun withTestAdMode(enabled: Boolean): ManagerBuilder = apply { testAdMode = enabled }

        fun withCompletionListener(listener: InitializationListener): ManagerBuilder =
            apply { this.listener = listener }

        fun build(context: Context) {
            val id = casId
            val error = if (id.isNullOrBlank()) "CAS id is missing" else null
            val country = context.resources.configuration.locales[0].country.ifEmpty { null }
            Log.i("CAS", "Initialized casId=$id testAdMode=$testAdMode country=$country error=$error")
            val config = InitialConfiguration(error, country)
            val listener = listener ?: return
            Handler(Looper.getMainLooper()).post { listener.onCASInitialized(config) }
        }
    }
}
