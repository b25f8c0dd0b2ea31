/*
 * Keeps the widget snapshot in a private prefs file. save trims and normalizes its input, compares
 * it with what read returns, and writes only when something changed.
 */
package live.yourtown.app

import android.content.Context
import android.content.SharedPreferences

/**
 * State for the Now-Playing widget, kept in plain prefs: title, artist,
 * play state and the youtube flag.
 */
object WidgetStore {
    data class Snap(val title: String, val artist: String, val state: String, val youtube: Boolean)

    private const val FILE = "ytl-widget"

    fun read(context: Context): Snap {
        val p: SharedPreferences = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        // A missing value or any state other than playing or paused reads back as idle, matching
        // save.
        val state = p.getString("state", "idle")?.let {
            if (it == "playing" || it == "paused") it else "idle"
        } ?: "idle"
        return Snap(
            title = p.getString("title", "") ?: "",
            artist = p.getString("artist", "") ?: "",
            state = state,
            youtube = p.getBoolean("youtube", true),
        )
    }

    fun save(context: Context, title: String, artist: String, state: String, youtube: Boolean): Boolean {
        // A 150-character title keeps its first 120 characters, and artist keeps at most 80.
        val next = Snap(
            title = title.take(120),
            artist = artist.take(80),
            state = if (state == "playing" || state == "paused") state else "idle",
            youtube = youtube,
        )
        // The data class compares field by field, so an unchanged snapshot skips the write and
        // returns false.
        if (read(context) == next) return false
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit()
            .putString("title", next.title)
            .putString("artist", next.artist)
            .putString("state", next.state)
            .putBoolean("youtube", next.youtube)
            .apply()
        return true
    }
}
