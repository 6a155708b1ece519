package world.noctis.android

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import world.noctis.android.databinding.ActivityMainBinding

/**
 * Android shell that hosts the web frontend in a WebView.
 *
 * When the main frame fails to load, the next entry of [entryCandidates] is tried.
 * The "noctis_local" intent extra loads the bundled assets instead of a remote entry.
 */
class MainActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMainBinding
    /**
     * Index of the candidate last loaded; 0 matches the initial load, -1 an intent link.
     */
    private var entryIndex = 0
    private val entryCandidates = listOf(
        "https://web.mirror-one.example/",
        "https://web.main-site.example/",
        "https://web.mirror-two.example/",
        "https://web.mirror-three.example/",
    )

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val webView: WebView = binding.webView
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false
            loadWithOverviewMode = true
            useWideViewPort = true
            builtInZoomControls = false
            displayZoomControls = false
            allowFileAccess = true
            allowContentAccess = true
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            cacheMode = WebSettings.LOAD_DEFAULT
            userAgentString = "$userAgentString NoctisAndroid/0.1.1"
        }
        webView.setLayerType(android.view.View.LAYER_TYPE_HARDWARE, null)

        webView.webChromeClient = WebChromeClient()
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val uri = request.url
                // keep the app's own hosts inside the WebView; everything else opens in the system browser
                val host = uri.host ?: return false
                return if (!isAppHost(host)) {
                    // no app handles the link: it is dropped rather than crashing the app
                    try { startActivity(Intent(Intent.ACTION_VIEW, uri)) } catch (e: ActivityNotFoundException) { }
                    true
                } else false
            }

            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError,
            ) {
                // Failed subresources are ignored; only a main-frame failure switches entries.
                if (!request.isForMainFrame) return
                // main frame failed - fall through to the next entry
                tryNextEntry(view)
            }
        }

        // Back button: navigate WebView history first, then fall back to the default back handling.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (webView.canGoBack()) webView.goBack() else {
                    // The callback is disabled before re-dispatching; otherwise the dispatcher
                    // would call it again instead of the default handling. It is enabled again after,
                    // as the default handling may only move the task to the background.
                    isEnabled = false; onBackPressedDispatcher.onBackPressed(); isEnabled = true
                }
            }
        })

        // Priority: an allowed intent URI first, then bundled assets, then the first candidate.
        val target = intent?.data?.takeIf { isAllowedEntry(it) }?.toString()
        if (target != null) {
            entryIndex = -1
            webView.loadUrl(target)
        } else if (intent?.getBooleanExtra("noctis_local", false) == true) {
            webView.loadUrl("file:///android_asset/www/index.html")
        } else {
            webView.loadUrl(entryCandidates[0])
        }
    }

    private fun isAppHost(host: String): Boolean {
        val domains = listOf("main-site.example", "mirror-one.example", "mirror-two.example", "mirror-three.example")
        // A suffix only matches after a dot, so "sub.main-site.example" is kept in the WebView but
        // "othermain-site.example" is not.
        return domains.any { host == it || host.endsWith(".$it") } ||
            host == "webapp-pages.example" ||
            host == "api-worker.example" ||
            host == "127.0.0.1" ||
            host == "localhost"
    }

    private fun isAllowedEntry(uri: Uri): Boolean = when (uri.scheme) {
        "https" -> uri.host?.let { isAppHost(it) } == true
        "file" -> {
            val path = uri.path
            // Splitting on '/' rejects any ".." segment, so "/android_asset/../x" is refused while
            // a name like "a..b" is still allowed.
            path != null && path.startsWith("/android_asset/") && !path.split('/').contains("..")
        }
        else -> false
    }

    private fun tryNextEntry(view: WebView) {
        // With the local extra set, a failed asset load is never replaced by a remote entry.
        if (intent?.getBooleanExtra("noctis_local", false) == true) return
        val next = entryIndex + 1
        // entryIndex only grows, so each candidate is tried at most once and the fallback cannot
        // loop.
        if (next >= entryCandidates.size) {
            // exhausted - keep the current page
            return
        }
        entryIndex = next
        view.loadUrl(entryCandidates[entryIndex])
    }
}
