/*
 * Permission, file-chooser and download tests, fed through the launched WebView's bridge, chrome
 * client and download listener. System answers are faked with Robolectric's recorded intents and
 * receiveResult(). PickerResults stands in for FileChooserParams.parseResult, because no WebView
 * provider is present to parse picker results.
 */
package com.melrivel.shell

import android.Manifest.permission.POST_NOTIFICATIONS
import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.util.Pair
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast

// Robolectric 没有 WebView 提供方来解析选择器结果：按其约定，确定 → 所选 Uri，取消 → null
@Implements(WebChromeClient.FileChooserParams::class)
class PickerResults {
    companion object {
        /**
         * A static shadow, so calls to FileChooserParams.parseResult inside the app code reach
         * this function during the annotated test.
         */
        @JvmStatic @Implementation
        fun parseResult(resultCode: Int, data: Intent?) = data?.data?.takeIf { resultCode == Activity.RESULT_OK }?.let { arrayOf(it) }
    }
}

class PermissionsTest : ShellTestBase() {
    /**
     * A fake permission request for one resource. answer stays null until the app grants or
     * denies.
     */
    private class Request(private val res: String) : PermissionRequest() {
        var answer: String? = null
        override fun getOrigin() = Uri.parse(MainActivity.START_URL)
        override fun getResources() = arrayOf(res)
        override fun grant(resources: Array<String>) { answer = "grant" }
        override fun deny() { answer = "deny" }
    }

    /**
     * Any-file, single-pick parameters; createIntent() gives a plain GET_CONTENT intent for the
     * app to launch.
     */
    private val pickAny = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("*/*")
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
    }

    @Test fun pageAsksForNotificationsOnUiThread() {
        val a = launch().get()
        val bridge = shadowOf(a.webView()).getJavascriptInterface("MelrivelNative") as NativeBridge
        // The bridge is called off the main thread, as JavaScript calls are. Nothing is requested
        // until the main looper runs the posted work.
        Thread { bridge.requestNotifPermission() }.apply { start(); join() }
        assertNull(shadowOf(a).lastRequestedPermission)
        shadowOf(Looper.getMainLooper()).idle()
        assertArrayEquals(arrayOf(POST_NOTIFICATIONS), shadowOf(a).lastRequestedPermission.requestedPermissions)
    }

    @Test fun microphoneFollowsSystemAnswerOtherResourcesDenied() {
        val c = launch()
        val a = c.get()
        val chrome = shadowOf(a.webView()).webChromeClient
        fun ask(res: String) = Request(res).also { chrome.onPermissionRequest(it) }
        // 系统权限弹窗的回答
        fun answer(result: Int) {
            // Robolectric records the runtime permission request as an Activity started for a
            // result, and only RECORD_AUDIO should be asked for.
            val asked = shadowOf(a).nextStartedActivityForResult.intent
            assertArrayEquals(arrayOf(RECORD_AUDIO), asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES))
            // Answers that request as the system dialog would, with the names and results arrays
            // matched by index.
            shadowOf(a).receiveResult(asked, Activity.RESULT_OK, Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, arrayOf(RECORD_AUDIO))
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(result)))
        }
        // Video capture is denied at once, with no system prompt.
        assertEquals("deny", ask(PermissionRequest.RESOURCE_VIDEO_CAPTURE).answer)
        shadowOf(a.application).grantPermissions(RECORD_AUDIO)
        assertEquals("grant", ask(PermissionRequest.RESOURCE_AUDIO_CAPTURE).answer)   // 已持权限直接放行
        shadowOf(a.application).denyPermissions(RECORD_AUDIO)
        val denied = ask(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        // Without the permission, the request stays open until the system answers.
        assertNull(denied.answer)
        answer(PackageManager.PERMISSION_DENIED)
        assertEquals("deny", denied.answer)
        val granted = ask(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        answer(PackageManager.PERMISSION_GRANTED)
        assertEquals("grant", granted.answer)
        val pending = ask(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        // A request still waiting when the Activity is destroyed is denied rather than left open.
        c.pause().stop().destroy()
        assertEquals("deny", pending.answer)
    }

    @Config(shadows = [PickerResults::class])
    @Test fun fileChooserHandsPickedFilesOrEmptyOnCancel() {
        val a = launch().get()
        val wv = a.webView()
        val chrome = shadowOf(wv).webChromeClient
        val answers = mutableListOf<List<Uri>?>()
        fun choose() = chrome.onShowFileChooser(wv, { answers += it?.toList() }, pickAny)
        val photo = Uri.parse("content://media/photo/1")
        assertTrue(choose())
        val picker = shadowOf(a).nextStartedActivityForResult.intent
        // The picker intent carries CATEGORY_OPENABLE, so only files that can be opened as streams
        // are offered.
        assertTrue(picker.hasCategory(Intent.CATEGORY_OPENABLE))
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, Intent().setData(photo))
        assertEquals(listOf(photo), answers.removeAt(0))
        assertTrue(choose())
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        // Cancel gives the page an empty array rather than null, as the empty list recorded here
        // shows.
        assertEquals(emptyList<Uri>(), answers.removeAt(0))
        assertTrue(choose())
        // A second chooser while one is open returns false, and the earlier callback receives
        // null.
        assertFalse(choose())   // 上一个未结束：拒绝新的，旧的回 null
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(photo))
        // The later result goes to nobody, because its callback was already answered with null.
        assertEquals(listOf(null), answers)   // 已回过的回调不再回第二次
    }

    @Test fun downloadsGoToDownloadManagerNamedWithCookieAndAgent() {
        val a = launch().get()
        val listener = shadowOf(a.webView()).downloadListener
        val dm = shadowOf(a.getSystemService(DownloadManager::class.java))
        // The cookie set here must be copied into each download request.
        CookieManager.getInstance().setCookie("https://shell-site.example/", "sid=7")
        // url, Content-Disposition, MIME → 存入 Downloads 的文件名
        for ((i, case) in listOf(
            listOf("https://shell-site.example/api/export", "attachment; filename=\"chat\"", "application/json", "chat.json"),
            listOf("https://shell-site.example/f/photo?s=1", null, "image/jpeg", "photo.jpg"),
            listOf("https://shell-site.example/f/shot", "inline", "image/png", "shot.png"),
            listOf("https://shell-site.example/f/report.pdf", null, "application/pdf", "report.pdf"),
            listOf("https://shell-site.example/api/", null, null, "melrivel-export.bin")).withIndex()) {
            // Each call enqueues one request, and the test expects IDs 0, 1, 2… in call order. The
            // cases cover a header filename given an extension from its MIME type, a path segment
            // with the query dropped, an inline disposition, a name that already has an extension,
            // and a fallback name.
            listener.onDownloadStart(case[0], "Melrivel-UA", case[1], case[2], 0)
            assertEquals("已开始下载，可在通知栏查看", ShadowToast.getTextOfLatestToast())
            val req = shadowOf(dm.getRequest(i.toLong()))
            assertEquals(Uri.parse(case[0]), req.uri)
            assertTrue(req.destination.path!!.endsWith("/${Environment.DIRECTORY_DOWNLOADS}/${case[3]}"))
            assertTrue(req.requestHeaders.containsAll(listOf(Pair.create("User-Agent", "Melrivel-UA"), Pair.create("Cookie", "sid=7"))))
        }
        // DownloadManager.Request accepts only http and https URIs, so an ftp URL ends in the
        // failure toast.
        listener.onDownloadStart("ftp://shell-site.example/a.json", "Melrivel-UA", null, null, 0)
        assertEquals("下载失败", ShadowToast.getTextOfLatestToast())
    }
}
