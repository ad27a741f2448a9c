/*
 * Lists the two antenna types an Antenna packet can carry.
 */
package com.branotix.ax17pro.model

enum class AntennaType {
    ATAS_120A,
    SD_330
}
