/*
 * Turns a per-device content type function into one that takes a list index.
 */
package com.branotix.ax17pro.ui.screens

import com.branotix.ax17pro.model.BLEDevice

class ScanItemContentType(
    private val contentType: (BLEDevice) -> Any?,
    private val itemsList: List<BLEDevice>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(itemsList[index])
}
