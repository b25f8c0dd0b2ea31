/*
 * Tests the smaller pieces under Robolectric: the widget's stored snapshot, site address
 * normalizing and the install id, how equalizer levels reach the page, and how KeepWebView reports
 * its visibility while a permitted song plays. The last test swaps the WebView's provider for
 * reflection proxies, under a shadow that keeps that provider, so it can record each visibility
 * value the view passes on.
 */
package live.yourtown.app

import android.graphics.drawable.ColorDrawable
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewProvider
import java.lang.reflect.Proxy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class PartsTest {
    private val app = RuntimeEnvironment.getApplication()

    @After fun tearDown() = resetApp()

    @Test fun widgetStoreKeepsOneNormalisedSnapshot() {
        // With nothing saved, the snapshot is empty and idle, with youtube true.
        assertEquals(WidgetStore.Snap("", "", "idle", true), WidgetStore.read(app))
        // save returns true only when the stored snapshot changes; the same values again return
        // false.
        assertTrue(WidgetStore.save(app, "Song", "Band", "playing", false))
        assertEquals(WidgetStore.Snap("Song", "Band", "playing", false), WidgetStore.read(app))
        assertFalse(WidgetStore.save(app, "Song", "Band", "playing", false))

        val long = "x".repeat(120)
        // Titles are cut to 120 characters and "stopped" is stored as "idle", so the next save
        // matches the stored snapshot and returns false.
        assertTrue(WidgetStore.save(app, long + "tail", "Band", "stopped", false))
        assertFalse(WidgetStore.save(app, long + "other", "Band", "idle", false))
        assertEquals(WidgetStore.Snap(long, "Band", "idle", false), WidgetStore.read(app))
        // A state written straight to prefs that isn't a known value reads back as idle.
        app.getSharedPreferences("ytl-widget", 0).edit().putString("state", "buffering").commit()
        assertEquals("idle", WidgetStore.read(app).state)
    }

    @Test fun normalizeAndInstallId() {
        // Blank gives null; a bare host gains https and loses spaces and trailing slashes; plain
        // http is refused for a public host but kept for localhost and 10.0.2.2.
        assertNull(normalize("  "))
        assertEquals("https://radio.example", normalize(" radio.example/ "))
        assertNull(normalize("http://radio.example"))
        assertEquals("http://localhost:8080", normalize("http://localhost:8080/"))
        assertEquals("http://10.0.2.2", normalize("http://10.0.2.2"))
        assertEquals("https://radio.example/a", normalize("https://radio.example/a//"))

        // The id is made once and then reused.
        val id = appInstallId(app)
        assertEquals(id, appInstallId(app))
        val prefs = app.getSharedPreferences("ytl", 0)
        // A stored UUID comes back in lower case; anything else is replaced by a fresh id, which
        // then sticks.
        prefs.edit().putString("install", "0A1B2C3D-0000-4000-8000-00000000ABCD").commit()
        assertEquals("0a1b2c3d-0000-4000-8000-00000000abcd", appInstallId(app))
        prefs.edit().putString("install", "not-a-uuid").commit()
        val fresh = appInstallId(app)
        assertNotEquals("not-a-uuid", fresh)
        assertEquals(fresh, appInstallId(app))
    }

    @Test fun publishEqGivesThePagePercentsUnlessTheViewWasSwapped() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val web = shadowOf(activity.findViewById<KeepWebView>(R.id.web))
        // Levels are clamped to 0..1 and sent as whole percents: 0.456 gives 45 (truncated), 1.2
        // gives 100, -0.3 gives 0.
        publishEq(floatArrayOf(0.456f, 1.2f, -0.3f))
        await { true }
        assertEquals("window.__ytlLevels=[45,100,0]", web.lastEvaluatedJavascript)

        publishEq(floatArrayOf(0.5f))
        // Swapping companionWeb before the posted script runs keeps it off the old view, which
        // still shows the earlier levels.
        companionWeb = KeepWebView(app)
        await { true }
        assertEquals("window.__ytlLevels=[45,100,0]", web.lastEvaluatedJavascript)
    }

    /** Keeps a provider the test sets, where Robolectric would make a new one on each visibility change. */
    @Implements(WebView::class)
    class KeptProviderWebView : ShadowWebView() {
        @RealObject private lateinit var real: WebView
        /**
         * Builds a provider only when none is set, so the proxy set below survives visibility
         * changes.
         */
        override fun ensureProviderCreated() {
            if (ReflectionHelpers.getField<Any?>(real, "mProvider") == null) super.ensureProviderCreated()
        }
    }

    @Config(shadows = [KeptProviderWebView::class])
    @Test fun keepWebViewReportsVisibleWhileAPermittedSongPlays() {
        val view = Robolectric.buildActivity(MainActivity::class.java).setup().get().findViewById<KeepWebView>(R.id.web)
        val parent = view.parent as View
        val seen = mutableListOf<Int>()
        // Default result for any proxied method: false for boolean, zero for other primitives,
        // null otherwise.
        fun none(type: Class<*>): Any? = if (type == java.lang.Boolean.TYPE) false else if (type.isPrimitive) 0 else null
        // Records the last int argument of each call whose name ends in "isibilityChanged", the
        // visibility the view passes on.
        val delegate = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebViewProvider.ViewDelegate::class.java)) { _, m, a ->
            if (m.name.endsWith("isibilityChanged")) seen += a.last() as Int
            none(m.returnType)
        }
        val provider = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebViewProvider::class.java)) { _, m, _ ->
            if (m.name == "getViewDelegate") delegate else none(m.returnType)
        }
        ReflectionHelpers.setField(view, "mProvider", provider)
        // A background is set so its own visibility can be checked after each report.
        view.background = ColorDrawable(0)

        // Drives every path a view hides by: window gone, itself invisible, parent gone and
        // aggregated false, then shows them again.
        fun report() {
            seen.clear()
            view.dispatchWindowVisibilityChanged(View.GONE)
            view.visibility = View.INVISIBLE
            parent.visibility = View.GONE
            view.onVisibilityAggregated(false)
            view.visibility = View.VISIBLE
            parent.visibility = View.VISIBLE
        }
        ytlAllowed = true; ytlPlaying = true
        report()
        // While a permitted song plays the first three values are VISIBLE, VISIBLE, GONE and the
        // background stays visible; otherwise GONE, INVISIBLE, GONE and it is hidden.
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.GONE), seen.take(3))
        assertTrue(view.background.isVisible)

        ytlPlaying = false
        report()
        assertEquals(listOf(View.GONE, View.INVISIBLE, View.GONE), seen.take(3))
        assertFalse(view.background.isVisible)
    }
}
