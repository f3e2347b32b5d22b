/*
 * Runs a single-screen VPN client whose content area switches between an activation form, a
 * connection screen and an "API Unreachable" notice, picked from a stored expiry time and from
 * network events. onCreate and networkChanged choose the mode: a positive daysLeft leads to
 * initConnectionMode, otherwise initActivationMode, and losing the network while connStatus is
 * Other shows the notice. The connection screen registers a VpnStatus listener that maps OpenVPN
 * levels to connStatus, background colours and the button label, while a repeating timer refreshes
 * the geo panel. The connect button builds a profile from the selected server and stored
 * credentials and calls startOrStopVPN, which may ask for VPN permission before onActivityResult
 * starts OpenVPN. Every mode switch cancels the geo timer, and the activation and connection modes
 * also drop the previous state listener.
 */
package net.valdevex.vpn

import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.Uri
import android.net.VpnService
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.Html
import android.animation.ObjectAnimator
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import de.blinkt.openvpn.VpnProfile
import de.blinkt.openvpn.activities.DisconnectVPN
import de.blinkt.openvpn.core.ProfileManager
import de.blinkt.openvpn.core.VPNLaunchHelper
import de.blinkt.openvpn.core.VpnStatus

import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

@Suppress("DEPRECATION")
class MainUI : Activity(), NetworkListener {

    /**
     * Screen-side summary of the VPN level: Connected and Disconnected come from final levels,
     * Other from any intermediate level, and None holds until the first listener callback.
     */
    enum class ConnectionState {
        Connected,
        Disconnected,
        Other,
        None
    }

    lateinit var fonHelMed: Typeface
    private lateinit var fonHelLight: Typeface
    private lateinit var fonCoco: Typeface
    private lateinit var content: ViewGroup
    private lateinit var prefs: SharedPreferences

    private var vpnProfile: VpnProfile? = null
    /**
     * Request code for the VPN consent activity; onActivityResult starts OpenVPN only for this
     * code.
     */
    private val START_VPN_PROFILE = 70
    /**
     * Keys in the private "default" preferences file; P_UNTIL stores the activation expiry as
     * epoch milliseconds.
     */
    private val P_PASSWORD = "pas"
    private val P_USER = "user"
    private val P_UNTIL = "until"

    /**
     * Written only inside the status listener's UI-thread runnable; networkChanged, the days-left
     * click and the blink animation read it.
     */
    var connStatus = ConnectionState.None

    /**
     * Set by each connect/disconnect click and cleared by updateGeoDataSafe, so the next final VPN
     * level schedules a single delayed geo refresh.
     */
    @Volatile private var geoNeedsUpdate = true
    /**
     * Replaced in initConnectionMode because a cancelled java.util.Timer cannot take new tasks.
     */
    private var geoTimer = Timer()
    /**
     * The listener currently registered with VpnStatus, kept so mode switches and onDestroy can
     * remove it and the extend dialog can tell whether the layout was rebuilt.
     */
    private var stateListener: VpnStatus.StateListener? = null

    private var connReceiver = ConnReceiver()


    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        fonHelMed = Typeface.createFromAsset(assets, "HelveticaNeueCyr-Medium.otf")
        fonHelLight = Typeface.createFromAsset(assets, "HelveticaNeueCyr-UltraLight.otf")
        fonCoco = Typeface.createFromAsset(assets, "CocoGothicLight.ttf")

        setContentView(R.layout.root)

        content = findViewById(R.id.content) as ViewGroup
        prefs = getSharedPreferences("default", Context.MODE_PRIVATE)

