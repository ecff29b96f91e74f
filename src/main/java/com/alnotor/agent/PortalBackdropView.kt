package com.alnotor.agent

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * Dark backdrop with soft radial glows drawn beneath the child views.
 */
internal class PortalBackdropView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {

    private val basePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF070B14.toInt()
        style = Paint.Style.FILL
    }
    private val glowA = Paint(Paint.ANTI_ALIAS_FLAG)
    private val glowB = Paint(Paint.ANTI_ALIAS_FLAG)
    private val glowC = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        setWillNotDraw(false)
        setBackgroundColor(Color.TRANSPARENT)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (w <= 0 || h <= 0) return
        glowA.shader = RadialGradient(
            w * 0.72f,
            h * 0.08f,
            w * 0.55f,
            intArrayOf(0x296366F1, 0x146366F1, 0x00000000),
            floatArrayOf(0f, 0.35f, 1f),
            Shader.TileMode.CLAMP,
        )
        glowB.shader = RadialGradient(
            w * 0.12f,
            h * 0.18f,
            w * 0.48f,
            intArrayOf(0x243B82F6, 0x00000000),
            floatArrayOf(0f, 1f),
            Shader.TileMode.CLAMP,
        )
        glowC.shader = RadialGradient(
            w * 0.5f,
            h * 0.42f,
            w * 0.42f,
            intArrayOf(0x1438BDF8, 0x00000000),
            floatArrayOf(0f, 1f),
            Shader.TileMode.CLAMP,
        )
    }

    override fun dispatchDraw(canvas: Canvas) {
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), basePaint)
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), glowA)
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), glowB)
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), glowC)
        super.dispatchDraw(canvas)
    }
}
