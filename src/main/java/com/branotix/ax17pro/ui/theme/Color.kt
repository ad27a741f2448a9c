/*
 * Fixed ARGB color constants that the theme's light and dark color schemes draw on for primary,
 * surface, panel and other roles.
 */
package com.branotix.ax17pro.ui.theme

import androidx.compose.ui.graphics.Color

val AxPrimary = Color(0xFF255C7A)
val AxPrimaryDark = Color(0xFF98CBE3)
val AxSecondary = Color(0xFF47636F)
val AxAccent = Color(0xFF4D7C58)
val AxWarning = Color(0xFFA45E1C)
val AxError = Color(0xFFB3261E)
val AxSurface = Color(0xFFF7F9FA)
val AxSurfaceDark = Color(0xFF101416)
val AxPanel = Color(0xFFFFFFFF)
val AxPanelDark = Color(0xFF1A2023)
