/*
 * Turns a list of marked shows into timed reminder notifications and keeps them in step. sync
 * builds a plan of show items and arms one reminder per stage. It then cancels stages that have
 * dropped out since the last call and saves the plan and its "showId|stage" keys in the
 * "ytl-shows" preferences, and restore replays that plan. Each armed reminder carries the item's
 * fields as extras, and fire rebuilds the item from them to post. Going shows end in a live
 * countdown that re-arms itself every minute until doors open.
 */
package live.yourtown.app

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

object ShowClock {
    private const val PREFS = "ytl-shows"
    private const val PLAN = "plan"
    private val clock = DateTimeFormatter.ofPattern("h:mm a", Locale.US)

    /** Reconcile the stored reminder plan with the given marks. Interested shows
     *  remind at 8h and 4h; going adds 1h, doors, and a per-minute countdown
     *  until doors open. Reminders no longer in the plan are cancelled. */
    fun sync(context: Context, site: String, marks: JSONArray) {
        // next becomes the saved plan. keep holds every stage with a computable time, including
        // stages already past, so those are not cancelled below, and the tick of each going show.
        val next = JSONArray()
        val keep = HashSet<String>()
        for (i in 0 until marks.length()) {
            val row = marks.optJSONObject(i) ?: continue
            val showId = row.optString("showId")
            // The id must be 1 to 180 letters, digits, underscores or hyphens. Because "|" is
            // excluded, each key built below splits back into exactly one id and one stage.
            if (!Regex("""^[A-Za-z0-9_-]{1,180}$""").matches(showId)) continue
            val kind = if (row.optString("kind") == "going") "going" else "interested"
            val start = row.optString("start")
            // A start that is present but fails to parse still enters the plan, but it gets no
            // stage times.
            if (start.isBlank()) continue
            val item = JSONObject()
                .put("showId", showId)
                .put("title", row.optString("title", "YTL").take(120))
                .put("venue", row.optString("venue").take(80))
                .put("start", start)
                .put("tz", row.optString("tz", "America/New_York"))
                .put("kind", kind)
                .put("doors", row.optString("doors"))
                .put("site", site)
            next.put(item)
            for (stage in stages(kind)) {
                val at = whenOf(item, stage) ?: continue
                keep += "$showId|$stage"
                // Stages due within the last 30 seconds are still armed, so they fire almost at
                // once. Example for a going show starting at 20:00: h8 at 12:00, h4 at 16:00, h1
                // at 19:00, and doors from the doors text, or 20:00 if there is none.
                if (at > System.currentTimeMillis() - 30_000) arm(context, item, stage, at)
            }
            // The countdown's tick has no time of its own, but a show that stops being going
            // must cancel it below.
            if (kind == "going") keep += "$showId|tick"
            // Inside the last hour before start, h1 is armed one second out so the countdown
            // begins even though its own time has passed.
            if (kind == "going" && insideHour(item)) {
                arm(context, item, "h1", System.currentTimeMillis() + 1_000)
            }
        }
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.getStringSet("keys", emptySet()).orEmpty().forEach {
            // Keys saved by the previous sync that this plan no longer produces are split back
            // into show and stage, and their reminders are cancelled.
            if (it !in keep) it.split("|", limit = 2).takeIf { p -> p.size == 2 }?.let { (show, stage) -> cancel(context, show, stage) }
        }
        prefs.edit().putString(PLAN, next.toString()).putStringSet("keys", keep).apply()
    }

    /**
     * Rebuilds every reminder from the saved plan, giving all items the site stored in the "ytl"
     * preferences. An unreadable plan is ignored.
     */
    fun restore(context: Context) {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(PLAN, null) ?: return
        val site = context.getSharedPreferences("ytl", Context.MODE_PRIVATE)
            .getString("site", "https://site.example") ?: "https://site.example"
        try { sync(context, site, JSONArray(raw)) } catch (_: Exception) {}
    }

    /**
     * Called with the extras that arm put on the intent. A missing show id or stage ends it
     * quietly, while other missing fields take defaults.
     */
    fun fire(context: Context, intent: Intent) {
        val showId = intent.getStringExtra("showId") ?: return
        val stage = intent.getStringExtra("stage") ?: return
        val title = intent.getStringExtra("title") ?: "YTL"
        val venue = intent.getStringExtra("venue").orEmpty()
        val start = intent.getStringExtra("start").orEmpty()
        val tz = intent.getStringExtra("tz") ?: "America/New_York"
        val kind = intent.getStringExtra("kind") ?: "interested"
        val doors = intent.getStringExtra("doors").orEmpty()
        val site = intent.getStringExtra("site") ?: "https://site.example"
        val item = JSONObject()
            .put("showId", showId).put("title", title).put("venue", venue)
            .put("start", start).put("tz", tz).put("kind", kind)
            .put("doors", doors).put("site", site)
        when (stage) {
            "tick" -> {
                val at = doorAt(item)
                // Once the doors time has passed, the doors notice goes out and the tick chain
                // stops, taking the countdown with it. Until then, each tick refreshes the
                // countdown and arms the next tick a minute later.
                if (at != null && System.currentTimeMillis() >= at) {
                    post(context, item, "doors", "Doors are open", false)
                    cancel(context, showId, "tick")
                } else {
                    post(context, item, "h1", countdown(item), true)
                    arm(context, item, "tick", System.currentTimeMillis() + 60_000)
                }
            }
            "h1" -> {
                post(context, item, "h1", countdown(item), true)
                arm(context, item, "tick", System.currentTimeMillis() + 60_000)
            }
            "h4" -> post(context, item, "h4", "4 hours", false)
            "h8" -> post(context, item, "h8", "8 hours", false)
            "doors" -> post(context, item, "doors", "Doors are open", false)
        }
    }

