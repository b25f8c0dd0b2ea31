package live.yourtown.app

import androidx.work.impl.WorkManagerImpl

/**
 * Clears what one test leaves in the process: the page globals, and WorkManager's process-wide
 * instance, which holds the finished test's context.
 */
fun resetApp() {
    companionWeb = null
    ytlAllowed = false; ytlPlaying = false; ytlKeepAlive = true; ytlHoldWebPause = false
    WorkManagerImpl.setDelegate(null)
    WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
}
