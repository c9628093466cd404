package com.lorsario.cobrosnative1

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Not a test: the README's way to start the app on this machine. MainActivity runs in Robolectric
 * against the backend that -Dcobros.api.url names; the permissions are granted as a person would,
 * the login is made with -Dcobros.user and -Dcobros.password when both are given, and what the
 * screen then shows is saved as target/screenshot.png. Its name keeps it out of the default run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp-xhdpi")
class AppScreenshot {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    private fun waitFor(text: String) = compose.waitUntil(30_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test fun start() {
        shadowOf(compose.activity.application).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA
        )
        compose.onNode(hasText("Permitir y continuar") and hasClickAction()).performClick()
        waitFor("Usuario o correo")
        val user = System.getProperty("cobros.user")
        val password = System.getProperty("cobros.password")
        if (user != null && password != null) {
            compose.onNode(hasText("Usuario o correo") and hasSetTextAction()).performTextInput(user)
            compose.onNode(hasText("Contraseña") and hasSetTextAction()).performTextInput(password)
            compose.onNode(hasText("Iniciar sesión  →") and hasClickAction()).performClick()
            compose.waitUntil(30_000) {
                listOf("Resultados", "Elige dónde cobrar", "❗").any { compose.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() }
            }
        }
        compose.waitForIdle()
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screenshot.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved to ${file.absolutePath}")
    }
}
