package net.valdevex.vpn

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.text.Spanned
import android.text.style.UnderlineSpan
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import backend.BackendStandIn
import de.blinkt.openvpn.activities.DisconnectVPN
import de.blinkt.openvpn.core.ProfileManager
import de.blinkt.openvpn.core.VpnStatus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainUITest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * One day in milliseconds: 24 * 3600 = 86,400 as Int, then times 1000L gives 86,400,000 as a
     * Long.
     */
    private val day = 24 * 3600 * 1000L
    /**
     * Set by launch. Only the listener-cleanup test reads it, to destroy the activity; reading it
     * before any launch throws.
     */
    private lateinit var controller: ActivityController<MainUI>

    @Before
    fun startBackend() = BackendStandIn.start()

    /** The VPN state is the process's: the listeners of earlier tests' screens go with their test. */
    @After
    fun stop() {
        BackendStandIn.stop()
        VpnStatus.listeners.clear()
        // addStateListener replays the last state to each new listener, so a CONNECTED state left
        // here would be the first state the next test's screen receives.
        VpnStatus.updateStateString("NOPROCESS", "", 0, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED)
    }

    /** Stores an activation as a successful activate would. */
    private fun activation(untilFromNow: Long) = app.getSharedPreferences("default", Context.MODE_PRIVATE).edit()
        .putString("user", "alice").putString("pas", "secret").putLong("until", System.currentTimeMillis() + untilFromNow).commit()

    /**
     * setup() takes the activity through create, start, resume and visible, so its views are laid
     * out when this returns.
     */
    private fun launch() = Robolectric.buildActivity(MainUI::class.java).setup().also { controller = it }.get()

    /** Runs the main looper until [done]: the backend answers on Fuel's threads, then posts to it. */
    private fun waitFor(done: () -> Boolean) {
        // 200 rounds with a 50 ms sleep each give the HTTP threads about 10 s to answer before the
        // test fails.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(50)
        }
        fail("timed out")
    }

    /** Lets the geo refresh that the first Disconnected state schedules for 2 s later land before the layout changes. */
    private fun settle() {
        // The 3 s wait passes the 2 s delay with a second to spare, and the idle then runs
        // whatever is queued on the main looper.
        Thread.sleep(3000)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    private fun broadcast(noConnectivity: Boolean) {
        // The active network is cleared only for the lost case, so code that asks
        // ConnectivityManager agrees with the broadcast's extra.
        if (noConnectivity) shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        // ConnReceiver acts only when EXTRA_NO_CONNECTIVITY is present, as the last test shows.
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, noConnectivity))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * On the connection layout this view is absent, so findViewById gives null and the check is
     * false rather than throwing.
     */
    private fun Activity.isActivationScreen() = findViewById<View>(R.id.confirm_activation_code)?.visibility == View.VISIBLE

    /** Connection screen with its geo info and servers loaded. */
    private fun connectionScreen(): MainUI {
        // Ten days plus one hour is 867,600,000 ms, so the count still reads 10 after the
        // milliseconds that pass before the screen computes it.
        activation(10 * day + 3600_000)
        val ui = launch()
        // Geo info and the server list come from separate requests (get-ip and get-servers), so
        // both must have arrived.
        waitFor { ui.text(R.id.geo_info_ip).isNotEmpty() && ui.findViewById<Spinner>(R.id.server_selector).adapter != null }
        return ui
    }

    /** Chooses a server, presses Connect and grants the VPN permission. */
    private fun MainUI.pressConnect(server: Int) {
        findViewById<Spinner>(R.id.server_selector).setSelection(server)
        click(R.id.connect_disconnect)
        // Feeds RESULT_OK back for the permission request that Connect started, as if the user had
        // accepted it. If Connect started nothing for a result, this throws.
        shadowOf(this).receiveResult(shadowOf(this).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
    }

    /**
     * All three must hold: the button offers Disconnect, the server choice is locked, and the
     * green background is fully opaque.
     */
    private fun MainUI.isConnected() = text(R.id.connect_disconnect) == "Disconnect" &&
        !findViewById<Spinner>(R.id.server_selector).isEnabled && findViewById<View>(R.id.backgroundGreen).alpha == 1f

    @Test
    fun freshStartShowsActivationScreen() {
        assertTrue(launch().isActivationScreen())
    }

    @Test
    fun expiredOrUnderADayLeftShowsActivationScreen() {
        activation(-day)
        assertTrue(launch().isActivationScreen())
        // 23 hours left is under a day, so the activation screen is shown even though the
        // activation has not expired.
        activation(23 * 3600_000)
        assertTrue(launch().isActivationScreen())
    }

    @Test
    fun noCodeOpensActivationPortal() {
        val ui = launch()
        ui.click(R.id.havnt_activation_code)
        val intent = shadowOf(ui).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://activation-portal.example/", intent.dataString)
    }

    @Test
    fun refusedCodeShowsServerMessage() {
        val ui = launch()
        ui.click(R.id.confirm_activation_code)
        waitFor { ShadowToast.getTextOfLatestToast() == "The activation code \"\" is not valid" }
        ui.findViewById<EditText>(R.id.activation_code_input).setText("AB-12")
        ui.click(R.id.confirm_activation_code)
        waitFor { ShadowToast.getTextOfLatestToast() == "The activation code \"AB-12\" is not valid" }
        assertTrue(ui.isActivationScreen())
        // A refused code must not write an expiry.
        assertFalse(app.getSharedPreferences("default", Context.MODE_PRIVATE).contains("until"))
    }

    @Test
    fun connectionScreenShowsDaysGeoAndServers() {
        val ui = connectionScreen()
        val days = ui.findViewById<TextView>(R.id.days_left).text as Spanned
        assertEquals("Days left: 10", days.toString())
        // Exactly one underline span is expected over the days text.
        assertEquals(1, days.getSpans(0, days.length, UnderlineSpan::class.java).size)
        assertEquals("This machine", ui.text(R.id.geo_info_country))
        assertEquals("127.0.0.1", ui.text(R.id.geo_info_ip))
        val servers = ui.findViewById<Spinner>(R.id.server_selector).adapter
        // The order follows the rows of backend.tsv that have more than three columns.
        assertEquals(listOf("Frankfurt", "Amsterdam", "Tokyo"), (0 until servers.count).map { (servers.getItem(it) as Server).name })
        controller.destroy()
        // Destroying the activity must take its VPN state listener off VpnStatus.
        assertTrue(VpnStatus.listeners.isEmpty())
    }

    @Test
    fun connectUsesChosenServerAndStoredCredentials() {
        BackendStandIn.stop() // pressed before any server list has come
        activation(10 * day + 3600_000)
        // With no backend there is no server list, so pressing Connect must leave the button on
        // "Connect".
        launch().apply { click(R.id.connect_disconnect); assertEquals("Connect", text(R.id.connect_disconnect)) }
        BackendStandIn.start()
        val ui = connectionScreen()
        ui.pressConnect(1)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(ui.isConnected())
        // single() also requires that exactly one profile is stored.
        val profile = ProfileManager.getInstance(ui).profiles.single()
        assertEquals(listOf("Amsterdam", "198.51.100.20", "alice", "secret"),
            listOf(profile.mName, profile.mServerName, profile.mUsername, profile.mPassword))
        waitFor { ui.text(R.id.geo_info_country) == "Netherlands" }
        assertEquals("198.51.100.20", ui.text(R.id.geo_info_ip))
    }

    @Test
    fun disconnectRunsDisconnectVpn() {
        val ui = connectionScreen()
        ui.pressConnect(0)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        waitFor { ui.text(R.id.geo_info_country) == "Germany" }
        ui.click(R.id.connect_disconnect)
        // Disconnect hands the stop to DisconnectVPN. Robolectric only records started activities,
        // so the next line builds that activity by hand with the same intent.
        val intent = shadowOf(ui).nextStartedActivity
        assertEquals(DisconnectVPN::class.java.name, intent.component!!.className)
        Robolectric.buildActivity(DisconnectVPN::class.java, intent).setup()
        // DisconnectVPN's onCreate reports NOTCONNECTED, and the idle delivers that to the
        // screen's listener.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("Connect", ui.text(R.id.connect_disconnect))
        assertTrue(ui.findViewById<Spinner>(R.id.server_selector).isEnabled)
        assertEquals(1f, ui.findViewById<View>(R.id.backgroundRed).alpha)
        waitFor { ui.text(R.id.geo_info_country) == "This machine" }
    }

    @Test
    fun networkLossWhileConnectingShowsApiUnreachable() {
        val ui = connectionScreen()
        // Connecting only after the delayed refresh has landed keeps that refresh from arriving
        // during the checks below.
        settle()
        ui.pressConnect(0)
        // Straight after the permission grant the tunnel is still connecting, which the screen
        // tracks as Other.
        assertEquals(MainUI.ConnectionState.Other, ui.connStatus)
        BackendStandIn.stop() // the network is lost, and the backend with it
        broadcast(noConnectivity = true)
        // The unreachable message goes into the activation-code text view while the connection
        // layout stays up.
        assertEquals("API Unreachable", ui.text(R.id.activation_code_text))
        assertFalse(ui.isActivationScreen())
        // The stand-in's tunnel still comes up; with no network the geo refresh it brings 2 s later fails.
        Thread.sleep(3000)
    }

    @Test
    fun extendDialogShowsDaysRefusesCodeAndCancelKeepsFollowingVpn() {
        val ui = connectionScreen()
        ui.click(R.id.days_left)
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("Days left: 10", dialog.findViewById<TextView>(R.id.ext_days_left).text.toString())
        dialog.findViewById<EditText>(R.id.ext_activation_code_input).setText("XY")
        dialog.findViewById<View>(R.id.ext_ok).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "The activation code \"XY\" is not valid" }
        // Cancel must close the dialog. The connect that follows checks that the screen still
        // follows VPN state afterwards.
        dialog.findViewById<View>(R.id.ext_cancel).performClick()
        assertFalse(dialog.isShowing)
        ui.pressConnect(0)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(ui.isConnected())
    }

    @Test
    fun connectedNetworkRebuildsScreenByActivation() {
        // No activation is stored yet, so this starts on the activation screen.
        val ui = launch()
        activation(10 * day + 3600_000)
        // A connected broadcast rebuilds the screen from the activation now stored, without
        // relaunching the activity.
        broadcast(noConnectivity = false)
        waitFor { ui.text(R.id.geo_info_ip).isNotEmpty() }
        settle()
        broadcast(noConnectivity = false)
        // A second rebuild must not register a second VPN state listener.
        assertEquals(1, VpnStatus.listeners.size)
        waitFor { ui.text(R.id.geo_info_ip).isNotEmpty() }
        activation(-day)
        // With the activation now expired, the rebuild returns to the activation screen and drops
        // the listener.
        broadcast(noConnectivity = false)
        assertTrue(ui.isActivationScreen())
        assertTrue(VpnStatus.listeners.isEmpty())
    }

    @Test
    fun connReceiverIgnoresBroadcastsWithoutExtrasAndDeregisteredListeners() {
        val heard = mutableListOf<Boolean>()
        val listener = object : NetworkListener {
            override fun networkChanged(isConnected: Boolean) { heard += isConnected }
        }
        val receiver = ConnReceiver()
        receiver.register(listener)
        receiver.onReceive(app, Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        // An intent without the extra reaches no listener.
        assertEquals(emptyList<Boolean>(), heard)
        receiver.onReceive(app, Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false))
        receiver.deregister(listener)
        receiver.onReceive(app, Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false))
        // Only the broadcast before deregister is heard, and noConnectivity=false arrives as
        // isConnected=true.
        assertEquals(listOf(true), heard)
    }
}
