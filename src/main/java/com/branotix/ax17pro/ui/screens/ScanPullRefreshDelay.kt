/*
 * Suspends for 1,200 ms, then hides the pull-to-refresh indicator by clearing the shared flag.
 */
package com.branotix.ax17pro.ui.screens

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

internal suspend fun hideIndicatorAfterDelay(showPullRefreshIndicator: MutableState<Boolean>) {
    delay(1_200)
    showPullRefreshIndicator.value = false
}
