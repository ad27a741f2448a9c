/*
 * Builds the Bluetooth scan screen, which lists nearby devices from ScanViewModel's uiState and
 * forwards lifecycle, pull-to-refresh, permission and tap actions back to that view model.
 * Scanning follows the host lifecycle: it starts on ON_START and stops on ON_STOP and on disposal.
 * One-shot view model events either navigate away once a connection is established or launch the
 * system permission request, whose result goes back to the view model. The device list, the
 * empty-state card, the connecting overlay and the alert dialog are all chosen from the same
 * uiState snapshot. Alerts can send the user to a settings page picked by keywords in the alert
 * text.
 */
package com.branotix.ax17pro.ui.screens

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBackIosNew
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.branotix.ax17pro.R
import com.branotix.ax17pro.constants.AppConstants
import com.branotix.ax17pro.model.BLEDevice
import com.branotix.ax17pro.model.BluetoothConnectionState
import com.branotix.ax17pro.ui.components.LoadingOverlay
import com.branotix.ax17pro.ui.components.RSSIIconView
import com.branotix.ax17pro.ui.components.drawableIdForName
import com.branotix.ax17pro.viewmodel.ScanViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Shared screen palette used by the top bar, the background gradient and the device cards.
 */
private val ScanTopBlue = Color(0xFF1E56A6)
private val ScanBgTop = Color(0xFF2D62A9)
private val ScanBgBottom = Color(0xFF5BAFF0)
private val ScanCardBlue = Color(0xFF275DA9)
private val ScanCardHighlight = Color(0xFFAFD4EE)
private val ScanAccent = Color(0xFF08B7F0)
private val ScanMutedText = Color(0xFFD0DCF0)
/**
 * White at 10% alpha gives a faint outline around cards on the blue background.
 */
private val ScanCardBorder = Color.White.copy(alpha = 0.10f)

/**
 * pullRefresh and rememberPullRefreshState come from the material (not material3) pull-refresh
 * API, which needs the experimental opt-in.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun ScanScreen(
    viewModel: ScanViewModel,
    onNavigateToControl: () -> Unit
) {
    val uiState by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    // May be null if no Activity wraps this context; the null is passed on to the view model
    // calls, and the back button then does nothing.
    val activity = context.findActivity()
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // Drives only the visible spinner. It is not tied to when the view model's refresh actually
    // finishes.
    var isManualRefreshing by remember { mutableStateOf(false) }
    // A pull sets the flag, asks the view model to refresh, then clears the flag after a fixed 850
    // ms. The spinner therefore shows for that long whether or not the rescan is done.
    val pullRefreshState = rememberPullRefreshState(
        refreshing = isManualRefreshing,
        onRefresh = {
            isManualRefreshing = true
            viewModel.refresh(activity)
            scope.launch {
                delay(850)
                isManualRefreshing = false
            }
        }
    )

    // The callback ignores the per-permission grant map and lets the view model re-check
    // permissions through the activity.
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions()
    ) {
        viewModel.onPermissionsResult(activity)
    }

    // Keyed on the view model, so collection restarts only if a different view model is passed in.
    // It stops when the screen leaves composition.
    LaunchedEffect(viewModel) {
        viewModel.events.collect(ScanEventCollector(onNavigateToControl, permissionLauncher))
    }

    // Adding the observer to a lifecycle that is already started replays ON_START at once, so a
    // scan begins as soon as the screen appears, not just on the next return to foreground.
    DisposableEffect(lifecycleOwner, activity) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> viewModel.startScan(activity)
                Lifecycle.Event.ON_STOP -> viewModel.stopScan()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            // Stops scanning when the effect is disposed, e.g. the screen leaves composition or
            // the owner or activity changes. This happens even if ON_STOP never arrived.
            viewModel.stopScan()
        }
    }

    // The Box stacks its children, so the overlay and dialog drawn after the Column sit on top of
    // the list.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    colors = listOf(ScanBgTop, ScanBgBottom)
                )
            )
            .pullRefresh(pullRefreshState)
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            ScanTopBar(
                onBack = { activity?.finish() }
            )
            if (isManualRefreshing) {
                PullRefreshProgressRow()
            }

            // An empty list shows a centered status card instead, whose text reflects scanning and
            // connection state.
            if (uiState.devices.isEmpty()) {
                EmptyScanState(
                    isScanning = uiState.isScanning,
                    state = uiState.connectionState,
                    modifier = Modifier
                        .weight(1f)
                        .padding(horizontal = 18.dp)
                )
            } else {
                LazyColumn(
                    modifier = Modifier.weight(1f),
                    contentPadding = PaddingValues(
                        start = 14.dp,
                        top = 14.dp,
                        end = 14.dp,
                        bottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding() + 18.dp
                    ),
                    verticalArrangement = Arrangement.spacedBy(5.dp)
                ) {
                    // Keys by identifier so rows keep their state when the list reorders.
                    // LazyColumn throws on duplicate keys, so identifiers must be unique within
                    // devices.
                    items(uiState.devices, key = { it.identifier }) { device ->
                        DeviceRow(
                            device = device,
                            enabled = !uiState.isConnecting,
                            onClick = {
                                viewModel.connect(activity, device)
                            }
                        )
                    }
                }
            }
        }

        // Covers the whole screen during a connection; its text follows the connection state, e.g.
        // a reconnect attempt count.
        LoadingOverlay(
            isVisible = uiState.isConnecting,
            message = loadingMessage(uiState.connectionState),
            modifier = Modifier.fillMaxSize()
        )

        // The dialog shows only while uiState.alert is non-null. Every button and an outside
        // dismiss go through dismissAlert, which is expected to clear it.
        uiState.alert?.let { alert ->
            AlertDialog(
                onDismissRequest = viewModel::dismissAlert,
                confirmButton = {
                    TextButton(onClick = {
                        openSettingsForAlert(context, alert.message)
                        viewModel.dismissAlert()
                    }) {
                        Text(stringResource(R.string.open_settings))
                    }
                },
                dismissButton = {
                    TextButton(onClick = viewModel::dismissAlert) {
                        Text(stringResource(R.string.cancel))
                    }
                },
                title = { Text(stringResource(R.string.fail)) },
                text = { Text(alert.message) }
            )
        }
    }
}

/**
 * Small spinner card shown under the top bar while a manual refresh is in progress.
 */
