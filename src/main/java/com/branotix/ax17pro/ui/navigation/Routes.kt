/*
 * Route names shared by the NavHost destinations and every navigate call.
 */
package com.branotix.ax17pro.ui.navigation

internal object Routes {
    const val Scan = "scan"
    const val Control = "control"
}
