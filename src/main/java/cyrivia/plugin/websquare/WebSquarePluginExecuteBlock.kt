/*
 * Downloads a spreadsheet for a WebSquare request and saves it to the device's downloads. The JSON
 * arguments are parsed into an ExcelDownload. The plugin then gets its file name and open flag,
 * and the data is posted through the plugin's Retrofit module. A successful response is saved on a
 * background coroutine. On API 29 and above with scoped storage, MediaStore Downloads is searched
 * for an entry with the same name, which is rewritten; otherwise a new entry is inserted and
 * filled. In every other case the plugin's legacy storage path runs after a permission check, and
 * failures at each stage go to plugin.handleException with a CallbackStatus.
 */
package cyrivia.plugin.websquare

import android.content.ContentUris
import android.content.ContentValues
import android.database.sqlite.SQLiteConstraintException
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.webkit.CookieManager

import com.google.gson.Gson

import inswave.cyrivia.view.core.CallbackStatus

import java.net.URLDecoder

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.onCompletion

/**
 * Holds one call's raw JSON arguments and the plugin whose shared state (fileName, fileOpen,
 * responseBody) it sets; invoking it runs the whole download.
 */
class WebSquarePluginExecuteBlock(
    private val rawArgs: String,
    private val plugin: WebSquarePlugin
) {
    /**
     * The scope is used only to launch the file-saving work, so invoke can return before the file
     * is written.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        runCatching {
            // A malformed JSON string makes Gson throw, and that failure is reported as
            // JSON_PARSING_FAILED with the exception text appended.
            Gson().fromJson(rawArgs, WebSquarePlugin.ExcelDownload::class.java)
        }.onFailure {
            plugin.handleException(
                WebSquarePluginException(
                    CallbackStatus.JSON_PARSING_FAILED,
                    message = "${CallbackStatus.JSON_PARSING_FAILED.getErrorMsg()} (Reason = $it)"
                )
            )
        }.onSuccess { excelDownload ->
            val url = excelDownload.url
            val data = excelDownload.data
            // Both url and data are required; the return leaves invoke without any request being
            // sent.
            if (url == null || data == null) {
                plugin.handleException(WebSquarePluginException(CallbackStatus.INVALID_PARAM))
                return
            }
            // parseXML runs before fileName is read, so it sees the ExcelDownload before the
            // plugin state is filled in.
            plugin.parseXML(data, excelDownload)
            plugin.fileName = excelDownload.fileName!!
            val headers = hashMapOf(
                "Content-Type" to "text/plain",
                "Accept" to "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8"
            )
            val cookie = plugin.getCookie() ?: CookieManager.getInstance().getCookie("file://") ?: ""
            headers["Cookie"] = cookie
            // The data string is appended as-is after "xmlValue=", the same value that parseXML
            // received.
            val requestBody: String = "xmlValue=" + excelDownload.data
            // Captured here so it can serve as the fallback name when the response gives none.
            val fileNameFromXML = excelDownload.fileName
            // fileOpen is stored on the plugin and read back by both saving paths and by
            // openExcelFile.
            plugin.fileOpen = excelDownload.open
            plugin.retrofitModule.excelDownloadWebSquare(
                url.removePrefix("/"),
                headers,
                requestBody
            ).catch {
                // Errors from the request flow are passed to excelDownloadCatch instead of being
                // thrown out of invoke.
                plugin.excelDownloadCatch(it)
            }.onCompletion {
                // Because onCompletion sits after catch, an upstream failure that catch already
                // handled arrives here as null; a non-null cause comes only from catch rethrowing,
                // from collect throwing or from cancellation.
                plugin.excelDownloadCatchOrIgnore(it)
            }.collect { response ->
                try {
                    // A non-2xx response is reported with its HTTP code and message, and nothing
                    // is saved.
                    if (!response.isSuccessful) {
                        plugin.handleException(
                            WebSquarePluginException(
                                CallbackStatus.NETWORK_RESPONSE_ERROR,
                                message = "Network Error. code = ${response.code()}, message = ${response.message()}"
                            )
                        )
                    } else {
                        // Exceptions thrown inside this child coroutine are not caught by the
                        // surrounding try; they propagate to the given scope.
                        scope.launch(Dispatchers.Default) {
                            val encodedFileName = try {
                                // For example, the header `attachment; filename="Q1+report.xlsx"`
                                // splits on ';', matches the second part, and leaves
                                // Q1+report.xlsx. A missing header (through !!) or no "filename="
                                // part (through first) falls back to the name from the arguments.
                                // A "filename*=" part does not match.
                                response.headers()["Content-Disposition"]!!.split(";")
                                    .first { it.trim().startsWith("filename=") }.trim()
                                    .removePrefix("filename=").removePrefix("\"").removeSuffix("\"")
                            } catch (e: Exception) {
                                fileNameFromXML
                            }
                            // URLDecoder also turns "+" into a space, so the example above becomes
                            // "Q1 report.xlsx". A name that is not URL-encoded, such as "50%.xlsx",
                            // is kept as it is.
                            val decodedFileName = try {
                                URLDecoder.decode(encodedFileName, "UTF-8")
                            } catch (e: IllegalArgumentException) {
                                encodedFileName
                            }
                            // The body is kept on the plugin so that the legacy path and the
                            // writers below read the same stream, which can be consumed only once.
                            plugin.responseBody = response.body()!!
                            // API 29+ with legacy external storage still uses the legacy path;
                            // only scoped storage goes through MediaStore.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                if (Environment.isExternalStorageLegacy()) {
                                    if (plugin.checkPermission()) {
                                        plugin.useLegacyStorageProcess(plugin.responseBody, plugin.fileOpen)
                                    }
                                } else {
                                    val resolver = plugin.pluginActivity.contentResolver
                                    // 컨튼츠 밸류 오브젝트를 선언한다.
                                    val contentValues = ContentValues()
                                    // 파일이름, 저장 경로를 지정해준다.
                                    contentValues.apply {
                                        // The values are used only when a new row is inserted; an
                                        // existing match keeps its own name and path.
                                        put(MediaStore.MediaColumns.DISPLAY_NAME, decodedFileName)
                                        put(
                                            MediaStore.MediaColumns.RELATIVE_PATH,
                                            Environment.DIRECTORY_DOWNLOADS + "/"
                                        )
                                    }
                                    var excelFileUri: Uri? = null
                                    var isContains = false
                                    var contentUri: Uri
                                    // The lookup is skipped when the resolver or the decoded name
                                    // is null, and isContains then stays false.
                                    resolver?.let {
                                        decodedFileName?.let {
                                            contentUri =
                                                MediaStore.Downloads.getContentUri("external")
                                            val projection =
                                                arrayOf(
                                                    MediaStore.Downloads._ID,
                                                    MediaStore.Downloads.DISPLAY_NAME
                                                )

                                            // With no selection, every Downloads row visible to
                                            // the app is returned and filtered here by name.
                                            plugin.pluginActivity.applicationContext.contentResolver.query(
                                                contentUri,
                                                projection,
                                                null,
                                                null,
                                                null
                                            ).use { cursor ->
                                                cursor?.let {
                                                    val idColumn =
                                                        cursor.getColumnIndexOrThrow(
                                                            MediaStore.Downloads._ID
                                                        )
                                                    val displayNameColumn =
                                                        cursor.getColumnIndexOrThrow(
                                                            MediaStore.Downloads.DISPLAY_NAME
                                                        )
                                                    while (cursor.moveToNext()) {
                                                        val id =
                                                            cursor.getLong(
                                                                idColumn
                                                            )
                                                        val name =
                                                            cursor.getString(
                                                                displayNameColumn
                                                            )

                                                        // The comparison is exact and case-sensitive, and
                                                        // the first match stops the scan.
                                                        if (decodedFileName == name) {
                                                            // 해당 id의 파일에 접근할 수 있는 Uri값
                                                            isContains = true
                                                            excelFileUri = ContentUris.withAppendedId(
                                                                MediaStore.Downloads.getContentUri(
                                                                    "external"
                                                                ), id
                                                            )
                                                            break
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        // Reusing a matching entry overwrites it rather than
                                        // adding a second file with the same name; join waits for
                                        // the write before the file is opened.
                                        if (isContains) {
                                            // 응답 본문을 해당 Uri의 파일에 기록한다. "rwt"로 열어 기존 내용을 지운다.
                                            launchWriteToUri(plugin, resolver, excelFileUri).join()
                                        } else {
                                            // A constraint failure on insert is reported as
                                            // EXCEPTION and leaves excelFileUri null, so nothing is
                                            // written.
                                            excelFileUri = try {
                                                // insert may return null, and in that case the copy
                                                // below is skipped.
                                                resolver.insert(
                                                    MediaStore.Downloads.getContentUri("external"),
                                                    contentValues
                                                )
                                            } catch (e: SQLiteConstraintException) {
                                                plugin.handleException(
                                                    WebSquarePluginException(
                                                        CallbackStatus.EXCEPTION,
                                                        message = e.toString()
                                                    )
                                                )
                                                null
                                            }
                                            // The copy runs on the IO dispatcher; use closes both
                                            // streams even when copyTo throws.
                                            withContext(Dispatchers.IO) {
                                                // 응답 본문을 새로 만든 Uri의 파일에 기록한다.
                                                excelFileUri?.let { uri ->
                                                    resolver.openOutputStream(uri)?.use { outputStream ->
                                                        plugin.responseBody.byteStream().use { inputStream ->
                                                            inputStream.copyTo(outputStream)
                                                        }
                                                    }
                                                }
                                            }
                                        }

                                        // This runs on both branches, so openExcelFile can receive
                                        // a null Uri when the insert failed.
                                        plugin.openExcelFile(
                                            null,
                                            excelFileUri,
                                            plugin.fileOpen
                                        )
                                    }
                                }
                            } else {
                                // Below API 29 the legacy path always applies, gated by the same
                                // permission check.
                                if (plugin.checkPermission()) {
                                    plugin.useLegacyStorageProcess(plugin.responseBody, plugin.fileOpen)
                                }
                            }
                        }
                    }

                } catch (e: Exception) {
                    // Exceptions raised while handling the response outside the launched coroutine
                    // are reported as UNKNOWN.
                    plugin.handleException(
                        WebSquarePluginException(CallbackStatus.UNKNOWN, message = e.toString())
                    )
                }
            }
        }
    }
}
