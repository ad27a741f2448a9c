/*
 * Handles scan events collected from a flow: navigating to the control screen runs the given
 * callback, and a permission request launches the system permission prompt with the event's
 * permission list.
 */
package com.branotix.ax17pro.ui.screens

import androidx.activity.compose.ManagedActivityResultLauncher

import com.branotix.ax17pro.viewmodel.ScanEvent

import kotlinx.coroutines.flow.FlowCollector

internal class ScanEventCollector(
    private val onNavigateToControl: () -> Unit,
    private val permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>
) : FlowCollector<ScanEvent> {
    override suspend fun emit(value: ScanEvent) {
        when (value) {
            ScanEvent.NavigateToControl -> onNavigateToControl()
            is ScanEvent.RequestPermissions -> permissionLauncher.launch(value.permissions)
        }
    }
}
