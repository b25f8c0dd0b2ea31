/*
 * Drives the app's background jobs under Robolectric against a local TestSite: the periodic ping,
 * the inline Reply on a message notification, the show clock with its exact alarms and WorkManager
 * fallback, and the player's remote actions. Helpers rebuild the unique work names and alarm
 * extras the tests expect ShowClock to use. Work that needs a network runs only after
 * connectNetwork, and results that end on other threads are polled with await. tearDown clears
 * WorkManager's process-wide instance and the page globals, so each test starts fresh.
 */
package live.yourtown.app

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.webkit.CookieManager
import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.workDataOf
import java.time.OffsetDateTime
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class JobsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Shadow of the alarm service, used to tell exact alarms apart from the WorkManager fallback.
     */
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
    /**
     * Shadow of the notification service, read to see what each job posted.
     */
    private val nm = shadowOf(app.getSystemService(NotificationManager::class.java))

    @After fun tearDown() = resetApp()

    /**
     * ISO timestamp [hours] from now; a negative count gives a time already past, as the doors
     * tick below uses.
     */
    private fun at(hours: Long) = OffsetDateTime.now().plusHours(hours).toString()
    /**
     * One show entry as the ping reply carries it. In these tests its kind sets the stages:
     * "going" arms four (h8, h4, h1, doors) and "interested" arms two (h8, h4).
     */
    private fun show(id: String, kind: String, start: String, doors: String = "") = JSONObject()
        .put("showId", id).put("kind", kind).put("start", start).put("tz", "UTC")
        .put("title", "Late Set").put("venue", "The Hall").put("doors", doors)
    /**
     * Unique work for one stage, named from the hash of "id|stage"; masking with 0x7fffffff clears
     * the sign bit, so the name never holds a minus. An empty list means the stage was never
     * enqueued.
     */
    private fun work(id: String, stage: String) = WorkManager.getInstance(app)
        .getWorkInfosForUniqueWork("ytl-show-" + ("$id|$stage".hashCode() and 0x7fffffff)).get()
    /**
     * Hands an alarm's extras straight to ShowAlarmReceiver, so a stage can fire without waiting
     * on the alarm service.
     */
    private fun fire(id: String, stage: String, start: String) = ShowAlarmReceiver().onReceive(app,
        Intent().putExtra("showId", id).putExtra("stage", stage).putExtra("start", start)
            .putExtra("tz", "UTC").putExtra("title", "Late Set").putExtra("venue", "The Hall"))

    /**
     * Two messages from ann and one from bob should give one notification per sender plus a
     * summary, three in all.
     */
    @Test fun pingFoldsMessagesAndArmsShows() {
        val messages = JSONArray()
            .put(JSONObject().put("fromId", "ann").put("fromName", "Ann").put("body", "hi"))
            .put(JSONObject().put("fromId", "ann").put("fromName", "Ann").put("body", "there?"))
            .put(JSONObject().put("fromId", "bob").put("fromName", "Bob").put("body", "yo"))
        // Both shows start ten hours out, so every one of their stages still lies ahead.
        val shows = JSONArray().put(show("s1", "going", at(10))).put(show("s2", "interested", at(10)))
        TestSite { 200 to JSONObject().put("ok", true).put("messages", messages).put("shows", shows).toString() }.use { site ->
            app.getSharedPreferences("ytl", 0).edit().putString("site", site.url).commit()
            CookieManager.getInstance().setCookie(site.url, "sid=7")
            // With exact alarms denied, armShow returns false and each stage falls back to
            // WorkManager; the empty alarm list below confirms it.
            ShadowAlarmManager.setCanScheduleExactAlarms(false)
            // The ping is already enqueued as unique work at app start, before any network is up.
            assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("ytl-ping").get().size)

            connectNetwork(app)
            // Waits on both halves of the reply: the three notifications from the messages and
            // s2's h4 work from the shows.
            await { nm.allNotifications.size == 3 && work("s2", "h4").isNotEmpty() }
            // single() also proves the ping posted exactly once.
            val (path, cookie, body) = site.requests.single()
            assertEquals("/api/mobile/ping", path)
            assertEquals("sid=7", cookie)
            assertEquals(appInstallId(app), JSONObject(body).getString("install"))
        }
        // Each sender's note shows the name as title and only the latest message as text; the
        // summary counts 3 messages from 2 people.
        assertEquals(setOf("Ann: Ann: there?", "Bob: Bob: yo", "3 messages: From 2 people"), notes(app).toSet())
        // single() shows one work per stage, and ENQUEUED shows each is still waiting for its
        // time.
        for (stage in listOf("h8", "h4", "h1", "doors")) assertEquals(WorkInfo.State.ENQUEUED, work("s1", stage).single().state)
        // The interested show s2 gets no h1 stage.
        assertTrue(work("s2", "h1").isEmpty())
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    /**
     * On status 500 Net.post returns the error body "down", which is not JSON, so JSONObject
     * throws and doWork answers retry.
     */
    @Test fun pingRetriesWhenTheSiteFails() {
        TestSite { 500 to "down" }.use { site ->
            app.getSharedPreferences("ytl", 0).edit().putString("site", site.url).commit()
            // Building the worker directly runs it once with no network constraint, so
            // connectNetwork is not needed here.
            val result = TestListenableWorkerBuilder<PingWorker>(app).build().startWork().get()
            assertEquals(ListenableWorker.Result.retry(), result)
            assertEquals(1, site.requests.size)
        }
    }

    /**
     * Ann's notification id: 5100 plus the low 12 bits of the sender id's hash, so ids fall in
     * 5100..9195.
     */
    private val annId = 5100 + ("ann".hashCode() and 0x0fff)

    /** Types [text] into the Reply of Ann's notification, as the shade hands it on. */
    private fun reply(text: String) {
        // Carries the typed text under the RemoteInput key "reply", as the system fills the Reply
        // action's intent.
        val fill = Intent()
        RemoteInput.addResultsToIntent(arrayOf(RemoteInput.Builder("reply").build()), fill,
            Bundle().apply { putCharSequence("reply", text) })
        // Takes action 0 of Ann's notification as Reply and sends its PendingIntent with the
        // filled intent merged in.
        NotificationCompat.getAction(nm.getNotification(annId), 0)!!.actionIntent!!.send(app, 0, fill)
    }

    @Test fun inlineReplyPostsAndShowsTheAnswer() {
        TestSite { 200 to """{"ok":true}""" }.use { site ->
            app.getSharedPreferences("ytl", 0).edit().putString("site", site.url).commit()
            CookieManager.getInstance().setCookie(site.url, "sid=7")
            MailNotes.ingest(app, JSONArray().put(JSONObject().put("fromId", "ann").put("fromName", "Ann").put("body", "hi")))
            // Whitespace alone must post nothing; await { true } idles the main looper once so any
            // work the reply started can run.
            reply("   ")
            await { true }
            assertTrue(site.requests.isEmpty())

            reply("see you")
            // A sent reply is appended to the notification's MessagingStyle, after "hi".
            await {
                NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(nm.getNotification(annId))!!
                    .messages.map { it.text.toString() } == listOf("hi", "see you")
            }
            val (path, cookie, body) = site.requests.single()
            assertEquals("/api/mobile/reply", path)
            assertEquals("sid=7", cookie)
            // The posted body names the sender's id as toId and carries the reply text.
            assertEquals("""{"toId":"ann","body":"see you"}""", body)
        }
        // A 403 with a JSON error: the site's own text "x" reaches a notification with id 5091,
        // since Net.post hands back error bodies.
        TestSite { 403 to """{"ok":false,"error":"x"}""" }.use { site ->
            app.getSharedPreferences("ytl", 0).edit().putString("site", site.url).commit()
            reply("again")
            await { nm.getNotification(5091) != null }
            assertTrue("Couldn’t send: x" in notes(app))
        }
        // A 502 with a body that is not JSON gets the general "Try again from Messages" text.
        TestSite { 502 to "Bad gateway" }.use { site ->
            app.getSharedPreferences("ytl", 0).edit().putString("site", site.url).commit()
            reply("once more")
            await { "Couldn’t send: Try again from Messages" in notes(app) }
        }
    }

    @Test fun armedStagesFireAndTheCountdownTicksToDoors() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        ShowClock.sync(app, "https://site.example", JSONArray().put(show("s1", "interested", at(10))))
        // An interested show ten hours out arms two exact alarms when exact alarms are allowed.
        assertEquals(2, alarms.scheduledAlarms.size)
        // The earliest alarm is h8, whose note names the hours left and the venue.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm()!!)
        await { notes(app).isNotEmpty() }
        assertEquals(listOf("Late Set: 8 hours · The Hall"), notes(app))

        // ShowReminderWorker is the WorkManager path for one stage; with no venue in its input,
        // the text has no venue part.
        val worker = TestListenableWorkerBuilder<ShowReminderWorker>(app).setInputData(workDataOf(
            "showId" to "s2", "stage" to "h4", "title" to "Early Set", "start" to at(4))).build()
        assertEquals(ListenableWorker.Result.success(), worker.startWork().get())
        assertTrue("Early Set: 4 hours" in notes(app))

        // 3590 seconds is 59 min 50 s before start, so the h1 note reads 59m, whole minutes
        // rounded down, with the start time in 12-hour form.
        fire("s3", "h1", OffsetDateTime.now().plusSeconds(3590).toString())
        assertTrue(notes(app).any { it.matches(Regex("Late Set: 59m · \\d+:\\d\\d [AP]M · The Hall")) })
        // Firing h1 also arms a further alarm at least 50 seconds ahead, for the countdown.
        assertTrue(alarms.scheduledAlarms.any { it.triggerAtTime > System.currentTimeMillis() + 50_000 })
        // A tick whose start is an hour past swaps the countdown for the doors-open note; the next
        // check proves the 59m note is gone.
        fire("s3", "tick", at(-1))
        assertTrue("Doors are open: Late Set at The Hall" in notes(app))
        assertTrue(notes(app).none { "59m" in it })
    }

    @Test fun syncCancelsDroppedStagesAndRestoreRearmsThePlan() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        ShowClock.sync(app, "https://site.example", JSONArray().put(show("s1", "going", at(10))))
        // A going show arms one exact alarm for each of its four stages.
        assertEquals(4, alarms.scheduledAlarms.size)
        // The saved plan is kept here so it can be put back for restore below.
        val plan = app.getSharedPreferences("ytl-shows", 0).getString("plan", null)
        fire("s1", "h1", at(10))
        // Re-syncing as interested leaves only h8 and h4: h1, doors and the alarm that firing h1
        // armed are cancelled, and h1's note is removed.
        ShowClock.sync(app, "https://site.example", JSONArray().put(show("s1", "interested", at(10))))
        assertEquals(2, alarms.scheduledAlarms.size)
        assertTrue(nm.allNotifications.isEmpty())
        // An empty show list cancels every alarm.
        ShowClock.sync(app, "https://site.example", JSONArray())
        assertTrue(alarms.scheduledAlarms.isEmpty())

        // With exact alarms now denied, restoring the saved plan re-arms its stages through
        // WorkManager instead.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        app.getSharedPreferences("ytl-shows", 0).edit().putString("plan", plan).commit()
        ShowClock.restore(app)
        assertEquals(WorkInfo.State.ENQUEUED, work("s1", "h8").single().state)
        ShowClock.sync(app, "https://site.example", JSONArray())
        // CANCELLED on the same unique work shows that sync also cancels stages restore armed.
        assertEquals(WorkInfo.State.CANCELLED, work("s1", "h8").single().state)
    }

    @Test fun remoteGoesToThePageOrToTheDock() {
        val view = Robolectric.buildActivity(MainActivity::class.java).setup().get().findViewById<KeepWebView>(R.id.web)
        // resetApp leaves ytlKeepAlive true, so the action goes to the page as a ytl-remote event
        // with the action as its detail.
        assertTrue(remoteFromPlayer("next"))
        await { true }
        assertEquals("window.dispatchEvent(new CustomEvent('ytl-remote',{detail:\"next\"}))", shadowOf(view).lastEvaluatedJavascript)

        // With background play off, the action goes to PlayHooks.deliver, which clicks the dock
        // button whose label is "Pause".
        ytlKeepAlive = false
        assertTrue(remoteFromPlayer("pause"))
        await { true }
        assertTrue(shadowOf(view).lastEvaluatedJavascript.contains("===\"Pause\"){b[i].click()"))
    }
}
