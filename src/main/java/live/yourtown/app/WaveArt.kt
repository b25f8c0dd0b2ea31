package live.yourtown.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface

/**
 * Renders the app's artwork with paint instead of assets — title, tickers,
 * art wave and play controls.
 */
object WaveArt {

    /** Ink cycle. The last stop repeats the first so the cycle closes. */
    private val ink = intArrayOf(
        0xFFFF5A22.toInt(),
        0xFFFF2D8A.toInt(),
        0xFFB44CFF.toInt(),
        0xFF3EC8FF.toInt(),
        0xFFFF5A22.toInt()
    )

    /** Last crop of the solid plate and the photo it was made from. */
    private var plate: Bitmap? = null
    private var plateOf: Bitmap? = null

    const val SCROLL_MS = 8000
    const val BEAT_MS = 500L

    /**
     * Phone wallpaper backdrop: the photo cover-cropped, or drifting ink when
     * there is none, with the seed on a chip and the wave along the bottom.
     */
    fun backdrop(seed: String, travel: Float, photo: Bitmap?): Bitmap {
        val w = 1080; val h = 640
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)

        if (photo != null) {
            c.drawBitmap(
                photo, cover(photo, w, h),
                RectF(0f, 0f, w.toFloat(), h.toFloat()),
                Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
            )
        } else {
            c.drawColor(0xFF070709.toInt())
            drift(c, w, h, travel)
        }

