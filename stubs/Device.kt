// Stand-ins for the device, as Robolectric shadows: what a phone gives and Robolectric lacks.
// robolectric.properties names them for the tests and for Phone alike.
package stubs

import android.net.LocalSocket
import android.net.LocalSocketAddress
import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileDescriptor
import java.io.OutputStream
import java.net.UnixDomainSocketAddress
import java.nio.channels.Channels
import java.nio.channels.SocketChannel
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/** The tunnel: establish() gives a descriptor on a plain file, or null once [establishes] is false. */
@Implements(VpnService.Builder::class)
class ShadowTunBuilder {
    @RealObject
    lateinit var real: VpnService.Builder

    /**
     * Arguments are ignored, whereas the real Builder throws IllegalArgumentException for an
     * invalid address or prefix length.
     */
    @Implementation
    fun addAddress(address: String, prefixLength: Int) = real

    @Implementation
    fun addRoute(address: String, prefixLength: Int) = real

    @Implementation
    fun addDnsServer(address: String) = real

    @Implementation
    fun addDisallowedApplication(packageName: String) = real

    @Implementation
    fun establish(): ParcelFileDescriptor? = if (!establishes) null else ParcelFileDescriptor.open(
        File(RuntimeEnvironment.getApplication().filesDir, "tun"),
        ParcelFileDescriptor.MODE_READ_WRITE or ParcelFileDescriptor.MODE_CREATE)

    companion object {
        @JvmStatic
        var establishes = true
    }
}

/**
 * A client unix socket through JDK 17's UnixDomainSocketAddress. The JDK cannot pass descriptors,
 * so those given to send are dropped.
 */
@Implements(LocalSocket::class)
class ShadowUnixSocket {
    private var channel: SocketChannel? = null

    @Implementation
    fun connect(endpoint: LocalSocketAddress) {
        // The namespace is ignored and the name is used as a file path, unlike LocalSocket, which
        // honours the namespace.
        channel = SocketChannel.open(UnixDomainSocketAddress.of(endpoint.name))
    }

    @Implementation
    fun setFileDescriptorsForSend(fds: Array<FileDescriptor>?) {
    }

    @Implementation
    fun getOutputStream(): OutputStream = Channels.newOutputStream(channel!!)

    @Implementation
    fun close() {
        channel?.close()
    }
}
