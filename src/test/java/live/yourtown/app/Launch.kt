package live.yourtown.app

import android.view.View
import android.widget.EditText
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app's start under Robolectric, its host here (README, Run): not one of the tests.
 * `mvn -q test -Dtest=Launch -Dsite=http://localhost:8080` creates YtlApp from the manifest and
 * launches MainActivity, types the site into the setup and presses Open, brings the network up so
 * that YtlApp's own periodic ping runs, and prints the page opened and each notification posted.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @After fun tearDown() = resetApp()

    @Test fun launch() {
        val site = System.getProperty("site") ?: error("give the site: -Dsite=http://localhost:8080")
        val app = RuntimeEnvironment.getApplication()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.site).setText(site)
        activity.findViewById<View>(R.id.open).performClick()
        println("opened ${shadowOf(activity.findViewById<KeepWebView>(R.id.web)).lastLoadedUrl}")

        connectNetwork(app)
        await(60) {
            val ping = WorkManager.getInstance(app).getWorkInfosForUniqueWork("ytl-ping").get().single()
            ping.state == WorkInfo.State.ENQUEUED &&
                (ping.runAttemptCount > 0 || ping.nextScheduleTimeMillis > System.currentTimeMillis() + 60_000)
        }
        notes(app).forEach { println("notification $it") }
    }
}
