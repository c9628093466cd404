/*
 * Defines four composable label lambdas, each a RowScope extension that renders one Text: white
 * asking labels and identical "Abrir Ajustes" labels in a fixed ARGB color, for location and for
 * all permissions.
 */
package com.lorsario.cobrosnative1

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val locationAskLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Permitir",
            color =Color.White
        )
    }

/**
 * Duplicates allPermissionsSettingsLabel exactly, so editing its text or color changes only the
 * location variant.
 */
val locationSettingsLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Abrir Ajustes",
            color = Color(0xFF60A5FA)
        )
    }

val allPermissionsAskLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Permitir y continuar",
            color = Color.White
        )
    }

val allPermissionsSettingsLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Abrir Ajustes",
            color = Color(0xFF60A5FA)
        )
    }
