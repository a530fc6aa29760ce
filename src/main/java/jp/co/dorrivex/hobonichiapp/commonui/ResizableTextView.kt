/*
 * Fits the view's text after every layout by measuring it with a separate Paint and lowering the
 * size one pixel per step until both the line height and the single-line width fit inside the
 * padding box, then applying the size in pixels.
 */
package jp.co.dorrivex.hobonichiapp.commonui

import android.content.Context
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue

import androidx.appcompat.widget.AppCompatTextView

// Shrinks the text size until the text fits in the view, down to MIN_TEXT_SIZE.
class ResizableTextView : AppCompatTextView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Runs after super so width, height and padding already reflect this layout.
        resize()
    }

    private fun resize() {
        val availHeight: Int = height - paddingTop - paddingBottom
        val availWidth: Int = width - paddingLeft - paddingRight
        // Only counts down from the current pixel size, so the text never grows here.
        var textSize: Float = textSize

        val paint = Paint().apply {
            this.textSize = textSize
            letterSpacing = this@ResizableTextView.letterSpacing
        }
        var metric = paint.fontMetrics

        // top is negative relative to the baseline, so absolute values are summed
        var calHeight: Float = Math.abs(metric.top) + Math.abs(metric.descent)
        var calWidth: Float = paint.measureText(text.toString())

        while ((availHeight < calHeight || availWidth < calWidth) ) {
            // Stops at 10px even if the text still overflows; a non-fitting starting size below 10
            // is raised to 10.
            if (MIN_TEXT_SIZE >= textSize) {
                textSize = MIN_TEXT_SIZE
                break
            }

            textSize--
            paint.textSize = textSize
            metric = paint.fontMetrics
            calHeight = Math.abs(metric.top) + Math.abs(metric.descent)
            calWidth = paint.measureText(text.toString())
        }

        setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
    }


    companion object {
        const val MIN_TEXT_SIZE: Float = 10f
    }
}
