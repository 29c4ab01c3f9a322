/*
 * Hosts a shared WebView inside a pull-to-refresh container and connects it to Android services.
 * onCreate gets the WebView from ShellWebView and attaches it to this activity's layout. It then
 * calls configureWebView, configureSwipe and registerAutoRetry to wire clients, JavaScript
 * bridges, swipe rules and a network callback, and only after that loads the start page or an
 * intent route. ShellWebView.lastLoadFailed acts as shared state: main-frame errors set it, real
 * page starts and network recovery clear it, and it decides spinner visibility, swipe availability
 * and what a refresh loads. The pending upload callback and microphone request are parked in
 * fields until their launcher results arrive.
 */
package com.melrivel.shell

import android.Manifest
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    // 默认冷启动入口
    companion object { val START_URL = "https://shell-site.example/app/" }

    /**
     * Only assigned once onCreate gets past the WebView fallback; if that fallback returns early,
     * these stay unset.
     */
    private lateinit var rootLayout: FrameLayout
    /**
     * Reassigned when the render process is lost. Every listener reads this field at run time, so
     * they all reach the rebuilt instance.
     */
    private lateinit var webView: WebView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var progress: ProgressBar

    /**
     * At most one upload is pending at a time. It is cleared before being answered so that the
     * next chooser request is not refused.
     */
    private var fileUploadCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Tri-state. Null means the page has not said anything. True enables swipe only on non-chat
     * pages, while false disables it everywhere except on failure pages.
     */
    private var swipeH5Allowed: Boolean? = null  // H5 是否允许下拉刷新
    /**
     * Empty until the page first reports a hash; scroll checks then fall back to the current URL.
     */
    private var lastHash: String = ""         // 最近一次 hash 变更，用于 scroll 判线程
    /**
     * Set just before the offline page loads, so that page's own onPageStarted consumes this flag
     * instead of clearing lastLoadFailed.
     */
    private var offlineLoading = false        // 离线友好页加载中：它的开始不算重试
    /**
     * Kept so onDestroy can unregister it; stays null if registration failed.
     */
    private var netCallback: ConnectivityManager.NetworkCallback? = null  // onDestroy 注销

    // 系统文件选择器
    private val fileChooserLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val cb = fileUploadCallback ?: return@registerForActivityResult
            // Cleared before delivering so a late or second result cannot answer the same callback
            // twice.
            fileUploadCallback = null
            val uris = WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data)
            // parseResult yields null on cancel; an empty array still answers the page, so the
            // page does not wait forever.
            cb.onReceiveValue(uris ?: emptyArray())
        }

    // ===== 权限（按需触发）=====
    // 通知权限：仅 Android 13+ 需运行时申请。
    private val notifPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { /* 结果不阻塞 */ }

    // 麦克风权限（语音输入）：跟随 H5 的 getUserMedia 按需申请。
    private var pendingMicRequest: PermissionRequest? = null
    private val micPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            val req = pendingMicRequest
            // Cleared first so a later request is not answered with this result. Granting passes
            // every resource the request asked for.
            pendingMicRequest = null
            if (req != null) if (granted) req.grant(req.resources) else req.deny()
        }

    // Android 13+ 触发原生通知权限弹窗
    fun requestNotifPermission() {
        // Below API 33 there is no runtime notification permission to ask for. runCatching ignores
        // any launch failure.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            runCatching {
                notifPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Installed before any WebView work so failures during setup are covered.
        ShellCrash.install(this)   // 最早安装崩溃处理

        rootLayout = FrameLayout(this)
        setContentView(rootLayout)

        // WebView 单例复用；无法获取时显示诊断页
        val wasOffline = ShellWebView.lastLoadFailed
        webView = try {
            ShellWebView.obtain(this)
        } catch (e: Throwable) {
            // Returns with webView and swipeRefresh unset. The runCatching in applyRoute absorbs
            // any later access to them, and onDestroy does not touch either.
            showNoWebViewFallback(e)
            return
        }

        swipeRefresh = SwipeRefreshLayout(this)
        progress = ProgressBar(this).apply { visibility = View.GONE }

        // 复用单例：从原容器摘下挂到当前 Activity 布局
        (webView.parent as? ViewGroup)?.removeView(webView)
        swipeRefresh.addView(webView, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        rootLayout.addView(swipeRefresh, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        rootLayout.addView(progress, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
            android.view.Gravity.CENTER))

        // Order matters. Clients and both JavaScript interfaces are installed before any load
        // here, so the first page already sees them. Afterwards the start URL loads only when the
        // last load failed or the WebView has no page yet.
        configureWebView()
        configureSwipe()
        registerAutoRetry()

        // 离线/空页需主动加载入口；否则页面已在（复用单例），保持状态
        if (wasOffline || webView.url == null) webView.loadUrl(START_URL)

        // 冷启动携带的 intent extra 路由
        applyRoute(intent)

        // Walks the WebView history first and finishes the activity only when there is nothing to
        // go back to.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (webView.canGoBack()) webView.goBack() else finish()
            }
        })
    }

    // App 运行中收到新 intent → 同样应用路由
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        applyRoute(intent)
    }

    // 把 intent 中的 route 交给 H5：
    // 已在 /app/ 域内则改 hash（不整页重载）；否则再 load。
    private fun applyRoute(intent: Intent?) {
        // Missing, empty or whitespace-only routes are ignored.
        val route = intent?.getStringExtra("route")
        if (route.isNullOrBlank()) return
        runCatching {
            val cur = webView.url
            // Inside the app path the route becomes the location hash without a page reload.
            // JSONObject.quote turns it into a valid JavaScript string literal. For example, route
            // "#/c/42" sets the hash to "#/c/42".
            if (cur != null && cur.isNotBlank() && cur.startsWith(START_URL.substringBefore('#'))) {
                webView.evaluateJavascript("location.hash=" + JSONObject.quote(route) + ";", null)
            } else {
                // Outside the app path the route text is appended directly to the start URL and
                // loaded as a full page.
                webView.loadUrl(START_URL.substringBefore('#') + route)
            }
        }
    }

    override fun onDestroy() {
        // WebView 由单例持有，这里只 detach，不 destroy
        netCallback?.let { runCatching { (getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(it) } }
        // A request still waiting for the permission dialog is denied so the page is not left
        // pending.
        pendingMicRequest?.deny()
        pendingMicRequest = null
        ShellWebView.detach()
        super.onDestroy()
    }

    // System WebView 不可用 → 诊断页，引导用户自救而非误以为网站挂了。
    private fun showNoWebViewFallback(t: Throwable) {
        // Reports the exception class, message and stack trace before showing the manual-recovery
        // screen.
        ShellCrash.report("shell-no-webview: ${t.javaClass.name}: ${t.message}", t.stackTraceToString())
        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = android.view.Gravity.CENTER
            setPadding(64, 64, 64, 64)
        }
        val title = TextView(this).apply {
            text = "半梦暂时无法启动"
            textSize = 20f
            gravity = android.view.Gravity.CENTER
        }
        val body = TextView(this).apply {
            text = "这台设备的「Android System WebView」缺失或已停用。\n\n" +
                   "① 点下方按钮，先用浏览器直接使用半梦；\n" +
                   "② 或到 系统设置 → 应用管理 →「Android System WebView」启用/更新后，重新打开半梦。"
            textSize = 14f
            gravity = android.view.Gravity.CENTER
            setPadding(0, 32, 0, 32)
        }
        val open = Button(this).apply {
            text = "用浏览器打开半梦"
            setOnClickListener {
                // Opens the start URL in whatever app handles VIEW. If none exists, a toast tells
                // the user to visit the site by hand.
                runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(START_URL))) }
                    .onFailure { Toast.makeText(this@MainActivity, "请手动访问 shell-site.example/app", Toast.LENGTH_LONG).show() }
            }
        }
        col.addView(title); col.addView(body); col.addView(open)
        rootLayout.addView(col, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT,
            android.view.Gravity.CENTER))
    }

    private fun configureWebView() {
        // Applied per instance, which is why the render-gone path calls configureWebView again.
        ShellWebView.applyCoreSettings(webView)
        // 注入原生桥
        webView.addJavascriptInterface(NativeBridge(this), "MelrivelNative")

        // Cookie 策略
        CookieManager.getInstance().setAcceptCookie(true)
        // The third-party cookie setting belongs to a single WebView, so each new instance needs
        // it set again.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)

        webView.webViewClient = object : WebViewClient() {

            // 站内放行；站外 http(s) 拦截；mailto/tel 唤起系统应用；其它 scheme 拒绝
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                handleExternal(request.url)

            // 新页面开始加载即清除失败标记；离线友好页自身除外
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                // Example: an error sets lastLoadFailed and offlineLoading. The offline page's
                // start only resets offlineLoading, and the next real page start clears
                // lastLoadFailed.
                if (offlineLoading) offlineLoading = false else ShellWebView.lastLoadFailed = false
            }

            override fun onPageFinished(view: WebView, url: String) {
                swipeRefresh.isRefreshing = false
                progress.visibility = View.GONE
                // The finished page's URL sets the initial swipe state before any hash reports
                // come in.
                updateSwipeForThread(url)
                // 监听 hash 变化，把线程 id 回传原生（用于 swipe 判线程）
                view.evaluateJavascript(
                    "(function(){if(window.__swipeHook)return;window.__swipeHook=true;var last=location.hash;setInterval(function(){if(location.hash!==last){last=location.hash; try{SwipeBridge.onHashChanged(last);}catch(e){}}},300);})()",
                    null)
            }

            // 主框架加载错误 → 离线友好页 + 监听恢复自动重试
            override fun onReceivedError(
                view: WebView, req: WebResourceRequest, err: WebResourceError
            ) {
                // Subresource failures such as images are ignored; only the main document switches
                // to the offline page.
                if (req.isForMainFrame) {
                    ShellWebView.lastLoadFailed = true
                    swipeRefresh.isRefreshing = false
                    showOfflinePage(err.description?.toString())
                }
            }

            // WebView 渲染进程崩溃 → 标记作废 + 主动重建，杜绝"坏掉的单例"延续
            override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                // If didCrash itself throws, the report records crashed=true. The whole report is
                // wrapped so it cannot stop recovery.
                runCatching { ShellCrash.report("shell-render-gone: crashed=${runCatching { detail.didCrash() }.getOrDefault(true)}", "") }
                ShellWebView.markRenderGone()
                // 当前 view 已死：在 UI 线程重建单例并重新挂载，继续显示（不杀 App）
                if (!isFinishing && !isDestroyed) {
                    runOnUiThread {
                        runCatching {
                            val fresh = ShellWebView.recreate(this@MainActivity)
                            (fresh.parent as? ViewGroup)?.removeView(fresh)
                            // The dead view is detached so only the fresh instance stays in the
                            // layout.
                            swipeRefresh.removeView(view)
                            swipeRefresh.addView(fresh, FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
                            webView = fresh
                            // Clients, bridges, cookies, swipe rules and the scroll listener are
                            // all re-registered on the new instance. configureSwipe also resets
                            // swipe to disabled.
                            configureWebView()   // 重新应用 settings/客户端/桥到新实例
                            configureSwipe()
                            swipeRefresh.isRefreshing = false
                            progress.visibility = View.GONE
                            // Always restarts at the start URL; the route the user was on is not
                            // restored.
                            webView.loadUrl(START_URL)
                        }
                    }
                }
                // True tells the WebView the loss was handled. Returning false would let the
                // system terminate the app.
                return true   // 已处理，App 继续运行
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            // Example: progress 40 after a failed load keeps the spinner hidden. Progress 40 on a
            // normal load shows it, and 100 hides it.
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                // 加载失败时一律隐藏进度，防"刷新→出错"无限转圈
                progress.visibility =
                    if (newProgress < 100 && !ShellWebView.lastLoadFailed) View.VISIBLE else View.GONE
            }

            // 弹系统文件选择器
            override fun onShowFileChooser(
                webView: WebView, filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams
            ): Boolean {
                // While one chooser is pending, a new request cancels the old callback with null
                // and refuses itself by returning false.
                if (fileUploadCallback != null) { fileUploadCallback?.onReceiveValue(null); fileUploadCallback = null; return false }
                fileUploadCallback = filePathCallback
                // The intent carries the page's accept types; CATEGORY_OPENABLE limits results to
                // content that can be opened as a stream.
                val intent = fileChooserParams.createIntent()
                intent.addCategory(Intent.CATEGORY_OPENABLE)
                return try {
                    fileChooserLauncher.launch(intent); true
                } catch (e: ActivityNotFoundException) {
                    // With no chooser app available, the callback is dropped and false is
                    // returned, so this code keeps no reference to it.
                    fileUploadCallback = null; false
                }
            }

            // 仅处理麦克风采录请求：已持权限直接放行，否则按需申请；其它资源拒绝
            override fun onPermissionRequest(request: PermissionRequest) {
                // The first audio-capture entry decides the outcome; when it is granted, all
                // resources in the request are granted together.
                for (res in request.resources) {
                    if (res == PermissionRequest.RESOURCE_AUDIO_CAPTURE) {
                        if (ContextCompat.checkSelfPermission(this@MainActivity,
                                Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                            request.grant(request.resources)
                            return
                        }
                        // Only one request can await the launcher, so an older one is denied
                        // before being replaced.
                        pendingMicRequest?.deny()
                        pendingMicRequest = request
                        runCatching { micPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO) }
                            .onFailure {
                                pendingMicRequest = null
                                request.deny()
                            }
                        return
                    }
                }
                // Requests without audio capture, such as camera-only ones, are denied.
                request.deny()
            }
        }

        // 文件下载：交给系统下载管理器
        webView.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            try {
                // The URL's cookies and the page's user agent are forwarded, so the download
                // request carries the same session as the page.
                val req = DownloadManager.Request(Uri.parse(url)).apply {
                    setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                        guessFileName(url, contentDisposition, mimeType))
                    addRequestHeader("User-Agent", userAgent)
                    CookieManager.getInstance().getCookie(url)?.let { addRequestHeader("Cookie", it) }
                }
                (getSystemService(DOWNLOAD_SERVICE) as DownloadManager).enqueue(req)
                Toast.makeText(this, "已开始下载，可在通知栏查看", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                // Any failure, whether a bad URI, storage setup or the enqueue, is reduced to a
                // short toast.
                Toast.makeText(this, "下载失败", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // ===== 下拉刷新 =====
    // 线程判定：看 hash 部分，/app/#/c/<threadId> 视为聊天页。
    private fun updateSwipeForThread(url: String?, hashOverride: String? = null) {
        // 离线/加载失败页：必须可下拉，否则用户在错误页下拉无反应
        if (ShellWebView.lastLoadFailed) { swipeRefresh.isEnabled = true; return }
        // A reported hash takes priority, then the URL, and finally empty text, which counts as a
        // non-chat page.
        val effUrl = hashOverride ?: url ?: ""
        // 非聊天页且 H5 未明确禁用：仅在 H5 明确允许时开启
        if (!effUrl.contains("#/c/") && swipeH5Allowed != false) {
            // Outcomes: an H5 value of true enables swipe, while null leaves it disabled. For
            // example, a settings hash with no H5 answer stays disabled.
            swipeRefresh.isEnabled = swipeH5Allowed == true
            return
        }
        // 聊天页或 H5 明确禁用：关闭下拉刷新
        swipeRefresh.isEnabled = false
    }

    private fun configureSwipe() {
        swipeRefresh.setColorSchemeColors(Color.parseColor("#CC785C"))
        // 默认禁用 swipe，待判定后再开启
        swipeRefresh.isEnabled = false
        swipeRefresh.setOnRefreshListener {
            // After a failure the current page is the offline page, so the start URL is loaded
            // instead of reloading that page.
            if (ShellWebView.lastLoadFailed) webView.loadUrl(START_URL) else webView.reload()
        }
        // 滚动监听兜底：每次滚动时按最近 hash（或当前 url）重校 swipe 可用性
        webView.viewTreeObserver.addOnScrollChangedListener {
            // Rechecks the rules on every scroll, so a direct setSwipeEnabled change lasts only
            // until the next check.
            updateSwipeForThread(lastHash.takeIf { it.isNotEmpty() } ?: webView.url)
        }
        // H5 回传 hash 变化 / 主动开关下拉
        webView.addJavascriptInterface(object {
            // JavaScript interface calls arrive off the UI thread, so the view update is posted
            // with runOnUiThread.
            @JavascriptInterface fun onHashChanged(hash: String) {
                lastHash = hash
                runOnUiThread { updateSwipeForThread(webView.url, hash) }
            }
            @JavascriptInterface fun setSwipeEnabled(enabled: Boolean) {
                // Sets swipe immediately and records the preference, which later checks in
                // updateSwipeForThread then apply.
                swipeH5Allowed = enabled
                runOnUiThread { swipeRefresh.isEnabled = enabled }
            }
        }, "SwipeBridge")
    }

    // ===== 网络恢复自动重试 =====
    private fun registerAutoRetry() {
        // If registration throws, auto-retry stays off and netCallback stays null.
        runCatching {
            val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    // The flag is checked on the callback thread, then cleared and the reload done
                    // on the UI thread against the current webView field.
                    if (ShellWebView.lastLoadFailed) {
                        runOnUiThread {
                            ShellWebView.lastLoadFailed = false
                            webView.loadUrl(START_URL)   // 自动重连，无需"重新打开"
                        }
                    }
                }
            }.also { netCallback = it })
        }
    }

    // ===== 外部链接处理 =====
    private fun handleExternal(uri: Uri): Boolean {
        // URLs without a scheme, and http(s) URLs without a host, return false, so the WebView
        // loads them.
        val scheme = uri.scheme ?: return false
        when (scheme) {
            "http", "https" -> {
                // Matches the exact site host or any subdomain. The leading dot stops a host that
                // merely ends with the same letters from matching.
                val host = uri.host ?: return false
                // 同域（含子域）站内加载
                if (host == "shell-site.example" || host.endsWith(".shell-site.example")) return false
                // 站外 → 拦截
                return true
            }
            "mailto", "tel" -> { runCatching { startActivity(Intent(Intent.ACTION_VIEW, uri)) } ; return true }
            else -> return true   // 其它 scheme（javascript 等）一律拒绝
        }
    }

    // ===== 离线友好页 =====
    private fun showOfflinePage(detail: String?) {
        // Used when the error carries no description.
        val msg = detail ?: "网络似乎开小差了"
        val html = """
            <!doctype html><html><head><meta charset="utf-8">
            <meta name="viewport" content="width=device-width, initial-scale=1">
            <style>
              body{margin:0;height:100vh;display:flex;align-items:center;justify-content:center;
                   background:#FAF9F5;color:#3D3D3A;font-family:sans-serif;text-align:center}
              h1{font-family:serif;font-size:22px;margin-bottom:8px}
              p{font-size:13px;color:#6E6B65;margin-bottom:24px;line-height:1.8}
              button{background:#CC785C;border:none;color:#fff;padding:12px 18px;
                     border-radius:8px;font-size:14px;min-height:44px}
            </style></head><body><div>
              <h1>连接不上半梦</h1>
              <p>${msg}。恢复网络后会自动重连。</p>
              <button onclick="location.replace('${START_URL}')">立即重试</button>
            </div></body></html>
        """.trimIndent()
        // baseUrl 与 historyUrl 都设为入口页
        offlineLoading = true
        // Marked before loading because onPageStarted runs afterwards. The start URL serves as
        // both base and history URL for the inline page.
        webView.loadDataWithBaseURL(START_URL, html, "text/html", "utf-8", START_URL)
    }

    // ===== 文件名推断 =====
    private fun guessFileName(url: String, contentDisposition: String?, mimeType: String?): String {
        // Takes the text after "filename" up to a quote or semicolon; for example attachment;
        // filename="report.json" gives report.json. Without a match it uses the last path segment
        // minus the query, or a fixed default when that is blank.
        val name = Regex("filename\\*?=?\"?([^\";]+)").find(contentDisposition ?: "")?.groupValues?.get(1)?.trim()
            ?: url.substringAfterLast('/').substringBefore('?').ifBlank { "melrivel-export" }
        // Only names without a dot get an extension, so report becomes report.json for a JSON MIME
        // type.
        return if ('.' !in name) "$name.${extFor(mimeType)}" else name
    }

    /**
     * Substring checks run in order; for example image/jpeg gives jpg, while null or an unknown
     * type gives bin.
     */
    private fun extFor(mime: String?): String = when {
        mime == null -> "bin"
        "json" in mime -> "json"
        "png" in mime -> "png"
        "jpeg" in mime || "jpg" in mime -> "jpg"
        else -> "bin"
    }
}
