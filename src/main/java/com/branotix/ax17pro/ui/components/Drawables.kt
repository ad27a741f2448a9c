package com.branotix.ax17pro.ui.components

import androidx.annotation.DrawableRes
import com.branotix.ax17pro.R

/**
 * The R.drawable id of a drawable the screens name, such as "ble" or "s3".
 */
@DrawableRes
fun drawableIdForName(name: String): Int = when (name) {
    "ble" -> R.drawable.ble
    "ecble" -> R.drawable.ecble
    "control_hero" -> R.drawable.control_hero
    "s1" -> R.drawable.s1
    "s2" -> R.drawable.s2
    "s3" -> R.drawable.s3
    "s4" -> R.drawable.s4
    "s5" -> R.drawable.s5
    else -> throw IllegalArgumentException("No drawable named $name")
}