@Composable
private fun PullRefreshProgressRow() {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Surface(
            shape = RoundedCornerShape(18.dp),
            color = ScanCardBlue.copy(alpha = 0.82f),
            border = BorderStroke(1.dp, ScanCardBorder)
        ) {
            CircularProgressIndicator(
                modifier = Modifier
                    .padding(12.dp)
                    .width(22.dp)
                    .height(22.dp),
                color = Color.White,
                strokeWidth = 2.dp
            )
        }
    }
}

/**
 * The top bar pads by the status bar inset first, so the 68 dp height applies below that inset and
 * the full bar grows with it.
 */
@Composable
private fun ScanTopBar(onBack: () -> Unit) {
    Surface(
        color = ScanTopBlue,
        contentColor = Color.White
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(WindowInsets.statusBars.asPaddingValues())
                .height(68.dp)
                .padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // The back icon is tinted transparent, so the button keeps its tap target and
            // description without a visible arrow.
            IconButton(onClick = onBack, modifier = Modifier.size(54.dp)) {
                Icon(
                    imageVector = Icons.Default.ArrowBackIosNew,
                    contentDescription = stringResource(R.string.back),
                    tint = Color.Transparent
                )
            }
            Box(
                modifier = Modifier.weight(1f),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = stringResource(R.string.scan_title),
                    color = Color.White,
                    fontWeight = FontWeight.Medium,
                    style = TextStyle(fontSize = 24.sp, lineHeight = 30.sp)
                )
            }
            // Same 54 dp width as the back button, so the weighted title box is centered on the
            // full bar width.
            Spacer(modifier = Modifier.size(54.dp))
        }
    }
}

/**
 * Centered card whose text comes from statusText. The caller passes a weighted modifier so the
 * card sits in the space the list would use.
 */
@Composable
private fun EmptyScanState(
    isScanning: Boolean,
    state: BluetoothConnectionState,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier.fillMaxWidth(),
        contentAlignment = Alignment.Center
    ) {
        Surface(
            shape = RoundedCornerShape(26.dp),
            color = ScanCardBlue,
            border = BorderStroke(1.dp, ScanCardBorder)
        ) {
            Text(
                text = statusText(isScanning, state),
                color = Color.White,
                style = TextStyle(fontSize = 20.sp, lineHeight = 26.sp),
                modifier = Modifier.padding(horizontal = 24.dp, vertical = 20.dp)
            )
        }
    }
}

