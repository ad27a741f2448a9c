/*
 * Turns a per-device key function into one that takes a list index.
 */
package com.branotix.ax17pro.ui.screens

import com.branotix.ax17pro.model.BLEDevice

class ScanItemKey(
    private val key: (BLEDevice) -> Any,
    private val itemsList: List<BLEDevice>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(itemsList[index])
}
