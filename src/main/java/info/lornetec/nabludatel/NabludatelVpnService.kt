/*
 * Runs a VPN whose TUN interface takes all IPv4 traffic from every app except this one, then reads
 * outbound packets on a daemon worker thread and parses the IPv4 header plus TCP or UDP ports.
 * Each packet is tied to an owning UID and app label and folded into a per-destination record in a
 * process-wide map. Start and stop arrive as intents: start establishes the interface, sets the
 * shared tunnel and running flag, and only then launches the worker. Stopping clears the flag,
 * closes the descriptor and empties the map, and snapshot() gives other callers a sorted copy of
 * the records.
 */
package info.lornetec.nabludatel

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log

import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Monitoring VPN — it does NOT proxy anything. We create a TUN interface
 * with a default route, so outbound IPv4 packets of other apps traverse our
 * fd. From the first bytes of each packet we:
 *   1. identify the protocol (TCP/UDP) and the destination IP:port,
 *   2. use ConnectivityManager.getConnectionOwnerUid (API 29+) to map the
 *      packet to a Linux UID, then PackageManager.getPackagesForUid to map
 *      the UID to a package label.
 * Packets themselves are never forwarded.
 */
class NabludatelVpnService : VpnService() {

    /**
     * One record per key of uid, destination address, port and protocol; appName and packageName
     * are fixed from the first packet seen, and the worker changes lastSeen and bytesSent in place
     * inside compute.
     */
    data class Conn(
        val uid: Int,
        val appName: String,
        val packageName: String,
        val remoteHost: String,
        val remoteIp: String,
        val remotePort: Int,
        val protocol: String,
        val firstSeen: Long,
        var lastSeen: Long,
        var bytesSent: Long,
        var bytesReceived: Long
    )

    /**
     * Read by the worker thread on every loop pass, so clearing it ends the loop at its next
     * check.
     */
    private val running = AtomicBoolean(false)
    /**
     * runLoop reads this only once as it starts, so it must be assigned before the worker thread
     * is created.
     */
    private var tunnel: ParcelFileDescriptor? = null
    private var workerThread: Thread? = null

    /**
     * Any action other than ACTION_STOP starts the tunnel, including a null intent; startTunnel
     * returns early when already running, so repeated starts do nothing.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_STOP -> {
                stopTunnel()
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
                return START_NOT_STICKY
            }
            else -> startTunnel()
        }
        return START_STICKY
    }

    override fun onDestroy() {
        stopTunnel()
        super.onDestroy()
    }

    override fun onRevoke() {
        stopTunnel()
        super.onRevoke()
    }

    /**
     * The /0 default route sends all IPv4 traffic into the tunnel, while the disallowed entry for
     * this app's own package keeps its traffic out; blocking mode makes each read wait for a
     * packet.
     */
    private fun startTunnel() {
        if (running.get()) return
        try {
            val builder = Builder()
                .setSession("Наблюдатель")
                .addAddress("10.77.77.1", 24)
                .addRoute("0.0.0.0", 0)
                .addDisallowedApplication(packageName)
                .setMtu(1500)
                .setBlocking(true)
            val pfd = builder.establish()
            // A null result leaves running false and tunnel null, so a later start command can try
            // again.
            if (pfd == null) {
                Log.w(TAG, "establish() returned null")
                return
            }
            // tunnel and running are both set before the thread starts, since runLoop returns at
            // once with no tunnel and its loop exits while running is false.
            tunnel = pfd
            running.set(true)
            startForeground(NOTIFICATION_ID, buildNotification())
            workerThread = Thread({ runLoop() }, "nabludatel-vpn").apply {
                isDaemon = true
                start()
            }
            Log.i(TAG, "VPN tunnel started")
        } catch (t: Throwable) {
            Log.e(TAG, "startTunnel failed", t)
            stopSelf()
        }
    }

    /**
     * Stop actions, onDestroy and onRevoke all call this, so it may run more than once; every step
     * accepts a null tunnel or thread, and each failure is swallowed.
     */
    private fun stopTunnel() {
        running.set(false)
        try { tunnel?.close() } catch (t: Throwable) {}
        tunnel = null
        try { workerThread?.interrupt() } catch (t: Throwable) {}
        workerThread = null
        // Emptying the shared map means snapshot() returns an empty list after a stop.
        connections.clear()
        Log.i(TAG, "VPN tunnel stopped")
    }

