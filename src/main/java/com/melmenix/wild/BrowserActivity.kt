/*
 * Hosts a WebView that loads the URL passed in the "url" extra, and keeps a toolbar and a bottom
 * back/forward bar in step with its history. The WebViewClient drives the UI. Page start shows the
 * progress bar, refreshes the bar and pins the toolbar and bar in place. Page finish refreshes the
 * bar again, restores scroll-away behaviour for non-internal pages and hides the progress bar
 * after a delay. The WebChromeClient feeds progress and the page title into the same views, and a
 * script object named "browser" lets the page load http(s) URLs or reload. canNavigateBack sets
 * the history rule shared by the back button and the bar refresh.
 */
package com.melmenix.wild

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.support.constraint.ConstraintLayout
import android.support.design.widget.AppBarLayout
import android.support.design.widget.CoordinatorLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.ProgressBar

/**
 * A screen, that displays a web-browser, and allows user to slide it up and hide, and go back,
 * forward, refresh, open in default browser, share and provide some basic error handling.
 *
 * @constructor Creates [BrowserActivity].
 */
class BrowserActivity : AppCompatActivity() {

  /**
   * Attaches the clients, the script bridge and the button handlers before the final loadUrl, so
   * the first page's callbacks already reach them.
   */
  @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_browser)
    val browserToolbar: Toolbar = findViewById(R.id.toolbar)
    setSupportActionBar(browserToolbar)
    supportActionBar?.setDisplayHomeAsUpEnabled(true)
    supportActionBar?.setDisplayShowHomeEnabled(true)
    // The title stays empty until onReceivedTitle supplies the page title.
    supportActionBar?.title = null
    val webView = findViewById<NestedWebView>(R.id.webView)
    webView.webViewClient = object : WebViewClient() {
      override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        updateNavigationBar(view)
        // Scrolling is switched off at every load start, and onPageFinished switches it back on
        // only for non-internal pages, so internal pages keep the toolbar and bar fixed.
        disableBarScrolling()
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
      }

      override fun onPageFinished(view: WebView?, url: String?) {
        updateNavigationBar(view)
        if (!isInternalUrl(url)) {
          enableBarScrolling()
        }
        // Hiding and resetting 500 ms after the finish lets the animated progress reach its end
        // before the bar disappears.
        Handler().postDelayed(object : Runnable {
          override fun run() {
            findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE
            findViewById<ProgressBar>(R.id.progressBar).progress = 0
          }
        }, 500)
      }

      override fun onReceivedError(view: WebView?, errorCode: Int, description: String?,
          failingUrl: String?) {
        // The failed page is replaced by the error template, with failingUrl passed as the history
        // URL so the entry still names the page that failed.
        view?.loadDataWithBaseURL(null, buildErrorPage(failingUrl, description, errorCode),
            "text/html", "UTF-8", failingUrl)
      }

      override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        // Returning true stops the WebView from loading the URL itself, so IntentHelper's result
        // decides whether navigation stays in the WebView.
        return IntentHelper.tryOpenExternal(this@BrowserActivity, url!!)
      }

      // HTTP error statuses are left as the server's own response, with no error page swapped in.
      override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?,
          errorResponse: WebResourceResponse?) {/* ignore error(s) */}
    }
    webView.webChromeClient = object : WebChromeClient() {
      override fun onProgressChanged(view: WebView?, progress: Int) {
        // Updates apply only while the bar is visible, so progress that arrives after the delayed
        // hide does not move it.
        if (findViewById<ProgressBar>(R.id.progressBar).visibility == View.VISIBLE) {
          // The animated setProgress overload exists only from API 24 (N) on.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            findViewById<ProgressBar>(R.id.progressBar).setProgress(progress, true)
          } else {
            findViewById<ProgressBar>(R.id.progressBar).progress = progress
          }
        }
      }

      override fun onReceivedTitle(view: WebView?, title: String?) {
        findViewById<Toolbar>(R.id.toolbar).title = title
        // A title can arrive after the history has changed, so the bar is refreshed here too.
        updateNavigationBar(view)
      }

      override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
        Log.d(
            "BrowserActivity",
            String.format(
                "%s: %s @ %s: %s",
                when (consoleMessage?.messageLevel()) {
                  ConsoleMessage.MessageLevel.TIP ->
                    "TIP"
                  ConsoleMessage.MessageLevel.LOG ->
                    "LOG"
                  ConsoleMessage.MessageLevel.WARNING ->
                    "WARNING"
                  ConsoleMessage.MessageLevel.ERROR ->
                    "ERROR"
                  ConsoleMessage.MessageLevel.DEBUG ->
                    "DEBUG"
                  else ->
                    "UNKNOWN"
                },
                consoleMessage?.message(),
                consoleMessage?.lineNumber(),
                consoleMessage?.sourceId()))
        // Returning true marks the message as handled by this method.
        return true
      }

      /**
       * Always reports success without opening a new window.
       */
      override fun onCreateWindow(
          view: WebView?,
          isDialog: Boolean,
          isUserGesture: Boolean,
          resultMsg: Message?
      ): Boolean {
        return true
      }
    }
    webView.settings.setBuiltInZoomControls(false)
    webView.settings.setDisplayZoomControls(false)
    // If enabling scripts throws, the trace is printed and setup goes on without scripts.
    try {
      webView.settings.javaScriptEnabled = true
    } catch (exception: Exception) {
      exception.printStackTrace()
    }
    webView.addJavascriptInterface(object : Any() {
      @JavascriptInterface
      fun load(url: String) {
        // Only http and https are accepted, in any letter case. A string with no scheme gives a
        // null scheme, fails both checks and is ignored.
        val scheme = Uri.parse(url).scheme
        if (!scheme.equals("http", true) && !scheme.equals("https", true)) return
        // Script bridge calls come in on a WebView background thread, so the WebView work is
        // posted to the UI thread.
        findViewById<NestedWebView>(R.id.webView).post(object : Runnable {
          override fun run() {
            findViewById<NestedWebView>(R.id.webView).loadUrl(url)
          }
        })
      }

      @JavascriptInterface
      fun refresh() {
        findViewById<NestedWebView>(R.id.webView).post(object : Runnable {
          override fun run() {
            findViewById<NestedWebView>(R.id.webView).reload()
          }
        })
      }
    }, "browser")
    // Both buttons start disabled, and updateNavigationBar enables them once history allows it.
    findViewById<ImageButton>(R.id.backButton).isEnabled = false
    findViewById<ImageButton>(R.id.backButton).setOnClickListener(object : View.OnClickListener {
      override fun onClick(view: View?) {
        navigateBack(findViewById<NestedWebView>(R.id.webView))
      }
    })
    findViewById<ImageButton>(R.id.forwardButton).isEnabled = false
    findViewById<ImageButton>(R.id.forwardButton)
        .setOnClickListener(object : View.OnClickListener {
          override fun onClick(view: View?) {
            findViewById<NestedWebView>(R.id.webView).goForward()
          }
        })
    // Loads the URL that createIntent stored under the same "url" key.
    findViewById<NestedWebView>(R.id.webView).loadUrl(intent.getStringExtra("url"))
  }

  override fun onCreateOptionsMenu(menu: Menu?): Boolean {
    menuInflater.inflate(R.menu.browser, menu)
    return super.onCreateOptionsMenu(menu)
  }

  /**
   * Performs action based on MenuItem.itemId provided in the [MenuItem] object item.
   */
  override fun onOptionsItemSelected(item: MenuItem?): Boolean {
    // Home closes the screen and does not step back in the WebView. Share and open-in-browser both
    // use the page's current URL.
    return when (item?.itemId) {
      android.R.id.home -> {
        finish()
        true
      }
      R.id.action_share -> {
        IntentHelper.shareText(this, findViewById<NestedWebView>(R.id.webView).url)
        true
      }
      R.id.action_refresh -> {
        findViewById<NestedWebView>(R.id.webView).reload()
        true
      }
      R.id.action_open_in_browser -> {
        IntentHelper.openUrl(this, findViewById<NestedWebView>(R.id.webView).url)
        true
      }
      else ->
        super.onOptionsItemSelected(item)
    }
  }

  /** Whether the URL is the app's own redirect page or a blank page. */
  private fun isInternalUrl(url: String?): Boolean {
    // Since && binds tighter than ||, a null url skips the prefix test and reaches equals, which
    // gives false, so null is never internal.
    return url != null && url.startsWith(
        "https://app.sample-store.example/go.html",
        ignoreCase = true
    ) || url.equals("about:blank", ignoreCase = true)
  }

  /** Going back is not offered when the only earlier history entry is an internal page. */
  private fun canNavigateBack(view: WebView?): Boolean {
    // Example: with history [redirect page, target] and currentIndex 1, item 0 is internal, so
    // this returns false even though canGoBack is true. At any other index it falls back to
    // canGoBack.
    val browserHistory = view?.copyBackForwardList()
    return if (browserHistory != null && browserHistory.currentIndex == 1)
      !isInternalUrl(browserHistory.getItemAtIndex(0).url)
    else (view?.canGoBack() ?: false)
  }

  private fun navigateBack(view: WebView?) {
    // Applies the same rule as the bar, so a click cannot return to a hidden internal page.
    if (!canNavigateBack(view)) return
    view?.goBack()
  }

  private fun updateNavigationBar(view: WebView?) {
    val hasBack = canNavigateBack(view)
    val hasForward = view?.canGoForward() ?: false
    // With neither direction available the bar is GONE, so pages without history get the full
    // height.
    if (!hasBack && !hasForward) findViewById<ConstraintLayout>(R.id.navigationBar).visibility =
        View.GONE
    else findViewById<ConstraintLayout>(R.id.navigationBar).visibility = View.VISIBLE
    findViewById<ImageButton>(R.id.backButton).isEnabled = hasBack
    findViewById<ImageButton>(R.id.forwardButton).isEnabled = hasForward
  }

  /**
   * Enable [BottomBarBehavior] instance associated with instance of [ConstraintLayout] with ID
   * R.id.navigationBar.
   */
  private fun enableBarScrolling() {
    // A zero-delay post runs the layout change on the next pass of the looper that Handler() binds
    // to. Here that is the main thread, because WebViewClient callbacks call this.
    Handler().postDelayed(object : Runnable {
      override fun run() {
        (findViewById<Toolbar>(R.id.toolbar).layoutParams as AppBarLayout.LayoutParams).apply {
          // With these flags the toolbar scrolls off with the content, comes back on any upward
          // scroll, and snaps fully open or shut.
          scrollFlags =
              AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS or
                  AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or
                  AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP
        }
        findViewById<AppBarLayout>(R.id.appBarLayout).requestLayout()
        (findViewById<ConstraintLayout>(R.id.navigationBar).layoutParams as CoordinatorLayout.LayoutParams).apply {
          // Attaching BottomBarBehavior lets the bar move with scrolling, and the requestLayout
          // below applies it.
          behavior = BottomBarBehavior(this@BrowserActivity, null)
        }
        findViewById<ConstraintLayout>(R.id.navigationBar).requestLayout()
      }
    }, 0)
  }

  private fun disableBarScrolling() {
    Handler().postDelayed(object : Runnable {
      override fun run() {
        (findViewById<Toolbar>(R.id.toolbar).layoutParams as AppBarLayout.LayoutParams).apply {
          // Zero flags pin the toolbar in place.
          scrollFlags = 0
        }
        findViewById<AppBarLayout>(R.id.appBarLayout).requestLayout()
        // It should already have a CoordinatorLayout.LayoutParams based on the parent,
        // aka CoordinatorLayout
        (findViewById<ConstraintLayout>(R.id.navigationBar).layoutParams as CoordinatorLayout.LayoutParams).apply {
          // Removing the behaviour pins the bar in place.
          behavior = null
        }
        findViewById<ConstraintLayout>(R.id.navigationBar).requestLayout()
      }
    }, 0)
  }

  private fun buildErrorPage(failingUrl: String?, description: String?, errorCode: Int): String {
    // error.html is read from assets on every error. Its format placeholders take, in order, the
    // host, the description, the code and the full URL.
    val errorPage = application.assets.open("error.html").bufferedReader()
        .use { it.readText() }
    // The host, description and URL are HTML-encoded before insertion, so their text is shown as
    // text in the template rather than read as markup.
    return String.format(
        errorPage,
        htmlEncodeOrNull(Uri.parse(failingUrl).host),
        htmlEncodeOrNull(description),
        errorCode,
        htmlEncodeOrNull(failingUrl)
    )
  }

  private fun htmlEncodeOrNull(value: String?): String? {
    // Null stays null, and any other value is HTML-encoded.
    return value?.let { TextUtils.htmlEncode(it) }
  }

  companion object Launcher {
    /**
     * onCreate reads the URL back under the "url" key, so the two keys must match.
     */
    fun createIntent(context: Context, url: String): Intent {
      val intent = Intent(context, BrowserActivity::class.java)
      intent.putExtra("url", url)
      return intent
    }
  }
}
