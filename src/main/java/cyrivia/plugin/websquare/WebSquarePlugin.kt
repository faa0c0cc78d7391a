/*
 * Handles the "excelDownload" bridge action by saving a downloaded spreadsheet into the public
 * Downloads directory and then optionally opening it. execute stores the request's callbackContext
 * and runs WebSquarePluginExecuteBlock on an IO coroutine; any failure goes to handleException.
 * useLegacyStorageProcess copies a ResponseBody to Downloads/fileName after a
 * directory-containment check, builds a FileProvider Uri, and passes both to openExcelFile.
 * openExcelFile reports success and shows a toast, launching a viewer first when asked. When
 * checkPermission has to request storage access, onRequestPermissionResult later resumes the save
 * from the stored responseBody and fileOpen fields, so those must be assigned before the grant
 * arrives.
 */
package cyrivia.plugin.websquare

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.webkit.CookieManager
import android.webkit.MimeTypeMap
import android.widget.Toast

import androidx.core.content.FileProvider

import com.google.gson.annotations.SerializedName

import inswave.cyrivia.base.plugin.CyriViaPlugin
import inswave.cyrivia.config.CyriViaConfig
import inswave.cyrivia.extension.launchSafety
import inswave.cyrivia.view.core.CallbackContext
import inswave.cyrivia.view.core.CallbackStatus
import inswave.cyrivia.view.core.PermissionHelper

import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileNotFoundException
import java.nio.charset.Charset
import java.util.Locale

import javax.xml.parsers.DocumentBuilderFactory

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.ResponseBody

import org.w3c.dom.Element

class WebSquarePlugin : CyriViaPlugin() {

    companion object {
        const val EXCEL_DOWNLOAD = "excelDownload" //Excel File Download Action
        /**
         * Only permission results carrying this code are handled by onRequestPermissionResult; all
         * others are ignored.
         */
        private const val PERMISSION_REQUEST = 30010 //EXCEL File Write & Read Storage Access Permission Request Code
    }

    /**
     * Both permissions are requested together, even if only one of them is missing.
     */
    private val usesPermissions = arrayOf(
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE
    )
    /**
     * Built on first access and then reused for the plugin's lifetime.
     */
    internal val retrofitModule by lazy { WebSquarePluginRetrofitModuleFactory() }

    /**
     * 전달 받은 액션 구분
     *
     * @param action 액션 명
     * @param rawArgs 전달 파라메터
     * @param callbackContext 브릿지 객체에 전달 해줄 콜백 컨텍스트
     */
    override fun execute(action: String, rawArgs: String, callbackContext: CallbackContext): Boolean {
        // Every later success or error goes to this context, so a new execute call redirects
        // reports that are still pending from an earlier request.
        this.callbackContext = callbackContext
        when (action) {
            // The second lambda receives whatever the download block throws, so failures are
            // reported through the bridge instead of escaping the coroutine.
            EXCEL_DOWNLOAD -> getCyriViaScope().launchSafety(Dispatchers.IO, {
                //전달 받은 파라메터로 엑셀 파일 다운로드 수행
                WebSquarePluginExecuteBlock(rawArgs, this@WebSquarePlugin)(this)
            }, {
                handleException(it)
            })
            else -> handleException(
                WebSquarePluginException(CallbackStatus.NOT_DEFINED_ACTION, message = "Request Action: $action")
            )
        }
        // Returns true even for an unknown action, because the error is delivered through
        // callbackContext rather than through the return value.
        return true
    }

