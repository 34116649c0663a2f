/*
 * Builds one screen in code whose Start button asks for VPN consent and then sends ACTION_START to
 * NabludatelVpnService, whose Stop sends ACTION_STOP, and whose Refresh, like every resume,
 * redraws the text view from the service's snapshot. The activity keeps no rows itself; it only
 * sends start intents and reads the snapshot.
 */
package info.lornetec.nabludatel

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The app's one screen: starts and stops the monitoring VPN and lists the rows of its snapshot.
 */
class MainActivity : Activity() {

    private lateinit var rows: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        rows = TextView(this)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(button("Старт") { start() })
            addView(button("Стоп") { send(NabludatelVpnService.ACTION_STOP) })
            addView(button("Обновить") { refresh() })
            addView(rows)
        })
    }

    override fun onResume() {
        super.onResume()
        refresh()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only the user's OK in the VPN consent dialog starts the service.
        if (requestCode == REQUEST_VPN && resultCode == RESULT_OK) send(NabludatelVpnService.ACTION_START)
    }

    private fun start() {
        // prepare gives null once this app already holds VPN consent, so the dialog is skipped and
        // the service is started at once.
        val consent = VpnService.prepare(this)
        if (consent != null) startActivityForResult(consent, REQUEST_VPN)
        else send(NabludatelVpnService.ACTION_START)
    }

    private fun send(action: String) {
        startService(Intent(this, NabludatelVpnService::class.java).setAction(action))
    }

    private fun refresh() {
        val list = NabludatelVpnService.snapshot()
        rows.text = if (list.isEmpty()) "Соединений нет" else list.joinToString("\n") {
            "${it["appName"]}  ${it["packageName"]}  ${it["protocol"]}  " +
                "${it["remoteIp"]}:${it["remotePort"]}  ${it["bytesSent"]} Б"
        }
    }

    private fun button(label: String, onClick: () -> Unit) = Button(this).apply {
        text = label
        setOnClickListener { onClick() }
    }

    companion object {
        private const val REQUEST_VPN = 1
    }
}
