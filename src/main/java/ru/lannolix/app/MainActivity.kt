/*
 * Hosts the Compose UI: draws edge to edge with dark-icon system bars, then renders LannolixApp
 * inside LannolixTheme.
 */
package ru.lannolix.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.core.view.WindowInsetsControllerCompat

class MainActivity : ComponentActivity() {
    /**
     * viewModels keeps the same model across configuration changes such as rotation.
     */
    private val model: LannolixViewModel by viewModels()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(); WindowInsetsControllerCompat(window, window.decorView).apply { isAppearanceLightStatusBars = true; isAppearanceLightNavigationBars = true }
        setContent { LannolixTheme { LannolixApp(model) } }
    }
}
