/*
 * Drives MainActivity with the real service. The app's bindService is wired to a Conn's binder,
 * and nativeLibraryDir points at the stubs folder. It checks that a launch without extras binds
 * nothing, that missing consent holds binding back until the consent result arrives, and that a
 * later launch with consent switches to its profile at once.
 */
package net.mivoria.mada

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import java.io.File
import net.mivoria.shadowsocks.ACTION
import net.mivoria.shadowsocks.Conn
import net.mivoria.shadowsocks.Local
import net.mivoria.shadowsocks.ShadowsocksVpnService
import net.mivoria.shadowsocks.idle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class MainTest {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        app.applicationInfo.nativeLibraryDir = File("stubs").absolutePath
        val c = Conn()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, ShadowsocksVpnService::class.java), c.service.onBind(Intent(ACTION)))
        fun launch(name: String) = Robolectric.buildActivity(MainActivity::class.java,
            Intent(app, MainActivity::class.java).putExtra("name", Local.profile(name)).putExtra("mode", 1)).setup().get()

        // As from the notification: nothing is called.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        assertTrue(shadowOf(app).boundServiceConnections.isEmpty())

        // Without consent it asks for it, and connects once granted.
        val activity = launch("A")
        val ask = shadowOf(activity).nextStartedActivityForResult
        assertTrue(shadowOf(app).boundServiceConnections.isEmpty())
        // Consent is granted before the result is delivered. The launch of B then finds it already
        // given and binds without asking.
        ShadowVpnService.setPrepareResult(null)
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_OK, null)
        idle()
        assertEquals(listOf(1, 2), c.heard.map { it.first })
        assertTrue(File(app.filesDir, "gfwlist.acl").exists())

        // With consent it binds and uses the profile at once.
        launch("B")
        idle()
        assertEquals("已連線到\"B\"", shadowOf(shadowOf(c.service).lastForegroundNotification).contentTitle)
        // A null profile ends the connection, as SvcTest's stop test expects, so the SOCKS port is
        // not left open.
        c.aidl.use(null, 0)
        idle()
    }
}
