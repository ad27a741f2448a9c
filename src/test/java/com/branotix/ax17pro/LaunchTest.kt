/*
 * Starts MainActivity directly and checks that its first screen shows the scan title, read from
 * the string resource so the check follows that text.
 */
package com.branotix.ax17pro

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun opensOnTheScanScreen() {
        rule.onNodeWithText(rule.activity.getString(R.string.scan_title)).assertIsDisplayed()
    }
}
