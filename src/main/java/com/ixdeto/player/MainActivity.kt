/*
 * Single activity that draws edge to edge and hands an activity-scoped view model to the Compose
 * root.
 */
package com.ixdeto.player

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ixdeto.player.ui.LumoRoot

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent { LumoRoot(viewModel()) }
    }
}
