// Stand-in for the host SDK (inswave.cyrivia), which cannot be had here: only what the plug-in calls.
package inswave.cyrivia.view.core

/** Hands each result to the listener that the host registered (in the app, the web page). */
class CallbackContext(private val listener: (CallbackStatusModel, String) -> Unit) {
    fun success() = listener(CallbackStatus.SUCCESS.statusModel, CallbackStatus.SUCCESS.errorMsg)

    fun error(statusModel: CallbackStatusModel, message: String) = listener(statusModel, message)

    fun error(status: CallbackStatus, message: String = status.errorMsg) = listener(status.statusModel, message)
}
