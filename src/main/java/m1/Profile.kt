/*
 * Parses one profile JSON file into typed fields. load() turns any read or parse failure,
 * including a missing key, into null, and expired measures the time of use from the moment the
 * object is built.
 */
package m1

import android.os.SystemClock
import java.io.File
import org.json.JSONObject

/** A profile is one JSON file; [json] is its text, handed to sslocal as its -c config. */
class Profile private constructor(val json: String) {
    private val obj = JSONObject(json)
    val name: String = obj.getString("name")
    val server: String = obj.getString("server")
    val port: Int = obj.getInt("server_port")
    val password: String = obj.getString("password")
    val method: String = obj.getString("method")
    // Seconds the profile may be used once loaded.
    val duration: Long = obj.getLong("duration")
    private val loadedAt = SystemClock.elapsedRealtime()

    val expired: Boolean
        get() = SystemClock.elapsedRealtime() > loadedAt + duration * 1000

    companion object {
        /** Null when the file cannot be read or lacks a key. */
        fun load(path: String): Profile? = try {
            Profile(File(path).readText())
        } catch (e: Exception) {
            null
        }
    }
}
