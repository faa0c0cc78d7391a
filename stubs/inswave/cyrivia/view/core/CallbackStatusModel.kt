// Stand-in for the host SDK (inswave.cyrivia), which cannot be had here: only what the plug-in calls.
package inswave.cyrivia.view.core

data class CallbackStatusModel(val statusCode: Int, val statusMsg: CallbackMsg)

enum class CallbackMsg { Success, Fail }
