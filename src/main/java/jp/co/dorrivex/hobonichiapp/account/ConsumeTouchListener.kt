package jp.co.dorrivex.hobonichiapp.account

import android.view.MotionEvent
import android.view.View

/**
 * Shared stateless listener; attaching it to an overlay blocks touches to views beneath.
 */
internal object ConsumeTouchListener : View.OnTouchListener {

    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        return true // Consuming touch event for prohibiting event passing.
    }
}
