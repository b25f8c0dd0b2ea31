/*
 * Handles text typed into a notification's inline reply field. It reads the text and the sender
 * id, then on a background thread posts them as JSON along with the cookie the WebView holds for
 * the saved site. A response whose "ok" is true goes to MailNotes.noteReply, and anything else
 * raises a "Couldn’t send" notice.
 */
package live.yourtown.app

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.webkit.CookieManager
import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput
import kotlin.concurrent.thread
import org.json.JSONObject

/** Inline "Reply" on the mail notification: posts the answer to /api/mobile/reply
 *  with the device session cookie, without opening the app. */
class ReplyReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val remote = RemoteInput.getResultsFromIntent(intent)
        val body = remote?.getCharSequence("reply")?.toString()?.trim().orEmpty()
        val toId = intent.getStringExtra("fromId").orEmpty()
        // Text that is blank after trimming, or an intent without "fromId", ends the broadcast
        // here, before any thread starts.
        if (body.isEmpty() || toId.isEmpty()) return
        // goAsync keeps the broadcast alive past onReceive, and the finally block below calls
        // finish on every path so it is always marked done.
        val pending = goAsync()
        thread {
            try {
                val prefs = context.getSharedPreferences("ytl", Context.MODE_PRIVATE)
                val url = savedSite(prefs)
                val cookie = CookieManager.getInstance().getCookie(url)
                // A failed send, or a response that is not JSON, reads as not ok with no error
                // text, so it raises the notice too.
                val reply = try {
                    JSONObject(Net.post("${url.trimEnd('/')}/api/mobile/reply", cookie,
                        JSONObject().put("toId", toId).put("body", body).toString()))
                } catch (_: Exception) { JSONObject() }
                val ok = reply.optBoolean("ok")
                if (ok) MailNotes.noteReply(context, toId, body)
                if (!ok) {
                    val n = NotificationCompat.Builder(context, "ytl-chats")
                        .setSmallIcon(R.drawable.ic_stat)
                        .setContentTitle("Couldn’t send")
                        .setContentText(reply.optString("error", "Try again from Messages"))
                        .setAutoCancel(true).build()
                    // The fixed id means a newer failure notice replaces an older one instead of
                    // stacking.
                    context.getSystemService(NotificationManager::class.java).notify(5091, n)
                }
            } catch (_: Exception) {
                // anything else that fails ends quietly
            } finally { pending.finish() }
        }
    }
}
