package cyrivia.plugin.websquare

/**
 * Always reports a failure, formatting cause.toString() into the message.
 */
internal suspend fun WebSquarePlugin.excelDownloadCatch(cause: Throwable) {
    handleException(
        WebSquarePluginException(
            error = WebSquarePluginError.EXCEL_DOWNLOAD_FAIL,
            errMsg = WebSquarePluginError.EXCEL_DOWNLOAD_FAIL.errorMsg.format(cause.toString())
        )
    )
}
