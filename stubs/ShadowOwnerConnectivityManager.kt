// Stand-in for the phone kernel's socket table: getConnectionOwnerUid answers from the owners that the
// phone filled in, -1 where there is none.
package info.lornetec.nabludatel

import android.net.ConnectivityManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowConnectivityManager
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap

@Implements(ConnectivityManager::class)
class ShadowOwnerConnectivityManager : ShadowConnectivityManager() {
    /**
     * Ignores the remote address and never throws, where Android throws SecurityException unless
     * the caller is the active VPN.
     */
    @Implementation
    fun getConnectionOwnerUid(protocol: Int, local: InetSocketAddress, remote: InetSocketAddress) =
        owners[protocol to local] ?: -1

    companion object {
        /** (protocol number, local address) to the UID of the app whose socket it is. */
        val owners = ConcurrentHashMap<Pair<Int, InetSocketAddress>, Int>()
    }
}
