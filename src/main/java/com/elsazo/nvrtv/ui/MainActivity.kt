/*
 * Activity that, on creation, sets Compose content with NvrTVApp wrapped in NvrTVTheme, so the
 * whole UI tree below inherits that color scheme.
 */
package com.elsazo.nvrtv.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.elsazo.nvrtv.theme.NvrTVTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            NvrTVTheme {
                NvrTVApp()
            }
        }
    }
}
