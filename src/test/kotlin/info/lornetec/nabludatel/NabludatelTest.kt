/*
 * Robolectric tests that drive the real activity and service: each test launches a screen, start
 * taps Start and answers consent, ShadowTunBuilder.send writes packets into the tunnel, and
 * ShadowOwnerConnectivityManager.owners says which UID owns a protocol and local socket. Because
 * the service keeps its rows and tunnel in shared state, every test ends by stopping it and
 * clearing the owners.
 */
package info.lornetec.nabludatel

import android.app.Activity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

// Instrumented, the app reads the clock that ShadowSystemClock moves.
@Config(instrumentedPackages = ["info.lornetec.nabludatel"])
@RunWith(RobolectricTestRunner::class)
class NabludatelTest {
    private val screen = launch()
    private val me = address("10.77.77.1:40000")

    @After
    fun stop() {
        tap(screen, "Стоп")
        // Tapping Stop only queues the intent; startService delivers it, so the service has
        // stopped before the next test begins.
        startService()
        ShadowOwnerConnectivityManager.owners.clear()
    }

    private fun tcp(port: Int, length: Int = 60) = packet(6, me, address("192.0.2.1:$port"), length)

    @Test
    fun startWaitsForConsentAndOpensOneTunnel() {
        // Cancelled consent sends no intent, so start has nothing to deliver and returns null.
        assertNull(start(screen, Activity.RESULT_CANCELED))
        start(screen)
        val tunnel = ShadowTunBuilder.tun
        assertEquals("Наблюдатель следит за трафиком", notifications.single().extras.getString("android.title"))
        // A second Start reaches the running instance and must not build a new tunnel, so tun
        // stays the same object.
        start(screen)
        assertSame(tunnel, ShadowTunBuilder.tun)
    }

    @Test
    fun notificationTapOpensMainActivity() {
        start(screen)
        val tap = shadowOf(notifications.single().contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
    }

    @Test
    fun packetsMakeOneRowPerOwnerDestinationAndProtocol() {
        start(screen)
        install(10101, "org.example.weather", "Погода")
        ShadowOwnerConnectivityManager.owners[6 to me] = 10101
        ShadowOwnerConnectivityManager.owners[17 to me] = 10102
        // Expected: the 60- and 52-byte TCP packets from me merge into one 112-byte row for UID
        // 10101, named by its label; the UDP packet from me belongs to 10102, which has no
        // package; TCP from port 1 has no owner and shows as "—"; and the packet starting 0x65
        // (not version 4), the protocol 1 one and the 23-byte one, too short for the destination
        // port, add no rows.
        listOf(
            tcp(443), tcp(443, 52), packet(17, me, address("192.0.2.1:443"), 70),
            packet(6, address("10.77.77.1:1"), address("192.0.2.1:80"), 40),
            tcp(443).also { it[0] = 0x65 }, packet(1, me, address("192.0.2.1:443"), 84), tcp(443, 23)
        ).forEach(ShadowTunBuilder::send)
        assertEquals(
            setOf(
                listOf("Погода", "org.example.weather", "TCP", "192.0.2.1", 443, 112L),
                listOf("uid 10102", "", "UDP", "192.0.2.1", 443, 70L),
                listOf("—", "", "TCP", "192.0.2.1", 80, 40L)
            ),
            NabludatelVpnService.snapshot().map {
                listOf(it["appName"], it["packageName"], it["protocol"], it["remoteIp"], it["remotePort"], it["bytesSent"])
            }.toSet()
        )
    }

    @Test
    fun snapshotIsNewestFirstAtMost200AndPast200IdleRowsGo() {
        start(screen)
        // With 201 packets 1 ms apart the snapshot is newest first and stops at 200, leaving out
        // port 1; after 11 idle minutes one new packet leaves only its own row.
        for (port in 1..201) {
            ShadowTunBuilder.send(tcp(port))
            ShadowSystemClock.advanceBy(Duration.ofMillis(1))
        }
        assertEquals((201 downTo 2).toList(), NabludatelVpnService.snapshot().map { it["remotePort"] })
        ShadowSystemClock.advanceBy(Duration.ofMinutes(11))
        ShadowTunBuilder.send(tcp(1))
        assertEquals(listOf(1), NabludatelVpnService.snapshot().map { it["remotePort"] })
    }

    @Test
    fun screenListsRowsOnResumeAndRefreshOrSaysThereAreNone() {
        assertEquals("Соединений нет", rows(screen))
        start(screen)
        ShadowTunBuilder.send(tcp(443))
        tap(screen, "Обновить")
        assertEquals("—    TCP  192.0.2.1:443  60 Б", rows(screen))
        assertEquals(rows(screen), rows(launch()))
    }

    @Test
    fun stopAndRevokeEndMonitoring() {
        val service = start(screen)!!
        ShadowTunBuilder.send(tcp(443))
        tap(screen, "Стоп")
        assertEquals(NabludatelVpnService.ACTION_STOP, shadowOf(app).peekNextStartedService().action)
        startService()
        assertTrue(NabludatelVpnService.snapshot().isEmpty())
        assertTrue(notifications.isEmpty())
        assertTrue(shadowOf(service.get()).isStoppedBySelf)

        val revoked = start(screen)!!.get() as NabludatelVpnService
        ShadowTunBuilder.send(tcp(443))
        revoked.onRevoke()
        assertTrue(NabludatelVpnService.snapshot().isEmpty())
        assertTrue(shadowOf(revoked).isStoppedBySelf)
    }
}
