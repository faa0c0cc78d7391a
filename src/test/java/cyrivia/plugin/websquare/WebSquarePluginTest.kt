/*
 * Tests WebSquarePlugin's Excel download action under Robolectric against an OkHttp MockWebServer
 * that serves canned responses. Each test runs execute through a fresh plugin bound to one shared
 * Activity, then waits for the callback by pumping the main looper; results gather in a locked
 * list and awaitResult takes them in arrival order. By default files are read back from MediaStore
 * through downloads(). useLegacyStorage switches to a plain folder tree, where files land in
 * Downloads and the plugin asks for storage permissions. setUp points CyriViaConfig at the mock
 * server, and tearDown resets the CyriViaSdk singleton so that offline mode cannot leak into the
 * next test.
 */
package cyrivia.plugin.websquare

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.webkit.CookieManager
import android.webkit.MimeTypeMap

import inswave.cyrivia.CyriViaSdk
import inswave.cyrivia.config.CyriViaConfig
import inswave.cyrivia.view.core.CallbackContext
import inswave.cyrivia.view.core.CallbackStatus
import inswave.cyrivia.view.core.CallbackStatusModel

import java.io.File
import java.net.ServerSocket
import java.nio.file.Files

import kotlinx.coroutines.runBlocking

import okhttp3.ResponseBody.Companion.toResponseBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WebSquarePluginTest {
    private val server = MockWebServer()
    private lateinit var activity: Activity
    private val results = mutableListOf<Pair<CallbackStatusModel, String>>()
    /**
     * The order matters, since the test compares the requested permissions as an ordered list.
     */
    private val permissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)

    @Before
    fun setUp() {
        server.start()
        CyriViaConfig.serverUrl = server.url("/").toString()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The legacy open test checks the intent's type, which depends on this mapping.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("xlsx", XLSX)
    }

    @After
    fun tearDown() {
        server.shutdown()
        // CyriViaSdk is a process-wide object; initialize() with defaults clears offline mode and
        // the options that a test set.
        CyriViaSdk.initialize()
    }

    private fun xml(fileName: String) = """<root><data hashkey="fileName" value="$fileName"/></root>"""

    /**
     * JsonPrimitive escapes the XML's quotes, so hashkey="fileName" arrives in the JSON as
     * hashkey=\"fileName\" and stays one string value.
     */
    private fun args(fileName: String = "report.xlsx", open: Boolean = false) =
        """{"url": "/excel/download.do", "data": ${com.google.gson.JsonPrimitive(xml(fileName))}, "open": $open}"""

    /**
     * The name goes into the header exactly as given, which lets tests feed percent-encoded or
     * malformed names.
     */
    private fun excelResponse(name: String, body: String) =
        MockResponse().setHeader("Content-Disposition", "attachment; filename=\"$name\"").setBody(body)

    /**
     * The plugin is returned so that a later permission answer reaches the same instance that
     * asked.
     */
    private fun execute(rawArgs: String, action: String = WebSquarePlugin.EXCEL_DOWNLOAD): WebSquarePlugin {
        val plugin = WebSquarePlugin()
        plugin.pluginActivity = activity
        plugin.execute(action, rawArgs, CallbackContext { status, message -> synchronized(results) { results += status to message } })
        return plugin
    }

    /**
     * Robolectric's main looper runs posted work only when idled, so callbacks and toasts posted
     * there happen only inside this loop; the 10 ms sleep gives background network work time to
     * progress. It fails after 10 s.
     */
    private fun awaitUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * removeAt(0) takes results first in, first out, so successive calls in a test match
     * successive executes.
     */
    private fun awaitResult(): Pair<CallbackStatusModel, String> {
        awaitUntil { synchronized(results) { results.isNotEmpty() } }
        return synchronized(results) { results.removeAt(0) }
    }

    /**
     * The expected toast uses the XML fileName, not the server's name; a response named
     * "Q1%20report.xlsx" still gives "report.xlsx download complete".
     */
    private fun awaitSuccessAndToast(fileName: String) {
        assertEquals(CallbackStatus.SUCCESS.statusModel, awaitResult().first)
        awaitUntil { ShadowToast.getTextOfLatestToast() == "$fileName download complete" }
    }

    // One storage tree for every test, as FileProvider keeps the roots that it found first.
    private fun useLegacyStorage(): File {
        ShadowEnvironment.setExternalStorageDirectory(storageRoot)
        ShadowEnvironment.setExternalStoragePublicDirectory(storageRoot)
        ShadowEnvironment.setIsExternalStorageLegacy(true)
        // Downloads is emptied so that files left by an earlier test in the shared root cannot
        // satisfy this test's checks.
        return File(storageRoot.toFile(), Environment.DIRECTORY_DOWNLOADS).apply { deleteRecursively() }
    }

    /**
     * Maps the display name of every MediaStore download to its content as text.
     */
    private fun downloads(): Map<String, String> {
        val resolver = activity.contentResolver
        val uri = MediaStore.Downloads.getContentUri("external")
        val saved = mutableMapOf<String, String>()
        resolver.query(uri, arrayOf(MediaStore.Downloads._ID, MediaStore.Downloads.DISPLAY_NAME), null, null, null)!!.use {
            while (it.moveToNext()) {
                val item = android.content.ContentUris.withAppendedId(uri, it.getLong(0))
                saved[it.getString(1)] = resolver.openInputStream(item)!!.use { input -> input.readBytes().decodeToString() }
            }
        }
        return saved
    }

    @Test
    fun excelDownloadSavesThroughMediaStoreAndRewritesTheSameName() {
        server.enqueue(excelResponse("Q1%20report.xlsx", "first excel bytes"))
        execute(args())
        awaitSuccessAndToast("report.xlsx")
        val request = server.takeRequest()
        assertEquals("POST", request.method)
        assertEquals("/excel/download.do", request.path)
        // The body is "xmlValue=" followed by the raw XML, not URL-encoded.
        assertEquals("xmlValue=${xml("report.xlsx")}", request.body.readUtf8())
        assertEquals(mapOf("Q1 report.xlsx" to "first excel bytes"), downloads())

        // A second download with the same name leaves one entry holding the new bytes, so the item
        // is rewritten rather than saved beside the old one.
        server.enqueue(excelResponse("Q1%20report.xlsx", "second"))
        execute(args())
        awaitSuccessAndToast("report.xlsx")
        assertEquals(mapOf("Q1 report.xlsx" to "second"), downloads())

        // "% o" is no valid escape, so the name is kept as it is; only this key is checked because
        // the Q1 entry is still there.
        server.enqueue(excelResponse("50% off.xlsx", "percent"))
        execute(args())
        awaitSuccessAndToast("report.xlsx")
        assertEquals("percent", downloads()["50% off.xlsx"])
    }

    @Test
    fun legacyStorageSavesInDownloadsAndOpensTheFile() {
        val downloadDir = useLegacyStorage()
        // Permissions are granted up front, so no request is made and the download proceeds
        // directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)
        // The header's name differs on purpose: in legacy storage the file is named after the XML
        // fileName, report.xlsx.
        server.enqueue(excelResponse("ignored.xlsx", "legacy excel bytes"))
        execute(args("report.xlsx", open = true))
        awaitSuccessAndToast("report.xlsx")
        assertEquals("legacy excel bytes", File(downloadDir, "report.xlsx").readText())
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("content://cyrivia.plugin.websquare.provider/downloads/report.xlsx", intent.data.toString())
        assertEquals(XLSX, intent.type)
    }

    @Test
    fun legacyStorageAsksForPermissionAndFollowsTheAnswer() {
        // Nothing is granted here, so the plugin has to ask before it saves.
        val downloadDir = useLegacyStorage()
        server.enqueue(excelResponse("report.xlsx", "granted bytes"))
        val plugin = execute(args())
        awaitUntil { shadowOf(activity).lastRequestedPermission != null }
        // The answer must be passed back with this same request code.
        assertEquals(30010, shadowOf(activity).lastRequestedPermission.requestCode)
        assertEquals(permissions.toList(), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        // No callback is expected while the answer is pending.
        assertTrue(synchronized(results) { results.isEmpty() })
        plugin.onRequestPermissionResult(30010, permissions.associateWith { true })
        awaitSuccessAndToast("report.xlsx")
        assertEquals("granted bytes", File(downloadDir, "report.xlsx").readText())

        // A deny handed to the same plugin, with no new execute, must report NO_PERMISSION.
        plugin.onRequestPermissionResult(30010, permissions.associateWith { false })
        assertEquals(CallbackStatus.NO_PERMISSION.statusModel, awaitResult().first)
    }

    @Test
    fun errorsReachTheCallbackWithTheirStatus() {
        execute("{}", action = "unknownAction")
        assertEquals(CallbackStatus.NOT_DEFINED_ACTION.statusModel, awaitResult().first)

        execute("not json")
        assertEquals(CallbackStatus.JSON_PARSING_FAILED.statusModel, awaitResult().first)

        execute("""{"data": "<root/>"}""")
        assertEquals(CallbackStatus.INVALID_PARAM.statusModel, awaitResult().first)
        execute("""{"url": "/excel/download.do"}""")
        assertEquals(CallbackStatus.INVALID_PARAM.statusModel, awaitResult().first)
        // None of the four rejected calls above reached the server.
        assertEquals(0, server.requestCount)

        server.enqueue(MockResponse().setResponseCode(500))
        execute(args())
        val (status, message) = awaitResult()
        assertEquals(CallbackStatus.NETWORK_RESPONSE_ERROR.statusModel, status)
        assertTrue(message, message.contains("code = 500"))

        val downloadDir = useLegacyStorage()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)
        server.enqueue(excelResponse("x.xlsx", "escaping bytes"))
        // This name would climb out of Downloads; the test expects ERROR and no x.xlsx in the
        // storage root above Downloads.
        execute(args("../x.xlsx"))
        assertEquals(CallbackStatus.ERROR.statusModel, awaitResult().first)
        assertTrue(!File(downloadDir.parentFile, "x.xlsx").exists())

        // ServerSocket(0) takes a free port and closes it right away, so nothing listens there and
        // the connection fails.
        CyriViaConfig.serverUrl = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/"
        execute(args())
        val (failed, reason) = awaitResult()
        // 2100 is none of the CallbackStatus codes, so the test compares the code itself.
        assertEquals(2100, failed.statusCode)
        assertTrue(reason, reason.startsWith("Failed to excel download using websquare."))
    }

    @Test
    fun requestCarriesTheHostHeadersAndCookieUnlessOffline() {
        // A cookie stored for the server URL is expected to come along as the Cookie header.
        CookieManager.getInstance().setCookie(CyriViaConfig.serverUrl, "JSESSIONID=abc")
        server.enqueue(MockResponse().setResponseCode(500))
        execute(args())
        awaitResult()
        val request = server.takeRequest()
        assertEquals("Android", request.getHeader("cyrivia-os"))
        // CommonUtils gives "phone" below a 600dp smallest width, and the test expects
        // Robolectric's default display to count as one.
        assertEquals("phone", request.getHeader("cyrivia-devicetype"))
        assertEquals("JSESSIONID=abc", request.getHeader("Cookie"))

        // In offline mode both host headers must be missing; the cookie is not checked there.
        CyriViaSdk.initialize(offlineMode = true)
        server.enqueue(MockResponse().setResponseCode(500))
        execute(args())
        awaitResult()
        val offline = server.takeRequest()
        assertNull(offline.getHeader("cyrivia-os"))
        assertNull(offline.getHeader("cyrivia-devicetype"))
    }

    @Test
    fun prepareLegacyStorageCreatesMissingParentFolders() {
        val file = File(Files.createTempDirectory("legacy").toFile(), "a/b/report.xlsx")
        // join suspends until the write finishes, hence runBlocking; the missing folders a/b must
        // be created on the way.
        runBlocking { prepareLegacyStorage(file, "body bytes".toResponseBody()).join() }
        assertEquals("body bytes", file.readText())
    }

    private companion object {
        const val XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
        val storageRoot: java.nio.file.Path = Files.createTempDirectory("storage")
    }
}
