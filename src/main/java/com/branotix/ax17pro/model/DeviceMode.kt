/*
 * Lists the two device modes a Mode packet can carry.
 */
package com.branotix.ax17pro.model

enum class DeviceMode {
    ONE_KEY,
    GENERAL
}