        // The name, large, on a dark chip at the top.
        val name = seed.trim().take(32)
        if (name.isNotEmpty()) {
            val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                textSize = 67.2f
                // The gradient width is fixed at 48..777.6 whatever the measured name length.
                shader = loop(travel, 48f, w * 0.72f)
            }
            val measured = p.measureText(name)
            // The chip gives 16px padding left of the text (which starts at 44) and 12px right of
            // it.
            c.drawRoundRect(28f, 22.4f, measured + 56f, 128f, 22f, 22f,
                Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xCC140814.toInt() })
            c.drawText(name, 44f, 99.2f, p)
        }

        // The wave sits along the bottom edge.
        c.save()
        // With centre 566.4 and scale 57.6, bars span about 537.6..595.2. The clip also trims the
        // edge bars at x 24 and 1056.
        c.clipRect(24f, 512f, 1056f, h * 0.97f)
        bars(c, seed, travel, w, h, 566.4f, h * 0.09f)
        c.restore()

        return bmp
    }

    /** The player-face card: title and station. */
    fun card(seed: String, travel: Float, title: String, photo: Bitmap?): Bitmap {
        val w = 1080; val h = 360
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        c.drawColor(0xFF070709.toInt())
        bars(c, seed, travel, w, h)
        // A veil keeps the type readable over the bars.
        c.drawRect(0f, 0f, w.toFloat(), h.toFloat(),
            Paint().apply { color = 0x66000000 })

        // A photo sits at the left; the text starts right of it.
        var left = 36f
        if (photo != null) {
            face(c, photo, 36f, 180f, 112f)
            left = 300f
        }

        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textSize = 52f
            shader = loop(travel, left, w.toFloat())
        }
        c.drawText("YTL", left, 128f, p)
        // The title runs, never truncates.
        val what = if (title.isBlank()) "YTL" else title
        val run = "$what    ·    "
        p.textSize = 72f
        val span = p.measureText(run).coerceAtLeast(1f)
        // The shift wraps at one run width, and a shift of exactly span looks the same as zero.
        // The eight copies must span at least the clip width plus one run.
        val shift = loopT(travel) * span
        // The extra 0.18 puts the title's colours out of phase with the "YTL" label above it.
        p.shader = loop(0.18f + travel, left, w.toFloat())
        c.save()
        c.clipRect(left, 150f, w - 20f, 344f)
        // Repeat the run so the loop never shows a seam.
        c.drawText(run.repeat(8), left - shift, 250f, p)
        c.restore()
        return bmp
    }

    /** The square widget face, 720px. */
    fun square(seed: String, travel: Float, photo: Bitmap?, loved: Boolean = false, banded: Boolean = false): Bitmap {
        val s = 720
        val bmp = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888)
        // The square face uses one travel for both the word scroll and the backdrop drift.
        return draw(bmp, seed, travel, travel, photo, loved, banded)
    }

    /**
     * The whole face painted onto [out]: the backdrop drifting with [light],
     * the seed running with [scroll], the controls along the bottom.
     */
    fun draw(
        out: Bitmap,
        seed: String,
        scroll: Float,
        light: Float,
        photo: Bitmap?,
        loved: Boolean,
        banded: Boolean,
        glow: Boolean = true,
        up: Boolean = false,
        down: Boolean = false
    ): Bitmap {
        val c = Canvas(out)
        c.drawColor(0xFF070709.toInt())
        backdrop(c, out.width, light, glow, photo)
        wordmark(c, out.width, seed, scroll)
        controls(c, out.width, loved, banded, glow, up, down)
        return out
    }

    /** The face's backdrop on its own, over a cleared bitmap. */
    fun backLayer(out: Bitmap, light: Float, glow: Boolean, photo: Bitmap?): Bitmap {
        val c = Canvas(out)
        // CLEAR makes a reused bitmap fully transparent, so only this layer's pixels reach the
        // stack.
        c.drawColor(0, PorterDuff.Mode.CLEAR)
        backdrop(c, out.width, light, glow, photo)
        return out
    }

    /** The box the photo occupies on the square face. */
    private fun photoBox(s: Int): RectF {
        val k = s.toFloat()
        return RectF(0.4f * k, 0.05f * k, 0.94f * k, 0.68f * k)
    }

    /**
     * The backdrop: black, with drifting ink around the photo box when
     * [glow] is set, the photo in its box, and a black strip for the controls.
     */
    private fun backdrop(c: Canvas, s: Int, light: Float, glow: Boolean, photo: Bitmap?) {
        c.drawColor(0xFF000000.toInt())
        val k = s.toFloat()
        if (glow) {
            c.save()
            c.clipRect(0f, 0f, k, k * 0.74f)
            // The ink fills the top 74% except the photo box, so the box shows only the plate or
            // black.
            c.clipOutRect(photoBox(s))
            drift(c, s, s, light)
            c.restore()
        }
        val box = photoBox(s)
        if (photo != null) {
            c.drawBitmap(
                solid(photo, box.width().toInt().coerceAtLeast(1), box.height().toInt().coerceAtLeast(1)),
                null, box, Paint(Paint.FILTER_BITMAP_FLAG).apply {
                    // SRC writes the plate as-is, replacing anything already under the box instead
                    // of blending with it.
                    xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC)
                })
        }
        // The strip below 74% holds the controls, which are centred at 90%.
        c.drawRect(0f, k * 0.74f, k, k, Paint().apply { color = 0xFF000000.toInt() })
    }

    /**
     * The centred cover-crop: the source rect that fills [outW]x[outH]
     * without distortion, any excess taken evenly off both sides.
     */
    private fun cover(photo: Bitmap, outW: Int, outH: Int): Rect {
        // For example, a 2000x1000 photo into 1080x640 gives scale max(0.54, 0.64) = 0.64. The
        // source is 1687x1000 at x=156, y=0, so 156px come off each side.
        val scale = maxOf(outW.toFloat() / photo.width, outH.toFloat() / photo.height)
        val srcW = (outW / scale).toInt().coerceAtMost(photo.width)
        val srcH = (outH / scale).toInt().coerceAtMost(photo.height)
        // The clamps in the preceding lines keep the crop inside the photo when float rounding
        // overshoots.
        val x = ((photo.width - srcW) / 2).coerceAtLeast(0)
        val y = ((photo.height - srcH) / 2).coerceAtLeast(0)
        return Rect(x, y, x + srcW, y + srcH)
    }

    /** The cover cropped to the box over a dark base, cached per photo and size. */
    private fun solid(photo: Bitmap, w: Int, h: Int): Bitmap {
        val have = plate
        // The cache hit tests photo identity, not pixels. A new Bitmap with the same image still
        // misses and rebuilds the plate.
        if (plateOf === photo && have != null && !have.isRecycled &&
            have.width == w && have.height == h) return have
        val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(out)
        c.drawColor(0xFF101014.toInt())
        c.drawBitmap(photo, cover(photo, w, h), RectF(0f, 0f, w.toFloat(), h.toFloat()),
            Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
        // Fill whatever the cover left transparent with the same dark base.
        c.drawRect(0f, 0f, w.toFloat(), h.toFloat(),
            Paint().apply {
                // DST_OVER paints only beneath what is already there, so opaque photo pixels are
                // kept and only transparent gaps take the base.
                xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OVER)
                color = 0xFF101014.toInt()
            })
        // Only one plate is kept. Recycling it here leaves any plate returned earlier unusable, so
        // callers must not keep one across calls. Alternating photos or box sizes rebuilds it on
        // every call.
        plate?.recycle()
        plateOf = photo; plate = out
        return out
    }

    /** The running words on their own, over a cleared bitmap. */
    fun wordLayer(out: Bitmap, seed: String, scroll: Float): Bitmap {
        val c = Canvas(out)
        c.drawColor(0, PorterDuff.Mode.CLEAR)
        wordmark(c, out.width, seed, scroll)
        return out
    }

    /** The level meter on its own, over a cleared bitmap. */
    fun eqLayer(out: Bitmap, levels: FloatArray): Bitmap {
        val c = Canvas(out)
        c.drawColor(0, PorterDuff.Mode.CLEAR)
        microBars(c, out.width, out.height, levels)
        return out
    }

    /** The controls on their own, over a cleared bitmap. */
    fun controlLayer(out: Bitmap, loved: Boolean, banded: Boolean, glow: Boolean,
                     up: Boolean, down: Boolean): Bitmap {
        val c = Canvas(out)
        c.drawColor(0, PorterDuff.Mode.CLEAR)
        controls(c, out.width, loved, banded, glow, up, down)
        return out
    }

    /** Composites the layers in order over black. */
    fun stack(out: Bitmap, back: Bitmap, words: Bitmap, eq: Bitmap, controls: Bitmap): Bitmap {
        val c = Canvas(out)
        c.drawColor(0xFF000000.toInt())
        val p = Paint(Paint.FILTER_BITMAP_FLAG)
        c.drawBitmap(back, 0f, 0f, p)
        c.drawBitmap(words, 0f, 0f, p)
        c.drawBitmap(eq, 0f, 0f, p)
        c.drawBitmap(controls, 0f, 0f, p)
        return out
    }

    /** Controls: play, next and love glyphs along the bottom, glyph-only. */
    @Suppress("UNUSED_PARAMETER")
    private fun controls(c: Canvas, s: Int, loved: Boolean, banded: Boolean, live: Boolean,
                         showUp: Boolean, showDown: Boolean) {
        val k = s.toFloat()
        val cy = 0.9f * k
        // On a 720px face, r is 28.8 and the glyphs sit at y 648. Each plate is 2.7r wide and 2.3r
        // tall.
        val r = k * 0.04f
        glyph(c, k * 0.22f, cy, r, "play", false)
        glyph(c, k * 0.46f, cy, r, "next", false)
        glyph(c, k * 0.70f, cy, r, "heart", loved)
    }

    /**
     * A level meter: fifteen bars along the face, driven by [levels] and
     * mirrored about the centre bar.
     */
    private fun microBars(c: Canvas, w: Int, h: Int, levels: FloatArray) {
        if (levels.isEmpty()) return
        val centre = 7f
        val n = 15f
        val slot = w / n
        val floor = h * 0.78f
        val band = h * 0.1f
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        for (i in 0 until 15) {
            val pos = i.toFloat()
            val x = pos * slot + 0.28f * slot
            // Mirrored: sampled by distance from the middle.
            val src = (Math.abs(pos - centre) / centre * (levels.size - 1)).toInt().coerceIn(0, levels.size - 1)
            val level = levels[src].coerceIn(0f, 1f)
            // Even at rest, every bar shows a small stub.
            val top = floor - (0.92f * level + 0.08f) * band
            val t = 4f * (pos / (n - 1f))
            // Bar 14 gives t = 4. The clamp holds ci at 3 with fraction 0, so ci+1 stays in range.
            val ci = t.toInt().coerceIn(0, 3)
            p.shader = null
            p.color = mix(ink[ci], ink[ci + 1], t % 1f)
            p.alpha = 230
            c.drawRoundRect(x, top, x + 0.44f * slot, floor, 10f, 10f, p)
        }
    }

    /** Shared glyph painter: a rounded plate with the glyph on it. */
    private fun glyph(c: Canvas, cx: Float, cy: Float, r: Float, kind: String, lit: Boolean) {
        val rect = RectF(cx - r * 1.35f, cy - r * 1.15f, cx + r * 1.35f, cy + r * 1.15f)
        val plate = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = when {
                kind == "bulb" && lit -> 0xFFFFB020.toInt() // amber: on
                kind == "bulb"        -> 0xFF000000.toInt() // off
                else                  -> 0xFF1A1A22.toInt()
            }
        }
        c.drawRoundRect(rect, r * 0.45f, r * 0.45f, plate)

        val g = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            strokeWidth = r * 0.18f
            color = when {
                kind == "bulb" && lit -> 0xFF2A1400.toInt()
                kind == "bulb"        -> 0xFF000000.toInt()
                lit                   -> 0xFFFFFFFF.toInt()
                else                  -> 0xFFB9B9C2.toInt()
            }
        }
        when (kind) {
            "play" -> c.drawPath(Path().apply {
                moveTo(cx - r * 0.45f, cy - r * 0.55f)
                lineTo(cx - r * 0.45f, cy + r * 0.55f)
                lineTo(cx + r * 0.55f, cy)
                close()
            }, g)
            "next" -> {
                c.drawPath(Path().apply {
                    moveTo(cx - r * 0.55f, cy - r * 0.55f)
                    lineTo(cx - r * 0.55f, cy + r * 0.55f)
                    lineTo(cx + r * 0.15f, cy)
                    close()
                }, g)
                c.drawRoundRect(cx + r * 0.35f, cy - r * 0.55f, cx + r * 0.62f, cy + r * 0.55f,
                    4f, 4f, g)
            }
            "heart" -> c.drawPath(Path().apply {
                // Two lobes and a point.
                moveTo(cx, cy + r * 0.7f)
                cubicTo(cx - r * 1.0f, cy + r * 0.1f, cx - r * 0.7f, cy - r * 0.7f, cx - r * 0.25f, cy - r * 0.55f)
                cubicTo(cx, cy - r * 0.25f, cx, cy - r * 0.25f, cx + r * 0.25f, cy - r * 0.55f)
                cubicTo(cx + r * 0.7f, cy - r * 0.7f, cx + r * 1.0f, cy + r * 0.1f, cx, cy + r * 0.7f)
            }, g)
            "up" -> c.drawCircle(cx, cy - r * 0.12f, r * 0.48f, g)
            "down" -> c.drawCircle(cx, cy + r * 0.15f, r * 0.48f, g)
            "bulb" -> {
                // Lit = filled, off = a thin ring so it still reads as pressable.
                if (!lit) { g.style = Paint.Style.STROKE; g.strokeWidth = r * 0.12f; g.color = 0xFF3A3A3A.toInt() }
                c.drawCircle(cx, cy - r * 0.16f, r * 0.42f, g)
                c.drawRoundRect(cx - r * 0.16f, cy + r * 0.22f, cx + r * 0.16f, cy + r * 0.58f,
                    3f, 3f, g)
            }
            else -> {
                // Five-point star, the fallback for any other kind.
                val pth = Path()
                // The ten points alternate between outer and inner radius, 36° apart, starting
                // straight up.
                for (i in 0 until 10) {
                    val rr = if (i % 2 == 0) r * 0.85f else r * 0.38f
                    val a = Math.toRadians(i * 36.0 - 90.0)
                    val x = cx + (rr * Math.cos(a)).toFloat()
                    val y = cy + (rr * Math.sin(a)).toFloat()
                    if (i == 0) pth.moveTo(x, y) else pth.lineTo(x, y)
                }
                pth.close()
                c.drawPath(pth, g)
            }
        }
    }

    /** Drifting ink: a repeating horizontal gradient shifted by the travel. */
    private fun drift(canvas: Canvas, w: Int, h: Int, travel: Float) {
        val span = w.toFloat()
        // The gradient repeats every w pixels, so a shift of a whole w matches zero.
        val shift = loopT(travel) * span
        canvas.drawRect(0f, 0f, span, h.toFloat(), Paint().apply {
            shader = LinearGradient(-shift, 0f, span - shift, 0f, ink, null, Shader.TileMode.REPEAT)
        })
    }

    /**
     * The art wave: 48 bars whose heights follow two sine waves phased by the
     * seed, tapered towards the edges.
     */
    private fun bars(
        canvas: Canvas,
        seed: String,
        travel: Float,
        outW: Int,
        outH: Int,
        centre: Float = outH * 0.5f,
        scale: Float = outH * 0.62f
    ) {
        val count = 48f
        val slot = outW / count
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        // Kotlin's % keeps the sign, so the remainder lies in -996..996 and abs is applied after
        // it. This way abs never sees Int.MIN_VALUE. Phase runs 0 to 996/160 ≈ 6.23 radians.
        val phase = Math.abs(seed.hashCode() % 997) / 160.0
        // Both sines advance by whole periods of t (t and 2t), so travel 1 draws the same wave as
        // travel 0 and the loop has no jump.
        val t = loopT(travel) * Math.PI * 2.0
        for (i in 0 until 48) {
            val x = i / (count - 1f)
            val a = Math.sin(x * 8.0 + t + phase).toFloat()
            val b = Math.sin(x * 15.0 - t * 2.0 + 0.5 * phase).toFloat()
            // a*0.62+b*0.38 lies in -1..1, so w lies in 0.28..1.0 of scale.
            val w = (a * 0.62f + b * 0.38f + 1f) * 0.5f * 0.72f + 0.28f
            // Taper is 0.22 at the edge bars and 1.0 mid-row. The floor of 3% of outH keeps even
            // the lowest bar visible.
            val taper = Math.sin(x * Math.PI).toFloat().coerceAtLeast(0f) * 0.78f + 0.22f
            val amp = (scale * w * taper).coerceAtLeast(outH * 0.03f)
            val left = 0.3f * slot + i * slot
            val top = centre - amp / 2f
            // Colour walks the ink stops from left to right.
            val tone = x * 4f
            // The clamp keeps ix+1 within the five stops. The last bar (x=1, tone 4) takes ix 3
            // with fraction 0.
            val ix = tone.toInt().coerceIn(0, 3)
            p.shader = null
            p.color = mix(ink[ix], ink[ix + 1], tone % 1f)
            p.alpha = 230
            canvas.drawRoundRect(left, top, left + 0.4f * slot, top + amp, 18f, 18f, p)
        }
    }

    /** The seed (or the station name when blank) and the station name below it, both running. */
    private fun wordmark(c: Canvas, s: Int, seed: String, travel: Float) {
        // The blank check runs before trimming, so whitespace-only seeds show "YTL".
        val text = seed.ifBlank { "YTL" }.trim()
        val k = s.toFloat()
        line(c, text, k * 0.05f, k * 0.4f, k * 0.055f, k * 0.36f, travel, 0xFF3EC8FF.toInt())
        line(c, "YTL", k * 0.05f, k * 0.5f, k * 0.042f, k * 0.36f, loopT(travel + 0.37f), 0xFFFF2D8A.toInt())
    }

    /**
     * Draws [words] on a fixed loop in [color], outlined so it separates from
     * a busy backdrop.
     */
    private fun line(
        c: Canvas, words: String, x: Float, y: Float, size: Float,
        maxW: Float, travel: Float, color: Int
    ) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textSize = size
            this.color = color
        }

        val w = paint.measureText(words).coerceAtLeast(1f)
        c.save(); c.clipRect(x, y - size * 1.2f, x + maxW, y + size * 0.45f)
        val step = w + size * 2.4f
        // Copies one step apart fill the window, so the loop repeats seamlessly: two while step
        // is at least maxW, and more for shorter words.
        val dx = x - loopT(travel) * step
        glow(c, words, dx, y, paint)
        glow(c, words, dx + step, y, paint)
        var more = dx + 2 * step
        while (more < x + maxW) { glow(c, words, more, y, paint); more += step }
        c.restore()
    }

    /** Like [line], but filled with the ink gradient between [gradientFrom] and [gradientTo]. */
    private fun label(
        canvas: Canvas,
        text: String,
        left: Float,
        baseline: Float,
        size: Float,
        width: Float,
        travel: Float,
        gradientFrom: Float,
        gradientTo: Float
    ) {
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textSize = size
            shader = loop(travel, gradientFrom, gradientTo)
        }
        val w = p.measureText(text).coerceAtLeast(1f)
        canvas.save()
        canvas.clipRect(left, baseline - size * 1.2f, left + width, baseline + size * 0.45f)
        val total = w + size * 2.4f
        val x = left - loopT(travel) * total
        glow(canvas, text, x, baseline, p)
        glow(canvas, text, x + total, baseline, p)
        var more = x + 2 * total
        while (more < left + width) { glow(canvas, text, more, baseline, p); more += total }
        canvas.restore()
    }

    /**
     * A little black outline under the glyphs makes the text legible on
     * almost any backdrop.
     */
    private fun glow(canvas: Canvas, text: String, x: Float, y: Float, paint: Paint) {
        // This copies the paint so the caller's paint is unchanged. The shader is cleared so the
        // outline stays solid black under a gradient fill.
        val edge = Paint(paint).apply {
            style = Paint.Style.STROKE
            strokeJoin = Paint.Join.ROUND
            strokeWidth = paint.textSize * 0.16f
            shader = null
            color = 0xFF000000.toInt()
        }
        // The stroke goes first, and the fill over it hides the stroke's inner half.
        canvas.drawText(text, x, y, edge)
        canvas.drawText(text, x, y, paint)
    }

    /** The photo clipped to a circle, with a ring in the ink. */
    private fun face(canvas: Canvas, photo: Bitmap, left: Float, cy: Float, radius: Float) {
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        canvas.save()
        canvas.clipPath(Path().apply {
            addCircle(left + radius, cy, radius, Path.Direction.CW)
        })
        val right = 2 * radius + left
        // The whole photo maps onto the circle's square bounds. No crop is taken.
        canvas.drawBitmap(photo, Rect(0, 0, photo.width, photo.height),
            RectF(left, cy - radius, right, cy + radius), p)
        canvas.restore()
        p.style = Paint.Style.STROKE
        p.strokeWidth = 8f
        p.shader = loop(0f, left, right)
        canvas.drawCircle(left + radius, cy, radius, p)
    }

    // ---- the loop ----

    /** Maps the travel into 0..1, repeating; negative travel wraps too. */
    private fun loopT(travel: Float): Float {
        // Kotlin's % keeps the sign, so -0.25 gives -0.25 and wraps to 0.75. A negative travel
        // very close to zero can round up to exactly 1f.
        val t = travel % 1f
        return if (t < 0f) 1f + t else t
    }

    /** The ink as a repeating horizontal gradient over [from]..[to], shifted by the travel. */
    private fun loop(travel: Float, from: Float, to: Float): Shader {
        // The width is held at 1 or more so a zero or reversed span still makes a gradient. For
        // example, 0..1080 at travel 0.25 gives -270..810, repeating.
        val offset = loopT(travel) * (to - from).coerceAtLeast(1f)
        return LinearGradient(
            from - offset, 0f, to - offset, 0f,
            ink, null, Shader.TileMode.REPEAT
        )
    }

    /** The ink colour at a point of the cycle. */
    private fun inkAt(travel: Float): Int {
        val span = (ink.size - 1).coerceAtLeast(1)
        // With five stops, span is 4. Travel 0.3 gives x = 1.2, which blends ink[1] into ink[2] at
        // 0.2.
        val x = loopT(travel) * span
        val lo = x.toInt().coerceIn(0, span - 1)
        return mix(ink[lo], ink[lo + 1], x - lo)
    }

    /** Blends two opaque colours channel by channel. */
    private fun mix(a: Int, b: Int, t: Float): Int {
        // Input alphas are ignored and the result is always opaque. Channels truncate, so black to
        // white at 0.5 gives 127.
        val k = t.coerceIn(0f, 1f)
        fun ch(shift: Int): Int {
            val from = a shr shift and 0xff
            val to = b shr shift and 0xff
            return (from + (to - from) * k).toInt()
        }
        return (ch(16) shl 16) or (ch(8) shl 8) or ch(0) or 0xff000000.toInt()
    }
}