    private fun runLoop() {
        val pfd = tunnel ?: return
        val input = FileInputStream(pfd.fileDescriptor)
        // At 32767 bytes the buffer is far larger than the 1500-byte MTU, so one read holds a
        // whole packet.
        val buf = ByteBuffer.allocate(32767)
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val pm = packageManager

        while (running.get()) {
            try {
                buf.clear()
                val n = input.read(buf.array())
                if (n <= 0) continue
                val data = buf.array()

                // Parse IPv4
                val version = (data[0].toInt() shr 4) and 0xF
                if (version != 4) continue
                // The low nibble counts 32-bit words: a first byte of 0x45 gives version 4 and a
                // 20-byte header. n must also cover 4 more bytes, because the source and
                // destination ports are the first four bytes of both TCP and UDP headers.
                val ipHeaderLen = (data[0].toInt() and 0xF) * 4
                if (ipHeaderLen < 20 || n < ipHeaderLen + 4) continue

                // Byte 9 holds the IP protocol number, where 6 is TCP and 17 is UDP.
                val proto = data[9].toInt() and 0xFF
                if (proto != 6 && proto != 17) continue // TCP or UDP only
                val protocol = if (proto == 6) "TCP" else "UDP"

                // Bytes 12 to 15 hold the source address and 16 to 19 the destination, all inside
                // the 20 bytes checked above.
                val srcIp = InetAddress.getByAddress(data.copyOfRange(12, 16))
                val dstIp = InetAddress.getByAddress(data.copyOfRange(16, 20))
                // Ports are big-endian, so bytes 0x01 0xBB give 443; masking with 0xFF stops
                // Kotlin's signed bytes from sign-extending.
                val srcPort = ((data[ipHeaderLen].toInt() and 0xFF) shl 8) or (data[ipHeaderLen + 1].toInt() and 0xFF)
                val dstPort = ((data[ipHeaderLen + 2].toInt() and 0xFF) shl 8) or (data[ipHeaderLen + 3].toInt() and 0xFF)

                // Look up owner UID (API 29+). Falls back to -1.
                var uid = -1
                // getConnectionOwnerUid exists only from API 29 and takes the raw protocol number;
                // on older versions, or if the call throws, uid stays -1.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    try {
                        uid = cm.getConnectionOwnerUid(
                            proto,
                            InetSocketAddress(srcIp, srcPort),
                            InetSocketAddress(dstIp, dstPort)
                        )
                    } catch (t: Throwable) {
                        // ignore
                    }
                }

                val (appName, packageName) = resolveUid(pm, uid)
                val key = "$uid|${dstIp.hostAddress}|$dstPort|$protocol"
                val now = System.currentTimeMillis()
                // compute runs the create-or-update step for a key as one atomic unit of the
                // ConcurrentHashMap, so increments on the same key cannot overwrite each other.
                connections.compute(key) { _, prev ->
                    if (prev == null) {
                        Conn(
                            uid = uid,
                            appName = appName,
                            packageName = packageName,
                            remoteHost = dstIp.hostAddress ?: "",
                            remoteIp = dstIp.hostAddress ?: "",
                            remotePort = dstPort,
                            protocol = protocol,
                            firstSeen = now,
                            lastSeen = now,
                            bytesSent = n.toLong(),
                            bytesReceived = 0L
                        )
                    } else {
                        prev.lastSeen = now
                        // n is the whole IP packet length, headers included.
                        prev.bytesSent += n.toLong()
                        prev
                    }
                }
                // Pruning runs only above 200 entries and drops records idle for more than 600,000
                // ms; if every record is newer than that, the map stays above 200.
                if (connections.size > 200) {
                    val cutoff = now - 10 * 60_000
                    connections.entries.removeIf { it.value.lastSeen < cutoff }
                }
            } catch (t: InterruptedException) {
                return
            } catch (t: Throwable) {
                if (running.get()) {
                    Log.w(TAG, "loop error: ${t.message}")
                }
            }
        }
    }

    /**
     * Any uid of 0 or below, including the -1 fallback, gives a dash and an empty package. A
     * shared UID takes its first listed package, and a lookup failure gives "uid N" with no
     * package.
     */
    private fun resolveUid(pm: PackageManager, uid: Int): Pair<String, String> {
        if (uid <= 0) return "—" to ""
        return try {
            val pkg = pm.getPackagesForUid(uid)?.firstOrNull() ?: return ("uid $uid" to "")
            val info = pm.getApplicationInfo(pkg, 0)
            (pm.getApplicationLabel(info).toString() to pkg)
        } catch (t: Throwable) {
            ("uid $uid" to "")
        }
    }

    /**
     * The channel is recreated on every call with low importance and no badge; tapping the ongoing
     * notification opens MainActivity.
     */
    private fun buildNotification(): Notification {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Фон Наблюдателя",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Локальный мониторинг трафика"
            setShowBadge(false)
        }
        nm.createNotificationChannel(channel)
        val pendingIntent = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_view)
            .setContentTitle("Наблюдатель следит за трафиком")
            .setContentText("Пакеты не перенаправляются и не отправляются наружу")
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setCategory(Notification.CATEGORY_SERVICE)
            .build()
    }

    companion object {
        const val ACTION_START = "nabludatel.action.START"
        const val ACTION_STOP = "nabludatel.action.STOP"
        private const val NOTIFICATION_ID = 4711
        private const val CHANNEL_ID = "nabludatel_vpn"
        private const val TAG = "NabludatelVpn"

        /**
         * Held in the companion, so it is shared process-wide and snapshot() can read it without a
         * service instance.
         */
        private val connections = ConcurrentHashMap<String, Conn>()

        /**
         * Returns at most the 200 most recently active records, newest first; lastSeen sets the
         * order but is not among the map keys.
         */
        fun snapshot(): List<Map<String, Any?>> {
            return connections.values
                // Copies first, so the worker's updates to lastSeen can't change a key mid-sort.
                .map { it.copy() }
                .sortedByDescending { it.lastSeen }
                .take(200)
                .map { c ->
                    mapOf(
                        "uid" to c.uid,
                        "appName" to c.appName,
                        "packageName" to c.packageName,
                        "remoteHost" to c.remoteHost,
                        "remoteIp" to c.remoteIp,
                        "remotePort" to c.remotePort,
                        "protocol" to c.protocol,
                        "firstSeen" to c.firstSeen,
                        "bytesSent" to c.bytesSent,
                        "bytesReceived" to c.bytesReceived
                    )
                }
        }
    }
}
