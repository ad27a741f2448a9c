/*
 * Draws a dimmed layer with a white spinner and a centred message over the area the caller's
 * modifier gives it, or draws nothing while isVisible is false. It keeps no state, so showing or
 * hiding it only takes the next recomposition passing a different flag.
 */
package com.branotix.ax17pro.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A veil over the whole screen with a spinner and the message, drawn only while isVisible.
 */
@Composable
fun LoadingOverlay(
    isVisible: Boolean,
    message: String,
    modifier: Modifier = Modifier
) {
    // Returning before any layout means a hidden overlay takes no space and adds no node at all.
    if (!isVisible) return
    Box(
        modifier = modifier.background(Color.Black.copy(alpha = 0.45f)),
        contentAlignment = Alignment.Center
    ) {
        // The 14 dp gap separates the spinner from the message, and the 24 dp padding keeps long,
        // wrapped messages off the edges of the veil.
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(14.dp),
            modifier = Modifier.padding(24.dp)
        ) {
            CircularProgressIndicator(color = Color.White)
            Text(
                text = message,
                color = Color.White,
                textAlign = TextAlign.Center,
                style = TextStyle(fontSize = 18.sp, lineHeight = 24.sp)
            )
        }
    }
}
