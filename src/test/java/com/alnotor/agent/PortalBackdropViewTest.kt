package com.alnotor.agent

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PortalBackdropViewTest {
    @Test
    fun baseAndGlowsAreDrawnBeneathTheChildren() {
        val context = RuntimeEnvironment.getApplication()
        val view = PortalBackdropView(context)
        view.addView(View(context).apply { setBackgroundColor(Color.RED) }, FrameLayout.LayoutParams(20, 20))
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 100, 100)
        val bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))

        assertEquals(Color.RED, bitmap.getPixel(5, 5))
        // Far from every glow only the dark base shows.
        assertEquals(0xFF070B14.toInt(), bitmap.getPixel(0, 99))
        // The top-right glow lightens the base towards indigo.
        assertTrue(Color.blue(bitmap.getPixel(72, 8)) > 0x14 + 20)
    }
}
