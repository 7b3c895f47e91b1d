/*
 * Moves the view it is attached to down by each vertical pre-scroll distance and back up by
 * negative ones, keeping it between its resting place and one full height below.
 */
package com.melmenix.wild

import android.content.Context
import android.support.design.widget.CoordinatorLayout
import android.support.v4.view.ViewCompat
import android.util.AttributeSet
import android.view.View

/**
 * Slides the bar down out of view as the content scrolls up, and back as it scrolls down.
 */
class BottomBarBehavior(context: Context?, attrs: AttributeSet?) :
        CoordinatorLayout.Behavior<View>(context, attrs) {

    override fun onStartNestedScroll(coordinatorLayout: CoordinatorLayout, child: View,
            directTargetChild: View, target: View, axes: Int, type: Int): Boolean {
        return axes and ViewCompat.SCROLL_AXIS_VERTICAL != 0
    }

    override fun onNestedPreScroll(coordinatorLayout: CoordinatorLayout, child: View, target: View,
            dx: Int, dy: Int, consumed: IntArray, type: Int) {
        // Consumes none of dy, so the scrolling child still moves fully; height 48 at offset 40
        // with dy 20 gives 60, clamped to 48.
        child.translationY = (child.translationY + dy).coerceIn(0f, child.height.toFloat())
    }
}