        // The receiver gets this activity as its listener and is registered for connectivity
        // broadcasts; onDestroy undoes both.
        connReceiver.register(this)
        registerReceiver(connReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))

        // A missing expiry reads as 0, so daysLeft is negative and the activation form is shown.
        if(daysLeft() > 0)
            initConnectionMode()
        else
            initActivationMode()
    }

    override fun onDestroy() {
        connReceiver.deregister(this)
        unregisterReceiver(connReceiver)
        geoTimer.cancel()
        VpnStatus.removeStateListener(stateListener)
        super.onDestroy()
    }

    /**
     * Whole days until the stored expiry; Long division truncates, so 129,600,000 ms (36 hours)
     * gives 1, while 23 hours gives 0 and counts as expired.
     */
    internal fun daysLeft(): Int {
        val untl = prefs.getLong(P_UNTIL, 0)
        return ((untl - System.currentTimeMillis()) / 1000 / 60 / 60 / 24).toInt()
    }


    /**
     * When the network returns, the screen is rebuilt for the current expiry; on loss, only a
     * connection in progress (Other) switches to the unreachable notice.
     */
    override fun networkChanged(isConnected: Boolean) {
        if (isConnected)
            if (daysLeft() > 0)
                initConnectionMode()
            else
                initActivationMode()
        else {
            if (connStatus == ConnectionState.Other) {
                initUnreachableMode()
            }
        }
    }

    /**
     * Reuses the activation layout with its link, button and input hidden, leaving only the text
     * view for the message.
     */
    private fun initUnreachableMode() {
        geoTimer.cancel()
        content.removeAllViews()

        layoutInflater.inflate(R.layout.activate, content, true)
        findViewById<View>(R.id.havnt_activation_code).visibility = View.INVISIBLE
        findViewById<View>(R.id.confirm_activation_code).visibility = View.INVISIBLE
        findViewById<View>(R.id.activation_code_input).visibility = View.INVISIBLE
        (findViewById(R.id.activation_code_text) as TextView).text = "API Unreachable"
    }

    /**
     * The callback sets the flag from the asset named after the ISO code, then the country and IP
     * texts; a missing flag asset ends in the catch and a transparent image.
     */
    fun updateGeoData() {
        getGeoData { geoData ->

            try {
                val flag = findViewById(R.id.flag) as ImageView
                val fStream = assets.open("country_big_flags/BIG_" + geoData.iso + ".png")
                // use closes the asset stream once the bitmap is decoded, even if decoding throws.
                val img = fStream.use { BitmapFactory.decodeStream(it) }
                flag.setImageBitmap(img)
            } catch (e: Exception) {
                e.printStackTrace()
                (findViewById(R.id.flag) as ImageView).setImageDrawable(ColorDrawable(Color.TRANSPARENT))
            }

            val countryView = findViewById(R.id.geo_info_country) as TextView
            countryView.text = geoData.country
            countryView.typeface = fonHelMed

            val ipView = findViewById(R.id.geo_info_ip) as TextView
            ipView.text = geoData.ip
            ipView.typeface = fonHelLight
        }
    }

    /**
     * On success the login, password and expiry are stored, then the connection screen is rebuilt;
     * on failure only the error is shown.
     */
    internal fun activateCode(code: String) {
        activate(code) { success, error, activation ->
            if(success && activation != null) {
                val editor = prefs.edit()
                // The end time is parsed with the device's default time zone and stored as epoch
                // milliseconds for daysLeft.
                val untl = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(activation.endTime).time
                editor.putString(P_USER, activation.login)
                editor.putString(P_PASSWORD, activation.pass)
                editor.putLong(P_UNTIL, untl)
                // apply updates the in-memory preferences at once, so initConnectionMode below
                // already reads the new expiry.
                editor.apply()

                initConnectionMode()
            } else
                Toast.makeText(this@MainUI, error, Toast.LENGTH_SHORT).show()
        }
    }

    private fun initActivationMode() {
        geoTimer.cancel()
        VpnStatus.removeStateListener(stateListener)
        content.removeAllViews()

        layoutInflater.inflate(R.layout.activate, content, true)

        // Opens the activation web page in whatever app handles ACTION_VIEW.
        findViewById<View>(R.id.havnt_activation_code).setOnClickListener { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://activation-portal.example/"))) }

        findViewById<View>(R.id.confirm_activation_code).setOnClickListener {
            val code = (findViewById(R.id.activation_code_input) as TextView).text.toString()
            activateCode(code)
        }
    }

    /**
     * Full-screen transparent dialog that shows the days left and accepts a new code; OK does not
     * dismiss it, and onClose runs on every dismissal.
     */
    private fun initiateExtendActivationMode(onClose: () -> Unit) {
        object : Dialog(this) {
            override fun onCreate(savedInstanceState: Bundle?) {
                super.onCreate(savedInstanceState)
                requestWindowFeature(Window.FEATURE_NO_TITLE)
                window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                window!!.attributes.windowAnimations = R.style.ExtDialogAnimation
                setContentView(R.layout.extend_activation)

                // findViewById here is the Dialog's, so the ids must exist in extend_activation.
                val daysLeftText = findViewById(R.id.ext_days_left) as TextView
                val htm = "<u>" + getString(R.string.days_left_template, daysLeft()) + "</u>"
                daysLeftText.text = Html.fromHtml(htm)
                daysLeftText.typeface = fonHelMed

                findViewById<View>(R.id.ext_ok).setOnClickListener {
                    val code = (findViewById(R.id.ext_activation_code_input) as EditText).text.toString()
                    // A successful code rebuilds the connection screen behind the still-open
                    // dialog.
                    activateCode(code)
                }

                findViewById<View>(R.id.ext_cancel).setOnClickListener { dismiss() }

                // Set after setContentView so the transparent window covers the whole screen.
                window!!.attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
                window!!.attributes.height = ViewGroup.LayoutParams.MATCH_PARENT
            }
        }.apply { setOnDismissListener { onClose() } }.show()
    }


    /**
     * Cancels the old timer and listener before anything new is created, so two geo timers or two
     * listeners from this activity never run together; the new listener is registered last, after
     * all views and handlers exist.
     */
    private fun initConnectionMode() {
        content.removeAllViews()
        geoTimer.cancel()
        VpnStatus.removeStateListener(stateListener)
        geoTimer = Timer()
        // First refresh after 10 seconds, then every 10 seconds until the next mode switch or
        // onDestroy.
        geoTimer.scheduleAtFixedRate(object : TimerTask() {
            override fun run() = updateGeoData()
        }, 10000, 10000)

        layoutInflater.inflate(R.layout.connect, content, true)

        val bg_green = findViewById(R.id.backgroundGreen) as ImageView
        val bg_red = findViewById(R.id.backgroundRed) as ImageView
        val connectDisconnect = findViewById(R.id.connect_disconnect) as Button
        val daysLeftText = findViewById(R.id.days_left) as TextView
        val serverSelector = findViewById(R.id.server_selector) as Spinner

        //Days Left
        val htm = "<u>" + getString(R.string.days_left_template, daysLeft()) + "</u>"
        daysLeftText.text = Html.fromHtml(htm)
        daysLeftText.typeface = fonHelMed


        // VpnStatus may call back from any thread, so all view work is posted to the UI thread;
        // pending view-property animations are cancelled first so the new target alphas win.
        val vpnStatusListener = VpnStatus.StateListener { state, logmessage, localizedResId, level ->
            this@MainUI.runOnUiThread(Runnable {
                bg_green.animate().cancel()
                bg_red.animate().cancel()

                when (level) {
                    VpnStatus.ConnectionStatus.LEVEL_CONNECTED -> {
                        connStatus = ConnectionState.Connected
                        onConnected()

                        serverSelector.isEnabled = false
                        serverSelector.alpha = 0.4f
                        bg_red.animate().setDuration(250).alpha(0f)
                        bg_green.animate().setDuration(250).alpha(1f)
                        connectDisconnect.setText(R.string.disconnect)
                        return@Runnable
                    }
                    // A paused VPN is shown the same way as a disconnected one.
                    VpnStatus.ConnectionStatus.LEVEL_VPNPAUSED, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED -> {
                        connStatus = ConnectionState.Disconnected
                        onDisconnected()

                        serverSelector.isEnabled = true
                        serverSelector.alpha = 1.0f
                        bg_red.animate().setDuration(250).alpha(1f)
                        bg_green.animate().setDuration(250).alpha(0f)
                        connectDisconnect.setText(R.string.connect)

                        return@Runnable
                    }
                    // Any intermediate or unknown state: blink the green background
                    else -> {
                        // Only the first intermediate level starts a blink; repeated ones while
                        // still Other add no further animators.
                        if(connStatus != ConnectionState.Other) {
                            connStatus = ConnectionState.Other
                            bg_red.animate().setDuration(250).alpha(1f)

                            val blink = ObjectAnimator.ofFloat(bg_green, "alpha", 0f, 1f, 0f)
                            blink.repeatCount = ObjectAnimator.INFINITE
                            blink.duration = 500
                            blink.start()
                            // The blink is not reached by animate().cancel(), so it stops itself
                            // on the first frame after connStatus leaves Other.
                            blink.addUpdateListener { valueAnimator -> if (connStatus != ConnectionState.Other) valueAnimator.cancel() }
                        }
                    }
                }
            })
        }
        daysLeftText.setOnClickListener {
            // The dialog opens only in a final state, so no connection attempt is in progress
            // while the listener is detached.
            if (connStatus == ConnectionState.Connected || connStatus == ConnectionState.Disconnected) {
                // The listener holds views from this layout. After a successful activation,
                // initConnectionMode rebuilds the layout and registers a new listener; once the
                // dialog is closed, this layout follows the VPN again unless it was rebuilt.
                VpnStatus.removeStateListener(vpnStatusListener)
                initiateExtendActivationMode { if (stateListener === vpnStatusListener) VpnStatus.addStateListener(vpnStatusListener) }
            }
        }

        // Immediate refresh, since the timer's first run comes 10 seconds later.
        updateGeoData()
        // With an empty list no adapter is set, selectedItem stays null and the connect click
        // falls back to the Connect label.
        getServersList { servers ->
            if (servers.size == 0) return@getServersList

            serverSelector.adapter = object : BaseAdapter() {
                override fun getCount(): Int  = servers.size
                override fun getItem(i: Int): Server  = servers[i]
                override fun getItemId(i: Int): Long  = i.toLong()

                // Recycles the given view when there is one; the item layout's root must be a
                // TextView.
                override fun getView(pos: Int, v: View?, parent: ViewGroup?): View {
                    var view = v
                    if (view == null) {
                        view = LayoutInflater.from(this@MainUI).inflate(R.layout.server_lits_item, parent, false)
                    }
                    (view as TextView).text = getItem(pos).name
                    return view
                }
            }
        }

        connectDisconnect.setOnClickListener {
            // Same monitor as updateGeoDataSafe, since the lambda's this is the activity.
            synchronized(this) { geoNeedsUpdate = true }
            connectDisconnect.text = if (VpnStatus.isVPNActive()) "Disconnecting..." else "Connecting..."

            if (VpnStatus.isVPNActive()) {
                startOrStopVPN()
            } else {
                // Nothing is selected until the server list has loaded.
                val server = serverSelector.selectedItem as Server?
                if (server == null) {
                    connectDisconnect.setText(R.string.connect)
                    return@setOnClickListener
                }
                // Missing credentials become empty strings rather than null.
                vpnProfile = createProfile(server.address, prefs.getString(P_USER, ""), prefs.getString(P_PASSWORD, ""))
                vpnProfile?.mName = server.name
                startOrStopVPN()
            }
        }

        VpnStatus.addStateListener(vpnStatusListener)
        stateListener = vpnStatusListener
        connectDisconnect.setText(if (VpnStatus.isVPNActive()) R.string.disconnect else R.string.connect)
    }

    /**
     * Schedules one geo refresh 2 seconds after a final VPN level, on a new one-shot Timer; the
     * flag keeps repeated Connected or Disconnected callbacks from scheduling more.
     */
    private fun updateGeoDataSafe() {
        synchronized(this) {
            if (geoNeedsUpdate) {
                geoNeedsUpdate = false
                Timer().schedule(object : TimerTask() {
                    override fun run() = updateGeoData()
                }, 2000)
            }
        }
    }

    internal fun onConnected() {
        updateGeoDataSafe()
    }

    internal fun onDisconnected() {
        updateGeoDataSafe()
    }

    /**
     * An active VPN is stopped through the DisconnectVPN activity; otherwise the profile must pass
     * checkProfile before it is saved and launched.
     */
    private fun startOrStopVPN() {
        if (VpnStatus.isVPNActive()) {
            startActivity(Intent(this, DisconnectVPN::class.java))
        } else if (vpnProfile != null) {
            val error = vpnProfile!!.checkProfile(this)
            // An invalid profile is not started: its error is shown and the screen turns Disconnected.
            if (error != R.string.no_error_found) {
                Toast.makeText(this, error, Toast.LENGTH_SHORT).show()
                // Reporting NOTCONNECTED makes the listener restore the Connect label and red
                // background.
                VpnStatus.updateStateString("NOPROCESS", "", error, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED)
                return
            }

            val pm = ProfileManager.getInstance(this)
            // Each stored profile is removed, so only the new one remains saved.
            for (p in pm.profiles) pm.removeProfile(this, p)
            pm.addProfile(vpnProfile)
            pm.saveProfile(this, vpnProfile)
            // Returns null when VPN permission is already granted, otherwise the consent activity
            // to start.
            val intent = VpnService.prepare(this)

            // Check if we want to fix /dev/tun
            val prefs = PreferenceManager.getDefaultSharedPreferences(this)
            val usecm9fix = prefs.getBoolean("useCM9Fix", false)
            val loadTunModule = prefs.getBoolean("loadTunModule", false)

            var cmfixed = false
            if (loadTunModule) cmfixed = execSUCmd("insmod /system/lib/modules/tun.ko")

            // chown runs only when the module was not loaded, either because loading is off or
            // because it failed.
            if (usecm9fix && !cmfixed) {
                execSUCmd("chown system /dev/tun")
            }

            if (intent != null) {
                // The waiting level is intermediate, so the screen blinks while the consent dialog
                // is up.
                VpnStatus.updateStateString("USER_VPN_PERMISSION", "", R.string.state_user_vpn_permission, VpnStatus.ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT)
                try {
                    startActivityForResult(intent, START_VPN_PROFILE)
                } catch (ane: ActivityNotFoundException) {
                    VpnStatus.logError(R.string.no_vpn_support_image)
                    ane.printStackTrace()
                }

            } else {
                // Permission already granted, so the result path runs directly and both cases
                // start OpenVPN from onActivityResult.
                onActivityResult(START_VPN_PROFILE, Activity.RESULT_OK, null)
            }
        }
    }

    /**
     * True only when su exits with status 0; interruption or I/O errors are logged and return
     * false, while a non-zero exit returns false without logging.
     */
    private fun execSUCmd(command: String): Boolean {
        try {
            val su = ProcessBuilder("su", "-c", command)
            val status = su.start().waitFor()
            if (status == 0)
                return true
        } catch (e: InterruptedException) {
            VpnStatus.logException("SU command", e)
        } catch (e: IOException) {
            VpnStatus.logException("SU command", e)
        }

        return false
    }

    /**
     * Starts the saved vpnProfile only for the consent request and only when it returned
     * RESULT_OK.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == START_VPN_PROFILE) {
            if (resultCode == Activity.RESULT_OK) {
                VPNLaunchHelper.startOpenVpn(vpnProfile, baseContext)
            }
        }
    }
}
