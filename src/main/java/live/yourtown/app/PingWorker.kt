/*
 * The periodic ping, the app's one fetch. It posts this install's id to the saved site with the
 * cookie the WebView holds for it, then folds the messages of the reply into MailNotes and hands
 * its shows to ShowClock. A key the reply leaves out changes nothing; a failed call or an
 * unreadable reply is retried.
 */
package live.yourtown.app

import android.content.Context
import android.webkit.CookieManager
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import org.json.JSONObject

class PingWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {
    override suspend fun doWork(): Result = try {
        val site = savedSite(applicationContext.getSharedPreferences("ytl", Context.MODE_PRIVATE))
        val resp = JSONObject(Net.post("$site/api/mobile/ping", CookieManager.getInstance().getCookie(site),
            JSONObject().put("install", appInstallId(applicationContext)).toString()))
        resp.optJSONArray("messages")?.let { MailNotes.ingest(applicationContext, it) }
        resp.optJSONArray("shows")?.let { ShowClock.sync(applicationContext, site, it) }
        Result.success()
    } catch (_: Exception) {
        Result.retry()
    }
}