@Composable
internal fun DeviceRow(
    device: BLEDevice,
    enabled: Boolean,
    onClick: () -> Unit
) {
    // Case-insensitive match, so names like "ax-17 pro" also get the highlighted card, the
    // alternate icon and a cyan border.
    val isAxDevice = device.name.contains("AX-17", ignoreCase = true)
    val cardColor = if (isAxDevice) ScanCardHighlight else ScanCardBlue
    val titleColor = Color.White
    val subtitleColor = if (isAxDevice) Color.White.copy(alpha = 0.78f) else ScanMutedText
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = enabled, onClick = onClick),
        shape = RoundedCornerShape(22.dp),
        color = cardColor,
        shadowElevation = 0.dp,
        border = BorderStroke(
            width = 1.dp,
            color = if (isAxDevice) Color(0xFF65D9F0) else ScanCardBorder
        )
    ) {
        Row(
            modifier = Modifier.padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // The drawable is looked up by name: "ecble" for matching devices, "ble" for the rest.
            Image(
                painter = painterResource(id = drawableIdForName(if (isAxDevice) "ecble" else "ble")),
                contentDescription = device.name,
                modifier = Modifier.size(50.dp),
                contentScale = ContentScale.Fit,
                colorFilter = null
            )
            Spacer(modifier = Modifier.width(10.dp))
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp)
            ) {
                Text(
                    device.name,
                    color = titleColor,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = TextStyle(fontSize = 20.sp, lineHeight = 24.sp)
                )
                Text(
                    stringResource(R.string.tap_to_connect),
                    fontWeight = FontWeight.Medium,
                    color = subtitleColor,
                    maxLines = 1,
                    style = TextStyle(fontSize = 12.sp, lineHeight = 15.sp)
                )
            }
            Column(
                verticalArrangement = Arrangement.spacedBy(5.dp),
                horizontalAlignment = Alignment.End
            ) {
                RSSIIconView(
                    rssi = device.rssi,
                    modifier = Modifier.size(30.dp)
                )
                // Shows the raw RSSI beside its icon, e.g. -67 becomes "-67 dBm".
                Text(
                    text = "${device.rssi} dBm",
                    fontWeight = FontWeight.SemiBold,
                    color = Color.White,
                    maxLines = 1,
                    style = TextStyle(fontSize = 15.sp, lineHeight = 19.sp)
                )
            }
        }
    }
}

/**
 * The checks run in order, so an active scan hides any connection state. For example, scanning
 * while Failed still shows the scanning text.
 */
@Composable
private fun statusText(isScanning: Boolean, state: BluetoothConnectionState): String = when {
    isScanning -> stringResource(R.string.scanning)
    // Builds e.g. "<reconnecting> 2/3" for attempt 2; the denominator is MAX_RECONNECT_ATTEMPTS.
    state is BluetoothConnectionState.Reconnecting ->
        "${stringResource(R.string.reconnecting)} ${state.attempt}/${AppConstants.MAX_RECONNECT_ATTEMPTS}"

    state is BluetoothConnectionState.Connecting -> stringResource(R.string.connecting)
    state is BluetoothConnectionState.PoweredOff -> stringResource(R.string.bluetooth_powered_off)
    state is BluetoothConnectionState.Unauthorized -> stringResource(R.string.scan_permission_required)
    // A failure shows the state's own message text, not a localized resource.
    state is BluetoothConnectionState.Failed -> state.errorMessage
    else -> stringResource(R.string.scan_empty)
}

/**
 * Used only for the connecting overlay: any state other than Reconnecting shows the plain
 * connecting text.
 */
@Composable
private fun loadingMessage(state: BluetoothConnectionState): String = when (state) {
    is BluetoothConnectionState.Reconnecting ->
        "${stringResource(R.string.reconnecting)} ${state.attempt}/${AppConstants.MAX_RECONNECT_ATTEMPTS}"

    else -> stringResource(R.string.connecting)
}

// Unwraps context wrappers until the hosting Activity is found.
private fun Context.findActivity(): Activity? {
    var current = this
    // An Activity is itself a ContextWrapper, so it is checked inside the loop before unwrapping
    // further. A context that is not a wrapper ends the search with null.
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}

// Opens the system settings screen that matches the topic of the alert message.
private fun openSettingsForAlert(context: Context, message: String) {
    // Keywords are checked in English (case-insensitive) and in Chinese, in this order. A message
    // that matches several goes to the first match, e.g. "Bluetooth permission denied" opens app
    // details, not Bluetooth settings.
    val intent = when {
        message.contains("Permission", ignoreCase = true) || message.contains("权限") -> {
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
        }

        message.contains("Bluetooth", ignoreCase = true) || message.contains("蓝牙") -> {
            Intent(Settings.ACTION_BLUETOOTH_SETTINGS)
        }

        message.contains("Location", ignoreCase = true) || message.contains("定位") -> {
            Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
        }

        else -> {
            // Unmatched messages fall back to this app's details page, the same target as the
            // permission case.
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
        }
    }
    // NEW_TASK lets the intent start even when the context passed in is not an Activity.
    context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
