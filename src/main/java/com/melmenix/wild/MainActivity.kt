/*
 * Hosts a WebView on the app's start page behind a splash view with a progress bar and a retry
 * button. Both web clients react only to the start URL, as checked by isAppUrl. onPageStarted
 * clears hasError and shows progress, and onReceivedError sets hasError. onPageFinished then
 * either hides the splash after 500 ms or shows the retry button. Other links leave the WebView.
 * Page scripts call native dialogs through a JavaScript object named "app". The back key goes to
 * the page first, and a second press within two seconds finishes the activity.
 */
package com.melmenix.wild

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.constraint.ConstraintLayout
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.animation.AnimationUtils
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast

class MainActivity : AppCompatActivity() {

    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the theme is in place when the window is created.
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val webView = findViewById<WebView>(R.id.webView)
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                // Loads of any other URL are ignored, so only the start page drives the splash and
                // progress state.
                if (!isAppUrl(url)) return

                // Reset on each load, so a retry that succeeds is not judged by the previous
                // attempt's error.
                hasError = false
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                if (!isAppUrl(url)) return

                // hasError can only have been set by onReceivedError during this load, because
                // onPageStarted cleared it.
                if (!hasError) {
                    // The 500 ms delay keeps the splash on screen briefly after a successful load
                    // before it disappears.
                    Handler().postDelayed({
                        findViewById<ConstraintLayout>(R.id.splashView).visibility = View.GONE
                    }, 500)
                } else
                {
                    // On failure the splash stays up, the progress bar is hidden and reset to 0,
                    // and the retry button appears.
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE
                    findViewById<ProgressBar>(R.id.progressBar).progress = 0
                    findViewById<ImageButton>(R.id.retryButton).visibility = View.VISIBLE
                }

            }

            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {

                // Only failures of the start page mark the load as failed; errors for other URLs
                // leave hasError untouched.
                if (isAppUrl(failingUrl)) {
                    hasError = true

                }
            }

            override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
            }

            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                // Returning false lets the WebView load the start page itself; returning true
                // below means the app has handled the URL.
                if (isAppUrl(url)) {
                    return false
                }

                // Non-web schemes open externally; other web pages open in the in-app browser
                if (!IntentHelper.tryOpenExternal(this@MainActivity, url!!)) {
                    // http and https pages other than the start page are passed to BrowserActivity
                    // rather than replacing the start page.
                    startActivity(BrowserActivity.createIntent(this@MainActivity, url))
                }


                return true
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                // view?.url is the page currently loaded, so progress for any other page is
                // skipped.
                if (!isAppUrl(view?.url)) return

                val progressBar = findViewById<ProgressBar>(R.id.progressBar)
                // Updates are dropped once a failed load has hidden the bar, so the bar stays at 0
                // until the next start.
                if (progressBar.visibility == View.VISIBLE) {

                    // The animated setProgress overload exists from API 24 (N) onward; earlier
                    // versions set the value directly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        progressBar.setProgress(newProgress, true)
                    } else {
                        progressBar.progress = newProgress
                    }
                }
            }

            override fun onReceivedTitle(view: WebView?, title: String?) {
            }

            override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
                // resultMsg is never sent back, so pages asking for a new window get none.
                return true
            }

            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {

                // A null message falls into the else branch and is labelled UNKNOWN.
                val logLevel = when (consoleMessage?.messageLevel()) {
                    ConsoleMessage.MessageLevel.ERROR -> "ERROR"
                    ConsoleMessage.MessageLevel.DEBUG -> "DEBUG"
                    ConsoleMessage.MessageLevel.LOG -> "LOG"
                    ConsoleMessage.MessageLevel.TIP -> "TIP"
                    ConsoleMessage.MessageLevel.WARNING -> "WARNING"
                    else -> "UNKNOWN"
                }

                Log.d("MainActivity", String.format("%s: %s @ %s: %s",
                        logLevel, consoleMessage?.message(), consoleMessage?.lineNumber().toString(), consoleMessage?.sourceId()))


                return true
            }
        }

        webView.settings.builtInZoomControls = false
        webView.settings.displayZoomControls = false

        try {
            webView.settings.javaScriptEnabled = true
        } catch (e: Exception) {
            e.printStackTrace()
        }


        // Every request from this WebView carries the UserAgent string.
        webView.settings.userAgentString = UserAgent.userAgent
        // Page scripts reach these methods as window.app. They run on a WebView background thread,
        // so each one posts its dialog work to the WebView's UI thread.
        webView.addJavascriptInterface(object {
            @JavascriptInterface
            fun clearCache() {
                webView.post {
                    DialogBuilder(this@MainActivity)
                    .setTitle(R.string.clear_cache_title)
                    .setMessage(R.string.clear_cache_message)
                    .setPositiveButton(android.R.string.yes, DialogInterface.OnClickListener { _, _ -> webView.clearCache(true) })
                    .setNegativeButton(android.R.string.no, null)
                    .show()
                }
            }

            @JavascriptInterface
            fun about() {
                webView.post {
                        AboutDialog.showAboutDialog(this@MainActivity)

                }
            }
        }, "app")

        // Hides itself and reloads; the next onPageStarted resets hasError and shows the progress
        // bar again.
        findViewById<ImageButton>(R.id.retryButton).setOnClickListener {
            findViewById<ImageButton>(R.id.retryButton).visibility = View.INVISIBLE
            webView.reload()
        }

        // This URL must match isAppUrl, which accepts it with or without a trailing slash;
        // otherwise no splash, progress or error handling runs.
        webView.loadUrl("https://app.sample-store.example")

        findViewById<ImageView>(R.id.logoView).startAnimation(
                AnimationUtils.loadAnimation(this, R.anim.logo))
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                // evaluateJavascript needs API 19 (KitKat). The result arrives as a JSON string,
                // so only a literal true stops handling; any other result, including null, falls
                // through to handleBackPress.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // The page may handle the back key itself and report "true"
                    findViewById<WebView>(R.id.webView).evaluateJavascript("onBackKeyPressed()") { result -> if (result != "true") { handleBackPress() } }
                } else
                {
                    handleBackPress()
                }
                // The key is consumed at once because the page answers asynchronously, so the
                // default back behaviour never runs.
                return true
            }



        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Time of the last press that showed the toast. It starts at 0, so the first press always
     * warns.
     */
    private var lastBackPressTime: Long = 0
    /**
     * Set by onReceivedError and reset by onPageStarted. onPageFinished reads it to choose between
     * hiding the splash and showing the retry button.
     */
    private var hasError = false
    private fun handleBackPress() {
        val currentTimeMillis = System.currentTimeMillis()
        // Example: a press at t=10000 warns, and a press at t=11500 is 1500 ms later, so the
        // activity finishes. A press at t=12500 would instead warn again and restart the window.
        if (currentTimeMillis - lastBackPressTime > 2000) {
            lastBackPressTime = currentTimeMillis
            Toast.makeText(this, R.string.press_back_key_quit, Toast.LENGTH_SHORT).show()
        } else {
            finish()
        }
    }

    private fun isAppUrl(url:String?): Boolean {
        // Case-insensitive match on the exact start URL, with or without a trailing slash. null
        // never matches, and any path or query counts as another page.
        return url.equals("https://app.sample-store.example", true) || url.equals("https://app.sample-store.example/", true)
    }

}
