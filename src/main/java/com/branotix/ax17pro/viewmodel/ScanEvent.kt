/*
 * One-off events from the scan page, either navigation or a permission request.
 */
package com.branotix.ax17pro.viewmodel

sealed class ScanEvent {
    data object NavigateToControl : ScanEvent()
    data class RequestPermissions(val permissions: Array<String>) : ScanEvent() {
        /**
         * Arrays compare by identity, so equality and hashing are overridden to use the permission
         * contents.
         */
        override fun equals(other: Any?): Boolean {
            return other is RequestPermissions && permissions.contentEquals(other.permissions)
        }

        override fun hashCode(): Int {
            return permissions.contentHashCode()
        }
    }
}
