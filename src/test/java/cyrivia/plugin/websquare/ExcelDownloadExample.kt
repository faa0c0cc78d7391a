/*
 * Runs WebSquarePlugin's Excel download once under Robolectric and prints what happened instead of
 * asserting: the callback, the saved files, any started intents and the latest toast. System
 * properties pick the server, action, arguments, storage mode and permission answer; without
 * excel.server it starts a local ExcelDownloadServer. After execute, one loop pumps the main
 * looper, answers the first permission request, and polls a queue that the callback fills. Once a
 * result arrives or 30 s pass, the files are read back from the legacy Downloads folder or from
 * MediaStore, depending on excel.legacy.
 */
package cyrivia.plugin.websquare

import android.app.Activity
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.webkit.MimeTypeMap

import excelserver.ExcelDownloadServer

import inswave.cyrivia.config.CyriViaConfig
import inswave.cyrivia.view.core.CallbackContext
import inswave.cyrivia.view.core.CallbackStatusModel

import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast

/**
 * Does the host app's part: hands the plug-in an Activity, calls execute as the web page asks and
 * answers the permission request as a user would. Run it with
 * `mvn -q test -Dtest=ExcelDownloadExample [-Dexcel.args=…] [-Dexcel.action=…] [-Dexcel.legacy=true]
 * [-Dexcel.permission=deny] [-Dexcel.server=…]`.
 */
@RunWith(RobolectricTestRunner::class)
class ExcelDownloadExample {
    /**
     * The XML is escaped inside the JSON string, and open is false, so no viewer intent is
     * expected. The local server sends the posted XML back as the file body, so the printed first
     * bytes are that XML.
     */
    private val sampleArgs =
        """{"url": "/excel/download.do", "data": "<root><data hashkey=\"fileName\" value=\"sample report.xlsx\"/></root>", "open": false}"""

    @Test
    fun run() {
        // A local server is started only when excel.server is unset, so server is non-null exactly
        // when given is null, and the close at the end stops only a server that this run made.
        val given = System.getProperty("excel.server")
        val server = if (given == null) ExcelDownloadServer() else null
        CyriViaConfig.serverUrl = given ?: server!!.url
        // setup() drives the Activity through create, start and resume, so the plugin gets a live
        // Activity.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Android's own MIME table knows xlsx; Robolectric's starts empty.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping(
            "xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
        )
        // A missing property gives false, so MediaStore storage is the default and only "true" (in
        // any case) selects legacy storage.
        val legacy = System.getProperty("excel.legacy").toBoolean()
        if (legacy) {
            // The same temp folder serves as both the external root and the public root, so the
            // Downloads folder resolves under it and is listed from there at the end.
            val storage = Files.createTempDirectory("storage")
            ShadowEnvironment.setExternalStorageDirectory(storage)
            ShadowEnvironment.setExternalStoragePublicDirectory(storage)
            ShadowEnvironment.setIsExternalStorageLegacy(true)
        }

        val plugin = WebSquarePlugin()
        plugin.pluginActivity = activity
        // The callback may run on any thread, so a blocking queue hands its result to this loop.
        val results = LinkedBlockingQueue<Pair<CallbackStatusModel, String>>()
        plugin.execute(
            System.getProperty("excel.action") ?: WebSquarePlugin.EXCEL_DOWNLOAD,
            System.getProperty("excel.args") ?: sampleArgs,
            CallbackContext { status, message -> results.put(status to message) }
        )

        // lastRequestedPermission stays set after it has been answered, so this flag keeps the
        // request from being answered again on every pass.
        var answered = false
        var result: Pair<CallbackStatusModel, String>? = null
        val deadline = System.currentTimeMillis() + 30_000
        while (result == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            val request = shadowOf(activity).lastRequestedPermission
            if (request != null && !answered) {
                answered = true
                // Any value other than "deny", including no value, grants.
                val granted = System.getProperty("excel.permission") != "deny"
                println("Permission asked: ${request.requestedPermissions.joinToString()} -> ${if (granted) "granted" else "denied"}")
                // Granting on the shadow application makes later permission checks pass; either
                // way the answer then reaches the plugin the way the host would deliver it.
                if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*request.requestedPermissions)
                plugin.onRequestPermissionResult(request.requestCode, request.requestedPermissions.associateWith { granted })
            }
            // The 20 ms poll paces the loop between looper pumps.
            result = results.poll(20, TimeUnit.MILLISECONDS)
        }
        // The toast follows success on the main thread.
        val toastDeadline = System.currentTimeMillis() + 1_000
        // The wait is bounded at 1 s because a failed download may never show a toast.
        while (ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < toastDeadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }

        println("Callback: ${result?.let { "${it.first.statusCode} ${it.first.statusMsg}: ${it.second}" } ?: "none within 30 s"}")
        if (legacy) {
            // listFiles gives null when the folder was never created, and then nothing is printed.
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles()?.forEach { printFile(it.path, it.readBytes()) }
        } else {
            val downloads = MediaStore.Downloads.getContentUri("external")
            activity.contentResolver.query(downloads, arrayOf(MediaStore.Downloads._ID, MediaStore.Downloads.DISPLAY_NAME), null, null, null)?.use {
                while (it.moveToNext()) {
                    // Each row's _ID is appended to the collection URI to open that item's
                    // content.
                    val uri = android.content.ContentUris.withAppendedId(downloads, it.getLong(0))
                    printFile("${it.getString(1)} ($uri)", activity.contentResolver.openInputStream(uri)!!.use { input -> input.readBytes() })
                }
            }
        }
        // The sequence ends at the first null, so every started activity is drained in order.
        generateSequence { shadowOf(activity).nextStartedActivity }
            .forEach { println("Intent: action=${it.action} data=${it.data} type=${it.type}") }
        ShadowToast.getTextOfLatestToast()?.let { println("Toast: $it") }
        server?.close()
    }

    /**
     * Only the first 80 bytes are decoded, as UTF-8; a real xlsx file prints unreadable characters
     * here.
     */
    private fun printFile(name: String, bytes: ByteArray) =
        println("Saved: $name, ${bytes.size} bytes, first bytes: ${bytes.take(80).toByteArray().decodeToString()}")
}
