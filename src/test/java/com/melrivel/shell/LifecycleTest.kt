/*
 * Lifecycle tests run real launches and check the shell's wiring. Cold start loads START_URL with
 * both bridges inside the pull-to-refresh layout. Recreate keeps the same WebView and page unless
 * the last load failed, and destroy only detaches. A missing WebView provider yields a diagnostic
 * screen and a log entry. A dead renderer gets a newly configured WebView, and the crash handler
 * reports once before passing the throwable on.
 */
package com.melrivel.shell

import android.content.Context
import android.content.Intent
import android.content.MutableContextWrapper
import android.net.ConnectivityManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.melrivel.shell.MainActivity.Companion.START_URL
import java.io.File
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast

// 撤下 Robolectric 的 ShadowWebView：框架自己的 WebView 取不到 WebView 提供方，构造即抛出，如同设备缺 System WebView
@Implements(WebView::class)
class NoSystemWebView

class LifecycleTest : ShellTestBase() {
    /**
     * Reads the file that ShellCrash.report appends to. readText throws if nothing was ever
     * reported.
     */
    private fun crashLog(c: Context) = File(c.filesDir, "shell-crash.log").readText()
    private fun assertShellReady(wv: WebView) {
        val s = shadowOf(wv)
        assertEquals(START_URL, s.lastLoadedUrl)
        assertTrue(wv.settings.javaScriptEnabled && wv.parent is SwipeRefreshLayout)
        for (bridge in listOf("MelrivelNative", "SwipeBridge")) assertNotNull(s.getJavascriptInterface(bridge))
    }

    @Test fun coldStartLoadsEntryWithBridgesInsidePullToRefresh() {
        // Clearing the default handler first means the non-null check below can only pass if
        // launching installed one.
        Thread.setDefaultUncaughtExceptionHandler(null)
        assertShellReady(launch().get().webView())
        assertNotNull(Thread.getDefaultUncaughtExceptionHandler())
    }

    @Test fun recreatedActivityReusesWebViewAndPage() {
        val c = launch()
        val wv = c.get().webView()
        val net = shadowOf(c.get().getSystemService(ConnectivityManager::class.java))
        wv.loadUrl("$START_URL#/c/7")
        c.recreate()
        // One callback remains after recreate: the new Activity's. A leftover registration from
        // the old Activity would make this 2.
        assertEquals(1, net.networkCallbacks.size)   // 旧 Activity 的网络监听已注销
        assertSame(wv, c.get().webView())
        assertTrue(wv.parent is SwipeRefreshLayout)
        assertSame(c.get(), (wv.context as MutableContextWrapper).baseContext)
        assertEquals("$START_URL#/c/7", shadowOf(wv).lastLoadedUrl)   // 未重载
        // 上次加载失败 → 新 Activity 重新加载入口
        shadowOf(wv).webViewClient.onReceivedError(wv, request(START_URL), error("net::ERR_FAILED"))
        // The main-frame error above set lastLoadFailed, so this recreate must reload START_URL
        // instead of keeping the hash page.
        c.recreate()
        assertEquals(START_URL, shadowOf(wv).lastLoadedUrl)
        c.pause().stop().destroy()   // 只摘下，不销毁，不再持有 Activity
        assertFalse(shadowOf(wv).wasDestroyCalled())
        assertNull(wv.parent)
        assertTrue(net.networkCallbacks.isEmpty())
        // After destroy the wrapper points at the application context, so the WebView no longer
        // holds the destroyed Activity.
        assertSame(wv.context.applicationContext, (wv.context as MutableContextWrapper).baseContext)
    }

    @Config(shadows = [NoSystemWebView::class])
    @Test fun withoutSystemWebViewShowsDiagnosticScreen() {
        val a = launch().get()
        val texts = a.views().filterIsInstance<TextView>().map { it.text.toString() }
        // Both the heading text and a text mentioning the WebView package must be on screen.
        assertTrue("半梦暂时无法启动" in texts && texts.any { "Android System WebView" in it })
        val open = a.views().filterIsInstance<Button>().single { it.text == "用浏览器打开半梦" }
        open.performClick()
        shadowOf(a).nextStartedActivity.let { assertEquals(Intent.ACTION_VIEW to START_URL, it.action to it.dataString) }
        // With checkActivities(true), starting an Activity that nothing resolves throws. The
        // second click therefore takes the path that shows a toast instead of opening a browser.
        shadowOf(a.application).checkActivities(true)   // 无浏览器可接
        open.performClick()
        assertEquals("请手动访问 shell-site.example/app", ShadowToast.getTextOfLatestToast())
        val log = crashLog(a)
        // The logged stack includes the WebView constructor frame, so the exception from the
        // failed construction itself was reported.
        assertTrue(log.startsWith("shell-no-webview: ") && "\tat android.webkit.WebView.<init>" in log)
    }

    @Test fun rendererGoneSwapsInFreshConfiguredWebView() {
        val a = launch().get()
        val dead = a.webView()
        val swipe = dead.parent
        // Only didCrash() matters to the log prefix checked below; the priority value is not
        // asserted.
        val detail = object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        }
        // Returning true tells WebView the app handled the renderer's death.
        assertTrue(shadowOf(dead).webViewClient.onRenderProcessGone(dead, detail))
        val fresh = a.webView()
        assertNotSame(dead, fresh)
        assertSame(swipe, fresh.parent)
        assertShellReady(fresh)
        assertNotNull(shadowOf(fresh).webChromeClient)
        assertNotNull(shadowOf(fresh).downloadListener)
        assertTrue(crashLog(a).startsWith("shell-render-gone: crashed=true"))
        // Once finish() is called, the callback still claims the event but leaves the current
        // WebView in place.
        a.finish()   // Activity 结束中：不再重建
        assertTrue(shadowOf(fresh).webViewClient.onRenderProcessGone(fresh, detail))
        assertSame(fresh, a.webView())
    }

    @Test fun uncaughtCrashIsReportedOnceThenHandedOn() {
        val handedOn = mutableListOf<Throwable>()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn += e }
        val c = launch()
        c.recreate()   // 第二次 onCreate 不再叠加处理器
        // The throw reaches the default handler on the new thread. join() waits, so the log is
        // written before it is read.
        Thread { throw IllegalStateException("boom") }.apply { start(); join() }
        val log = crashLog(c.get())
        // Exactly one entry, even though onCreate ran twice; a second chained handler would write
        // this line twice.
        assertEquals(1, Regex("shell-crash: java.lang.IllegalStateException: boom\n").findAll(log).count())
        assertTrue("\tat com.melrivel.shell.LifecycleTest" in log)
        assertEquals("boom", handedOn.single().message)
    }
}
