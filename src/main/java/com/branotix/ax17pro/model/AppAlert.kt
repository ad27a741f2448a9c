/*
 * Pairs a message with a flag that marks it an error by default.
 */
package com.branotix.ax17pro.model

data class AppAlert(
    val message: String,
    val isError: Boolean = true,
)
