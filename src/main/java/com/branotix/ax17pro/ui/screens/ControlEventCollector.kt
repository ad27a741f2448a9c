/*
 * Receives control events from a flow and reacts to each one; a navigate-to-scan event runs the
 * callback given at construction.
 */
package com.branotix.ax17pro.ui.screens

import com.branotix.ax17pro.viewmodel.ControlEvent

import kotlinx.coroutines.flow.FlowCollector

internal class ControlEventCollector(
    private val onNavigateToScan: () -> Unit
) : FlowCollector<ControlEvent> {
    override suspend fun emit(value: ControlEvent) {
        when (value) {
            ControlEvent.NavigateToScan -> onNavigateToScan()
        }
    }
}
