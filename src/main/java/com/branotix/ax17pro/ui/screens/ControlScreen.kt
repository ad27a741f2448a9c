/*
 * Draws the antenna control screen from one `ControlUiState` snapshot collected off
 * `ControlViewModel`, and sends every tap, press and dismissal back to the view model as method
 * calls. Navigation is driven only by the view model: back presses are forwarded to it, and the
 * screen moves to scanning when it emits `NavigateToScan`. The root `Box` stacks four layers in
 * declaration order: grid background, top bar with scrollable panels, loading overlay, and alert
 * dialog, so each later layer draws over the earlier ones. Flags in the state enable or disable
 * controls, dim the page, and show the overlay or dialog. Two helpers map
 * `BluetoothConnectionState` to text: one for the overlay message and one for the status panel's
 * disconnected line.
 */
package com.branotix.ax17pro.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.branotix.ax17pro.R
import com.branotix.ax17pro.constants.AppConstants
import com.branotix.ax17pro.model.AntennaType
import com.branotix.ax17pro.model.BluetoothConnectionState
import com.branotix.ax17pro.model.DeviceMode
import com.branotix.ax17pro.ui.components.LoadingOverlay
import com.branotix.ax17pro.ui.components.PrimaryButton
import com.branotix.ax17pro.ui.components.RadioButtonCard
import com.branotix.ax17pro.ui.components.drawableIdForName
import com.branotix.ax17pro.viewmodel.ControlCommand
import com.branotix.ax17pro.viewmodel.ControlEvent
import com.branotix.ax17pro.viewmodel.ControlUiState
import com.branotix.ax17pro.viewmodel.ControlViewModel

/**
 * Fixed ARGB palette (alpha byte FF, fully opaque) shared by every composable below; none of these
 * colors change with the system theme.
 */
private val ControlTopBlue = Color(0xFF1E56A6)
private val ControlBgBlue = Color(0xFF214E92)
private val ControlGridBlue = Color(0xFF3F72B4)
private val ControlPanelBlue = Color(0xFF1E3D82)
private val ControlPanelDeep = Color(0xFF183373)
private val ControlButtonBlue = Color(0xFF4D99F1)
private val ControlButtonDisabled = Color(0xFF31477E)
private val ControlText = Color.White
private val ControlGreen = Color(0xFF41D963)

