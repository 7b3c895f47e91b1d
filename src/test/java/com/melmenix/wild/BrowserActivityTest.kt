/*
 * Drives BrowserActivity by calling its WebViewClient and WebChromeClient callbacks by hand and
 * reading what the shadow WebView recorded: loads, history and call counts. finishPage and idle
 * replay the end of a page load and the delayed work it posts. The tests pin title and progress,
 * the back and forward bar and its history rules, the menu, the error page, the sliding bars and
 * their reset on each page start, the page bridge and link routing.
 */
package com.melmenix.wild

import android.content.Intent
import android.os.Looper
import android.support.constraint.ConstraintLayout
import android.support.design.widget.AppBarLayout
import android.support.design.widget.CoordinatorLayout
import android.support.v4.view.ViewCompat
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.ProgressBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BrowserActivityTest {
    /**
     * Its query holds an ampersand, so the error-page test can check that the link is
     * HTML-escaped.
     */
    private val url = "https://shop.example/item?id=1&x=2"
    /**
     * JUnit makes a new instance per test, so each test gets its own fully set-up activity opened
     * on url, and the fields below read from it.
     */
    private val activity = Robolectric.buildActivity(BrowserActivity::class.java,
            BrowserActivity.createIntent(RuntimeEnvironment.getApplication(), url)).setup().get()
    private val webView = activity.findViewById<NestedWebView>(R.id.webView)
    private val client = shadowOf(webView).webViewClient
    private val navigationBar = activity.findViewById<ConstraintLayout>(R.id.navigationBar)
    private val backButton = activity.findViewById<View>(R.id.backButton)
    private val forwardButton = activity.findViewById<View>(R.id.forwardButton)
    private val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)

    /**
     * Advances the main looper's clock by 500 ms, running whatever the page callbacks posted with
     * a delay up to then.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

    /**
     * Appends each URL to the shadow's back/forward history, then reports only the last as
     * finished; finishPage(url) leaves one entry, and a later call with another URL makes two.
     */
    private fun finishPage(vararg history: String) {
        history.forEach { shadowOf(webView).pushEntryToHistory(it) }
        client.onPageFinished(webView, history.last())
        idle()
    }

    @Test
    fun loadsGivenUrlWithTitleAndProgressAndUpCloses() {
        assertEquals(url, shadowOf(webView).lastLoadedUrl)
        val progressBar = activity.findViewById<ProgressBar>(R.id.progressBar)
        client.onPageStarted(webView, url, null)
        shadowOf(webView).webChromeClient.onProgressChanged(webView, 30)
        assertEquals(View.VISIBLE, progressBar.visibility)
        assertEquals(30, progressBar.progress)
        shadowOf(webView).webChromeClient.onReceivedTitle(webView, "Item")
        assertEquals("Item", toolbar.title)
        finishPage(url)
        assertEquals(View.INVISIBLE, progressBar.visibility)

        shadowOf(activity).clickMenuItem(android.R.id.home)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun navigationButtonsFollowHistory() {
        finishPage(url)
        assertEquals(View.GONE, navigationBar.visibility)

        finishPage("https://shop.example/next")
        assertEquals(View.VISIBLE, navigationBar.visibility)
        assertTrue(backButton.isEnabled)
        assertFalse(forwardButton.isEnabled)

        backButton.performClick()
        // The shadow fires no callback for goBack, so the finish of the earlier page is reported
        // by hand before the buttons are checked.
        client.onPageFinished(webView, url)
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(backButton.isEnabled)
        assertTrue(forwardButton.isEnabled)
        forwardButton.performClick()
        assertEquals(1, shadowOf(webView).goForwardInvocations)
    }

    @Test
    fun backDoesNotReturnToAnInternalFirstPage() {
        // An upper-case scheme must still count as internal, and about:blank counts too; with such
        // a page first in history, back neither navigates nor shows the bar.
        for (internal in listOf("HTTPS://app.sample-store.example/GO.html?to=x", "about:blank")) {
            val browser = Robolectric.buildActivity(BrowserActivity::class.java,
                    BrowserActivity.createIntent(activity, internal)).setup().get()
            val view = browser.findViewById<NestedWebView>(R.id.webView)
            shadowOf(view).pushEntryToHistory(internal)
            shadowOf(view).pushEntryToHistory(url)
            shadowOf(view).webViewClient.onPageFinished(view, url)
            browser.findViewById<View>(R.id.backButton).performClick()
            // The URL is the assertion message, so a failure names the case.
            assertEquals(internal, View.GONE, browser.findViewById<View>(R.id.navigationBar).visibility)
            assertEquals(internal, 0, shadowOf(view).goBackInvocations)
        }
    }

    @Test
    fun menuSharesRefreshesAndOpensInBrowser() {
        shadowOf(activity).clickMenuItem(R.id.action_share)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(url, share.getStringExtra(Intent.EXTRA_TEXT))

        shadowOf(activity).clickMenuItem(R.id.action_refresh)
        assertEquals(1, shadowOf(webView).reloadInvocations)

        shadowOf(activity).clickMenuItem(R.id.action_open_in_browser)
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(url, view.dataString)
    }

    @Test
    fun failedLoadShowsErrorPage() {
        // The error page is loaded with the failed URL as its history URL; its text names the
        // host, the description with its code, and a link to the URL with the ampersand written as
        // an entity.
        client.onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", url)
        val page = shadowOf(webView).lastLoadDataWithBaseURL
        assertEquals(url, page.historyUrl)
        assertTrue(page.data.contains("shop.example is not available"))
        assertTrue(page.data.contains("net::ERR_NAME_NOT_RESOLVED (error -2)"))
        assertTrue(page.data.contains("href=\"https://shop.example/item?id=1&amp;x=2\""))
    }

    @Test
    fun barsSlideAwayAfterPageFinishesUntilNextPageStarts() {
        finishPage(url, "https://shop.example/next")
        // Enter-always, scroll and snap together: the toolbar leaves with upward scrolling,
        // returns on any downward scroll and settles fully shown or hidden.
        val scrollFlags = AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS or
                AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP
        assertEquals(scrollFlags, (toolbar.layoutParams as AppBarLayout.LayoutParams).scrollFlags)
        assertTrue(navigationBar.height > 0)

        // True only if some behavior in the CoordinatorLayout accepted the vertical scroll. The
        // two pre-scrolls trace 0 + 10 = 10, then 10 - 4 = 6, both inside the bar's height.
        assertTrue(webView.startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL))
        webView.dispatchNestedPreScroll(0, 10, IntArray(2), null)
        assertEquals(10f, navigationBar.translationY)
        webView.dispatchNestedPreScroll(0, -4, IntArray(2), null)
        assertEquals(6f, navigationBar.translationY)
        webView.stopNestedScroll()

        // A new page start puts both bars back in place: the toolbar's flags are cleared and the
        // navigation bar loses its behavior.
        client.onPageStarted(webView, url, null)
        idle()
        assertEquals(0, (toolbar.layoutParams as AppBarLayout.LayoutParams).scrollFlags)
        assertNull((navigationBar.layoutParams as CoordinatorLayout.LayoutParams).behavior)
    }

    @Test
    fun internalPageKeepsBarsInPlace() {
        // about:blank is internal, so even when finished the bars get no scroll flags or behavior.
        finishPage("about:blank")
        assertEquals(0, (toolbar.layoutParams as AppBarLayout.LayoutParams).scrollFlags)
        assertNull((navigationBar.layoutParams as CoordinatorLayout.LayoutParams).behavior)
    }

    @Test
    fun browserBridgeLoadsAndRefreshes() {
        callBridge(webView, "browser", "load", "https://shop.example/other")
        assertEquals("https://shop.example/other", shadowOf(webView).lastLoadedUrl)
        // A file URL is refused: the last loaded URL stays the https one.
        callBridge(webView, "browser", "load", "file:///sdcard/page.html")
        assertEquals("https://shop.example/other", shadowOf(webView).lastLoadedUrl)
        callBridge(webView, "browser", "refresh")
        assertEquals(1, shadowOf(webView).reloadInvocations)
    }

    @Test
    fun nonWebLinksOpenOutsideAndWebLinksStay() {
        // A tel: link is handed to another app and the WebView told to stop; an https link stays
        // and starts nothing.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:123"))
        assertEquals("tel:123", shadowOf(activity).nextStartedActivity.dataString)
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://shop.example/next"))
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
