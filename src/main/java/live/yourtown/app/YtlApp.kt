package live.yourtown.app

import android.app.Application
import android.webkit.CookieManager
import androidx.work.Configuration
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/** Application singleton: sets up cookies, the saved site, the show clock and the periodic ping. */
class YtlApp : Application(), Configuration.Provider {
    /** WorkManager starts on demand with this, as no manifest merge registers its initializer. */
    override val workManagerConfiguration get() = Configuration.Builder().build()

    /**
     * Runs on every process start; the unique name with UPDATE keeps one ping job, updated instead
     * of duplicated.
     */
    override fun onCreate() {
        super.onCreate()
        // Called only to set up the cookie store early; the instance is not kept.
        CookieManager.getInstance()
        val prefs = getSharedPreferences("ytl", MODE_PRIVATE)
        savedSite(prefs)
        ShowClock.restore(this)
        // Periodic ping every 15 minutes, only while a network is connected.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "ytl-ping",
            ExistingPeriodicWorkPolicy.UPDATE,
            PeriodicWorkRequestBuilder<PingWorker>(15, TimeUnit.MINUTES)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .build(),
        )
    }
}
