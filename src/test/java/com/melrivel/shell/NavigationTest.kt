/*
 * Navigation tests drive the launched WebView's callbacks by hand. Each one checks routes, back
 * handling, which links stay inside the app, the failure and offline page, the loading spinner and
 * the pull-to-refresh rules. The lazy properties launch the app only when a test first touches
 * them, and all of them share that one Activity and WebView.
 */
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
    /**
     * Lazy, so a test that never reads `a` (such as the route test, which launches its own) starts
     * no extra Activity.
     */
    private val a by lazy { launch().get() }
    private val wv by lazy { a.webView() }
    private val s by lazy { shadowOf(wv) }
    private val swipe by lazy { wv.parent as SwipeRefreshLayout }
    /**
     * A getter, so every read returns the spinner's current visibility rather than a saved value.
     */
    private val spinner get() = a.views().first { it is ProgressBar }.visibility
    // 页面经 JS 调用的 SwipeBridge
    private fun bridge(method: String, arg: Any) =
        s.getJavascriptInterface("SwipeBridge").let { o -> o.javaClass.methods.single { it.name == method }.invoke(o, arg) }
    /**
     * Reads SwipeRefreshLayout's private listener field and calls onRefresh() directly, because
     * Robolectric cannot perform the pull gesture.
     */
    private fun pull() = (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        .get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    // 视图树的滚动回调（Robolectric 不绘制；真机在滚动后的下一帧发出）
    private fun scroll() = ViewTreeObserver::class.java.getDeclaredMethod("dispatchOnScrollChanged")
        .apply { isAccessible = true }.invoke(wv.viewTreeObserver)
    /**
     * A main-frame error on START_URL, which is the path that marks the load as failed and shows
     * the offline page.
     */
    private fun offline() = s.webViewClient.onReceivedError(wv, request(START_URL), error("net::ERR_INTERNET_DISCONNECTED"))

    @Test fun routeSetsHashInsideAppElseLoads() {
        val c = launch("#/c/42")
        val s = shadowOf(c.get().webView())
        // Expected JavaScript for route #/c/42. In the evaluated text each slash appears as \/, so
        // the route is escaped before it is embedded.
        val hashJs = "location.hash=\"#\\/c\\/42\";"
        assertEquals(START_URL, s.lastLoadedUrl)
        assertEquals(hashJs, s.lastEvaluatedJavascript)
        // After leaving the start page, a new route can no longer be applied as a hash and must
        // load START_URL plus the route.
        c.get().webView().loadUrl("https://elsewhere.example/")
        c.newIntent(Intent().putExtra("route", "#/c/7"))
        assertEquals("$START_URL#/c/7", s.lastLoadedUrl)
        // A blank route and a missing route are both ignored: neither the loaded URL nor the last
        // JavaScript changes.
        c.newIntent(Intent().putExtra("route", " "))
        c.newIntent(Intent())
        assertEquals("$START_URL#/c/7", s.lastLoadedUrl)
        assertEquals(hashJs, s.lastEvaluatedJavascript)
    }

    @Test fun backGoesBackInHistoryElseFinishes() {
        s.setCanGoBack(true)
        a.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, s.goBackInvocations)
        assertFalse(a.isFinishing)
        s.setCanGoBack(false)
        a.onBackPressedDispatcher.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test fun linksStayOnSiteBlockOthersAndHandMailTelToSystem() {
        fun override(url: String) = s.webViewClient.shouldOverrideUrlLoading(wv, request(url))
        // The site itself and its subdomains are not overridden, so they load inside the WebView.
        assertFalse(override("https://shell-site.example/app/#/c/1") || override("https://cdn.shell-site.example/a.png"))
        // A host that only begins with the site's name, javascript: and intent: URLs are all
        // blocked, and none of them starts an Activity.
        assertTrue(override("https://shell-site.example.evil.com/") && override("javascript:alert(1)") && override("intent://x#Intent;end"))
        assertNull(shadowOf(a).nextStartedActivity)
        for (url in listOf("mailto:hi@shell-site.example", "tel:10086")) {
            assertTrue(override(url))
            shadowOf(a).nextStartedActivity.let { assertEquals(Intent.ACTION_VIEW to url, it.action to it.dataString) }
        }
    }

    @Test fun pageStartClearsFailureFinishStopsSpinnersAndHooksHash() {
        val client = s.webViewClient
        // Simulates a load that failed, finished, then showed the offline page. The flag must
        // survive that page's own start and finish.
        offline()
        client.onPageFinished(wv, START_URL)   // 失败的那次加载结束
        client.onPageStarted(wv, START_URL, null)   // 离线友好页
        client.onPageFinished(wv, START_URL)
        assertTrue(ShellWebView.lastLoadFailed && swipe.isEnabled)   // 仍待重试，可下拉
        swipe.isRefreshing = true
        a.views().first { it is ProgressBar }.visibility = View.VISIBLE
        client.onPageStarted(wv, START_URL, null)   // 重试
        client.onPageFinished(wv, START_URL)
        // A page start after the failure clears the flag, and its finish stops the refresh
        // indicator.
        assertFalse(ShellWebView.lastLoadFailed || swipe.isRefreshing)
        assertFalse(swipe.isEnabled)   // 规则已重算：H5 未允许
        assertEquals(View.GONE, spinner)
        assertTrue("SwipeBridge.onHashChanged(last)" in s.lastEvaluatedJavascript)
    }

    @Test fun offlinePageThenNetworkReturnOrPullReloads() {
        // An error on a subresource (main = false) neither marks the load failed nor loads the
        // offline page.
        s.webViewClient.onReceivedError(wv, request("${START_URL}logo.png", main = false), error("net::ERR_FAILED"))
        assertFalse(ShellWebView.lastLoadFailed)
        assertNull(s.lastLoadDataWithBaseURL)
        offline()
        assertTrue(ShellWebView.lastLoadFailed)
        val page = s.lastLoadDataWithBaseURL
        // The offline page is loaded as data with START_URL as both base and history URL, and its
        // script can replace the location with the entry page.
        assertEquals(START_URL to START_URL, page.baseUrl to page.historyUrl)
        assertTrue("<p>net::ERR_INTERNET_DISCONNECTED。" in page.data && "location.replace('$START_URL')" in page.data)
        wv.loadUrl("about:blank")
        pull()   // 失败页下拉 → 加载入口
        assertEquals(START_URL, s.lastLoadedUrl)
        assertEquals(0, s.reloadInvocations)
        wv.loadUrl("about:blank")
        // The network coming back while the load is failed loads START_URL and clears the flag.
        shadowOf(a.getSystemService(ConnectivityManager::class.java)).networkCallbacks.single().onAvailable(ShadowNetwork.newInstance(1))
        assertFalse(ShellWebView.lastLoadFailed)
        assertEquals(START_URL, s.lastLoadedUrl)   // 离线页 reload 只会重载离线页
        pull()
        // With no failure pending, pulling reloads the current page instead of loading the entry.
        assertEquals(1, s.reloadInvocations)
    }

    @Test fun spinnerShowsWhileLoadingUnlessFailed() {
        // Feeds a progress value to the chrome client and returns the spinner's visibility
        // afterwards, e.g. 40 → visible, 100 → gone.
        fun progress(p: Int) = s.webChromeClient.onProgressChanged(wv, p).let { spinner }
        assertEquals(View.VISIBLE, progress(40))
        assertEquals(View.GONE, progress(100))
        ShellWebView.lastLoadFailed = true
        assertEquals(View.GONE, progress(40))
    }

    @Test fun pullToRefreshFollowsChatPagePageChoiceAndOffline() {
        // The test walks the rules in order. Swipe starts disabled, and the page can enable it. A
        // chat-page hash disables it, and a scroll re-checks the rule against the latest hash.
        // Other hashes follow the page's own choice, and the offline page always allows pulling.
        assertFalse(swipe.isEnabled)
        bridge("setSwipeEnabled", true)
        assertTrue(swipe.isEnabled)
        bridge("onHashChanged", "#/c/42")   // 聊天页
        assertFalse(swipe.isEnabled)
        swipe.isEnabled = true
        scroll()   // 按最近 hash 重校
        assertFalse(swipe.isEnabled)
        bridge("onHashChanged", "#/settings")
        assertTrue(swipe.isEnabled)
        bridge("setSwipeEnabled", false)
        bridge("onHashChanged", "#/home")
        assertFalse(swipe.isEnabled)
        offline()
        scroll()
        assertTrue(swipe.isEnabled)   // 离线页始终可下拉
    }
}
