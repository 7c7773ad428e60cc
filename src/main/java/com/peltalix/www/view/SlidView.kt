/*
 * Draws the 26 letters in equal rows down its height and maps a touch's y to the same rows.
 */
package com.peltalix.www.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/** Vertical letter bar A..Z: touching a letter reports it to the listener. */
class SlidView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    interface SlideViewListener {
        fun onChange(s: String?)
    }

    private val letters = ('A'..'Z').map { it.toString() }
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.GRAY
        textAlign = Paint.Align.CENTER
        textSize = 12 * resources.displayMetrics.scaledDensity
    }
    private var listener: SlideViewListener? = null

    fun setSlideViewListener(l: SlideViewListener) {
        listener = l
    }

    override fun onDraw(canvas: Canvas) {
        val cell = height / letters.size.toFloat()
        // Placing the baseline at 0.8 of a row keeps each letter inside its own row.
        letters.forEachIndexed { i, s -> canvas.drawText(s, width / 2f, cell * (i + 0.8f), paint) }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN || event.action == MotionEvent.ACTION_MOVE) {
            // At height 520 and y 105, 105 / 520 * 26 = 5.25 gives index 5, "F"; coerceIn holds
            // drags past either end on "A" or "Z".
            val i = (event.y / height * letters.size).toInt().coerceIn(0, letters.size - 1)
            // Fires on every move, so one letter may be reported many times.
            listener?.onChange(letters[i])
        }
        // Consuming every event keeps the move events coming after the down.
        return true
    }
}
