/*
 * Tests MainActivity the same way, adding callBridge for page-script calls and a test-controlled
 * clock: the splash with its retry button, which reacts only to the start page, link routing
 * between the app, BrowserActivity and outside apps, the bridge's clear-cache and about dialogs,
 * the two-press back exit, and console logging on both screens. START and callBridge are
 * top-level, so BrowserActivityTest uses them too.
 */
package com.melmenix.wild

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.view.KeyEvent
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/**
 * The start page; routesLinksByUrl shows that a trailing slash or an upper-case scheme and host
 * still match it.
 */
const val START = "https://app.sample-store.example"

/** Calls a page bridge's method as a page script would, then runs what it posted. */
fun callBridge(webView: WebView, bridge: String, method: String, vararg args: String) {
    // The object the activity registered under that name with addJavascriptInterface, as recorded
    // by the shadow.
    val target = shadowOf(webView).getJavascriptInterface(bridge)
    // Calls the first public method with that name, passing only strings; idling afterwards runs
    // what the bridge posted, such as a dialog or a load, before the caller asserts.
    target.javaClass.methods.first { it.name == method }.apply { isAccessible = true }
            .invoke(target, *args)
    shadowOf(Looper.getMainLooper()).idle()
}

@RunWith(RobolectricTestRunner::class)
// Instrumented, so that the app's System.currentTimeMillis() follows the test's clock.
@Config(instrumentedPackages = ["com.melmenix.wild"])
class MainActivityTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val webView = activity.findViewById<WebView>(R.id.webView)
    private val client = shadowOf(webView).webViewClient
    private val chrome = shadowOf(webView).webChromeClient
    private val splash = activity.findViewById<View>(R.id.splashView)
    private val progressBar = activity.findViewById<ProgressBar>(R.id.progressBar)
    private val retryButton = activity.findViewById<View>(R.id.retryButton)

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog?

    private fun clickDialogButton(which: Int) {
        latestDialog()!!.getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun pressBack() {
        // Calls onKeyDown directly, skipping key dispatch, so the activity's own back handling
        // runs.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
    }

    @Test
    fun loadsStartPageWithAppUserAgentUnderAnimatedSplash() {
        assertEquals(START, shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.userAgentString.startsWith("SampleApp/1.0.3 (Wild)"))
        assertEquals(View.VISIBLE, splash.visibility)
        assertTrue(activity.findViewById<View>(R.id.logoView).animation != null)
        client.onPageStarted(webView, START, null)
        chrome.onProgressChanged(webView, 40)
        assertEquals(40, progressBar.progress)
    }

    @Test
    fun startPageSuccessHidesSplashAfter500Ms() {
        client.onPageStarted(webView, START, null)
        client.onPageFinished(webView, START)
        // The splash hides exactly 500 ms after the start page finishes: still visible at 499,
        // gone at 500.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499))
        assertEquals(View.VISIBLE, splash.visibility)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertEquals(View.GONE, splash.visibility)
    }

    @Test
    fun startPageFailureShowsRetryWhichReloads() {
        client.onPageStarted(webView, START, null)
        chrome.onProgressChanged(webView, 60)
        // The error's URL has a trailing slash yet counts as the start page, so the finish shows
        // retry and resets the progress bar from 60 to 0, hidden.
        client.onReceivedError(webView, -2, "offline", "$START/")
        client.onPageFinished(webView, START)
        assertEquals(View.VISIBLE, retryButton.visibility)
        assertEquals(View.INVISIBLE, progressBar.visibility)
        assertEquals(0, progressBar.progress)

        // Retry hides itself and reloads; the progress bar only shows again when the reloaded page
        // starts.
        retryButton.performClick()
        assertEquals(View.INVISIBLE, retryButton.visibility)
        assertEquals(1, shadowOf(webView).reloadInvocations)
        client.onPageStarted(webView, START, null)
        assertEquals(View.VISIBLE, progressBar.visibility)
    }

    @Test
    fun otherUrlsLeaveTheSplashStateAlone() {
        client.onPageStarted(webView, START, null)
        // An error on another page does not mark the start page as failed, so its later finish
        // hides the splash as usual and shows no retry.
        client.onReceivedError(webView, -2, "offline", "$START/cart")
        webView.loadUrl("$START/cart")
        chrome.onProgressChanged(webView, 70)
        client.onPageFinished(webView, "$START/cart")
        client.onPageFinished(webView, START)
        assertEquals(View.INVISIBLE, retryButton.visibility)
        // After the finishes, the 70 reported for the other page is gone.
        assertEquals(0, progressBar.progress)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(View.GONE, splash.visibility)
    }

    @Test
    fun routesLinksByUrl() {
        for (url in listOf(START, "$START/", "HTTPS://APP.SAMPLE-STORE.EXAMPLE")) {
            // Start-page variants return false and stay in this WebView, starting nothing.
            assertFalse(url, client.shouldOverrideUrlLoading(webView, url))
        }
        assertNull(shadowOf(activity).nextStartedActivity)

        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:shop@sample-store.example"))
        val external = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, external.action)
        assertEquals("mailto:shop@sample-store.example", external.dataString)

        // Other pages on the app's host go to BrowserActivity, with the URL in its url extra.
        assertTrue(client.shouldOverrideUrlLoading(webView, "$START/cart?id=1"))
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(BrowserActivity::class.java.name, browser.component!!.className)
        assertEquals("$START/cart?id=1", browser.getStringExtra("url"))
    }

    @Test
    fun clearCacheAsksFirstAndOnlyYesClears() {
        // The bridge only asks; the cache is cleared by the positive button alone, not by the
        // negative one.
        callBridge(webView, "app", "clearCache")
        assertTrue(latestDialog()!!.isShowing)
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE)
        assertFalse(shadowOf(webView).wasClearCacheCalled())

        callBridge(webView, "app", "clearCache")
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        assertTrue(shadowOf(webView).wasClearCacheCalled())
    }

    @Test
    fun dialogsPostedToAFinishingActivityAreNotShown() {
        activity.finish()
        // After finish() both bridge calls would build dialogs, yet none is shown.
        callBridge(webView, "app", "clearCache")
        callBridge(webView, "app", "about")
        assertNull(latestDialog())
    }

    @Test
    fun aboutShowsVersionSiteAndContactAndOffersMail() {
        callBridge(webView, "app", "about")
        val dialog = latestDialog()!!
        assertEquals("About Wild",
                dialog.findViewById<TextView>(android.support.v7.appcompat.R.id.alertTitle)!!.text)
        // The version text is in the form VersionFormatter gives, name with code, followed by the
        // site and contact lines.
        assertEquals("Version: 1.0.3 (32)\nSite: https://sample-store.example\n" +
                "Contact: contact@sample-store.example",
                dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        assertFalse(dialog.isShowing)

        callBridge(webView, "app", "about")
        // The neutral button opens a mail draft to the contact address as an ACTION_VIEW mailto
        // intent.
        clickDialogButton(DialogInterface.BUTTON_NEUTRAL)
        val mail = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, mail.action)
        assertEquals("mailto:contact@sample-store.example", mail.dataString)
    }

    @Test
    fun backKeyAsksPageThenToastsThenQuits() {
        ShadowSystemClock.advanceBy(Duration.ofMillis(10000))
        pressBack()
        // Each press asks the page first by evaluating onBackKeyPressed(); the string the page
        // returns decides the rest.
        assertEquals("onBackKeyPressed()", shadowOf(webView).lastEvaluatedJavascript)
        // "true" means the page handled back, so no toast and no exit.
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue("true")
        assertNull(ShadowToast.getLatestToast())

        pressBack()
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue("null")
        // Any other answer toasts on the first press and quits on a second press within the
        // window: 1999 ms later finishes, while 2001 ms later only toasts again.
        assertEquals("Press back again to quit", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)

        ShadowSystemClock.advanceBy(Duration.ofMillis(1999))
        pressBack()
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue("null")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun secondBackPressAfterTwoSecondsOnlyToastsAgain() {
        ShadowSystemClock.advanceBy(Duration.ofMillis(10000))
        pressBack()
        // "false" is treated like "null": not handled by the page.
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue("false")
        ShadowSystemClock.advanceBy(Duration.ofMillis(2001))
        pressBack()
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue("false")
        // The late press starts a new window with a second toast instead of quitting.
        assertEquals(2, ShadowToast.shownToastCount())
        assertFalse(activity.isFinishing)
    }

    @Test
    fun consoleMessagesAreLoggedWithTheirLevelOnBothScreens() {
        chrome.onConsoleMessage(ConsoleMessage("hi", "app.js", 7, ConsoleMessage.MessageLevel.ERROR))
        // Log line: level, message, line number, source, tagged with the activity's class name.
        assertEquals("ERROR: hi @ 7: app.js", ShadowLog.getLogsForTag("MainActivity").last().msg)

        val browser = Robolectric.buildActivity(BrowserActivity::class.java,
                BrowserActivity.createIntent(activity, "$START/cart")).setup().get()
        shadowOf(browser.findViewById<WebView>(R.id.webView)).webChromeClient
                .onConsoleMessage(ConsoleMessage("w", "b.js", 3, ConsoleMessage.MessageLevel.WARNING))
        assertEquals("WARNING: w @ 3: b.js", ShadowLog.getLogsForTag("BrowserActivity").last().msg)
    }
}
