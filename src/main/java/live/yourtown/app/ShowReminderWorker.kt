/*
 * Runs a delayed show reminder when the pending intent path was not used. It copies the work input
 * back into intent extras under the same keys arm wrote and passes them to ShowClock.fire.
 */
package live.yourtown.app

import android.content.Context
import android.content.Intent
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class ShowReminderWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val intent = Intent()
            .putExtra("showId", inputData.getString("showId"))
            .putExtra("stage", inputData.getString("stage"))
            .putExtra("title", inputData.getString("title")).putExtra("venue", inputData.getString("venue"))
            .putExtra("start", inputData.getString("start")).putExtra("tz", inputData.getString("tz"))
            .putExtra("kind", inputData.getString("kind")).putExtra("doors", inputData.getString("doors"))
            .putExtra("site", inputData.getString("site"))
        ShowClock.fire(applicationContext, intent)
        // Success is reported even when fire returned early for a missing id or stage, so the
        // request is never retried.
        return Result.success()
    }
}
