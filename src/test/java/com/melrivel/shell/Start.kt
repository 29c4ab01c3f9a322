/*
 * Runs as a JUnit test but asserts nothing. It launches the app with the optional route system
 * property and prints the content view tree. Each view shows its class, hidden flag and text. For
 * a WebView it also shows the last URL, the last evaluated JavaScript and the registered bridge
 * names.
 */
package com.melrivel.shell

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

// 启动入口（非测试）：按清单的 MAIN/LAUNCHER 启动应用，可带 -Droute=…，打印屏幕内容
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test fun run() {
        // System.getProperty gives null when -Droute is not passed, so launch adds no route extra.
        val activity = launch(System.getProperty("route")).get()
        println("== ${activity.componentName.flattenToShortString()}  route=${activity.intent.getStringExtra("route")}")
        dump(activity.findViewById<View>(android.R.id.content)!!, "")
    }

    private fun dump(v: View, indent: String) {
        val text = (v as? TextView)?.text?.let { " \"$it\"" } ?: ""
        println("$indent${v.javaClass.name}${if (v.visibility == View.VISIBLE) "" else " (hidden)"}$text")
        if (v is WebView) {
            val s = shadowOf(v)
            // Reads ShadowWebView's private javascriptInterfaces map to list every registered
            // name, not to look one up by name.
            val js = ShadowWebView::class.java.getDeclaredField("javascriptInterfaces").apply { isAccessible = true }
            println("$indent  url: ${s.lastLoadedUrl}")
            println("$indent  javascript: ${s.lastEvaluatedJavascript}")
            println("$indent  interfaces: ${(js.get(s) as Map<*, *>).keys}")
        }
        // Each child is printed two spaces deeper than its parent, in child order.
        if (v is ViewGroup) for (i in 0 until v.childCount) dump(v.getChildAt(i), "$indent  ")
    }
}
