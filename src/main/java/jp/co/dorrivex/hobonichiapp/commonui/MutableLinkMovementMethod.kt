/*
 * Intercepts the lift of a tap on a linked TextView. With a listener set, the URL of the URLSpan
 * under the touch goes to onUrlClick instead of the usual link opening. With no listener, or with
 * a touch off a link, LinkMovementMethod handles the event.
 */
package jp.co.dorrivex.hobonichiapp.commonui

import android.net.Uri
import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.MotionEvent
import android.widget.TextView

/**
 * A LinkMovementMethod whose link taps go to onUrlClickListener when one is set, instead of
 * opening the link's URL.
 */
class MutableLinkMovementMethod : LinkMovementMethod() {

    interface OnUrlClickListener {
        fun onUrlClick(widget: TextView, uri: Uri)
    }

    var onUrlClickListener: OnUrlClickListener? = null

    override fun onTouchEvent(widget: TextView, buffer: Spannable, event: MotionEvent): Boolean {
        val listener = onUrlClickListener
        if (listener == null || event.action != MotionEvent.ACTION_UP) {
            return super.onTouchEvent(widget, buffer, event)
        }

        // Moves the touch into layout coordinates by removing the padding and adding the scroll.
        // For example, a tap at x 120 with left padding 16 and no scroll looks up x 104.
        val x = event.x.toInt() - widget.totalPaddingLeft + widget.scrollX
        val y = event.y.toInt() - widget.totalPaddingTop + widget.scrollY
        val layout = widget.layout
        val offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x.toFloat())
        val span = buffer.getSpans(offset, offset, URLSpan::class.java).firstOrNull()
            ?: return super.onTouchEvent(widget, buffer, event)

        listener.onUrlClick(widget, Uri.parse(span.url))
        return true
    }

    companion object {
        /**
         * Every caller of getInstance shares this one object, so setting onUrlClickListener
         * changes link taps for all of them.
         */
        private val instance = MutableLinkMovementMethod()

        fun getInstance(): MutableLinkMovementMethod = instance
    }
}
