// Stand-in for com.agrawalsuneet.dotsloader.loaders.LinearDotsLoader (the dotsloader library, which no
// package registry here serves): a row of three dots, one of them in the selected colour, that moves
// along the row while the view is attached. Only the members this project calls are here.
package com.agrawalsuneet.dotsloader.loaders

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * The loader's look and timing are fixed in this stub: attrs only reaches View, and there are
 * always three dots, six dp across, ten dp apart, stepping every 300 ms. The dotsloader library's
 * loader reads its dot count, sizes, colours and timing from its XML attributes.
 */
class LinearDotsLoader @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    private val dotRadius = DOT_RADIUS_DP * resources.displayMetrics.density
    private val dotSpacing = DOT_SPACING_DP * resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var selectedColor = Color.parseColor("#1E63D6")
    private var selectedIndex = 0

    private val step = object : Runnable {
        override fun run() {
            selectedIndex = (selectedIndex + 1) % DOT_COUNT
            invalidate()
            postDelayed(this, STEP_MILLIS)
        }
    }

    fun setSelectedColor(color: Int) {
        selectedColor = color
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = DOT_COUNT * 2 * dotRadius + (DOT_COUNT - 1) * dotSpacing + paddingLeft + paddingRight
        val height = 2 * dotRadius + paddingTop + paddingBottom
        setMeasuredDimension(
            resolveSize(width.toInt(), widthMeasureSpec),
            resolveSize(height.toInt(), heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val rowWidth = DOT_COUNT * 2 * dotRadius + (DOT_COUNT - 1) * dotSpacing
        val left = paddingLeft + (width - paddingLeft - paddingRight - rowWidth) / 2
        val centerY = paddingTop + (height - paddingTop - paddingBottom) / 2f
        for (index in 0 until DOT_COUNT) {
            paint.color = if (index == selectedIndex) selectedColor else UNSELECTED_COLOR
            canvas.drawCircle(left + dotRadius + index * (2 * dotRadius + dotSpacing), centerY, dotRadius, paint)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        removeCallbacks(step)
        postDelayed(step, STEP_MILLIS)
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(step)
        super.onDetachedFromWindow()
    }

    private companion object {
        const val DOT_COUNT = 3
        const val DOT_RADIUS_DP = 6f
        const val DOT_SPACING_DP = 10f
        const val STEP_MILLIS = 300L
        val UNSELECTED_COLOR = Color.parseColor("#BDBDBD")
    }
}
