package live.yourtown.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.app.RemoteInput
import org.json.JSONArray
import org.json.JSONObject

/**
 * Message notifications — one conversation per sender.
 *
 * Each sender gets their own notification with the last few lines
 * stacked on it and its own Reply. A summary stacks over them when more
 * than one sender is waiting. A sender's notification id is derived from
 * their id, so it stays the same across updates.
 */
object MailNotes {
    private const val CHANNEL = "ytl-chats"
    private const val GROUP = "ytl-chats"
    /**
     * Kept below the per-sender range of 5100 to 9195, so the summary never shares an id with a
     * conversation.
     */
    private const val SUMMARY = 5090

    /** Fold freshly-fetched messages in and post one notification per sender. */
    fun ingest(context: Context, list: JSONArray) {
        // An empty fetch leaves the store and the shade untouched.
        if (list.length() == 0) return
        val prefs = context.getSharedPreferences("ytl", Context.MODE_PRIVATE)
        // { fromId: { name, lines: [ {body, mine, at} ] } }
        val store = JSONObject(prefs.getString("mail", "{}") ?: "{}")
        for (i in 0 until list.length()) {
            val m = list.optJSONObject(i) ?: continue
            // Ids are cut to 80 chars, so two ids sharing that prefix fold into one conversation.
            // A blank id is dropped.
            val from = m.optString("fromId").take(80)
            if (from.isBlank()) continue
            // The latest name wins, overwriting the stored one on each message.
            val name = m.optString("fromName", "Someone").take(40).ifBlank { "Someone" }
            val body = m.optString("body").take(500)
            if (body.isBlank()) continue
            val convo = store.optJSONObject(from) ?: JSONObject().put("lines", JSONArray())
            convo.put("name", name)
            val lines = convo.optJSONArray("lines") ?: JSONArray()
            lines.put(JSONObject().put("body", body).put("at", System.currentTimeMillis()))
            // Only the newest 8 lines are kept, and the oldest goes first.
            while (lines.length() > 8) lines.remove(0)
            convo.put("lines", lines)
            store.put(from, convo)
        }
        prefs.edit().putString("mail", store.toString()).apply()
        // Publishes from the in-memory store, so the async apply() need not land first.
        publish(context, store)
    }

    /** Note a reply you sent, so the conversation reads true on the lock screen. */
    fun noteReply(context: Context, fromId: String, text: String) {
        val prefs = context.getSharedPreferences("ytl", Context.MODE_PRIVATE)
        val store = JSONObject(prefs.getString("mail", "{}") ?: "{}")
        // A reply to a sender with no stored conversation is neither recorded nor posted.
        val convo = store.optJSONObject(fromId) ?: return
        val lines = convo.optJSONArray("lines") ?: JSONArray()
        lines.put(JSONObject().put("body", text.take(500)).put("at", System.currentTimeMillis()).put("mine", true))
        while (lines.length() > 8) lines.remove(0)
        convo.put("lines", lines)
        store.put(fromId, convo)
        prefs.edit().putString("mail", store.toString()).apply()
        publish(context, store)
    }

    /** Cancel every message notification and forget the stored conversations. */
    fun clear(context: Context) {
        val prefs = context.getSharedPreferences("ytl", Context.MODE_PRIVATE)
        val nm = context.getSystemService(NotificationManager::class.java)
        // An empty string splits to one blank entry, which toIntOrNull skips.
        val ids = prefs.getString("mail_ids", "")?.split(",") ?: emptyList()
        for (id in ids) id.toIntOrNull()?.let { nm.cancel(it) }
        nm.cancel(SUMMARY)
        prefs.edit().remove("mail").remove("mail_ids").apply()
    }

