// Stand-in for the phone: runs the app under Robolectric as its users start it. It grants VPN
// consent, points nativeLibraryDir at the helper stand-ins beside it, serves bindService with the
// real service's binder and launches MainActivity with the profile file (-Dprofile) and mode
// (-Dmode, default 0). For -Dsecs seconds (default 30) it keeps the main looper going in step with
// real time, printing each state change and the notification's title; then it sends the close
// broadcast and prints the final state.
package stubs

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import java.io.File
import java.time.Duration
import m1.ServiceCallback
import net.mivoria.mada.MainActivity
import net.mivoria.shadowsocks.ShadowsocksVpnService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class Phone {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val looper = shadowOf(Looper.getMainLooper())
        ShadowVpnService.setPrepareResult(null)
        app.applicationInfo.nativeLibraryDir = File("stubs").absolutePath
        val service = Robolectric.buildService(ShadowsocksVpnService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, ShadowsocksVpnService::class.java),
            service.onBind(Intent("net.mivoria.shadowsocks.SERVICE")))
        service.binder.register(object : ServiceCallback.Stub() {
            override fun onStateChanged(state: Int, msg: String?) = println("state $state ${msg ?: ""}")
        })
        Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)
            .putExtra("name", File(System.getProperty("profile")).absolutePath)
            .putExtra("mode", Integer.getInteger("mode", 0))).setup()

        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        var title: CharSequence? = null
        val end = System.currentTimeMillis() + Integer.getInteger("secs", 30) * 1000L
        while (System.currentTimeMillis() < end) {
            looper.idleFor(Duration.ofMillis(100))
            val now = notifications.allNotifications.firstOrNull()?.let { shadowOf(it).contentTitle }
            if (now != title) println("notification: ${now ?: "(none)"}").also { title = now }
            Thread.sleep(100)
        }
        app.sendBroadcast(Intent("net.mivoria.shadowsocks.action.ACTION_CLOSE"))
        looper.idle()
        println("final state ${service.currentState}")
    }
}
