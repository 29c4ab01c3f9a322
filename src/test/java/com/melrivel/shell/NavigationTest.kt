package com.melrivel.shell

import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ProgressBar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.melrivel.shell.MainActivity.Companion.START_URL
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

class NavigationTest : ShellTestBase() {
    private fun MainActivity.swipe() = webView().parent as SwipeRefreshLayout
    private fun MainActivity.spinner() = views().first { it is ProgressBar }
    // 页面经 JS 调用注入的桥
    private fun MainActivity.js(bridge: String, method: String, arg: Any) {
        val o = shadowOf(webView()).getJavascriptInterface(bridge)
        o.javaClass.methods.single { it.name == method }.invoke(o, arg)
    }
    private fun MainActivity.pull() = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
        .apply { isAccessible = true }.get(swipe()).let { (it as SwipeRefreshLayout.OnRefreshListener).onRefresh() }

    // 视图树的滚动回调（Robolectric 不绘制，真机在滚动后的下一帧发出）
    private fun MainActivity.scroll() = ViewTreeObserver::class.java.getDeclaredMethod("dispatchOnScrollChanged")
        .apply { isAccessible = true }.invoke(webView().viewTreeObserver)

    @Test fun routeSetsHashInsideAppElseLoads() {
        val c = launch("#/c/42")
        val s = shadowOf(c.get().webView())
        assertEquals(START_URL, s.lastLoadedUrl)
        assertEquals("location.hash=\"#\\/c\\/42\";", s.lastEvaluatedJavascript)
        c.get().webView().loadUrl("https://elsewhere.example/")
        c.newIntent(Intent().putExtra("route", "#/c/7"))
        assertEquals("$START_URL#/c/7", s.lastLoadedUrl)
        c.newIntent(Intent().putExtra("route", " "))
        c.newIntent(Intent())
        assertEquals("$START_URL#/c/7", s.lastLoadedUrl)
        assertEquals("location.hash=\"#\\/c\\/42\";", s.lastEvaluatedJavascript)
    }

    @Test fun backGoesBackInHistoryElseFinishes() {
        val a = launch().get()
        val s = shadowOf(a.webView())
        s.setCanGoBack(true)
        a.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, s.goBackInvocations)
        assertFalse(a.isFinishing)
        s.setCanGoBack(false)
        a.onBackPressedDispatcher.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test fun linksStayOnSiteBlockOthersAndHandMailTelToSystem() {
        val a = launch().get()
        val wv = a.webView()
        fun override(url: String) = shadowOf(wv).webViewClient.shouldOverrideUrlLoading(wv, request(url))
        assertFalse(override("https://shell-site.example/app/#/c/1"))
        assertFalse(override("https://cdn.shell-site.example/a.png"))
        assertTrue(override("https://shell-site.example.evil.com/"))
        assertTrue(override("javascript:alert(1)"))
        assertTrue(override("intent://x#Intent;end"))
        assertNull(shadowOf(a).nextStartedActivity)
        for (url in listOf("mailto:hi@shell-site.example", "tel:10086")) {
            assertTrue(override(url))
            val sent = shadowOf(a).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, sent.action)
            assertEquals(url, sent.dataString)
        }
    }

    @Test fun pageFinishedClearsFailureStopsSpinnersAndHooksHash() {
        val a = launch().get()
        val wv = a.webView()
        ShellWebView.lastLoadFailed = true
        a.swipe().isRefreshing = true
        a.swipe().isEnabled = true
        a.spinner().visibility = View.VISIBLE
        shadowOf(wv).webViewClient.onPageFinished(wv, START_URL)
        assertFalse(ShellWebView.lastLoadFailed)
        assertFalse(a.swipe().isRefreshing)
        assertFalse(a.swipe().isEnabled)   // H5 未允许
        assertEquals(View.GONE, a.spinner().visibility)
        assertTrue("SwipeBridge.onHashChanged(last)" in shadowOf(wv).lastEvaluatedJavascript)
    }

    @Test fun offlinePageThenNetworkReturnOrPullReloads() {
        val a = launch().get()
        val wv = a.webView()
        val s = shadowOf(wv)
        s.webViewClient.onReceivedError(wv, request("${START_URL}logo.png", main = false), error("net::ERR_FAILED"))
        assertFalse(ShellWebView.lastLoadFailed)
        assertNull(s.lastLoadDataWithBaseURL)
        s.webViewClient.onReceivedError(wv, request(START_URL), error("net::ERR_INTERNET_DISCONNECTED"))
        assertTrue(ShellWebView.lastLoadFailed)
        val page = s.lastLoadDataWithBaseURL
        assertEquals(START_URL, page.baseUrl)
        assertEquals(START_URL, page.historyUrl)
        assertTrue("<p>net::ERR_INTERNET_DISCONNECTED。" in page.data)
        assertTrue("location.replace('$START_URL')" in page.data)
        wv.loadUrl("about:blank")
        a.pull()   // 失败页下拉 → 加载入口
        assertEquals(START_URL, s.lastLoadedUrl)
        assertEquals(0, s.reloadInvocations)
        val cm = a.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).networkCallbacks.single().onAvailable(ShadowNetwork.newInstance(1))
        assertFalse(ShellWebView.lastLoadFailed)
        assertEquals(1, s.reloadInvocations)
        a.pull()
        assertEquals(2, s.reloadInvocations)
    }

    @Test fun spinnerShowsWhileLoadingUnlessFailed() {
        val a = launch().get()
        val wv = a.webView()
        val chrome = shadowOf(wv).webChromeClient
        chrome.onProgressChanged(wv, 40)
        assertEquals(View.VISIBLE, a.spinner().visibility)
        chrome.onProgressChanged(wv, 100)
        assertEquals(View.GONE, a.spinner().visibility)
        ShellWebView.lastLoadFailed = true
        chrome.onProgressChanged(wv, 40)
        assertEquals(View.GONE, a.spinner().visibility)
    }

    @Test fun pullToRefreshFollowsChatPagePageChoiceAndOffline() {
        val a = launch().get()
        val wv = a.webView()
        assertFalse(a.swipe().isEnabled)
        a.js("SwipeBridge", "setSwipeEnabled", true)
        assertTrue(a.swipe().isEnabled)
        a.js("SwipeBridge", "onHashChanged", "#/c/42")   // 聊天页
        assertFalse(a.swipe().isEnabled)
        a.swipe().isEnabled = true
        a.scroll()   // 按最近 hash 重校
        assertFalse(a.swipe().isEnabled)
        a.js("SwipeBridge", "onHashChanged", "#/settings")
        assertTrue(a.swipe().isEnabled)
        a.js("SwipeBridge", "setSwipeEnabled", false)
        a.js("SwipeBridge", "onHashChanged", "#/home")
        assertFalse(a.swipe().isEnabled)
        shadowOf(wv).webViewClient.onReceivedError(wv, request(START_URL), error("net::ERR_FAILED"))
        a.scroll()
        assertTrue(a.swipe().isEnabled)   // 离线页始终可下拉
    }
}
