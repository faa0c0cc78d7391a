// Stand-in for the host SDK (inswave.cyrivia), which cannot be had here: only what the plug-in calls.
package inswave.cyrivia.view.core

import android.content.pm.PackageManager

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import inswave.cyrivia.base.plugin.CyriViaPlugin

object PermissionHelper {
    fun hasPermission(plugin: CyriViaPlugin, permission: String) =
        ContextCompat.checkSelfPermission(plugin.pluginContext, permission) == PackageManager.PERMISSION_GRANTED

    /** Asks through the plug-in's Activity; the host hands the answer to onRequestPermissionResult. */
    fun requestPermissions(plugin: CyriViaPlugin, requestCode: Int, permissions: Array<String>) =
        ActivityCompat.requestPermissions(plugin.pluginActivity, permissions, requestCode)
}
