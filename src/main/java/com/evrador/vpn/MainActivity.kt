/*
 * Hosts the app's Compose screen and routes its callbacks to VpnManager and Updater. A connect
 * request goes to VpnManager.connect. If permission is needed, the credentials are parked in
 * pendingConnect and the system VPN consent dialog is launched. The dialog's result handler
 * retries the connect once and then clears them. Errors from connecting, or from
 * EvradorVpnService's onError callback, land in pendingError, which the screen shows and clears.
 * Connection state is pushed by the service, while update state is polled every second.
 */
package com.evrador.vpn

import android.app.NotificationChannel
import android.app.NotificationManager
import android.graphics.Color
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color as ComposeColor
import com.evrador.vpn.core.EvradorVpnService
import com.evrador.vpn.core.Updater
import com.evrador.vpn.core.VpnManager
import com.evrador.vpn.net.Credentials
import com.evrador.vpn.ui.AppScreen
import com.evrador.vpn.ui.IOSColors
import kotlinx.coroutines.delay

class MainActivity : ComponentActivity() {

    /**
     * Non-null only between launching the consent dialog and receiving its result, so a result
     * with nothing pending does nothing.
     */
    private var pendingConnect: Credentials? = null

    /**
     * Registered in a property initializer because the activity result API requires registration
     * before the activity reaches STARTED.
     */
    private val vpnPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val creds = pendingConnect
            if (creds != null && result.resultCode == RESULT_OK) {
                val err = VpnManager.connect(creds)
                if (err != null) pendingError.value = err
            }
            // Cleared on both grant and denial, so a later dialog result cannot reuse stale
            // credentials.
            pendingConnect = null
        }

    /**
     * Declared after the launcher but only read when its callback runs, by which time construction
     * is complete.
     */
    private val pendingError = mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        createNotificationChannel()

        // Runs on every onCreate, including recreation after a configuration change, so the update
        // check is also issued again each time.
        Updater.cleanup(this)
        Updater.check(this)

        window.statusBarColor = Color.parseColor("#F2F2F7")
        window.navigationBarColor = Color.parseColor("#F2F2F7")
        // This assignment replaces all earlier flags, so the navigation bar flag below is OR-ed in
        // rather than assigned.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        }

        setContent {
            // Starts from the service's current isRunning value. Because the service holds a
            // single static callback per event, this screen is its only listener. awaitDispose
            // nulls both callbacks when the composition leaves, so the service stops invoking
            // lambdas that capture this activity.
            val connected by produceState(initialValue = EvradorVpnService.isRunning) {
                EvradorVpnService.onStateChanged = { value = it }
                EvradorVpnService.onError = { pendingError.value = it }
                awaitDispose {
                    EvradorVpnService.onStateChanged = null
                    EvradorVpnService.onError = null
                }
            }
            var updateSnap by remember { mutableStateOf(Updater.snapshot()) }
            // Refresh the update state once per second
            LaunchedEffect(Unit) {
                while (true) {
                    updateSnap = Updater.snapshot()
                    delay(1000)
                }
            }

            MaterialTheme(
                colorScheme = lightColorScheme(
                    primary = IOSColors.blue,
                    onPrimary = ComposeColor.White,
                    secondary = IOSColors.green,
                    background = IOSColors.bg,
                    onBackground = IOSColors.textPrimary,
                    surface = IOSColors.card,
                    onSurface = IOSColors.textPrimary
                )
            ) {
                AppScreen(
                    connected = connected,
                    updateSnap = updateSnap,
                    onConnect = { creds ->
                        val err = VpnManager.connect(creds)
                        if (err == null) return@AppScreen
                        // VPN permission has not been granted yet: ask for it, then retry
                        if (err == "__NEED_PERMISSION__") {
                            // Kept until the permission dialog returns, when the launcher retries
                            // with them if the permission was granted.
                            pendingConnect = creds
                            // Returns null when consent was already granted, and then no dialog is
                            // launched.
                            val intent = VpnService.prepare(this@MainActivity)
                            if (intent != null) vpnPermissionLauncher.launch(intent)
                        } else {
                            pendingError.value = err
                        }
                    },
                    onDisconnect = { VpnManager.disconnect() },
                    onCheckUpdate = { Updater.check(this@MainActivity, true) },
                    onDownloadUpdate = { Updater.download(this@MainActivity) },
                    onInstallUpdate = { Updater.apply(this@MainActivity) },
                    pendingError = pendingError.value,
                    onClearError = { pendingError.value = null }
                )
            }
        }
    }

    /**
     * Notification channels exist only from API 26. Re-creating a channel with an existing id does
     * not duplicate it, so calling this on every onCreate is fine. IMPORTANCE_LOW shows
     * notifications without sound.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                "evrador_vpn",
                "Example Tunnel",
                NotificationManager.IMPORTANCE_LOW
            )
            val nm = getSystemService(NotificationManager::class.java)
            nm.createNotificationChannel(channel)
        }
    }
}
