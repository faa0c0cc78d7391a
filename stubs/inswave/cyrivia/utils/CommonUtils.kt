// Stand-in for the host SDK (inswave.cyrivia), which cannot be had here: only what the plug-in calls.
package inswave.cyrivia.utils

import android.content.res.Resources

object CommonUtils {
    /** "tablet" when the screen's smallest width is 600dp or more, else "phone". */
    fun getDeviceType(): String =
        if (Resources.getSystem().configuration.smallestScreenWidthDp >= 600) "tablet" else "phone"
}
