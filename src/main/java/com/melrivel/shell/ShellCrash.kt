/*
 * Records uncaught exceptions: install() saves the app's files directory and puts one shared
 * handler in front of the existing default handler. That handler writes a title and stack trace to
 * the log and to shell-crash.log, then passes the throwable on. Before install(), report() only
 * logs, because dir is still null.
 */
package com.melrivel.shell

import android.content.Context
import android.util.Log
import java.io.File

// 崩溃上报：未捕获异常落盘到私有目录（崩溃后仍在）并写日志，再交回原处理器
object ShellCrash {
    private var dir: File? = null
    private var previous: Thread.UncaughtExceptionHandler? = null
    /**
     * runCatching stops a failing report, such as an appendText IOException, from blocking the
     * hand-off to the previous handler.
     */
    private val handler = Thread.UncaughtExceptionHandler { t, e ->
        runCatching { report("shell-crash: ${e.javaClass.name}: ${e.message}", e.stackTraceToString()) }
        previous?.uncaughtException(t, e)
    }

    // 只装一次：已是当前处理器则跳过，避免一次崩溃报多次
    fun install(context: Context) {
        dir = context.filesDir
        val cur = Thread.getDefaultUncaughtExceptionHandler()
        if (cur === handler) return
        previous = cur
        Thread.setDefaultUncaughtExceptionHandler(handler)
    }

    fun report(title: String, stack: String) {
        Log.e("ShellCrash", "$title\n$stack")
        dir?.let { File(it, "shell-crash.log").appendText("$title\n$stack\n\n") }
    }
}
