/*
 * Checks WaveArt's bitmaps with Robolectric's native graphics: the size of each face, that given
 * artwork is drawn where expected, that short words still spread across the window, and that each
 * layer leaves a mark on the stacked picture. inked counts pixels that are neither fully
 * transparent nor black, so a layer is proved to draw something only when it puts colour down.
 */
package live.yourtown.app

import android.graphics.Bitmap
import android.graphics.Color
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WaveArtTest {
    @After fun tearDown() = resetApp()

    /**
     * An empty square ARGB canvas, 720 pixels a side by default.
     */
    private fun blank(s: Int = 720) = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888)
    private fun red() = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
    private fun inked(b: Bitmap) = IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }
        .count { Color.alpha(it) > 0 && (it and 0xFFFFFF) != 0 }

    @Test fun facesHaveTheirSizesAndPaint() {
        // The backdrop is 1080 by 640; even a blank seed draws ink, and given artwork fills its
        // centre.
        val back = WaveArt.backdrop("Night Drive", 0.3f, null)
        assertEquals(1080 to 640, back.width to back.height)
        assertNotEquals(0xFF070709.toInt(), back.getPixel(540, 300))
        assertTrue(inked(WaveArt.backdrop("   ", 0f, null)) > 0)
        assertEquals(Color.RED, WaveArt.backdrop("", 0f, red()).getPixel(540, 300))

        // The card is 1080 by 360, with the artwork at its left.
        val card = WaveArt.card("Night Drive", 0.1f, "A very long title", red())
        assertEquals(1080 to 360, card.width to card.height)
        assertEquals(Color.RED, card.getPixel(148, 180))

        // The square is 720 a side: not black near the top, black near the bottom, and artwork
        // shown around its middle.
        val square = WaveArt.square("", 0f, null)
        assertEquals(720 to 720, square.width to square.height)
        assertNotEquals(Color.BLACK, square.getPixel(10, 10))
        assertEquals(Color.BLACK, square.getPixel(10, 700))
        assertEquals(Color.RED, WaveArt.square("Seed", 0f, red()).getPixel(480, 260))
    }

    @Test fun shortWordsRunAcrossTheWholeWindow() {
        // Both lines run in x 36..295 of 720; the seed's band is y 241..305, the station's 324..373.
        val words = WaveArt.wordLayer(blank(), "A", 0.5f)
        for (band in listOf(241..305, 324..373)) {
            assertTrue(band.any { y -> (190..290).any { x -> Color.alpha(words.getPixel(x, y)) > 0 } })
        }
    }

    @Test fun stackShowsEveryLayer() {
        val layers = listOf(
            WaveArt.backLayer(blank(), 0.2f, true, null),
            WaveArt.wordLayer(blank(), "Night Drive", 0f),
            WaveArt.eqLayer(blank(), floatArrayOf(1f, 0.5f, 0f)),
            WaveArt.controlLayer(blank(), true, false, true, false, false),
        )
        layers.forEach { assertTrue(inked(it) > 0) }
        // The eq layer leaves its corner fully transparent.
        assertEquals(0, Color.alpha(layers[2].getPixel(5, 5)))
        val all = WaveArt.stack(blank(), layers[0], layers[1], layers[2], layers[3])
        // Swapping any one layer for a blank canvas changes the stack, so each layer shows in it.
        for (i in layers.indices) {
            val without = layers.toMutableList().also { it[i] = blank() }
            assertFalse("layer $i", all.sameAs(WaveArt.stack(blank(), without[0], without[1], without[2], without[3])))
        }
    }
}
