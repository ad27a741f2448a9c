package com.branotix.ax17pro.viewmodel

/** 控制页向蓝牙写入的短命令。 */
enum class ControlCommand(val wireCommand: String) {
    /**
     * The wireCommand string, not the entry name, is what gets written to the device.
     */
    MOVE_UP("XW+S+"),
    MOVE_DOWN("XW+S-"),
    HORIZONTAL("XW+DN"),
    VERTICAL("XW+UP"),
    TUNE("XW+TE"),
    UV_ANT("XW+UV")
}
