/*
 * Tests Profile and SubprocessRunner without the service. A profile returns every field and its
 * raw text, and load() gives null for a missing key or file. The runner relaunches a short shell
 * command and stops relaunching after stop().
 */
package m1

import java.io.File
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PartsTest {
    @Test
    fun profileLoad() {
        val file = File.createTempFile("prof", ".json")
        val json = """{"name":"A","server":"10.0.0.1","server_port":8388,"password":"pw","method":"aes-256-gcm","duration":60}"""
        file.writeText(json)
        val profile = Profile.load(file.path)!!
        assertEquals(listOf("A", "10.0.0.1", 8388, "pw", "aes-256-gcm", 60L, json, false), with(profile) {
            listOf(name, server, port, password, method, duration, this.json, expired)
        })
        // With the key renamed, getString throws inside the constructor, and load() turns that
        // into null.
        file.writeText(json.replace("\"password\"", "\"pass\""))
        assertNull(Profile.load(file.path))
        assertNull(Profile.load(file.path + ".missing"))
    }

    @Test
    fun runner() {
        val out = File.createTempFile("run", ".txt")
        val ready = Semaphore(0)
        val runner = SubprocessRunner(listOf("sh", "-c", "echo run >> ${out.path}")).start(object : SubprocessRunner.Listener {
            override fun onReady() = ready.release()
        })
        // Each launch writes a line and exits; onReady follows every launch.
        assertTrue(ready.tryAcquire(2, 5, TimeUnit.SECONDS))
        runner.stop()
        val runs = out.readLines().size
        // This waits longer than RESTART_DELAY (1000 ms), so any launch after stop() would have
        // added a line.
        Thread.sleep(1500)
        assertEquals(runs, out.readLines().size)
    }
}
