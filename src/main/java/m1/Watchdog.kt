/*
 * A thread binds a filesystem unix socket at the service's protect path and accepts one connection
 * at a time, giving each received descriptor to service.protect. shutdown() runs on another
 * thread, which is why both fields are volatile. It clears running before closing the socket, so
 * the failing accept is not logged and the loop ends.
 */
package m1

import android.net.LocalServerSocket
import android.net.LocalSocket
import android.net.LocalSocketAddress
import android.os.ParcelFileDescriptor
import android.system.Os
import android.system.OsConstants
import java.io.IOException
import n1.Logger
import net.mivoria.shadowsocks.BaseVpnService

/**
 * Serves the helpers' protect requests on protect_path: each connection sends one byte with the
 * sockets' descriptors, which are kept out of the tunnel; the answer is 0 when done, 1 when not.
 */
class Watchdog(private val service: BaseVpnService) : Thread("Watchdog") {

    @Volatile
    private var running = true
    @Volatile
    private var server: LocalServerSocket? = null

    override fun run() {
        val path = service.getProtectPath()
        // A leftover socket file at the path would make bind fail with the address in use, so it
        // is removed first.
        path.delete()
        try {
            val socket = LocalSocket()
            socket.bind(LocalSocketAddress(path.absolutePath, LocalSocketAddress.Namespace.FILESYSTEM))
            server = LocalServerSocket(socket.fileDescriptor)
        } catch (e: IOException) {
            Logger.w(TAG, "cannot serve ${path.path}: ${e.message}")
            return
        }
        while (running) {
            try {
                server!!.accept().use { conn ->
                    conn.inputStream.read()
                    val fds = conn.ancillaryFileDescriptors.orEmpty()
                    val done = fds.map { fd ->
                        ParcelFileDescriptor.dup(fd).use { service.protect(it.fd) }.also { Os.close(fd) }
                    }
                    // all() over an empty list is true, so a request carrying no descriptors is
                    // answered 0, while two descriptors with one refused give 1.
                    conn.outputStream.write(if (done.all { it }) 0 else 1)
                }
            } catch (e: Exception) {
                if (running) Logger.w(TAG, "protect failed: ${e.message}")
            }
        }
    }

    fun shutdown() {
        running = false
        // Shutting the listening socket down makes a blocked accept return.
        server?.run {
            try {
                Os.shutdown(fileDescriptor, OsConstants.SHUT_RDWR)
            } catch (e: Exception) {
            }
            close()
        }
        service.getProtectPath().delete()
    }

    companion object {
        private val TAG = Watchdog::class.java.simpleName
    }
}
