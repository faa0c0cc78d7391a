package cyrivia.plugin.websquare

// Reports a failure only when the flow completed with an error.
internal suspend fun WebSquarePlugin.excelDownloadCatchOrIgnore(cause: Throwable?) {
    cause
        ?.let {
            // Same report as excelDownloadCatch; the message text comes from the non-null cause's
            // toString().
            handleException(
                WebSquarePluginException(
                    pluginError = WebSquarePluginError.EXCEL_DOWNLOAD_FAIL,
                    message = WebSquarePluginError.EXCEL_DOWNLOAD_FAIL.errorMsg.format(it.toString())
                )
            )
        }
}
