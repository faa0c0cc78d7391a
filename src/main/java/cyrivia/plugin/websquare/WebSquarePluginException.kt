/*
 * An exception that carries an optional callback status and plugin error, and resolves a status
 * model and a message from them in a fixed priority order; the overrides only delegate to the
 * superclass.
 */
package cyrivia.plugin.websquare

import inswave.cyrivia.view.core.CallbackStatus
import inswave.cyrivia.view.core.CallbackStatusModel

import java.io.PrintStream
import java.io.PrintWriter

internal class WebSquarePluginException(
    val callbackStatus: CallbackStatus? = null,
    val pluginError: WebSquarePluginError? = null,
    message: String? = null,
) : Exception(message) {
    override fun initCause(cause: Throwable?): Throwable = super.initCause(cause)

    override fun printStackTrace(s: PrintStream?) {
        super.printStackTrace(s)
    }

    override fun printStackTrace(s: PrintWriter?) {
        super.printStackTrace(s)
    }

    override fun setStackTrace(stackTrace: Array<StackTraceElement>?) {
        super.setStackTrace(stackTrace)
    }

    override val cause: Throwable?
        get() = super.cause

    override val message: String?
        get() = super.message

    /**
     * Uses the callback status first, then the plugin error, and falls back to the UNKNOWN status
     * model.
     */
    fun getStatusModel() =
        callbackStatus?.statusModel
            ?: pluginError?.statusModel
            ?: CallbackStatus.UNKNOWN.statusModel

    /**
     * An explicit message wins; if every source is null, the result is an empty string, never
     * null.
     */
    fun errorMessage() =
        message ?: callbackStatus?.errorMsg ?: pluginError?.errorMsg ?: ""
}
