/*
 * Hosts the app's two screens, starting on scan and moving to control and back through callbacks
 * each screen invokes; both view models are built from the one repository passed in.
 */
package com.branotix.ax17pro.ui.navigation

import android.app.Application
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.branotix.ax17pro.bluetooth.BluetoothRepository
import com.branotix.ax17pro.ui.screens.ControlScreen
import com.branotix.ax17pro.ui.screens.ScanScreen
import com.branotix.ax17pro.viewmodel.ControlViewModel
import com.branotix.ax17pro.viewmodel.ScanViewModel

@Composable
fun AppNavGraph(repository: BluetoothRepository) {
    val navController = rememberNavController()
    // The factories get the application context, so no activity reference reaches view models that
    // survive configuration changes.
    val app = LocalContext.current.applicationContext as Application
    NavHost(navController = navController, startDestination = Routes.Scan) {
        composable(Routes.Scan) {
            // Inside a destination, viewModel() is scoped to that back stack entry, so one
            // instance is reused across recompositions until the entry is popped.
            val vm: ScanViewModel = viewModel(factory = ScanViewModel.factory(repository, app))
            // launchSingleTop stops repeated taps from stacking several control entries on top of
            // each other.
            ScanScreen(
                viewModel = vm,
                onNavigateToControl = {
                    navController.navigate(Routes.Control) { launchSingleTop = true }
                },
            )
        }
        composable(Routes.Control) {
            val vm: ControlViewModel = viewModel(factory = ControlViewModel.factory(repository, app))
            ControlScreen(
                viewModel = vm,
                onNavigateToScan = {
                    // Return to the existing scan entry, or open it if it is no longer on the back stack
                    if (!navController.popBackStack(Routes.Scan, inclusive = false)) {
                        navController.navigate(Routes.Scan) { launchSingleTop = true }
                    }
                },
            )
        }
    }
}
