/*
 * Hosts the Compose UI. It draws edge to edge under the app theme and passes the navigation graph
 * the repository that the application owns.
 */
package com.branotix.ax17pro

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.branotix.ax17pro.ui.navigation.AppNavGraph
import com.branotix.ax17pro.ui.theme.AX17ProTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Because it comes from the Application, the repository outlives activity recreation such
        // as rotation.
        val repository = (application as AX17ProApp).bluetoothRepository
        setContent {
            AX17ProTheme {
                AppNavGraph(repository = repository)
            }
        }
    }
}
