/*
 * Cleanup result for a disposable effect: when the effect leaves composition, it unregisters the
 * lifecycle observer from its owner and stops the scan.
 */
package com.branotix.ax17pro.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import com.branotix.ax17pro.viewmodel.ScanViewModel

class ScanLifecycleDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val viewModel: ScanViewModel
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
        viewModel.stopScan()
    }
}