    /**
     * 엑셀 파일을 지정된 내부 저장소 공간에 저장한 후 엑셀 파일 다운로드 완료 메세지 띄워주기 / 파일 열기
     *
     * @param destinationFile 엑셀 저장 파일
     * @param excelFileUri 엑셀파일 FileProvider Uri
     * @param fileOpen 다운로드 완료 후 파일 열기 여부
     */
    internal suspend fun openExcelFile(destinationFile: File?, excelFileUri: Uri?, fileOpen: Boolean) {
        // When fileOpen is false, no intent is built and the method only reports success and shows
        // the toast.
        if (fileOpen) {
            try {
                val myMime = MimeTypeMap.getSingleton()
                //생성 된 Excel 파일 열기 Intent 생성
                val newIntent = Intent(Intent.ACTION_VIEW).apply {
                    // The extension comes from the saved file's path when there is one, otherwise
                    // from fileName; the MIME lookup can return null for an unknown extension.
                    val mimeType = if (destinationFile != null) {
                        myMime.getMimeTypeFromExtension(fileExt(destinationFile.absolutePath)) //파일 경로를 이용하여 파일 확장자 가져오기
                    } else {
                        myMime.getMimeTypeFromExtension(fileExt(fileName)) //파일 이름을 이용해 파일 확장자 가져오기
                    }
                    // On API 24 and above the FileProvider content Uri is used with a read grant
                    // for the receiving app; older versions use a plain file Uri instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        setDataAndType(excelFileUri, mimeType)
                        flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                    } else {
                        setDataAndType(Uri.fromFile(destinationFile), mimeType)
                    }
                }
                // Success and the toast follow only if startActivity returns; when no app handles
                // the type, ActivityNotFoundException becomes an EXCEPTION error instead.
                pluginActivity.startActivity(newIntent)
                callbackContext?.success() //브릿지 객체에게 Action Success 전달
                showToast(String.format(pluginActivity.getString(getResourceID("websquare_excel_download_complete", "string")), fileName))
            } catch (e: ActivityNotFoundException) {
                handleException(WebSquarePluginException(CallbackStatus.EXCEPTION, message = "$e"))
            } catch (fe: FileNotFoundException) {
                handleException(WebSquarePluginException(CallbackStatus.EXCEPTION, message = "$fe"))
            }
        } else {
            callbackContext?.success() //브릿지 객체에게 Action Success 전달
            showToast(String.format(pluginActivity.getString(getResourceID("websquare_excel_download_complete", "string")), fileName))
        }
    }

    /**
     * 엑셀 파일 다운로드 다운로드시 Storage 처리
     * @param responseBody 다운로드 된 ResponseBody 객체
     */
    internal suspend fun useLegacyStorageProcess(responseBody: ResponseBody, fileOpen: Boolean) {
        //내부 저장소 공용 디렉토리 접근 경로 Path
        val downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        // fileName is joined to the path as given, so it may contain separators or "..", which the
        // next check catches.
        val path = "${downloadDir.absolutePath}/$fileName"
        val destinationFile = File(path)
        // A name that escapes Downloads is rejected with ERROR before anything is written.
        if (!isInsideDirectory(downloadDir, destinationFile)) {
            handleException(WebSquarePluginException(CallbackStatus.ERROR, message = "Invalid File Name: $fileName"))
            return
        }
        // The copy runs on the IO dispatcher, and use closes both streams even if the copy throws.
        withContext(Dispatchers.IO) {
            responseBody.byteStream().use { input ->
                destinationFile.outputStream().use { output ->
                    input.copyTo(output)
                }
            }
        }
        // The authority is the package name plus ".provider".
        val excelFileUri = FileProvider.getUriForFile(
            pluginActivity,
            "${pluginActivity.applicationContext?.packageName}.provider",
            destinationFile
        )
        openExcelFile(destinationFile, excelFileUri, fileOpen)
    }

    /**
     * Excel 다운로드 전달 파라메터 클래스
     *
     * @property url Excel 다운로드 URL
     * @property data websquare excel 다운로드 정보 요청 값
     * @property open excel 다운로드 완료 후 open 여부
     * @property fileName 저장할 파일 이름
     */
    data class ExcelDownload(
        @SerializedName("url") val url: String?,
        @SerializedName("data") val data: String?,
        @SerializedName("open") var open: Boolean = false,
        @SerializedName("fileName") var fileName: String?
    )

    /**
     * canonicalPath resolves "..", so with base /sdcard/Download a name of "../x.xlsx" resolves to
     * /sdcard/x.xlsx and fails. The appended separator stops a sibling such as /sdcard/Download2
     * from matching, and rejects the base directory itself.
     */
    private fun isInsideDirectory(baseDir: File, target: File): Boolean {
        val basePath = baseDir.canonicalPath
        val targetPath = target.canonicalPath
        return targetPath.startsWith(basePath + File.separator)
    }

    /**
     * Cuts at the first "?", then takes the text after the last ".", trimmed at "%" and then at
     * "/", and lowercases it. For example, "Report.XLSX?v=1" becomes "xlsx", and "a.xls%20b"
     * becomes "xls". A string without a dot returns null.
     */
    private fun fileExt(url: String): String? {
        var u = url
        return if (u.indexOf("?") > -1) {
            u = u.substring(0, u.indexOf("?"))
            if (u.lastIndexOf(".") == -1) {
                null
            } else {
                var ext = u.substring(u.lastIndexOf(".") + 1)
                if (ext.indexOf("%") > -1) {
                    ext = ext.substring(0, ext.indexOf("%"))
                }
                if (ext.indexOf("/") > -1) {
                    ext = ext.substring(0, ext.indexOf("/"))
                }
                ext.lowercase(Locale.getDefault())
            }
        } else if (u.lastIndexOf(".") == -1) {
            null
        } else {
            var ext = u.substring(u.lastIndexOf(".") + 1)
            if (ext.indexOf("%") > -1) {
                ext = ext.substring(0, ext.indexOf("%"))
            }
            if (ext.indexOf("/") > -1) {
                ext = ext.substring(0, ext.indexOf("/"))
            }
            ext.lowercase(Locale.getDefault())
        }
    }

    /**
     * cookie 확인 용
     * */
    internal fun getCookie() : String? {
        // Returns whatever cookies the WebView CookieManager holds for the configured server URL,
        // or null when it holds none.
        val cm = CookieManager.getInstance()
        return cm.getCookie(CyriViaConfig.serverUrl)
    }

    /**
     * This field is shared by every path that reports back to the bridge.
     */
    private var callbackContext: CallbackContext? = null //브릿지 객체에 전달해줄 CallbackContext 선언
    /**
     * lateinit field: reading it before it is assigned throws, which onRequestPermissionResult
     * relies on not happening.
     */
    internal lateinit var responseBody: ResponseBody
    internal lateinit var fileName: String
    /**
     * This is the open flag that onRequestPermissionResult reuses after permissions are granted.
     */
    internal var fileOpen: Boolean = false

    /**
     * 다운로드 요청 XML의 data 노드에서 파일 이름과 파일 열기 여부를 읽어 excelDownload에 반영
     *
     * @param xmlString 파싱할 XML 문자열
     * @param excelDownload 값을 반영할 다운로드 파라메터 객체
     */
    internal fun parseXML(xmlString: String, excelDownload: ExcelDownload) {
        val builder = DocumentBuilderFactory.newInstance().newDocumentBuilder()
        // The string is encoded with the platform default charset before parsing.
        val xmlParser = builder.parse(ByteArrayInputStream(xmlString.toByteArray(Charset.defaultCharset())))
        // Matches data elements at any depth in document order, so a later node with the same
        // hashkey overwrites an earlier one.
        val dataNodes = xmlParser.getElementsByTagName("data")
        for (i in 0 until dataNodes.length) {
            val dataNode = dataNodes.item(i) as Element
            val hashKey = dataNode.getAttribute("hashkey")
            if (hashKey == "fileName") {
                excelDownload.fileName = dataNode.getAttribute("value")
            }
            if (hashKey == "openFile") {
                // toBoolean gives true only for "true", ignoring case; any other value gives
                // false.
                excelDownload.open = dataNode.getAttribute("value")!!.toBoolean()
            }
        }
    }

    private suspend fun showToast(msg: String) {
        // Toasts must be shown on the main thread, so the call is moved there from the IO or
        // Default dispatcher.
        withContext(Dispatchers.Main) {
            Toast.makeText(pluginContext, msg, Toast.LENGTH_SHORT).show()
        }
    }

    internal fun handleException(cause: Throwable) {
        // Plugin exceptions carry their own status and message; any other throwable is printed and
        // reported as UNKNOWN with its toString.
        if (cause is WebSquarePluginException) {
            callbackContext?.error(cause.getStatusModel(), cause.errorMessage())
        } else {
            cause.printStackTrace()
            callbackContext?.error(status = CallbackStatus.UNKNOWN, message = "$cause")
        }
    }

    internal fun checkPermission(): Boolean {
        // Access counts as denied if any one of the listed permissions is missing.
        val isDeniedPermission = usesPermissions.any {
            !PermissionHelper.hasPermission(this, it)
        }
        return if (isDeniedPermission) {
            // Returns false so the caller stops; the save then continues from
            // onRequestPermissionResult once the user grants access.
            PermissionHelper.requestPermissions(this, PERMISSION_REQUEST, usesPermissions)
            false
        } else {
            true
        }
    }

    /**
     * Permission Request Result Check
     *
     * @param requestCode 전달 받은 Request Code
     * @param permissions 전달 받은 권한 리스트
     */
    override fun onRequestPermissionResult(requestCode: Int, permissions: Map<String, Boolean>) {
        if (requestCode == PERMISSION_REQUEST) {
            // A single refused permission fails the whole request with NO_PERMISSION.
            val isDeniedPermission = permissions.values.any { !it }
            if (!isDeniedPermission) {
                // Resumes the save with the stored responseBody and fileOpen. Errors here are
                // always reported as UNKNOWN, without the status mapping that handleException
                // applies.
                getCyriViaScope().launchSafety(Dispatchers.Default, {
                    useLegacyStorageProcess(responseBody, fileOpen) //다운로드 작업 수행
                }, { cause ->
                    cause.printStackTrace()
                    callbackContext?.error(status = CallbackStatus.UNKNOWN, message = "$cause")
                })
            } else {
                callbackContext?.error(status = CallbackStatus.NO_PERMISSION)
            }
        }
    }

}
