package live.yourtown.app

import java.net.HttpURLConnection
import java.net.URL

/** The app's calls to its site. */
object Net {
    /**
     * POSTs [body] as JSON, with [cookie] when there is one, and returns the reply as text: the
     * error body too on an HTTP error, so the site's own error text reaches the caller. Failures
     * throw.
     */
    fun post(url: String, cookie: String?, body: String): String {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.connectTimeout = 15_000
            conn.readTimeout = 20_000
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            if (cookie != null) conn.setRequestProperty("Cookie", cookie)
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val stream = if (conn.responseCode >= 400) conn.errorStream else conn.inputStream
            return stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
        } finally {
            conn.disconnect()
        }
    }
}
