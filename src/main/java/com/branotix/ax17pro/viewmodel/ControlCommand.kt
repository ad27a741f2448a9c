/*
 * Maps each control-page action to the command string written over Bluetooth, with each value
 * taken from AppConstants.
 */
package com.branotix.ax17pro.viewmodel

import com.branotix.ax17pro.constants.AppConstants

/** 控制页向蓝牙写入的短命令。 */
enum class ControlCommand(val wireCommand: String) {
    MOVE_UP(AppConstants.COMMAND_MOVE_UP),
    MOVE_DOWN(AppConstants.COMMAND_MOVE_DOWN),
    HORIZONTAL(AppConstants.COMMAND_HORIZONTAL),
    VERTICAL(AppConstants.COMMAND_VERTICAL),
    TUNE(AppConstants.COMMAND_TUNE),
    UV_ANT(AppConstants.COMMAND_UV_ANT)
}
