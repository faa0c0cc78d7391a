// Stand-in for the host SDK (inswave.cyrivia), which cannot be had here: only what the plug-in calls.
package inswave.cyrivia.base.plugin

import android.app.Activity
import android.content.Context

import inswave.cyrivia.view.core.CallbackContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

abstract class CyriViaPlugin {
    /** The Activity that the host hands the plug-in before it calls execute. */
    lateinit var pluginActivity: Activity
    val pluginContext: Context get() = pluginActivity

    private val cyriViaScope = MainScope()

    fun getCyriViaScope(): CoroutineScope = cyriViaScope

    fun getResourceID(name: String, type: String): Int =
        pluginContext.resources.getIdentifier(name, type, pluginContext.packageName)

    /** The host calls this when the web page asks for action. */
    abstract fun execute(action: String, rawArgs: String, callbackContext: CallbackContext): Boolean

    /** The host hands the user's answer to requestPermissions here. */
    open fun onRequestPermissionResult(requestCode: Int, permissions: Map<String, Boolean>) {}
}
