package net.mivoria.shadowsocks

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.net.LocalSocket
import android.net.LocalSocketAddress
import android.os.Build
import android.os.IBinder
import android.os.ParcelFileDescriptor
import androidx.core.app.NotificationCompat
import java.io.File
import java.io.FileDescriptor
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.LinkedList
import java.util.Locale
import m1.SubprocessRunner
import m1.Watchdog
import n1.PathHelper
import net.mivoria.mada.MainActivity
import net.mivoria.mada.R

class ShadowsocksVpnService : BaseVpnService() {

    /**
     * The tun interface from Builder.establish; null before it is established and after
     * stopRunner.
     */
    private var connection: ParcelFileDescriptor? = null
    private var watchdog: Watchdog? = null

    private var sslocalProcess: SubprocessRunner? = null

    private var udpRelayProcess: SubprocessRunner? = null
    private var tunProcess: SubprocessRunner? = null
    private var dnsProcess: SubprocessRunner? = null

    private fun getWorkDir(): String = PathHelper.workDir(this)

    /**
     * Each runner is stopped and its field cleared, so a second call finds only nulls and does
     * nothing.
     */
    private fun stopProcesses() {
        sslocalProcess?.let {
            it.stop()
            sslocalProcess = null
        }

        udpRelayProcess?.let {
            it.stop()
            udpRelayProcess = null
        }

        tunProcess?.let {
            it.stop()
            tunProcess = null
        }
        dnsProcess?.let {
            it.stop()
            dnsProcess = null
        }
    }

    /**
     * Connects to the sock_path Unix socket in the work dir, attaches fd as ancillary data and
     * writes one byte to carry it. Before each attempt it sleeps 50 ms shifted left by tries: 50,
     * 100, 200, 400, 800, 1600, 3200 ms. That makes seven attempts at most before it returns
     * false.
     */
    private fun sendFileDescriptor(fd: FileDescriptor): Boolean {
        val sock = File(getWorkDir(), "sock_path").absolutePath
        val conn: (LocalSocket) -> Unit = {
            it.connect(LocalSocketAddress(sock, LocalSocketAddress.Namespace.FILESYSTEM))
            it.setFileDescriptorsForSend(arrayOf(fd))
            it.outputStream.write(42)
        }
        var tries = 0
        while (true) {
            try {
                Thread.sleep(50L shl tries)
                LocalSocket().use(conn)
                return true
            } catch (e: Exception) {
                e.printStackTrace()
                if (tries > 5) return false
                tries += 1
            }
        }
    }

    private fun startDnsProcess() {
        val protectConf = "protect = \"${getProtectPath().path}\";"
        val dnsLocalAddr = "0.0.0.0";
        // pdnsd listens on port 2133 on every local address and asks the local server on 2143 over
        // TCP only. It keeps its cache in the work dir and answers localhost from a fixed record.
        val config = String.format(
            Locale.ENGLISH,
            "global {" +
                    "perm_cache = 2048;" +
                    "%s" +
                    "cache_dir = \"%s\";" +
                    "server_ip = %s;" +
                    "server_port = %d;" +
                    "query_method = tcp_only;" +
                    "min_ttl = 15m;" +
                    "max_ttl = 1w;" +
                    "timeout = 10;" +
                    "daemon = off;" +
                    "}" +
                    "server {" +
                    "label = \"local\";" +
                    "ip = 127.0.0.1;" +
                    "port = %d;" +
                    "reject = %s;" +
                    "reject_policy = negate;" +
                    "reject_recursively = on;" +
                    "}" +
                    "rr {" +
                    "name=localhost;" +
                    "reverse=on;" +
                    "a=127.0.0.1;" +
                    "owner=localhost;" +
                    "soa=localhost,root.localhost,42,86400,900,86400,86400;" +
                    "}",
            protectConf,
            PathHelper.workDir(this),
            dnsLocalAddr,
            2133,
            2143,
            "224.0.0.0/3, ::/0"
        )
        // The config is rewritten on every start, so edits to dns.conf on disk do not survive.
        val file = PathHelper.file(this, "dns.conf")
        file.writeText(config)
        val proc =
            listOf(PathHelper.nativeLib(this, "libpdnsd.so"), "-c", file.path)
        try {
            dnsProcess = SubprocessRunner(proc).start()
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
    }

    private fun startUdpRelay() {
        val cmd = LinkedList(listOf(
            PathHelper.nativeLib(this, "libsslocal.so"),
            "-V",
            "-u",
            "-t",
            "60",
            "-s",
            profile!!.server,
            "-p",
            profile!!.port.toString(),
            "-l",
            "2143",
            "-k",
            profile!!.password,
            "-m",
            profile!!.method,
            "-b",
            "127.0.0.1",
            "-P",
            getWorkDir(),
            "-c",
            PathHelper.path(this, "ssr.json")
        ))
        cmd.add("-L")
        cmd.add("8.8.8.8:53")

        try {
            udpRelayProcess = SubprocessRunner(cmd).start()
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
    }

    private fun startSslocal() {
        val conf = PathHelper.file(this, "ssr.json")
        conf.writeText(profile!!.json)
        val cmd = LinkedList(listOf(
            PathHelper.nativeLib(this, "libsslocal.so"),
            "-V",
            "-b",
            "127.0.0.1",
            "-t",
            "600",
            "-s",
            profile!!.server,
            "-p",
            profile!!.port.toString(),
            "-l",
            "2080",
            "-m",
            profile!!.method,
            "-k",
            profile!!.password,
            "-P",
            getWorkDir(),
            "-c",
            conf.path
        ))

        // mode 1 routes according to the bundled ACL
        if (mode == 1) {
            val acl = PathHelper.file(this, "gfwlist.acl")
            // The ACL is copied from assets only once; a file already present is kept even if the
            // asset changes.
            if (!acl.exists()) {
                val aclIn: InputStream = assets.open("acls/gfwlist.acl")
                val aclOut: OutputStream = FileOutputStream(acl)
                aclIn.copyTo(aclOut)
                aclIn.close();
                aclOut.close();
            }
            cmd.add("--acl")
            cmd.add(acl.absolutePath)
        }

        try {
            sslocalProcess = SubprocessRunner(cmd).start()
        } catch (e: InterruptedException) {
        }
    }

    private fun establishTunnel(): Int {
        val builder = Builder()
        builder.setSession(profile!!.name).setMtu(1500)
        builder.addAddress("26.26.26.1", 24)
        builder.addDnsServer("8.8.8.8")

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            try {
                builder.addDisallowedApplication("net.mivoria.mada")
            } catch (e: PackageManager.NameNotFoundException) {
            }
        }

        builder.addRoute("0.0.0.0", 0)
        builder.addRoute("8.8.8.8", 32)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setMetered(false)
        }

        connection = builder.establish()

        connection?.fd?.let{fd ->
            val cmd = arrayOf(
                PathHelper.nativeLib(this, "libtun2socks.so"),
                "--netif-ipaddr",
                "26.26.26.2",
                "--netif-netmask",
                "255.255.255.0",
                "--socks-server-addr",
                "127.0.0.1:2080",
                "--tunfd",
                fd.toString(),
                "--tunmtu",
                "1500",
                "--sock-path",
                getWorkDir() + "/sock_path",
                "--loglevel",
                "3",
            ).toMutableList()
            cmd.add("--dnsgw")
            cmd.add("26.26.26.1:2133")
            try {
                // onReady sends the descriptor as soon as tun2socks is ready; startComponents
                // sends it again after establishTunnel returns.
                tunProcess = SubprocessRunner(cmd).start(object : SubprocessRunner.Listener {
                    override fun onReady() {
                        sendFileDescriptor(connection!!.fileDescriptor)
                    }
                })
            } catch (e: InterruptedException) {
            }
            return fd
        }
        throw DescriptorMissingException()
    }

