/*
 * onCreate asks VpnService.prepare. A non-null intent means consent is still missing, so the
 * system screen is started; otherwise onActivityResult is called directly. Both paths meet where
 * the service is bound, and on connection the binder is wrapped as VpnServiceAidl and handed the
 * extras.
 */
package net.mivoria.mada

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.net.VpnService
import android.os.Bundle
import android.os.IBinder
import m1.VpnServiceAidl
import net.mivoria.shadowsocks.ShadowsocksVpnService

/**
 * Started with the extras "name" (a profile file's path) and "mode", it asks for VPN consent,
 * binds the service and uses that profile. Started without a name, as from the notification, it
 * calls nothing.
 */
class MainActivity : Activity() {

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder) {
            // The extras are read from the activity's intent only when the connection arrives,
            // after binding completes.
            VpnServiceAidl.Stub.asInterface(binder)
                .use(intent.getStringExtra("name"), intent.getIntExtra("mode", 0))
        }

        override fun onServiceDisconnected(name: ComponentName?) {
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (intent.getStringExtra("name") == null) return
        val consent = VpnService.prepare(this)
        if (consent != null) {
            startActivityForResult(consent, 0)
        } else {
            onActivityResult(0, RESULT_OK, null)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A refused or cancelled consent leaves the activity unbound, so no profile is used.
        if (resultCode == RESULT_OK) {
            bindService(Intent(this, ShadowsocksVpnService::class.java).setAction("net.mivoria.shadowsocks.SERVICE"),
                connection, BIND_AUTO_CREATE)
        }
    }
}
