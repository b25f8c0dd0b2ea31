package live.yourtown.app

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import android.webkit.WebView
import org.json.JSONObject

/** Where the player and the show clock meet the system. */
object PlayHooks {
    /** Background play is on: the page keeps running out of sight. */
    fun keepPlayingInBackground(): Boolean = ytlKeepAlive

    /**
     * Presses the web player's own button for [action] (play, pause, next, previous): the one in
     * the .ytl-player dock whose aria-label is the action with a capital first letter.
     */
    fun deliver(view: WebView, action: String) {
        val label = JSONObject.quote(action.replaceFirstChar { it.uppercaseChar() })
        view.evaluateJavascript(
            "(function(){var d=document.querySelector('.ytl-player');if(!d)return;" +
                "var b=d.querySelectorAll('button');for(var i=0;i<b.length;i++)" +
                "if(b[i].getAttribute('aria-label')===$label){b[i].click();return;}})()",
            null,
        )
    }

    /** Arms an exact alarm for a show stage when the app may; false leaves it to WorkManager. */
    fun armShow(context: Context, pending: PendingIntent, at: Long): Boolean {
        val alarms = context.getSystemService(AlarmManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarms.canScheduleExactAlarms()) return false
        alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending)
        return true
    }
}
