/*
 * A text view that cuts its text with a trailing ellipsis so that it fits the view's height and
 * maxLines. The full text is kept in originalText. Each layout pass restores that text, lets the
 * superclass lay it out, then shortens the displayed text from the resulting line widths.
 * setOriginalText stores new text and a size and can shorten the text at once without waiting for
 * the next layout.
 */
package jp.co.dorrivex.hobonichiapp.commonui

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import kotlin.math.min

class AutoEllipsizeTextView: AppCompatTextView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    /**
     * Holds the full text, because the displayed text is replaced by its shortened form.
     */
    private var _originalText: CharSequence? = null
    private var originalText: CharSequence?
        get() = _originalText
        set(value) {
            _originalText = value
            super.setText(value)
        }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Laying out the full text each pass keeps the line count true and stops repeated layouts
        // from shortening text that is already shortened.
        super.setText(originalText)
        super.onLayout(changed, left, top, right, bottom)
        ellipsizeByHeight()
    }

    fun setOriginalText(value: CharSequence?, size: Float, forceEllipsize: Boolean) {
        this.originalText = value
        setTextSize(size)
        if (forceEllipsize) {
            ellipsizeByHeight()
        }
    }

    private fun ellipsizeByHeight() {
        // Nothing is done until a layout exists and the view has a height, or when maxLines is
        // zero.
        if (layout == null || height == 0 || maxLines == 0) return
        val paddingVertical = (lineHeight - lineSpacingExtra) / lineSpacingMultiplier
        // The count is the lines that fit the height plus one, capped by the laid-out lines and
        // maxLines. For example, height 100, lineHeight 20 and paddingVertical 0 give 6, so 4
        // laid-out lines give 4.
        val linesFinal = min(
                (((height - paddingVertical) / lineHeight).toInt() + 1),
                min(layout.lineCount, maxLines)
        )

        // 最後の１行以外の幅を取得
        var lastWidth = 0f
        for (i in 0 until linesFinal - 1) {
            lastWidth += layout.getLineMax(i)
        }
        // The last line may use the full view width. The text is then ellipsized as a single run
        // into the summed width.
        lastWidth += width.toFloat()

        val newText = TextUtils.ellipsize(text, paint, lastWidth, TextUtils.TruncateAt.END)
        super.setText(newText)
    }
}