    /**
     * Interested shows get only the 8 and 4 hour stages. Going shows also get h1 and doors.
     */
    private fun stages(kind: String) = if (kind == "going") listOf("h8", "h4", "h1", "doors") else listOf("h8", "h4")
    private fun insideHour(item: JSONObject): Boolean {
        val start = instant(item.optString("start")) ?: return false
        val now = System.currentTimeMillis()
        // True only while start is in the future and at most 60 minutes away.
        return now < start && start - now <= 60 * 60_000L
    }
    private fun whenOf(item: JSONObject, stage: String): Long? {
        val start = instant(item.optString("start")) ?: return null
        return when (stage) {
            "h8" -> start - 8 * 60 * 60_000L
            "h4" -> start - 4 * 60 * 60_000L
            "h1" -> start - 60 * 60_000L
            "doors" -> doorAt(item)
            else -> null
        }
    }
    /**
     * Returns the doors time, or the start when the doors text is empty or unreadable. It is null
     * only when start itself does not parse.
     */
    private fun doorAt(item: JSONObject): Long? {
        val start = instant(item.optString("start")) ?: return null
        return parseDoor(item.optString("doors"), item.optString("start"), item.optString("tz")) ?: start
    }
    private fun countdown(item: JSONObject): String {
        val door = doorAt(item) ?: return "1 hour"
        // Minutes left are floored at zero. Example: doors 95 minutes away gives "1h 35m · 8:00
        // PM", and 40 minutes away gives "40m · 8:00 PM".
        val min = Duration.ofMillis(door - System.currentTimeMillis()).toMinutes().coerceAtLeast(0)
        return (if (min >= 60) "${min / 60}h ${min % 60}m" else "${min}m") + " · ${local(item)}"
    }
    private fun local(item: JSONObject): String {
        val at = doorAt(item) ?: return ""
        return try {
            // An invalid zone id leaves the clock text empty instead of failing.
            ZonedDateTime.ofInstant(Instant.ofEpochMilli(at), ZoneId.of(item.optString("tz"))).format(clock)
        } catch (_: Exception) { "" }
    }
    /**
     * Tries an offset date-time first, then an instant; anything else gives null.
     */
    private fun instant(raw: String): Long? = try {
        OffsetDateTime.parse(raw).toInstant().toEpochMilli()
    } catch (_: Exception) {
        try { Instant.parse(raw).toEpochMilli() } catch (_: Exception) { null }
    }
    private fun parseDoor(doors: String, start: String, tz: String): Long? {
        val valueText = doors.trim()
        if (valueText.isEmpty()) return null
        val zone = try { ZoneId.of(tz) } catch (_: Exception) { ZoneId.of("America/New_York") }
        val day: LocalDate = try {
            // The doors time is placed on the calendar day the show starts in the show's zone. An
            // invalid zone falls back to America/New_York here.
            ZonedDateTime.ofInstant(Instant.ofEpochMilli(instant(start) ?: return null), zone).toLocalDate()
        } catch (_: Exception) { return null }
        // Uses the first hour, optional minutes and optional am/pm found anywhere in the text.
        // Example: "Doors 7:30pm" gives 19:30, "12am" gives 00:00, and "18" with no suffix gives
        // 18:00.
        val m = Regex("""(\d{1,2})(?::(\d{2}))?\s*([ap]m)?""", RegexOption.IGNORE_CASE).find(valueText) ?: return null
        var hour = m.groupValues[1].toIntOrNull() ?: return null
        val minute = m.groupValues[2].toIntOrNull() ?: 0
        val meridiem = m.groupValues[3].lowercase(Locale.ROOT)
        if (meridiem == "pm" && hour < 12) hour += 12
        if (meridiem == "am" && hour == 12) hour = 0
        // Values such as "25" or "9:75" are rejected, and doorAt then falls back to the start.
        if (hour !in 0..23 || minute !in 0..59) return null
        return ZonedDateTime.of(day, LocalTime.of(hour, minute), zone).toInstant().toEpochMilli()
    }

