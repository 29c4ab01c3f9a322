package com.melrivel.shell

import android.webkit.JavascriptInterface

// 注入为 MelrivelNative：桥调用在非 UI 线程，切回 UI 线程执行
class NativeBridge(private val activity: MainActivity) {
    /**
     * JavaBridge calls arrive off the UI thread; runOnUiThread posts the permission request to the
     * main thread.
     */
    @JavascriptInterface fun requestNotifPermission() = activity.runOnUiThread { activity.requestNotifPermission() }
}