    /**
     * The watchdog starts before the components. Any exception from startComponents is rethrown to
     * startRunner, which then stops the runner with a message.
     */
    override fun startProxy() {
        watchdog = Watchdog(this)
        watchdog!!.start()

        stopProcesses()
        try {
            startComponents()
        } catch (e: Exception) {
            e.printStackTrace()
            throw e
        }

        // connected
        changeState(2)
        
        // On API 26 and later, a notification needs its channel created before it is posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            var channel = NotificationChannel(
                "conn", "高速連線",
                NotificationManager.IMPORTANCE_DEFAULT
            )
            channel.setShowBadge(false)

            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
        }
        val pi = PendingIntent.getActivity(this, 0, Intent(this, MainActivity::class.java),
                                           PendingIntent.FLAG_IMMUTABLE)
        val notification = NotificationCompat.Builder(this, "conn").setContentTitle("已連線到\"${profile?.name}\"")
            .setSmallIcon(R.drawable.ic_stat_conn).setColor(0x22795A).setContentIntent(pi).build()


        // Keeps the service in the foreground under ID 1 while connected; stopRunner removes it.
        startForeground(1, notification)
    }

    /**
     * The control binder is returned only for this action; other binds go to VpnService.
     */
    override fun onBind(intent: Intent): IBinder? {
        return if (intent.action == "net.mivoria.shadowsocks.SERVICE") binder else super.onBind(intent)
    }

    /**
     * Called when the system takes the VPN away, for example when the user revokes it, so
     * everything is stopped.
     */
    override fun onRevoke() {
        stopRunner(true)
    }

    /**
     * State 3 is posted before teardown and super.stopRunner then posts 0; both run on the main
     * looper in that order.
     */
    override fun stopRunner(stopService: Boolean, msg: String?) {
        if (watchdog != null) {
            watchdog!!.shutdown()
            watchdog = null
        }

        // stopping
        changeState(3)

        stopProcesses()

        if (connection?.fileDescriptor != null) {
            try {
                connection!!.close()
            } catch (e: Exception) {
            }
        }

        // Setting connection to null means the next startComponents and stopRunner see no leftover
        // descriptor.
        try {
            connection?.run {
                close()
                connection = null
            }
        } catch (e: IOException) {
        }

        super.stopRunner(stopService, msg)

        // From API 24 the flag form removes the notification; older versions use the boolean
        // overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            this.stopForeground(Service.STOP_FOREGROUND_REMOVE)
        } else {
            this.stopForeground(true)
        }
    }

    /**
     * Order matters: the tun must exist before its descriptor is sent, and startSslocal writes
     * ssr.json before startUdpRelay reads it.
     */
    fun startComponents() {
        establishTunnel()
        if (!sendFileDescriptor(connection!!.fileDescriptor)) {
            throw Exception("sendFd failed")
        }

        startSslocal()
        startDnsProcess()
        startUdpRelay()
    }

    companion object {
        private val TAG = ShadowsocksVpnService::class.java.simpleName
    }
}
