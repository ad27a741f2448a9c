/*
 * Shows one selectable option as an outlined card whose border and fill colors animate toward
 * selected or unselected targets, with an optional hand-drawn radio circle and a one-line label.
 * The card holds no selection state: the caller passes selected and changes it in onClick, and
 * each recomposition retargets both color animations. The animated border color is shared by the
 * card stroke and the indicator drawing, so they change together. When disabled, the whole card is
 * dimmed and clicks are ignored.
 */
package com.branotix.ax17pro.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Selectable outlined card with a thin animated border and a Canvas-drawn radio indicator.
 */
@Composable
fun RadioButtonCard(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    showIndicator: Boolean = true,
    selectedContainerColor: Color =
        MaterialTheme.colorScheme.primary.copy(alpha = 0.10f),
    containerColor: Color = MaterialTheme.colorScheme.surface,
    selectedTextColor: Color = MaterialTheme.colorScheme.onSurface,
    unselectedTextColor: Color = MaterialTheme.colorScheme.onSurface,

    /* ======= selected/unselected border colors ======= */
    selectedBorderColor: Color = MaterialTheme.colorScheme.primary,
    unselectedBorderColor: Color = MaterialTheme.colorScheme.outline,

    cornerRadius: Dp = 8.dp,
    height: Dp = 52.dp,
    textStyle: TextStyle = MaterialTheme.typography.titleMedium
) {

    // When selected flips, the color moves from its current value toward the new target, so a
    // quick double toggle reverses from the in-between color instead of jumping.
    val animatedBorder by animateColorAsState(
        targetValue =
            if (selected) selectedBorderColor
            else unselectedBorderColor,             // Custom unselected border color

        label = "radioBorder"
    )

    // With the defaults, the selected fill is primary at 10% alpha, and the unselected fill is the
    // plain surface color.
    val animatedContainer by animateColorAsState(
        targetValue =
            if (selected) selectedContainerColor else containerColor,
        label = "radioContainer"
    )

    // The text color switches at once, without the animation the border and fill get.
    val textColor =
        if (selected) selectedTextColor else unselectedTextColor

    // alpha comes before selectable, so a disabled card is drawn at 45% opacity as a whole, border
    // and indicator included, and selectable with enabled false drops clicks.
    val cardModifier = modifier
        .alpha(if (enabled) 1f else 0.45f)
        .selectable(selected = selected, enabled = enabled, onClick = onClick)

    // One shape value gives the card's outline and fill the same cornerRadius.
    val shape = RoundedCornerShape(cornerRadius)

    // Only the container color is set here, and the other card colors keep their outlined-card
    // defaults.
    val cardColors = CardDefaults.outlinedCardColors(

        containerColor = animatedContainer
    )

    // The stroke stays 1dp wide whatever cornerRadius or height is passed.
    val cardBorder = BorderStroke(
        width = 1.dp,
        color = animatedBorder              // Uses custom animated border
    )

    // The card itself has no click handler. Taps reach onClick only through selectable in
    // cardModifier, so the whole card surface is the touch target.
    OutlinedCard(

        modifier = cardModifier,
        shape = shape,
        colors = cardColors,
        border = cardBorder

    ) {

        // With the indicator, content starts at the left edge. Without it, the label is centered
        // on the card, because this arrangement places the text.
        Row(

            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement =
                if (showIndicator) Arrangement.Start else Arrangement.Center,

            modifier = Modifier
                .fillMaxWidth()
                .height(height)

        ) {

            // With the indicator, the 14dp inset, 18dp circle and 10dp gap put the label 42dp from
            // the left edge.
            if (showIndicator) {

                Spacer(Modifier.width(14.dp))

                Box(
                    modifier = Modifier.size(18.dp),
                    contentAlignment = Alignment.Center
                ) {

                    // Both indicator circles take the same animated color as the card border, so
                    // the indicator fades in step with it. On the 18dp canvas the outer radius is
                    // 9dp and the selected dot's radius is size / 4, which is 4.5dp.
                    // Drawn offscreen, so the cleared circle punches the ring's hole into this
                    // canvas alone.
                    Canvas(
                        modifier = Modifier.size(18.dp)
                            .graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen),
                        onDraw = {

                            drawCircle(

                                color = animatedBorder,     // matches border color

                                radius = size.minDimension / 2f
                            )

                            drawCircle(
                                color = Color.Transparent,
                                radius = size.minDimension / 2f - 3.dp.toPx(),
                                blendMode = BlendMode.Clear
                            )

                            if (selected) {
                                // The dot is drawn after the Clear pass, so it lands inside the
                                // hole. The hole's radius is 9dp minus 3dp, which is 6dp, so the
                                // 4.5dp dot leaves a 1.5dp empty gap inside the ring.
                                drawCircle(
                                    color = animatedBorder, // matches border color
                                    radius = size.minDimension / 4f
                                )
                            }
                        }
                    )
                }

                Spacer(Modifier.width(10.dp))
            }

            // FontWeight.SemiBold overrides whatever weight textStyle carries. With maxLines = 1,
            // a long label stays on one line.
            Text(
                text = text,
                style = textStyle,
                color = textColor,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                maxLines = 1
            )
        }
    }
}
