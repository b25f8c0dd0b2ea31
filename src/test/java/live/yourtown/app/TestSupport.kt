package live.yourtown.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Looper
import androidx.work.impl.WorkManagerImpl
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Collections
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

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

/** Brings the host's network up, as a device does, so work that needs a network may run. */
fun connectNetwork(context: Context) {
    val cm = shadowOf(context.getSystemService(ConnectivityManager::class.java))
    cm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
    val network = context.getSystemService(ConnectivityManager::class.java).activeNetwork!!
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    cm.setNetworkCapabilities(network, caps)
    cm.networkCallbacks.forEach { it.onCapabilitiesChanged(network, caps) }
}

/** Runs the main looper until [done] holds, for work that ends on other threads. */
fun await(seconds: Int = 10, done: () -> Boolean) {
    repeat(seconds * 20) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(50)
    }
    throw AssertionError("timed out")
}

/** The posted notifications, each as "title: text". */
fun notes(context: Context): List<String> =
    shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.map {
        "${it.extras.getCharSequence(Notification.EXTRA_TITLE)}: ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}"
    }

/** A small site on 127.0.0.1 that keeps each request (path, cookie, body) and answers with [reply]. */
class TestSite(private val reply: (path: String) -> Pair<Int, String>) : AutoCloseable {
    val requests: MutableList<Triple<String, String?, String>> = Collections.synchronizedList(mutableListOf())
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { ex ->
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            requests += Triple(ex.requestURI.path, ex.requestHeaders.getFirst("Cookie"), body)
            val (code, text) = reply(ex.requestURI.path)
            val bytes = text.toByteArray()
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }
    val url = "http://localhost:${server.address.port}"
    override fun close() = server.stop(0)
}
