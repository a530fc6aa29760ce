/*
 * Uses RoundedImageView's masking with the shape_cell_upper_rounded_corners drawable, set in init
 * after the parent's default mask has already loaded.
 */
package jp.co.dorrivex.hobonichiapp.commonui

import android.content.Context
import android.util.AttributeSet

import androidx.core.content.res.ResourcesCompat

import jp.co.dorrivex.hobonichiapp.R

class UpperRoundedImageView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : RoundedImageView(context, attrs) {

    init {
        maskDrawable = ResourcesCompat.getDrawable(
            resources, R.drawable.shape_cell_upper_rounded_corners, null
        )
    }
}
