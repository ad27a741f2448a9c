package com.branotix.ax17pro.ui.components

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource

/**
 * Signal strength as one of five levels: s5 from -55 dBm up, then one level less per 10 dB, s1
 * below -85 dBm.
 */
@Composable
fun RSSIIconView(rssi: Int, modifier: Modifier = Modifier) {
    val level = when {
        rssi >= -55 -> "s5"
        rssi >= -65 -> "s4"
        rssi >= -75 -> "s3"
        rssi >= -85 -> "s2"
        else -> "s1"
    }
    Image(
        painter = painterResource(id = drawableIdForName(level)),
        contentDescription = null,
        modifier = modifier
    )
}
