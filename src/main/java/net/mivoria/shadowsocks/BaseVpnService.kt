/*
 * Keeps the shared lifecycle of a VPN service: a state number from 0 to 3, the active profile and
 * mode, and a list of remote callbacks that hear about state changes. Remote clients drive it
 * through the binder. use loads a profile by name and starts the runner, setMode restarts the
 * runner with the same profile, and register/unregister manage the callbacks. startRunner checks
 * VPN permission, records the profile, arms an expiry check, registers a close receiver and calls
 * the subclass's startProxy, and stopRunner undoes those steps. State updates are posted to the
 * main looper, so the stored state lags behind each changeState call.
 */
package net.mivoria.shadowsocks

import android.annotation.SuppressLint
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.Handler
import android.os.Looper
import android.os.RemoteCallbackList
import java.io.File
import m1.Profile
import m1.ServiceCallback
import m1.VpnServiceAidl
import n1.Logger
import n1.PathHelper
import net.mivoria.mada.R

@SuppressLint("Registered")
abstract class BaseVpnService : VpnService() {

    /**
     * Thrown by a subclass when no tunnel descriptor is available; startRunner turns it into the
     * reboot-required message.
     */
    inner class DescriptorMissingException : NullPointerException()

    // 0 = idle, 1 = connecting, 2 = connected, 3 = stopping
    private var state = 0

    val currentState: Int
        get() = state

    protected var profile: Profile? = null
        private set
    protected var mode: Int = 0
    private var profileName: String? = null

    private val callbacks = RemoteCallbackList<ServiceCallback>()
    private val handler = Handler(Looper.getMainLooper())

    private val closeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Logger.d(TAG, "close intent received.")
            stopRunner(true)
        }
    }

    private var receiverRegistered = false

    @SuppressLint("NewApi")
    private val changeStateRunnable = { state: Int, msg: String? ->
        if (this.state != state || msg != null) {
            val n = callbacks.beginBroadcast()
            for (i in 0 until n) try {
                callbacks.getBroadcastItem(i).onStateChanged(state, msg)
            } catch (e: Exception) {
            }
            callbacks.finishBroadcast()
            this.state = state
        }
    }
    /**
     * This only posts the change, so reading state right after this call still returns the old
     * value until the main looper runs it.
     */
    protected fun changeState(state: Int, msg: String? = null) {
        handler.post{ this.changeStateRunnable(state, msg) }
    }

    val binder = object : VpnServiceAidl.Stub() {
        override fun getState(): Int = this@BaseVpnService.state

        // A null name or a name that Profile.load cannot resolve stops the service. From state 0
        // it starts. From state 2 it returns if name and mode are unchanged, otherwise it stops
        // the runner but keeps the service and restarts. States 1 and 3 are refused with a
        // warning.
        override fun use(name: String?, newMode: Int) {
            synchronized(this) {
                Logger.d(TAG, "use $name mode: $newMode")
                name?.let {
                    val profile = Profile.load(it)
                    if (profile == null) {
                        this@BaseVpnService.stopRunner(true)
                        return
                    }

                    when (getState()) {
                        0 -> {}
                        2 -> {
                            if (it == profileName && newMode == mode) {
                                return
                            }
                            stopRunner(false)
                        }
                        else -> {
                            Logger.w(TAG, "Illegal state when invoking use: ${getState()}")
                            return
                        }
                    }
                    profileName = it
                    mode = newMode
                    startRunner(profile)
                } ?: this@BaseVpnService.stopRunner(true)
            }
        }

        // Acts only when connected and the mode really changes. The name and profile are copied
        // first because stopRunner clears both, and the restart then waits 1000 ms.
        override fun setMode(newMode: Int) {
            synchronized(this) {
                Logger.d(TAG, "set mode to $newMode.")
                if (getState() != 2 || newMode == mode) {
                    return
                }
                val currentName = profileName
                val currentProfile = profile!!
                stopRunner(true)
                profileName = currentName
                mode = newMode
                startRunner(currentProfile, 1000)
            }
        }

        override fun register(cb: ServiceCallback) {
            callbacks.register(cb)
        }

        override fun unregister(cb: ServiceCallback) {
            callbacks.unregister(cb)
        }

    }

    open fun startProxy() {
    }

    fun getProtectPath(): File {
        return PathHelper.file(this, "protect_path")
    }

    /**
     * Re-armed every ten seconds for as long as a profile is set; stopRunner removes any pending
     * run.
     */
    private fun scheduleExpiryCheck() {
        handler.postDelayed(expiryChecker, 10 * 1000L)
    }

    private val expiryChecker = Runnable {
        checkExpired()
    }

    @SuppressLint("NewApi")
    private fun checkExpired() {
        Logger.v(TAG, "check expired. expired=${profile?.expired} duration=${profile?.duration}")
        // A null profile counts as not expired and ends the cycle without re-arming.
        if (profile?.expired ?: false) {
            stopRunner(true)
        } else if (profile != null) {
            scheduleExpiryCheck()
        }
    }

    /**
     * waitReady sleeps on the calling thread, after state 1 is posted and before the expiry check
     * is armed.
     */
    fun startRunner(profile: Profile, waitReady: Long = 0) {
        Logger.d(TAG, "start runner. profile.name=${profile.name} delay=$waitReady")
        // prepare returns a non-null intent while the user has not granted VPN permission, and in
        // that case nothing is started.
        if (VpnService.prepare(this) != null) {
            Logger.w(TAG, "vpn service not prepared.")
            stopRunner(true)
            return
        }

        changeState(1)

        this.profile = profile
        if (waitReady > 0) {
            Thread.sleep(waitReady)
        }

        scheduleExpiryCheck()

        // Starting the service lets it outlive its binding; onStartCommand returns
        // START_NOT_STICKY, so it is not recreated after being killed.
        startService(Intent(this, javaClass))

        // The flag keeps the receiver from being registered twice across restarts; stopRunner
        // resets it.
        if (!receiverRegistered) {
            registerReceiver(closeReceiver, IntentFilter().apply {
                addAction(Intent.ACTION_SHUTDOWN)
                addAction("net.mivoria.shadowsocks.action.ACTION_CLOSE")
            })
            receiverRegistered = true
        }

        // Any failure in startProxy tears everything down, and its message reaches the callbacks
        // together with state 0.
        try{
            startProxy()
        } catch (e: DescriptorMissingException) {
            stopRunner(true, getString(R.string.reboot_required))
        } catch (e: Throwable) {
            stopRunner(true, getString(R.string.service_failed) + ": " + e.message)
            e.printStackTrace()
        }
    }

    /**
     * Order is: unregister the receiver, post state 0 with the message, stop the service if asked,
     * clear profile and name, then cancel the expiry check. use passes false when switching
     * profiles so the service keeps running.
     */
    open fun stopRunner(stopService: Boolean, msg: String? = null) {
        Logger.d(TAG, "stop runner. stopService=$stopService message=$msg")
        if (receiverRegistered) {
            unregisterReceiver(closeReceiver)
            receiverRegistered = false
        }

        changeState(0, msg)

        if (stopService) {
            stopSelf()
        }

        profile = null
        profileName = null

        handler.removeCallbacks(expiryChecker)
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int = Service.START_NOT_STICKY

    companion object {
        private val TAG = BaseVpnService::class.java.simpleName
    }
}
