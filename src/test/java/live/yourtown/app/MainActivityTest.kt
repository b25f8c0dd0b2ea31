/*
 * Exercises MainActivity under Robolectric: the site setup form, opening a page from a
 * notification's path, the page-finished hook and the YtlNative bridge, the rule for keeping the
 * page running on pause, and handing location to the page. start builds the activity, with an
 * optional path extra, and runs it through to resumed; web gives the WebView's shadow, whose last
 * loaded URL and last evaluated script carry most of the checks. Tests that need the setup form
 * skipped write the site into prefs before start.
 */
package live.yourtown.app

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("ytl", 0)

    @After fun tearDown() = resetApp()

    /**
     * When [path] is given it rides along as the "path" extra, the page the activity should open
     * under the saved site.
     */
    private fun start(path: String? = null): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java,
            Intent(app, MainActivity::class.java).apply { if (path != null) putExtra("path", path) }).setup()

    private fun web(activity: MainActivity) = shadowOf(activity.findViewById<KeepWebView>(R.id.web))

    @Test fun setupSavesOnlyAnAddressThatNormalizes() {
        val activity = start().get()
        val setup = activity.findViewById<View>(R.id.setup)
        val site = activity.findViewById<EditText>(R.id.site)
        assertEquals(View.VISIBLE, setup.visibility)
        // With no saved site the setup form shows and the only permission asked for is
        // POST_NOTIFICATIONS.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
            shadowOf(activity).lastRequestedPermission.requestedPermissions.single())

        // A blank address puts an error on the field and saves and loads nothing.
        site.setText("  ")
        activity.findViewById<View>(R.id.open).performClick()
        assertNotNull(site.error)
        assertFalse(prefs.contains("site"))
        assertNull(web(activity).lastLoadedUrl)

        // "radio.example/" gains https and loses its trailing slash; saving it hides the setup and
        // loads that address.
        site.setText("radio.example/")
        activity.findViewById<View>(R.id.open).performClick()
        assertEquals("https://radio.example", prefs.getString("site", null))
        assertEquals(View.GONE, setup.visibility)
        assertEquals("https://radio.example", web(activity).lastLoadedUrl)
    }

    @Test fun notificationPathOpensItsPageAndMessagesClearTheStore() {
        prefs.edit().putString("site", "https://radio.example").commit()
        // One ingested message is stored under "mail" and posts its notification.
        MailNotes.ingest(app, JSONArray().put(JSONObject().put("fromId", "a").put("body", "hi")))

        // Opening any other path leaves the stored mail alone.
        assertEquals("https://radio.example/shows/7", web(start("/shows/7").get()).lastLoadedUrl)
        assertTrue(prefs.contains("mail"))

        // Opening the messages page clears the stored mail and every notification.
        val activity = start("/my?tab=messages&with=a").get()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.setup).visibility)
        assertEquals("https://radio.example/my?tab=messages&with=a", web(activity).lastLoadedUrl)
        assertFalse(prefs.contains("mail"))
        assertTrue(shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).allNotifications.isEmpty())
    }

    @Test fun finishedPageGetsNativeBootAndTheBridge() {
        val activity = start().get()
        val view = activity.findViewById<KeepWebView>(R.id.web)
        // The activity publishes its WebView as companionWeb and registers itself as the YtlNative
        // bridge.
        assertSame(view, companionWeb)
        assertSame(activity, web(activity).getJavascriptInterface("YtlNative"))
        // Each finished page gets NativeBoot.JS evaluated in it.
        web(activity).webViewClient.onPageFinished(view, "https://site.example")
        assertEquals(NativeBoot.JS, web(activity).lastEvaluatedJavascript)
    }

    @Test fun permittedSongKeepsThePageRunningOthersPause() {
        val controller = start()
        val bridge = web(controller.get()).getJavascriptInterface("YtlNative") as MainActivity
        // With the last flag true the song counts as permitted: the widget marks it not youtube,
        // and pausing the activity leaves the WebView running.
        bridge.nowPlaying("Song", "Band", true, "", true)
        assertEquals(WidgetStore.Snap("Song", "Band", "playing", false), WidgetStore.read(app))
        controller.pause()
        assertFalse(web(controller.get()).wasOnPauseCalled())

        controller.resume()
        // With the flag false the widget's youtube flag is set and pausing the activity pauses the
        // WebView.
        bridge.nowPlaying("Song", "Band", true, "", false)
        assertTrue(WidgetStore.read(app).youtube)
        controller.pause()
        assertTrue(web(controller.get()).wasOnPauseCalled())

        // An empty, stopped track turns the widget idle and clears ytlPlaying.
        bridge.nowPlaying("", "", false)
        assertEquals("idle", WidgetStore.read(app).state)
        assertFalse(ytlPlaying)
    }

    @Test fun locationGoesToTheCityPageOrToThePage() {
        prefs.edit().putString("site", "https://radio.example").commit()
        val activity = start().get()
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        // Without the permission, locate asks for fine location first and registers no listener.
        activity.locate(true)
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
            shadowOf(activity).lastRequestedPermission.requestedPermissions.first())
        assertTrue(lm.locationUpdateListeners.isEmpty())

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Once granted, one fix loads the city page with its lat and lon, and the listener is then
        // removed.
        activity.locate(true)
        lm.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 40.5; longitude = -73.25 })
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("https://radio.example/city?lat=40.5&lon=-73.25", web(activity).lastLoadedUrl)
        assertTrue(lm.locationUpdateListeners.isEmpty())

        // spotNow sends the next fix to the page as a ytl-spot event instead of loading a page.
        activity.spotNow()
        lm.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 1.5; longitude = 2.5 })
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("window.dispatchEvent(new CustomEvent('ytl-spot',{detail:{lat:1.5,lon:2.5}}))",
            web(activity).lastEvaluatedJavascript)
    }
}
