/*
 * Holds fixtures shared by the service tests. Local, on first use, starts an ss-server on a free
 * loopback port and an HTTP server answering "hello", writes profile files pointing at that server
 * and fetches through SOCKS port 2080. Conn creates the service under Robolectric, binds its AIDL
 * interface and records every state callback. idle() runs the main looper's queued tasks.
 */
package net.mivoria.shadowsocks

import android.content.Intent
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.net.Socket
import m1.ServiceCallback
import m1.VpnServiceAidl
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

const val ACTION = "net.mivoria.shadowsocks.SERVICE"

/** A real ss-server and an HTTP server behind it, both on 127.0.0.1. */
object Local {
    /**
     * The OS picks a free port for a throwaway socket, which is closed at once so ss-server can
     * listen on that port.
     */
    private val port = ServerSocket(0).use { it.localPort }
    private val server = ProcessBuilder("ss-server", "-s", "127.0.0.1", "-p", "$port", "-k", "secret",
        "-m", "aes-256-gcm").start().also { p -> Runtime.getRuntime().addShutdownHook(Thread { p.destroy() }) }
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex -> ex.sendResponseHeaders(200, 5); ex.responseBody.use { it.write("hello".toByteArray()) } }
        start()
    }

    fun profile(name: String, duration: Int = 3600): String = File.createTempFile("prof", ".json").apply {
        writeText("""{"name":"$name","server":"127.0.0.1","server_port":$port,"password":"secret",""" +
            """"method":"aes-256-gcm","duration":$duration}""")
    }.path

    /** A page from the HTTP server through the SOCKS port, once it answers. */
    fun fetch(): String {
        // It tries up to 50 times, 100 ms apart, about 5 s, because the SOCKS port may not be
        // listening yet; an empty string means it never answered.
        repeat(50) {
            try {
                Socket(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", 2080))).use {
                    it.connect(InetSocketAddress("127.0.0.1", http.address.port))
                    it.getOutputStream().write("GET / HTTP/1.0\r\n\r\n".toByteArray())
                    return it.getInputStream().readBytes().decodeToString()
                }
            } catch (e: IOException) {
                Thread.sleep(100)
            }
        }
        return ""
    }
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** The service bound as a client binds it, with a callback that records what it hears. */
class Conn {
    val service: ShadowsocksVpnService = Robolectric.buildService(ShadowsocksVpnService::class.java).create().get()
    val aidl: VpnServiceAidl = VpnServiceAidl.Stub.asInterface(service.onBind(Intent(ACTION)))
    val heard = mutableListOf<Pair<Int, String?>>()

    init {
        aidl.register(object : ServiceCallback.Stub() {
            override fun onStateChanged(state: Int, msg: String?) {
                heard += state to msg
            }
        })
    }
}
