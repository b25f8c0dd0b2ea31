package live.yourtown.app

import android.content.Context
import android.net.Uri
import android.webkit.WebView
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
    val percent = buildString {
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
    view.post { try { if (companionWeb !== view) return@post; view.evaluateJavascript(percent, null) } catch (e: Exception) { } }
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
