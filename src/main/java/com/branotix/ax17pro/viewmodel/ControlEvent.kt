/*
 * One-off event from the control page that asks to navigate to scanning.
 */
package com.branotix.ax17pro.viewmodel

sealed class ControlEvent {
    data object NavigateToScan : ControlEvent()
}
