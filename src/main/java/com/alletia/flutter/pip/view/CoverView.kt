/*
 * A frame layout that turns drags into step-by-step position deltas for a listener and treats a
 * nearly still touch as a click. Down stores the start point, each move reports the offset since
 * the previous event and then moves the reference point, and up decides between click and drag.
 */
package com.alletia.flutter.pip.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout

class CoverView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
  private var positionListener: PositionUpdateListener? = null
  private var lastRawX = 0f
  private var lastRawY = 0f
  private var downRawX = 0f
  private var downRawY = 0f

  init {
    // Setting a listener, even null, marks the view clickable, so it keeps getting the move and up
    // events of a gesture.
    setOnClickListener(null)
  }

  override fun dispatchTouchEvent(event: MotionEvent): Boolean {
    when (event.action) {
      MotionEvent.ACTION_DOWN -> {
        lastRawX = event.rawX
        lastRawY = event.rawY
        downRawX = event.rawX
        downRawY = event.rawY
      }
      MotionEvent.ACTION_MOVE -> {
        val rawX = event.rawX
        val rawY = event.rawY
        val deltaX = rawX - lastRawX
        val deltaY = rawY - lastRawY
        positionListener?.onPositionChanged(deltaX, deltaY)
        lastRawX = rawX
        lastRawY = rawY
      }
      MotionEvent.ACTION_UP -> {
        val rawX = event.rawX
        val rawY = event.rawY
        // Travel under 3 px on both axes counts as a tap, so a 2 px jitter clicks and a 5 px drag
        // does not.
        val isClick =
          Math.abs(rawX - downRawX) < 3 && Math.abs(rawY - downRawY) < 3
        if (isClick) {
          performClick()
          return false
        }
        return true
      }
    }
    return super.dispatchTouchEvent(event)
  }

  fun setOnPositionUpdateListener(onPositionUpdateListener: PositionUpdateListener) {
    this.positionListener = onPositionUpdateListener
  }
}