@Composable
fun ControlScreen(
    viewModel: ControlViewModel,
    onNavigateToScan: () -> Unit
) {
    // Every child reads this single state snapshot, so one emission from uiState recomposes the
    // panels, overlay and dialog together.
    val state by viewModel.uiState.collectAsState()
    // The system back gesture and the top bar arrow both call onBackPressed. Neither navigates
    // directly; leaving the screen happens only through the events flow collected below.
    BackHandler { viewModel.onBackPressed() }
    // Keyed on the view model instance: collection starts when the screen enters composition,
    // restarts if a different view model is passed, and is cancelled when the screen leaves
    // composition.
    LaunchedEffect(viewModel) {
        viewModel.events.collect { event ->
            when (event) {
                ControlEvent.NavigateToScan -> onNavigateToScan()
            }
        }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        ControlGridBackground()
        Column(modifier = Modifier.fillMaxSize()) {
            ControlTopBar(onBack = viewModel::onBackPressed)
            // verticalScroll comes before the paddings, so the padding belongs to the scrolled
            // content. The bottom padding is the navigation bar inset plus 16 dp, which lets the
            // last panel scroll clear of the system bar. The 0.56 alpha is visual only; whether
            // controls react still depends on controlsEnabled.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 14.dp)
                    .padding(top = 22.dp)
                    .padding(bottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding() + 16.dp)
                    .alpha(if (state.pageDimmed) 0.56f else 1f),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                DeviceHeroImage()
                // The two selected flags are computed separately, so a tuneMode equal to neither
                // value shows both buttons unselected. Both buttons share a single enabled flag.
                ChoicePanel(
                    title = stringResource(R.string.tune_mode_style),
                    leftLabel = stringResource(R.string.one_key_tu_style),
                    rightLabel = stringResource(R.string.general),
                    leftSelected = state.tuneMode == DeviceMode.ONE_KEY,
                    rightSelected = state.tuneMode == DeviceMode.GENERAL,
                    enabled = state.controlsEnabled,
                    onLeft = { viewModel.selectTuneMode(DeviceMode.ONE_KEY) },
                    onRight = { viewModel.selectTuneMode(DeviceMode.GENERAL) }
                )
                ChoicePanel(
                    title = stringResource(R.string.ant_type_style),
                    leftLabel = stringResource(R.string.atas_120a),
                    rightLabel = stringResource(R.string.sd_330),
                    leftSelected = state.antennaType == AntennaType.ATAS_120A,
                    rightSelected = state.antennaType == AntennaType.SD_330,
                    enabled = state.controlsEnabled,
                    onLeft = { viewModel.selectAntennaType(AntennaType.ATAS_120A) },
                    onRight = { viewModel.selectAntennaType(AntennaType.SD_330) }
                )
                // The method references pass the chosen ControlCommand straight to the view model
                // without any screen-side filtering.
                CommandPanel(
                    state = state,
                    onCommand = viewModel::sendControlCommand,
                    onRepeatStart = viewModel::startRepeating,
                    onRepeatStop = viewModel::stopRepeating
                )
                ConnectionStatusPanel(state = state)
            }
        }

        // The overlay covers the whole screen while initializing, connecting or reconnecting.
        // isInitializing takes precedence for the message. For example, not initializing and
        // Reconnecting with attempt 2 gives the reconnecting text followed by " 2/" and
        // MAX_RECONNECT_ATTEMPTS. The message is computed on every recomposition, even while the
        // overlay is hidden.
        LoadingOverlay(
            isVisible = state.isInitializing ||
                state.connectionState is BluetoothConnectionState.Connecting ||
                state.connectionState is BluetoothConnectionState.Reconnecting,
            message = when {
                state.isInitializing -> stringResource(R.string.initializing)
                else -> connectionStateText(state.connectionState)
            },
            modifier = Modifier.fillMaxSize()
        )

        // The dialog exists only while alert is non-null. Both the OK button and an outside
        // dismissal call dismissAlert, and the dialog goes away only once the view model clears
        // alert.
        state.alert?.let { alert ->
            AlertDialog(
                onDismissRequest = viewModel::dismissAlert,
                confirmButton = {
                    TextButton(onClick = viewModel::dismissAlert) {
                        Text(stringResource(R.string.ok))
                    }
                },
                title = { Text(stringResource(R.string.app_name)) },
                text = {
                    Text(
                        text = alert.message,
                        style = TextStyle(fontSize = 15.sp, lineHeight = 21.sp)
                    )
                }
            )
        }
    }
}

@Composable
private fun ControlGridBackground() {
    // The solid fill is painted first, and the grid lines are drawn over it on a full-size canvas.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(ControlBgBlue)
    ) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            // Lines are spaced every 54 dp, converted to pixels, starting at 0. Because the check
            // uses <=, an edge that falls exactly on a multiple also gets a line. For example, a
            // 1080 px width at density 2 gives a 108 px step and 11 vertical lines at 0, 108, …,
            // 1080. The 1.2 stroke width is in pixels, not dp.
            val gridSize = 54.dp.toPx()
            var x = 0f
            while (x <= size.width) {
                drawLine(
                    color = ControlGridBlue.copy(alpha = 0.24f),
                    start = Offset(x, 0f),
                    end = Offset(x, size.height),
                    strokeWidth = 1.2f
                )
                x += gridSize
            }
            var y = 0f
            while (y <= size.height) {
                drawLine(
                    color = ControlGridBlue.copy(alpha = 0.24f),
                    start = Offset(0f, y),
                    end = Offset(size.width, y),
                    strokeWidth = 1.2f
                )
                y += gridSize
            }
        }
    }
}

