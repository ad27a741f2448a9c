/*
 * The phone under Robolectric, the app's host here, for the start and the tests: Bluetooth,
 * location and the app's permissions as the person set them, the antenna controller's stand-in
 * (AntennaController) in range, and the real app (AX17ProApp, MainActivity) launched on it. Time
 * passes in real time for the app's Bluetooth coroutines while its main looper runs along.
 */
package com.branotix.ax17pro.stubs

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.branotix.ax17pro.AX17ProApp
import com.branotix.ax17pro.MainActivity
import java.time.Duration
import org.robolectric.Shadows.shadowOf

class Phone(private val rule: ComposeTestRule) {
    val app: Application = ApplicationProvider.getApplicationContext()
    val adapter: BluetoothAdapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
    var scenario: ActivityScenario<MainActivity>? = null
        private set
    var activity: MainActivity? = null
        private set

    init {
        // what an earlier test left running is switched off: its controllers and its app's Bluetooth
        controllers.forEach { it.stop() }
        controllers.clear()
        previousApp?.bluetoothRepository?.release()
        previousApp = app as AX17ProApp
        bluetooth(true)
        location(true)
        permissions(true)
    }

    fun bluetooth(on: Boolean) = shadowOf(adapter).setEnabled(on)

    fun location(on: Boolean) {
        val locationManager = shadowOf(app.getSystemService(LocationManager::class.java))
        locationManager.setLocationEnabled(on)
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, on)
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, on)
    }

    fun permissions(granted: Boolean) =
        if (granted) shadowOf(app).grantPermissions(*PERMISSIONS) else shadowOf(app).denyPermissions(*PERMISSIONS)

    /** Puts the antenna controller's stand-in in range, as a BLE and/or a Classic device. */
    fun controller(ble: Boolean = true, classic: Boolean = true): AntennaController =
        AntennaController(app, ble = ble, classic = classic).start().also { controllers += it }

    fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        rule.waitForIdle()
    }

    /** Answers the app's last permission request as the person would in the system dialog; false if none. */
    fun answerPermissions(granted: Boolean): Boolean {
        val current = activity ?: return false
        val request = shadowOf(current).lastRequestedPermission ?: return false
        val permissions = request.requestedPermissions
        if (granted) shadowOf(app).grantPermissions(*permissions) else shadowOf(app).denyPermissions(*permissions)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        @Suppress("DEPRECATION")
        current.onRequestPermissionsResult(request.requestCode, permissions, IntArray(permissions.size) { result })
        rule.waitForIdle()
        return true
    }

    fun back() {
        scenario?.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
    }

    /** The settings pages and other screens the app opened since the last call. */
    fun openedIntents(): List<Intent> = generateSequence { shadowOf(app).nextStartedActivity }.toList()

    /** The control showing this text (exactly, else as a part), a clickable one first, scrolled into view. */
    fun find(text: String): SemanticsNodeInteraction? {
        for (matcher in listOf(hasText(text), hasText(text, substring = true, ignoreCase = true))) {
            val nodes = rule.onAllNodes(matcher).fetchSemanticsNodes()
            if (nodes.isNotEmpty()) {
                val node = rule.onAllNodes(matcher)[maxOf(0, nodes.indexOfFirst { SemanticsActions.OnClick in it.config })]
                // the control screen is taller than the phone's screen; a dialog has nothing to scroll
                runCatching { node.performScrollTo() }
                return node
            }
        }
        return null
    }

    /** Taps the control showing this text; false if there is none. */
    fun tap(text: String): Boolean {
        val node = find(text) ?: return false
        node.performClick()
        rule.waitForIdle()
        return true
    }

    /** Holds the control showing this text down for a while, then lets go; false if there is none. */
    fun hold(text: String, millis: Long): Boolean {
        val node = find(text) ?: return false
        node.performTouchInput { down(center) }
        rule.mainClock.advanceTimeBy(millis)
        passTime(millis)
        node.performTouchInput { up() }
        rule.waitForIdle()
        return true
    }

    /** Lets time pass until the control screen shows a connected link with its initial reads done. */
    fun awaitConnected(timeoutMillis: Long = 5_000): Boolean = await(timeoutMillis) { shown("Bluetooth connected") && !shown("Initializing…") }

    fun shown(text: String): Boolean = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    fun passTime(millis: Long) {
        var left = millis
        while (left > 0) {
            val step = minOf(left, 50L)
            Thread.sleep(step)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            left -= step
        }
        rule.waitForIdle()
    }

    /** Lets time pass until the condition holds; false if it does not within the time given. */
    fun await(timeoutMillis: Long, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!condition()) {
            if (System.currentTimeMillis() > end) return false
            passTime(50)
        }
        return true
    }

    companion object {
        private val controllers = mutableListOf<AntennaController>()
        private var previousApp: AX17ProApp? = null
        val PERMISSIONS = arrayOf(
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION
        )
    }
}
