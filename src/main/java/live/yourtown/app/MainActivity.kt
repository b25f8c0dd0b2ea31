package live.yourtown.app

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import java.util.UUID
import org.json.JSONObject

/** Turn whatever was typed into a real address. */
internal fun normalize(raw: String): String? {
    // Blank or all-space input gives null.
    val trimmed = raw.trim().ifEmpty { return null }
    val full = if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) trimmed
    else "https://$trimmed"
    val host = Uri.parse(full).host ?: return null
    // plain http is allowed only toward localhost or the emulator's host address
    val isLocal = host == "localhost" || host == "10.0.2.2"
    if (Uri.parse(full).scheme != "https" && !isLocal) return null
    return full.trimEnd('/')
}

/** The saved site, or the default one while none is saved or it no longer normalizes. */
fun savedSite(prefs: SharedPreferences): String =
    prefs.getString("site", null)?.let { normalize(it) } ?: "https://site.example"

/** A stable random id for this install, kept in the app's preferences. */
fun appInstallId(context: Context): String {
    val prefs = context.getSharedPreferences("ytl", Context.MODE_PRIVATE)
    val existing = prefs.getString("install", "") ?: ""
    // A stored value is reused only if it is UUID-shaped, and it is returned lowercase. Anything
    // else is replaced with a fresh id.
    if (Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$")
            .matches(existing)
    ) return existing.lowercase()
    return UUID.randomUUID().toString().also {
        prefs.edit().putString("install", it).apply()
    }
}

/** The WebView that native code reports to, once it exists. */
var companionWeb: WebView? = null

/** True while the page allows the native player. */
@Volatile
var ytlAllowed: Boolean = false

/** The app is in the foreground. */
@Volatile
var ytlForeground: Boolean = false

/**
 * With keep-alive off, KeepWebView.onPause pauses only while this is true.
 */
@Volatile
var ytlHoldWebPause: Boolean = false

/** A song is playing. */
@Volatile
var ytlPlaying: Boolean = false

/** Keep the WebView running while a permitted song plays out of sight. */
@Volatile
var ytlKeepAlive: Boolean = true

/** Hand the equalizer levels to the page as window.__ytlLevels, in percent. */
fun publishEq(levels: FloatArray) {
    val view = companionWeb ?: return
    val script = buildString {
        append("window.__ytlLevels=[")
        for (i in levels.indices) {
            if (i > 0) append(',')
            // Levels in 0..1 become percent and are clamped, so 0.456 gives 45 and 1.2 gives 100.
            append((levels[i] * 100f).toInt().coerceIn(0, 100))
        }
        append(']')
    }
    // The call is skipped if companionWeb was swapped before the post ran. Exceptions are
    // swallowed.
    view.post { try { if (companionWeb !== view) return@post; view.evaluateJavascript(script, null) } catch (e: Exception) { } }
}

/** Hand a transport gesture into the glass or straight to the player. */
fun remoteFromPlayer(action: String): Boolean {
    val view = companionWeb ?: return false
    if (!PlayHooks.keepPlayingInBackground()) {
        view.post { PlayHooks.deliver(view, action) }
        return true
    }
    // Quoted as a JSON string, so any action text lands as one JS string literal.
    val command = JSONObject.quote(action)
    view.post {
        // The view is resumed first, so a paused page runs the listener.
        view.onResume()
        view.resumeTimers()
        view.evaluateJavascript(
            "window.dispatchEvent(new CustomEvent('ytl-remote',{detail:$command}))",
            null,
        )
    }
    return true
}

/** Resume the WebView and its timers while background play is on and allowed. */
fun keepWebAwake() {
    if (!PlayHooks.keepPlayingInBackground()) return
    if (!ytlAllowed) return
    val view = companionWeb ?: return
    view.post {
        view.onResume()
        view.resumeTimers()
    }
}

/** The shell: the site in a KeepWebView, its setup panel, and the page's bridge (YtlNative). */
class MainActivity : Activity() {
    private lateinit var web: KeepWebView
    private val prefs get() = getSharedPreferences("ytl", MODE_PRIVATE)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        web = findViewById(R.id.web)
        web.settings.javaScriptEnabled = true
        web.addJavascriptInterface(this, "YtlNative")
        web.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                view.evaluateJavascript(NativeBoot.JS, null)
            }
        }
        companionWeb = web
        val setup = findViewById<View>(R.id.setup)
        val site = findViewById<EditText>(R.id.site)
        // With a site saved, the panel hides and the site opens at the notification's path.
        fun enter() {
            setup.visibility = View.GONE
            open(intent.getStringExtra("path"))
        }
        findViewById<View>(R.id.open).setOnClickListener {
            val url = normalize(site.text.toString())
            if (url == null) {
                site.error = "Enter an https:// address"
                return@setOnClickListener
            }
            prefs.edit().putString("site", url).apply()
            enter()
        }
        if (prefs.contains("site")) enter()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
    }

    /** Loads the site, at [path] when a notification gave one. */
    private fun open(path: String?) {
        // Opening the messages means reading them, so the stored conversations go.
        if (path?.startsWith("/my?tab=messages") == true) MailNotes.clear(this)
        web.loadUrl(savedSite(prefs) + path.orEmpty())
    }

    override fun onPause() {
        super.onPause()
        ytlForeground = false
        ytlHoldWebPause = true
        web.onPause()
    }

    override fun onResume() {
        super.onResume()
        ytlForeground = true
        ytlHoldWebPause = false
        web.onResume()
    }

    override fun onDestroy() {
        if (companionWeb === web) companionWeb = null
        super.onDestroy()
    }

    /** The web player's state, reported by NativeBoot. */
    @JavascriptInterface
    fun nowPlaying(title: String, artist: String, playing: Boolean, photo: String, allowed: Boolean) {
        ytlPlaying = playing
        ytlAllowed = allowed
        val state = if (title.isBlank()) "idle" else if (playing) "playing" else "paused"
        WidgetStore.save(this, title, artist, state, !allowed)
        keepWebAwake()
    }

    /** NativeBoot's report of a dock that is gone. */
    @JavascriptInterface
    fun nowPlaying(title: String, artist: String, playing: Boolean) = nowPlaying(title, artist, playing, "", false)

    /** One fix for the page, or for the city page with [openCity]. */
    @JavascriptInterface
    fun locate(openCity: Boolean) = listen { lm -> LocateListener(lm, this, openCity) }

    /** One fix handed to the page as 'ytl-spot'. */
    @JavascriptInterface
    fun spotNow() = listen { lm -> SpotNowListener(lm, this) }

    private fun listen(listener: (LocationManager) -> LocationListener) = runOnUiThread {
        val fine = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        if (!fine && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), 2)
            return@runOnUiThread
        }
        val lm = getSystemService(LocationManager::class.java)
        val provider = if (fine) LocationManager.GPS_PROVIDER else LocationManager.NETWORK_PROVIDER
        lm.requestLocationUpdates(provider, 0L, 0f, listener(lm), Looper.getMainLooper())
    }

    fun applyLocation(location: Location, openCity: Boolean) {
        if (openCity) web.loadUrl("${savedSite(prefs)}/city?lat=${location.latitude}&lon=${location.longitude}")
        else tell("ytl-location", location.latitude, location.longitude)
    }

    fun tellSpot(lat: Double, lon: Double) = tell("ytl-spot", lat, lon)

    private fun tell(event: String, lat: Double, lon: Double) = web.evaluateJavascript(
        "window.dispatchEvent(new CustomEvent('$event',{detail:{lat:$lat,lon:$lon}}))", null,
    )
}
