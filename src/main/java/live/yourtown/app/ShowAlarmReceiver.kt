/*
 * Receives the exact alarms that ShowClock arms and hands their extras to ShowClock.fire.
 */
package live.yourtown.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ShowAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        ShowClock.fire(context, intent)
    }
}