@Composable
private fun ControlTopBar(onBack: () -> Unit) {
    Surface(
        color = ControlTopBlue,
        contentColor = ControlText
    ) {
        // The status bar padding is applied before height, so the bar's total height is the status
        // bar inset plus 68 dp of content.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(WindowInsets.statusBars.asPaddingValues())
                .height(68.dp)
                .padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            IconButton(onClick = onBack, modifier = Modifier.size(54.dp)) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back))
            }
            Box(
                modifier = Modifier.weight(1f),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = stringResource(R.string.control_title),
                    color = ControlText,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center,
                    style = TextStyle(fontSize = 24.sp, lineHeight = 30.sp)
                )
            }
            // This spacer matches the 54 dp IconButton on the left, so the weighted title box sits
            // centered across the full width rather than in the space after the icon.
            Spacer(modifier = Modifier.size(54.dp))
        }
    }
}

@Composable
private fun DeviceHeroImage() {
    // aspectRatio fixes the height at width × 206 / 399, so a 399 dp wide image is 206 dp tall.
    // Crop fills that box, trimming whatever overflows, before the rounded clip is applied.
    Image(
        painter = painterResource(drawableIdForName("control_hero")),
        contentDescription = stringResource(R.string.app_name),
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(399f / 206f)
            .clip(RoundedCornerShape(26.dp)),
        contentScale = ContentScale.Crop
    )
}

@Composable
private fun ChoicePanel(
    title: String,
    leftLabel: String,
    rightLabel: String,
    leftSelected: Boolean,
    rightSelected: Boolean,
    enabled: Boolean,
    onLeft: () -> Unit,
    onRight: () -> Unit
) {
    // A titled card holding two equal-width (weight 1f) choice buttons separated by 10 dp.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(28.dp),
        color = ControlPanelBlue,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text(
                text = title,
                color = ControlText,
                fontWeight = FontWeight.Bold,
                style = TextStyle(fontSize = 18.sp, lineHeight = 23.sp)
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
                modifier = Modifier.fillMaxWidth()
            ) {
                StyledRadioButton(
                    label = leftLabel,
                    selected = leftSelected,
                    enabled = enabled,
                    onClick = onLeft,
                    modifier = Modifier.weight(1f)
                )
                StyledRadioButton(
                    label = rightLabel,
                    selected = rightSelected,
                    enabled = enabled,
                    onClick = onRight,
                    modifier = Modifier.weight(1f)
                )
            }
        }
    }
}

@Composable
private fun StyledRadioButton(
    label: String,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The indicator is hidden and both text colors are the same, so selection shows only through
    // fill and border color. Because the unselected fill equals ControlPanelBlue, the panel behind
    // it, an unselected button reads as an outlined shape while a selected one is filled.
    RadioButtonCard(
            text = label,
            selected = selected,
        onClick = onClick,
            modifier = modifier,
            enabled = enabled,
        showIndicator = false,
        selectedContainerColor = ControlButtonBlue,
        containerColor = ControlPanelBlue,
        selectedTextColor = ControlText,
        unselectedTextColor = ControlText,
        selectedBorderColor = Color(0xFF66D9EC),
        unselectedBorderColor = Color(0xFF35529C),
        height = 54.dp,
        textStyle = TextStyle(fontSize = 21.sp, lineHeight = 25.sp)
    )
}

