/*
 * Key function that ignores its argument and always returns null.
 */
package com.branotix.ax17pro.ui.screens

object ScanNullItemKey : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
