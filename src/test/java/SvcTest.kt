/*
 * Runs ShadowsocksVpnService under Robolectric against Local's ss-server, with the tunnel and
 * socket shadows and the helper programs in the stubs folder. Each test connects a Conn and drives
 * the AIDL calls, the close broadcast or onRevoke. It then checks the recorded state numbers, the
 * foreground notification, the files in filesDir and whether SOCKS port 2080 answers.
 */
package net.mivoria.shadowsocks

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Looper
import java.io.File
import java.io.IOException
import java.net.Socket
import java.time.Duration
import m1.VpnServiceAidl
import net.mivoria.mada.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import stubs.ShadowTunBuilder

@RunWith(RobolectricTestRunner::class)
class SvcTest {
    private val app = RuntimeEnvironment.getApplication()
    private val looper = shadowOf(Looper.getMainLooper())
    private val conns = mutableListOf<Conn>()

    @Before
    fun setUp() {
        app.applicationInfo.nativeLibraryDir = File("stubs").absolutePath
        ShadowVpnService.setPrepareResult(null)
        // Both switches are static and some tests change them, so each test starts with consent
        // granted and a working tunnel.
        ShadowTunBuilder.establishes = true
    }

    @After
    fun tearDown() {
        // Every Conn is stopped here, even one a test already stopped, so no helper outlives its
        // test and keeps port 2080.
        conns.forEach { it.service.stopRunner(true, null) }
    }

    private fun connected(profile: String = Local.profile("A"), mode: Int = 0) = Conn().apply {
        conns += this
        aidl.use(profile, mode)
        idle()
    }

    private fun title(c: Conn) = shadowOf(shadowOf(c.service).lastForegroundNotification).contentTitle

    private fun assertStopped(c: Conn) {
        idle()
        assertEquals(listOf(3, 0), c.heard.takeLast(2).map { it.first })
        assertTrue(shadowOf(c.service).isStoppedBySelf)
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertTrue(shadowOf(nm).allNotifications.isEmpty())
        // A refused connection shows that nothing listens on the SOCKS port any more.
        assertThrows(IOException::class.java) { Socket("127.0.0.1", 2080).close() }
    }

    @Test
    fun bind() {
        val service = Robolectric.buildService(ShadowsocksVpnService::class.java).create().get()
        assertSame(service.binder, VpnServiceAidl.Stub.asInterface(service.onBind(Intent(ACTION))))
        // The platform's VpnService action must not be given the AIDL interface.
        val system = service.onBind(Intent(VpnService.SERVICE_INTERFACE))
        assertNotNull(system)
        assertFalse(system is VpnServiceAidl)
    }

    @Test
    fun connect() {
        val profile = Local.profile("A")
        val c = connected(profile)
        assertEquals(listOf(1 to null, 2 to null), c.heard)
        assertEquals("已連線到\"A\"", title(c))
        assertEquals("conn", shadowOf(c.service).lastForegroundNotification.channelId)
        assertEquals(File(profile).readText(), File(app.filesDir, "ssr.json").readText())
        // The reply crosses port 2080 and ss-server, which proves the whole chain works; endsWith
        // skips the status line and headers.
        assertTrue(Local.fetch().endsWith("hello"))
    }

    @Test
    fun acl() {
        val c = connected(mode = 1)
        val acl = File(app.filesDir, "gfwlist.acl")
        assertEquals(app.assets.open("acls/gfwlist.acl").reader().readText(), acl.readText())
        assertTrue(ProcessHandle.allProcesses().anyMatch {
            it.info().commandLine().orElse("").contains("--acl ${acl.absolutePath}")
        })
        // After the file is overwritten, a profile switch in mode 1 must keep it rather than copy
        // it from assets again.
        acl.writeText("[proxy_all]\n")
        c.aidl.use(Local.profile("B"), 1)
        assertEquals("[proxy_all]\n", acl.readText())
    }

    @Test
    fun switch() {
        val a = Local.profile("A")
        val c = connected(a)
        c.aidl.use(a, 0)
        idle()
        c.aidl.use(Local.profile("B"), 0)
        // After three looper tasks the switch to B is still at state 1. Asking for C at that point
        // is expected to leave B connected, and reusing A added no callbacks.
        repeat(3) { looper.runOneTask() }
        assertEquals(1, c.aidl.state)
        c.aidl.use(Local.profile("C"), 0)
        idle()
        assertEquals(listOf(1, 2, 3, 0, 1, 2), c.heard.map { it.first })
        assertEquals("已連線到\"B\"", title(c))
        assertFalse(shadowOf(c.service).isStoppedBySelf)

        // setMode(1) must block its caller for at least 1000 ms, then leave state 2 on the same
        // profile with the ACL written.
        val start = System.currentTimeMillis()
        c.aidl.setMode(1)
        assertTrue(System.currentTimeMillis() - start >= 1000)
        idle()
        assertEquals(2, c.aidl.state)
        assertEquals("已連線到\"B\"", title(c))
        assertTrue(File(app.filesDir, "gfwlist.acl").exists())
    }

    @Test
    fun stop() {
        val ways = listOf<(Conn) -> Unit>(
            { it.aidl.use(null, 0) },
            { it.aidl.use("/nonexistent.json", 0) },
            { app.sendBroadcast(Intent("net.mivoria.shadowsocks.action.ACTION_CLOSE")) },
            { it.service.onRevoke() },
        )
        for (way in ways) {
            val c = connected()
            way(c)
            assertStopped(c)
        }
    }

    @Test
    fun expiry() {
        val c = connected(Local.profile("A", 15))
        // idleFor moves Robolectric's SystemClock, which Profile.expired reads, so a 15 s profile
        // is still live at 10 s and over by 20 s.
        looper.idleFor(Duration.ofSeconds(10))
        assertEquals(2, c.aidl.state)
        looper.idleFor(Duration.ofSeconds(10))
        assertStopped(c)
    }

    @Test
    fun refusals() {
        // A non-null prepare result means consent is missing.
        ShadowVpnService.setPrepareResult(Intent())
        assertStopped(connected())

        ShadowVpnService.setPrepareResult(null)
        ShadowTunBuilder.establishes = false
        val noTunnel = connected()
        assertStopped(noTunnel)
        // When establish() gives null, the last message must be the reboot_required text.
        assertEquals(app.getString(R.string.reboot_required), noTunnel.heard.last().second)

        ShadowTunBuilder.establishes = true
        // ProcessBuilder's IOException message begins with "Cannot run program"; here it follows
        // service_failed and a colon.
        app.applicationInfo.nativeLibraryDir = "/nonexistent"
        val noHelper = connected()
        assertStopped(noHelper)
        assertTrue(noHelper.heard.last().second!!.startsWith(app.getString(R.string.service_failed) + ": Cannot run program"))
    }
}
