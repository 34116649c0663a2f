// Stand-in for the phone and its user, run by Robolectric: plays a traffic file (see README) through
// the app from its launcher to Stop and prints what the user sees.
package info.lornetec.nabludatel

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer

@RunWith(RobolectricTestRunner::class)
class Phone {
    @Test
    fun run() {
        val packets = File(System.getProperty("traffic") ?: "stubs/traffic.txt").readLines()
            .map { it.substringBefore('#').trim() }.filter { it.isNotEmpty() }
            .map { line ->
                val f = line.split(Regex("\\s+"))
                val (uid, protocol, from) = Triple(f[0].toInt(), f[3].toInt(), address(f[4]))
                install(uid, f[1], f[2])
                ShadowOwnerConnectivityManager.owners[protocol to from] = uid
                packet(protocol, from, address(f[5]), f[6].toInt())
            }
        val screen = launch()
        start(screen)
        packets.forEach(ShadowTunBuilder::send)
        tap(screen, "Обновить")
        println(rows(screen))
        val notification = notifications.single()
        println(notification.extras.getString(Notification.EXTRA_TITLE))
        println(shadowOf(notification.contentIntent).savedIntent.component?.className)
        tap(screen, "Стоп")
        startService()
        tap(screen, "Обновить")
        println(rows(screen))
    }
}

val app get() = RuntimeEnvironment.getApplication()
val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

fun install(uid: Int, packageName: String, label: String) {
    if (packageName == "-") return
    val pm = shadowOf(app.packageManager)
    pm.installPackage(PackageInfo().also {
        it.packageName = packageName
        it.applicationInfo = ApplicationInfo().apply { this.packageName = packageName; nonLocalizedLabel = label }
    })
    pm.setPackagesForUid(uid, packageName)
}

fun address(text: String) =
    InetSocketAddress(InetAddress.getByName(text.substringBefore(':')), text.substringAfter(':').toInt())

/** An IPv4 packet cut to length bytes: version, header length, protocol, addresses, ports. */
fun packet(protocol: Int, from: InetSocketAddress, to: InetSocketAddress, length: Int): ByteArray =
    ByteBuffer.allocate(maxOf(length, 24)).put(0, 0x45).put(9, protocol.toByte())
        .put(12, from.address.address).put(16, to.address.address)
        .putShort(20, from.port.toShort()).putShort(22, to.port.toShort())
        .array().copyOf(length)

/** Opens the app as the launcher does. */
fun launch(): Activity {
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    val screen = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
    return Robolectric.buildActivity(screen, intent).setup().get()
}

/** Taps Start, answers the VPN consent with the given result, and starts what the app asked for. */
fun start(screen: Activity, consent: Int = Activity.RESULT_OK): ServiceController<out Service>? {
    tap(screen, "Старт")
    shadowOf(screen).nextStartedActivityForResult?.let { shadowOf(screen).receiveResult(it.intent, consent, null) }
    return startService()
}

/** The service while it runs: Android keeps one instance of it. */
private var running: ServiceController<out Service>? = null

/** Hands the service the intent that the app last sent, as Android does, creating it if need be. */
fun startService(): ServiceController<out Service>? {
    // Only the next queued intent is delivered per call, while Android delivers every startService
    // intent on its own.
    val intent = shadowOf(app).nextStartedService ?: return null
    val service = running ?: Robolectric.buildService(
        Class.forName(intent.component!!.className).asSubclass(Service::class.java), intent).create()
    // Every start gets startId 0 and flags 0, whereas Android numbers a service's starts from 1
    // upward.
    service.withIntent(intent).startCommand(0, 0)
    running = if (shadowOf(service.get()).isStoppedBySelf) service.destroy().let { null } else service
    return service
}

private fun views(screen: Activity) = (screen.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup)
    .let { group -> (0 until group.childCount).map(group::getChildAt) }

fun tap(screen: Activity, label: String) = views(screen).first { (it as? Button)?.text == label }.performClick()

fun rows(screen: Activity) = views(screen).filterIsInstance<TextView>().first { it !is Button }.text.toString()