    private fun arm(context: Context, item: JSONObject, stage: String, at: Long) {
        val intent = intentFor(context, item, stage)
        val code = codeOf(item.optString("showId"), stage)
        // The codeOf request code keys one pending broadcast per show and stage.
        // FLAG_UPDATE_CURRENT swaps in the newest extras when a stage is re-armed.
        val pending = PendingIntent.getBroadcast(context, code, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // When PlayHooks.armShow returns true the reminder stays with this pending intent.
        // Otherwise a delayed one-off work request carries the same fields.
        if (PlayHooks.armShow(context, pending, at)) return
        val delay = (at - System.currentTimeMillis()).coerceAtLeast(0)
        val data = workDataOf(
            "showId" to item.optString("showId"), "stage" to stage,
            "title" to item.optString("title"), "venue" to item.optString("venue"),
            "start" to item.optString("start"), "tz" to item.optString("tz"),
            "kind" to item.optString("kind"), "doors" to item.optString("doors"),
            "site" to item.optString("site"),
        )
        val request = OneTimeWorkRequestBuilder<ShowReminderWorker>()
            .setInitialDelay(delay, TimeUnit.MILLISECONDS)
            .setInputData(data).build()
        // Because the unique name comes from the code and the policy is REPLACE, re-arming a stage
        // replaces its earlier request instead of adding another.
        WorkManager.getInstance(context)
            .enqueueUniqueWork("ytl-show-$code", ExistingWorkPolicy.REPLACE, request)
    }

    private fun cancel(context: Context, showId: String, stage: String) {
        val code = codeOf(showId, stage)
        // PendingIntent matching ignores extras, so this bare intent with the same code and
        // receiver finds the armed broadcast. FLAG_NO_CREATE returns null when none exists. The
        // work request is cancelled too, since arm may have used either path. Cancelling the tick
        // also removes its ongoing countdown, which the user can't dismiss.
        PendingIntent.getBroadcast(context, code,
            Intent(context, ShowAlarmReceiver::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_NO_CREATE)?.let {
            context.getSystemService(AlarmManager::class.java).cancel(it)
        }
        WorkManager.getInstance(context).cancelUniqueWork("ytl-show-$code")
        if (stage == "tick") context.getSystemService(NotificationManager::class.java).cancel(noteId(showId, stage))
    }

    private fun post(context: Context, item: JSONObject, stage: String, body: String, live: Boolean) {
        val manager = context.getSystemService(NotificationManager::class.java)
        // Creating a channel whose id already exists leaves the user's settings for it in place,
        // so this is done on every post.
        manager.createNotificationChannel(NotificationChannel("ytl-shows", "Shows",
            NotificationManager.IMPORTANCE_HIGH).apply {
            description = "Upcoming shows, reminders, and tonight near you. Not the player."
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        })
        val showId = item.optString("showId")
        val title = if (stage == "doors") "Doors are open" else item.optString("title", "YTL")
        val venue = item.optString("venue")
        // Doors notices read "Title at Venue". Other notices append " · Venue" unless the body
        // already contains the venue name.
        val text = if (stage == "doors") "${item.optString("title")}${if (venue.isBlank()) "" else " at $venue"}"
        else "$body${if (venue.isBlank() || body.contains(venue)) "" else " · $venue"}"
        // Tapping opens MainActivity at /shows/<showId>. Using noteId as the request code gives
        // each show and stage its own tap target.
        val open = PendingIntent.getActivity(context, noteId(showId, stage),
            Intent(context, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("path", "/shows/$showId"),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val note = NotificationCompat.Builder(context, "ytl-shows")
            .setSmallIcon(R.drawable.ic_stat).setContentTitle(title).setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text)).setContentIntent(open)
            .setAutoCancel(!live).setOngoing(live).setOnlyAlertOnce(live)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setPriority(NotificationCompat.PRIORITY_HIGH).setCategory(NotificationCompat.CATEGORY_EVENT)
            .build()
        manager.notify(noteId(showId, stage), note)
    }

    private fun intentFor(context: Context, item: JSONObject, stage: String): Intent =
        Intent(context, ShowAlarmReceiver::class.java)
            .putExtra("showId", item.optString("showId")).putExtra("stage", stage)
            .putExtra("title", item.optString("title")).putExtra("venue", item.optString("venue"))
            .putExtra("start", item.optString("start")).putExtra("tz", item.optString("tz"))
            .putExtra("kind", item.optString("kind")).putExtra("doors", item.optString("doors"))
            .putExtra("site", item.optString("site"))
    private fun codeOf(showId: String, stage: String): Int =
        ("$showId|$stage").hashCode() and 0x7fffffff
    private fun noteId(showId: String, stage: String): Int {
        val fixed = if (stage == "tick") "h1" else stage
        val slot = when (fixed) {
            "h8" -> 0
            "h4" -> 1
            "h1" -> 2
            else -> 3
        }
        // Each show gets four neighbouring ids, one per slot. Example: if the show's hash masked
        // to 13 bits is 10, h8 gets 4140, h4 4141, h1 and tick 4142, and doors 4143.
        return 4100 + (showId.hashCode() and 0x1fff) * 4 + slot
    }
}
