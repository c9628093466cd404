package com.lorsario.cobrosnative1

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.lorsario.cobrosnative1.data.local.AppDatabase

/**
 * Contenido raíz de la actividad dentro de un Surface a pantalla completa.
 */
class OnCreateContent(private val activity: MainActivity, private val database: AppDatabase) {
    @Composable
    fun Content() {
        Surface(modifier = Modifier.fillMaxSize()) {
            // Activity and database are passed straight through; this class keeps no state of its
            // own.
            MainContent(activity, database)
        }
    }
}
