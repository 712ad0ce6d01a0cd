/*
 * Checks ColorEvaluator's per-channel ARGB blend at fractions 0, 1 and 0.5.
 */
package com.garbelor.tourist

import android.app.Application
import android.graphics.Color
import com.garbelor.tourist.view.ColorEvaluator
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ColorEvaluatorTest {

    @Test
    fun blendsEachChannelByTheFraction() {
        val from = Color.argb(0, 0, 100, 255)
        val to = Color.argb(255, 200, 100, 55)
        val e = ColorEvaluator()
        assertEquals(from, e.evaluate(0f, from, to))
        assertEquals(to, e.evaluate(1f, from, to))
        // At the midpoint, alpha is 127.5, red (0+200)/2 = 100, green 100 and blue (255+55)/2 =
        // 155. The expected 127 means fractional results are truncated.
        assertEquals(Color.argb(127, 100, 100, 155), e.evaluate(0.5f, from, to))
    }
}
