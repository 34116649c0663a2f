// Stand-in for the phone's TUN device: establish() hands the read end of a pipe and keeps the write
// end, into which the phone's other apps send their packets.
package info.lornetec.nabludatel

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import java.io.FileInputStream

@Implements(VpnService.Builder::class)
class ShadowTunBuilder {
    @RealObject private lateinit var builder: VpnService.Builder

    // The real ones want libcore's address parser and a package-manager binder, which are not here.
    @Implementation fun addAddress(address: String, prefixLength: Int) = builder
    @Implementation fun addRoute(address: String, prefixLength: Int) = builder
    /**
     * No check that the package is installed, where the real one throws NameNotFoundException.
     */
    @Implementation fun addDisallowedApplication(packageName: String) = builder

    /**
     * Unlike VpnService.Builder.establish, which returns null when the app is not prepared, this
     * always opens a pipe, consent or not.
     */
    @Implementation
    fun establish(): ParcelFileDescriptor {
        val (read, write) = ParcelFileDescriptor.createPipe()
        inlet = FileInputStream(read.fileDescriptor)
        tun = ParcelFileDescriptor.AutoCloseOutputStream(write)
        return read
    }

    companion object {
        /** The device's side of the last tunnel opened. */
        var tun: ParcelFileDescriptor.AutoCloseOutputStream? = null
        private var inlet: FileInputStream? = null

        /**
         * Sends one packet. A pipe is a stream while a TUN gives one packet a read, so this waits
         * (at most 5 s) until the service has read it. Robolectric's pipe is a file, whose reader can
         * see a write across a page in two parts, so each packet starts a page: the rest of the page
         * follows as a packet that the service skips, read once the first has been handled.
         */
        fun send(packet: ByteArray) {
            for (p in listOf(packet, ByteArray(4096 - packet.size % 4096) { 0x60 })) {
                tun!!.write(p)
                var waited = 0
                while (inlet!!.available() > 0 && waited++ < 5000) Thread.sleep(1)
            }
        }
    }
}