@Composable
private fun CommandPanel(
    state: ControlUiState,
    onCommand: (ControlCommand) -> Unit,
    onRepeatStart: (ControlCommand) -> Unit,
    onRepeatStop: () -> Unit
) {
    // Vertical and horizontal commands are unavailable with the SD-330 antenna.
    val positionControlsEnabled = state.controlsEnabled && state.antennaType != AntennaType.SD_330
    // The title row and both button rows use three weight-1f cells with the same 12 dp spacing, so
    // each title lines up above its column of buttons.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(28.dp),
        color = ControlPanelDeep,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // Because maxLines is 1 in CommandColumnTitle, a long translated title is cut off
            // rather than wrapping, which keeps the three columns level.
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), modifier = Modifier.fillMaxWidth()) {
                CommandColumnTitle(stringResource(R.string.ant_adj), Modifier.weight(1f))
                CommandColumnTitle(stringResource(R.string.position), Modifier.weight(1f))
                CommandColumnTitle(stringResource(R.string.others), Modifier.weight(1f))
            }

            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), modifier = Modifier.fillMaxWidth()) {
                // Only the move buttons get press start and end callbacks, in addition to onClick.
                // Both MOVE_UP and MOVE_DOWN route press end to the same stopRepeating, which
                // takes no command argument.
                ControlActionButton(
                    label = stringResource(R.string.move_up),
                    enabled = state.controlsEnabled,
                    onClick = { onCommand(ControlCommand.MOVE_UP) },
                    emphasized = true,
                    onPressStart = { onRepeatStart(ControlCommand.MOVE_UP) },
                    onPressEnd = onRepeatStop,
                    modifier = Modifier.weight(1f)
                )
                // This uses positionControlsEnabled, so the button is disabled either when
                // controls are off or when the antenna is SD-330.
                ControlActionButton(
                    label = stringResource(R.string.vertical),
                    enabled = positionControlsEnabled,
                    onClick = { onCommand(ControlCommand.VERTICAL) },
                    emphasized = false,
                    modifier = Modifier.weight(1f)
                )
                // TUNE and UV_ANT follow only controlsEnabled; the antenna type never disables
                // them.
                ControlActionButton(
                    label = stringResource(R.string.tune),
                    enabled = state.controlsEnabled,
                    onClick = { onCommand(ControlCommand.TUNE) },
                    emphasized = false,
                    modifier = Modifier.weight(1f)
                )
            }

            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), modifier = Modifier.fillMaxWidth()) {
                ControlActionButton(
                    label = stringResource(R.string.move_dn),
                    enabled = state.controlsEnabled,
                    onClick = { onCommand(ControlCommand.MOVE_DOWN) },
                    emphasized = true,
                    onPressStart = { onRepeatStart(ControlCommand.MOVE_DOWN) },
                    onPressEnd = onRepeatStop,
                    modifier = Modifier.weight(1f)
                )
                // This mirrors VERTICAL in the row above and is gated by the same
                // positionControlsEnabled flag.
                ControlActionButton(
                    label = stringResource(R.string.horizontal),
                    enabled = positionControlsEnabled,
                    onClick = { onCommand(ControlCommand.HORIZONTAL) },
                    emphasized = false,
                    modifier = Modifier.weight(1f)
                )
                ControlActionButton(
                    label = stringResource(R.string.uv_ant),
                    enabled = state.controlsEnabled,
                    onClick = { onCommand(ControlCommand.UV_ANT) },
                    emphasized = false,
                    modifier = Modifier.weight(1f)
                )
            }
        }
    }
}

@Composable
private fun CommandColumnTitle(
    title: String,
    modifier: Modifier = Modifier
) {
    Text(
        text = title,
        modifier = modifier,
        color = ControlText,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
        maxLines = 1,
        style = TextStyle(fontSize = 18.sp, lineHeight = 23.sp)
    )
}

@Composable
private fun ControlActionButton(
    label: String,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    emphasized: Boolean = false,
    onPressStart: (() -> Unit)? = null,
    onPressEnd: (() -> Unit)? = null
) {
    // Height and minHeight are both 56 dp, and with maxLines 1 and softWrap false, a long label
    // cannot grow the button. Every command button shares this one look; only emphasized, enabled
    // and the callbacks differ between them.
    PrimaryButton(
        text = label,
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        emphasized = emphasized,
        onPressStart = onPressStart,
        onPressEnd = onPressEnd,
        buttonColor = ControlButtonBlue,
        contentColor = ControlText,
        disabledColor = ControlButtonDisabled,
        disabledContentColor = Color(0xFF9AAFE0),
        cornerRadius = 16.dp,
        buttonHeight = 56.dp,
        minHeight = 56.dp,
        textStyle = TextStyle(fontSize = 17.sp, lineHeight = 21.sp),
        fontWeight = FontWeight.Medium,
        maxLines = 1,
        softWrap = false,
        horizontalPadding = 8.dp,
        verticalPadding = 8.dp
    )
}

