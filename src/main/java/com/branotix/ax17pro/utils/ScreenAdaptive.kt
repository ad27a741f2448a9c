/*
 * Shared spacing and size constants, plus composable checks that read the current configuration to
 * shrink layout on small screens.
 */
package com.branotix.ax17pro.utils

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object ScreenAdaptive {

    val PagePadding = 16.dp
    val CompactPagePadding = 12.dp
    val ItemSpacing = 12.dp
    val SmallSpacing = 8.dp
    val ButtonHeight = 52.dp
    val ToolbarHeight = 56.dp

    @Composable
    fun pagePadding(): Dp {
        // Widths under 360 dp, such as 320, get 12 dp padding; 360 dp and wider get 16 dp.
        return if (LocalConfiguration.current.screenWidthDp < 360) {
            CompactPagePadding
        } else {
            PagePadding
        }
    }

    @Composable
    fun isCompactHeight(): Boolean {
        return LocalConfiguration.current.screenHeightDp < 680
    }
}
