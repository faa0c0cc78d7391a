// Stand-in for the host SDK (inswave.cyrivia), which cannot be had here: only what the plug-in calls.
package inswave.cyrivia.config

object CyriViaConfig {
    /** The server's base URL, set by the host. */
    var serverUrl: String = ""
}
