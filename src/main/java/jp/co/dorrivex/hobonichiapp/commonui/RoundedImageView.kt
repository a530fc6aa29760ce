/*
 * Clips the image to a mask drawable's shape. onSizeChanged stores the view bounds; onDraw paints
 * the mask into an offscreen layer, opens a second layer with a SRC_ATOP paint and draws the image
 * into it, so restoring keeps image pixels only where the mask has alpha. Subclasses swap
 * maskDrawable.
 */
package jp.co.dorrivex.hobonichiapp.commonui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.res.ResourcesCompat

import jp.co.dorrivex.hobonichiapp.R

open class RoundedImageView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : AppCompatImageView(context, attrs) {

    private val maskedPaint: Paint = Paint().apply {
        // srcATop Mode
        xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP)
    }

    private val copyPaint: Paint = Paint()

    private var bounds: Rect = Rect(0, 0, 0, 0)
    private var boundsF: RectF = RectF(0f, 0f, 0f, 0f)
    protected var maskDrawable: Drawable? = ResourcesCompat.getDrawable(
        resources,
        R.drawable.shape_cell_rounded_corners,
        null
    )

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // Bounds stay empty until the first size change.
        bounds = Rect(0, 0, w, h)
        boundsF = RectF(bounds)
    }

    override fun onDraw(canvas: Canvas) {
        // saved is the count before both layers, so one restoreToCount composites both.
        val saved = canvas.saveLayer(boundsF, copyPaint)

        maskDrawable?.bounds = bounds
        maskDrawable?.draw(canvas)
        canvas.saveLayer(boundsF, maskedPaint)

        super.onDraw(canvas)
        canvas.restoreToCount(saved)
    }
}
