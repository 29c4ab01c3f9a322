/*
 * Shared test helpers. launch() starts the launcher Activity through Robolectric. tree(), views()
 * and webView() walk the content view to find widgets. request() and error() build minimal objects
 * for calling WebViewClient callbacks by hand. ShellTestBase resets the ShellWebView singleton
 * before each test.
 */
package com.melrivel.shell

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

// 像 Android 一样：按清单的 MAIN/LAUNCHER 找到入口 Activity 并启动，可带 route
@Suppress("UNCHECKED_CAST")
fun launch(route: String? = null): ActivityController<MainActivity> {
    val app = RuntimeEnvironment.getApplication()
    // The !! fails the test at once if the manifest declares no launcher entry.
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    route?.let { intent.putExtra("route", it) }
    val cls = Class.forName(intent.component!!.className) as Class<MainActivity>
    // setup() drives the Activity through create, start, resume and visible before returning.
    return Robolectric.buildActivity(cls, intent).setup()
}

fun View.tree(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).tree() } } ?: emptyList())

fun MainActivity.views() = findViewById<View>(android.R.id.content)!!.tree()
fun MainActivity.webView() = views().first { it is WebView } as WebView

fun request(url: String, main: Boolean = true) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = main
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

fun error(text: String) = object : WebResourceError() {
    // Every built error has the host-lookup code; only the description text differs.
    override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
    override fun getDescription() = text
}

// ShellWebView 是单例，Robolectric 不在测试间重置它
@RunWith(RobolectricTestRunner::class)
abstract class ShellTestBase {
    /**
     * markRenderGone() clears the instance, so each test's launch builds a fresh WebView, and the
     * failure flag starts false.
     */
    @Before fun resetShell() { ShellWebView.markRenderGone(); ShellWebView.lastLoadFailed = false }
}
