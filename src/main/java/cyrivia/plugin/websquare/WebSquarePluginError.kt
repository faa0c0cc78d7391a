/*
 * Defines plugin error codes, each pairing a failure callback status model with a message format
 * whose %s slot takes a reason.
 */
package cyrivia.plugin.websquare

import inswave.cyrivia.view.core.CallbackMsg
import inswave.cyrivia.view.core.CallbackStatusModel

internal enum class WebSquarePluginError(
    val statusModel: CallbackStatusModel,
    val errorMsg: String,
) {
    EXCEL_DOWNLOAD_FAIL(
        CallbackStatusModel(
            statusCode = 2100,
            statusMsg = CallbackMsg.Fail,
        ),
        "Failed to excel download using websquare. (Reason = %s)",
    ),
}
