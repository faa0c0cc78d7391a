// Stand-in for the host SDK (inswave.cyrivia), which cannot be had here: only what the plug-in calls.
package inswave.cyrivia

import okhttp3.OkHttpClient

object CyriViaSdk {
    private var options = CyriViaOptions()
    private var offlineMode = false

    /** The host sets its options and whether the app runs offline. */
    fun initialize(options: CyriViaOptions = CyriViaOptions(), offlineMode: Boolean = false) {
        this.options = options
        this.offlineMode = offlineMode
    }

    fun getOptions() = options

    fun isOfflineMode() = offlineMode
}

class CyriViaOptions(private val okHttpClientBuilder: OkHttpClient.Builder? = null) {
    fun getOkHttpClientBuilder() = okHttpClientBuilder
}
