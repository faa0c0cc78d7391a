/*
 * Wraps a download failure as an EXCEL_DOWNLOAD_FAIL plugin exception, formats the message from
 * the cause's text, and passes it to handleException.
 */
package cyrivia.plugin.websquare

internal suspend fun WebSquarePlugin.excelDownloadCatch(cause: Throwable) {
    handleException(
        WebSquarePluginException(
            pluginError = WebSquarePluginError.EXCEL_DOWNLOAD_FAIL,
            message = WebSquarePluginError.EXCEL_DOWNLOAD_FAIL.errorMsg.format(cause.toString())
        )
    )
}
