/*
 * Turns the view's own touch drags into nested-scroll calls: a press starts a vertical nested
 * scroll, each move reports the finger's travel since the previous event as a pre-scroll, and
 * lifting or cancelling ends it. All NestedScrollingChild methods delegate to one
 * NestedScrollingChildHelper, which holds the enabled flag and the accepting parent, so a
 * pre-scroll reaches a parent only after startNestedScroll found one.
 */
package com.melmenix.wild

import android.annotation.SuppressLint
import android.content.Context
import android.support.v4.view.NestedScrollingChild
import android.support.v4.view.NestedScrollingChildHelper
import android.support.v4.view.ViewCompat
import android.util.AttributeSet
import android.view.MotionEvent
import android.webkit.WebView

/**
 * A WebView that passes its vertical drags to its parent (a CoordinatorLayout) as nested scrolls,
 * so that the bars around it can slide away.
 */
class NestedWebView(context: Context, attrs: AttributeSet?) : WebView(context, attrs),
        NestedScrollingChild {

    private val childHelper = NestedScrollingChildHelper(this)
    private val scrollConsumed = IntArray(2)
    /**
     * Raw y of the gesture's previous event; reset on each press so a new drag does not jump by
     * the gap between gestures.
     */
    private var lastY = 0

    init {
        // The helper starts disabled; without this startNestedScroll finds no parent and every
        // dispatch returns false.
        isNestedScrollingEnabled = true
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Raw coordinates, as the view itself moves while the app bar slides.
        val y = event.rawY.toInt()
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastY = y
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL)
            }
            MotionEvent.ACTION_MOVE -> {
                // Positive when the finger moves up: from 300 to 290 gives dy 10, which
                // BottomBarBehavior turns into 10 px of slide.
                dispatchNestedPreScroll(0, lastY - y, scrollConsumed, null)
                lastY = y
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> stopNestedScroll()
        }
        // Handed on after the dispatch so WebView still scrolls the page by the same drag.
        return super.onTouchEvent(event)
    }

    override fun setNestedScrollingEnabled(enabled: Boolean) {
        childHelper.isNestedScrollingEnabled = enabled
    }

    override fun isNestedScrollingEnabled(): Boolean = childHelper.isNestedScrollingEnabled

    override fun startNestedScroll(axes: Int): Boolean = childHelper.startNestedScroll(axes)

    override fun stopNestedScroll() = childHelper.stopNestedScroll()

    override fun hasNestedScrollingParent(): Boolean = childHelper.hasNestedScrollingParent()

    override fun dispatchNestedScroll(dxConsumed: Int, dyConsumed: Int, dxUnconsumed: Int,
            dyUnconsumed: Int, offsetInWindow: IntArray?): Boolean =
            childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed,
                    offsetInWindow)

    override fun dispatchNestedPreScroll(dx: Int, dy: Int, consumed: IntArray?,
            offsetInWindow: IntArray?): Boolean =
            childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow)

    override fun dispatchNestedFling(velocityX: Float, velocityY: Float, consumed: Boolean):
            Boolean = childHelper.dispatchNestedFling(velocityX, velocityY, consumed)

    override fun dispatchNestedPreFling(velocityX: Float, velocityY: Float): Boolean =
            childHelper.dispatchNestedPreFling(velocityX, velocityY)
}