@Composable
private fun ConnectionStatusPanel(state: ControlUiState) {
    // Only Connected counts as connected. Connecting and Reconnecting both take the disconnected
    // branch below.
    val isConnected = state.connectionState is BluetoothConnectionState.Connected
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(26.dp),
        color = ControlPanelBlue,
        border = BorderStroke(1.dp, Color.White.copy(alpha = 0.05f)),
        tonalElevation = 0.dp,
        shadowElevation = 0.dp
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 20.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The animation runs only when isConnected flips. Changes within the disconnected
            // text, such as a new reconnect attempt number, update in place without a transition.
            AnimatedContent(targetState = isConnected, label = "connectionStatus") { connected ->
                val statusText =
                    if (connected) stringResource(R.string.ble_connected_style)
                    else statusLineForDisconnected(state.connectionState)
                // The connected and disconnected lines use separate colors, chosen from the same
                // boolean that picks the text.
                val statusColor = if (connected) ControlGreen else Color(0xFFFFB8B0)
                Text(
                    text = statusText,
                    color = statusColor,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    style = TextStyle(fontSize = 25.sp, lineHeight = 32.sp)
                )
            }

            // The line is shown only when lastCommand is non-null. Its value is inserted into the
            // last_command_format string resource as the format argument.
            state.lastCommand?.let { command ->
                Text(
                    text = stringResource(R.string.last_command_format, command),
                    color = ControlText.copy(alpha = 0.75f),
                    textAlign = TextAlign.Center,
                    style = TextStyle(fontSize = 13.sp, lineHeight = 18.sp)
                )
            }
        }
    }
}

@Composable
private fun statusLineForDisconnected(state: BluetoothConnectionState): String {
    // The total is MAX_RECONNECT_ATTEMPTS. An attempt above it still prints as-is, e.g. "4/3".
    // Any state not listed, including Idle, Scanning, Connecting and Connected, falls to the
    // generic disconnected line.
    return when (state) {
        is BluetoothConnectionState.Reconnecting -> stringResource(R.string.reconnecting) + " ${state.attempt}/${AppConstants.MAX_RECONNECT_ATTEMPTS}"
        is BluetoothConnectionState.Failed -> state.errorMessage
        // These three object states each map to a fixed resource. Unauthorized reuses the scan
        // permission message rather than having its own text.
        BluetoothConnectionState.Timeout -> stringResource(R.string.connection_timeout)
        BluetoothConnectionState.PoweredOff -> stringResource(R.string.bluetooth_powered_off)
        BluetoothConnectionState.Unauthorized -> stringResource(R.string.scan_permission_required)
        else -> stringResource(R.string.ble_disconnected_style)
    }
}

/**
 * This is the overlay message. It is exhaustive, with no else branch, so adding a new
 * BluetoothConnectionState subtype fails to compile here until it is mapped.
 * statusLineForDisconnected, by contrast, silently gives a new state the generic line.
 */
@Composable
private fun connectionStateText(state: BluetoothConnectionState): String {
    return when (state) {
        // Idle and Disconnected share the same disconnected text. Only Connecting and
        // Reconnecting, plus the initializing case, ever make the overlay visible.
        BluetoothConnectionState.Idle -> stringResource(R.string.disconnected)
        BluetoothConnectionState.Scanning -> stringResource(R.string.scanning)
        BluetoothConnectionState.Connecting -> stringResource(R.string.connecting)
        BluetoothConnectionState.Connected -> stringResource(R.string.connected)
        is BluetoothConnectionState.Reconnecting -> stringResource(R.string.reconnecting) + " ${state.attempt}/${AppConstants.MAX_RECONNECT_ATTEMPTS}"
        BluetoothConnectionState.Disconnected -> stringResource(R.string.disconnected)
        BluetoothConnectionState.Unauthorized -> stringResource(R.string.scan_permission_required)
        BluetoothConnectionState.PoweredOff -> stringResource(R.string.bluetooth_powered_off)
        BluetoothConnectionState.Timeout -> stringResource(R.string.connection_timeout)
        is BluetoothConnectionState.Failed -> state.errorMessage
    }
}