    private fun publish(ctx: Context, store: JSONObject) {
        val nm = ctx.getSystemService(NotificationManager::class.java)!!
        channel(nm)
        val senders = store.keys().asSequence().toList()
        // A store with no senders takes every message notification down.
        if (senders.isEmpty()) { clear(ctx); return }

        var total = 0
        val posted = mutableListOf<Int>()
        val inbox = NotificationCompat.InboxStyle()
        for (from in senders) {
            val convo = store.optJSONObject(from) ?: continue
            val lines = convo.optJSONArray("lines") ?: continue
            if (lines.length() == 0) continue
            total += lines.length()
            val name = convo.optString("name", "Someone")
            // The low 12 bits of the hash give 5100..9195. For example, hash 0x12345 keeps 0x345 =
            // 837, giving id 5937. Senders matching in those bits share one slot.
            val id = 5100 + (from.hashCode() and 0x0fff)
            posted.add(id)
            // The inbox line shows each conversation's newest line, which may be your own reply.
            inbox.addLine("$name: ${lines.optJSONObject(lines.length() - 1)?.optString("body").orEmpty()}")
            nm.notify(id, chatNote(ctx, from, name, lines, id, senders.size > 1))
        }
        // Every id that went up, so the next update can take them down.
        ctx.getSharedPreferences("ytl", Context.MODE_PRIVATE).edit()
            .putString("mail_ids", posted.joinToString(",")).apply()

        // senders counts every stored key, including ones skipped above for having no lines.
        if (senders.size > 1) {
            // A summary stacks the conversations into one group.
            val title = "$total messages"
            // For example, three senders holding 8, 2 and 1 lines read "11 messages", and your
            // replies count too.
            val summary = NotificationCompat.Builder(ctx, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat)
                .setContentTitle(title)
                .setContentText("From ${senders.size} people")
                .setStyle(inbox.setBigContentTitle(title).setSummaryText("Open one to reply"))
                .setNumber(total)
                .setGroup(GROUP)
                .setGroupSummary(true)
                .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
                .setCategory(Notification.CATEGORY_MESSAGE)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setAutoCancel(true)
                .setContentIntent(open(ctx, SUMMARY, "/my?tab=messages"))
                .build()
            nm.notify(SUMMARY, summary)
        } else {
            // With one sender left, a summary from an earlier multi-sender post is taken down.
            nm.cancel(SUMMARY)
        }
    }

    private fun chatNote(
        ctx: Context, from: String, name: String, lines: JSONArray, id: Int, grouped: Boolean,
    ): Notification {
        // MessagingStyle: your own lines as "You", theirs under the sender's name.
        val you = Person.Builder().setName("You").build()
        val them = Person.Builder().setName(name).build()
        val style = NotificationCompat.MessagingStyle(you).setConversationTitle(name)
        for (i in 0 until lines.length()) {
            val l = lines.optJSONObject(i) ?: continue
            style.addMessage(l.optString("body"), l.optLong("at"), if (l.optBoolean("mine")) you else them)
        }

        // Reply from the shade. The sender rides on the reply intent as
        // an extra, so the receiver knows whom to answer.
        val reply = RemoteInput.Builder("reply").setLabel("Reply").build()
        // The notification id doubles as request code, keeping each sender's reply intent
        // distinct. FLAG_UPDATE_CURRENT swaps in the current extra, and FLAG_MUTABLE lets the
        // system fill in the typed text.
        val replyIntent = Intent(ctx, ReplyReceiver::class.java).putExtra("fromId", from)
        val replyAction = NotificationCompat.Action.Builder(
            android.R.drawable.ic_menu_send, "Reply",
            PendingIntent.getBroadcast(
                ctx, id, replyIntent,
                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            ),
        ).addRemoteInput(reply).setAllowGeneratedReplies(true).build()

        // The tap intent also uses the id as request code, since extras alone don't tell
        // PendingIntents apart.
        val note = NotificationCompat.Builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle(name)
            .setContentText(if (lines.length() == 1) "1 message" else "${lines.length()} messages")
            .setStyle(style)
            .setNumber(lines.length())
            .setCategory(Notification.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setAutoCancel(true)
            .setContentIntent(open(ctx, id, "/my?tab=messages&with=" + Uri.encode(from)))
            .addAction(replyAction)
        // A lone conversation stays ungrouped. In a group, only the children alert.
        if (grouped) note.setGroup(GROUP).setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
        return note.build()
    }

    /** Open the shell at a page — tap lands on the conversation, not the player. */
    private fun open(ctx: Context, code: Int, path: String): PendingIntent =
        PendingIntent.getActivity(
            ctx, code,
            Intent(ctx, MainActivity::class.java)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("path", path),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    private fun channel(nm: NotificationManager) {
        // Called on every publish. Recreating an existing channel leaves the user's importance
        // setting as it is.
        val ch = NotificationChannel(CHANNEL, "Messages", NotificationManager.IMPORTANCE_HIGH)
        ch.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        ch.description = "Message alerts, separate from the player"
        nm.createNotificationChannel(ch)
    }
}
