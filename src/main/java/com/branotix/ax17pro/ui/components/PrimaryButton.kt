/*
 * Draws a rounded label box whose colours follow enabled, with all gestures coming from one
 * pointerInput detector: a tap runs onClick, and when onPressStart is given, a long press runs it
 * and the release then runs onPressEnd. Callbacks are read through rememberUpdatedState, so the
 * detector still reaches the caller's latest lambdas. It restarts only when enabled or the
 * presence of onPressStart changes. Semantics merge the text into one button node, marked disabled
 * when enabled is false.
 */
package com.branotix.ax17pro.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * A tap calls onClick once. With onPressStart given, holding the button past the long-press
 * timeout calls onPressStart instead, and releasing it then calls onPressEnd; such a hold is not
 * also a tap.
 */
@Composable
fun PrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier,
    enabled: Boolean,
    emphasized: Boolean,
    onPressStart: (() -> Unit)?,
    onPressEnd: (() -> Unit)?,
    buttonColor: Color,
    contentColor: Color,
    disabledColor: Color,
    disabledContentColor: Color,
    cornerRadius: Dp,
    buttonHeight: Dp,
    minHeight: Dp,
    textStyle: TextStyle,
    fontWeight: FontWeight,
    maxLines: Int,
    softWrap: Boolean,
    horizontalPadding: Dp,
    verticalPadding: Dp
) {
    // Without these, the gesture coroutine would keep calling the lambdas from the composition
    // that started it, because recomposing with new lambdas does not restart it.
    val currentOnClick by rememberUpdatedState(onClick)
    val currentOnPressStart by rememberUpdatedState(onPressStart)
    val currentOnPressEnd by rememberUpdatedState(onPressEnd)
    val shape = RoundedCornerShape(cornerRadius)
    val emphasis = if (emphasized) Modifier.border(2.dp, contentColor.copy(alpha = 0.6f), shape) else Modifier
    // heightIn comes before height, so the minimum wins over a smaller buttonHeight: with
    // minHeight 48 dp and buttonHeight 40 dp the box measures 48 dp, while a buttonHeight at or
    // above the minimum is used as given.
    Box(
        modifier = modifier
            .heightIn(min = minHeight)
            .height(buttonHeight)
            .clip(shape)
            .background(if (enabled) buttonColor else disabledColor)
            .then(emphasis)
            .semantics(mergeDescendants = true) {
                role = Role.Button
                if (!enabled) disabled()
            }
            .pointerInput(enabled, onPressStart != null) {
                // A disabled button installs no detector, so presses do nothing; the keys restart
                // this block when enabled flips.
                if (!enabled) return@pointerInput
                var holding = false
                detectTapGestures(
                    onPress = {
                        try {
                            // Suspends until release or cancellation, and the finally block runs
                            // on both, so onPressEnd follows a hold even when the gesture is
                            // cancelled.
                            tryAwaitRelease()
                        } finally {
                            // Only a press that reached the long-press callback ends with
                            // onPressEnd; a plain tap never calls it.
                            if (holding) {
                                holding = false
                                currentOnPressEnd?.invoke()
                            }
                        }
                    },
                    onLongPress = if (onPressStart == null) null else { _ ->
                        holding = true
                        currentOnPressStart?.invoke()
                    },
                    onTap = { currentOnClick() }
                )
            }
            .padding(horizontal = horizontalPadding, vertical = verticalPadding),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = if (enabled) contentColor else disabledContentColor,
            style = textStyle,
            fontWeight = fontWeight,
            textAlign = TextAlign.Center,
            maxLines = maxLines,
            softWrap = softWrap
        )
    }
}
