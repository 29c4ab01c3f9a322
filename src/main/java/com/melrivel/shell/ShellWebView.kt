/*
 * Keeps one WebView across Activities. obtain() creates it on a MutableContextWrapper and points
 * that wrapper at the calling Activity each time. detach() removes it from its parent and points
 * it at the application context. markRenderGone() and recreate() drop the instance so that a new
 * WebView gets built. lastLoadFailed is shared state that other code reads and writes.
 */
package com.melrivel.shell

import android.app.Activity
import android.content.MutableContextWrapper
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient

// App 唯一的 WebView：跨 Activity 复用，页面保留；context 随挂载的 Activity 切换
object ShellWebView {
    var lastLoadFailed = false
    private var instance: WebView? = null

    // 首次使用时创建；设备无 System WebView 时构造抛出的异常原样抛给调用方
    fun obtain(activity: Activity): WebView {
        val wv = instance ?: WebView(MutableContextWrapper(activity)).also { instance = it }
        (wv.context as MutableContextWrapper).baseContext = activity
        return wv
    }

    // 只摘下不销毁；放开已结束 Activity 的 context、客户端与桥
    fun detach() {
        val wv = instance ?: return
        (wv.parent as? ViewGroup)?.removeView(wv)
        (wv.context as MutableContextWrapper).baseContext = wv.context.applicationContext
        // A plain WebViewClient replaces the Activity's client, so later page callbacks no longer
        // reach the finished Activity.
        wv.webViewClient = WebViewClient()
        wv.webChromeClient = null
        wv.setDownloadListener(null)
        wv.removeJavascriptInterface("MelrivelNative")
        wv.removeJavascriptInterface("SwipeBridge")
    }

    fun applyCoreSettings(webView: WebView) {
        webView.settings.javaScriptEnabled = true   // 注入的钩子与桥
        webView.settings.domStorageEnabled = true   // H5 应用
    }

    // 渲染进程已死：丢弃实例，待 recreate 重建
    fun markRenderGone() { instance = null }

    /**
     * Unlike obtain(), this always builds a new WebView. The old one is neither destroyed nor
     * removed from its parent here.
     */
    fun recreate(activity: Activity): WebView { instance = null; return obtain(activity) }
}
