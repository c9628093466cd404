/*
 * Draws the sign-in form and, when the view model asks for it, a list for picking a route.
 * LoginScreen collects identifier, password and state from LoginViewModel, sends every edit and
 * click back to it, and builds the status banner and button look from the current LoginState. On
 * entry it resets the view model's state and may start a one-time PIN login. A second effect calls
 * onLoggedIn once state turns into Success. A SelectCobro state swaps the whole form for
 * SelectCobroScreen, whose choice goes to viewModel.selectCobro, and fieldColors gives both text
 * fields the shared mint palette.
 */
package com.lorsario.cobrosnative1.ui.login

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorsario.cobrosnative1.R
import com.lorsario.cobrosnative1.data.remote.CobroSimpleDto

// ─── Paleta ──────────────────────────────────────────────────────────────────

private val C_MINT_500   = Color(0xFF34D399)
private val C_MINT_600   = Color(0xFF10B981)
private val C_MINT_700   = Color(0xFF059669)
/**
 * The card fill is white at 90% opacity, so the page's light gradient shows faintly through the
 * login card.
 */
private val C_GLASS_BG   = Color.White.copy(alpha = 0.90f)
private val C_GLASS_BORDER = Color(0xFFE2E8F0).copy(alpha = 0.85f)
private val C_DARK_TEXT  = Color(0xFF0B1220)
private val C_SOFT_GRAY  = Color(0xFF64748B)
private val C_BORDER_IN  = Color(0xFFCBD5E1)

// Cabecera en gradiente vertical menta
private val HEADER_BRUSH = Brush.verticalGradient(
    colors = listOf(C_MINT_600, C_MINT_500)
)

// ─── Login ────────────────────────────────────────────────────────────────────

@Composable
fun LoginScreen(
    viewModel   : LoginViewModel,
    autoLoginPin : String? = null,
    onAutoLoginConsumed : () -> Unit = {},
    onLoggedIn          : () -> Unit,
    onCreateAccount     : () -> Unit = {},
) {
    // collectAsState() without an initial value is the StateFlow overload, so each of these reads
    // the flow's current value on first composition and recomposes the screen whenever it changes.
    val identifier by viewModel.identifier.collectAsState()
    val password   by viewModel.password.collectAsState()
    val state      by viewModel.state.collectAsState()

    // Keyed on Unit, this block runs once each time LoginScreen enters composition, so a different
    // autoLoginPin passed on a later recomposition is not seen. onAutoLoginConsumed is called
    // first, even when there is no PIN. resetState then runs before loginWithPin, so the PIN
    // attempt starts from a cleared state rather than one left from an earlier session.
    LaunchedEffect(Unit) {
        onAutoLoginConsumed()
        viewModel.resetState()
        // The PIN that came with the start (AUTO_LOGIN_PIN) logs in on its own, once.
        if (!autoLoginPin.isNullOrBlank()) viewModel.loginWithPin(autoLoginPin)
    }
    // Keyed on state, so onLoggedIn fires on each change into Success. Recomposing with an equal
    // Success value does not call it again. The view model's own value is read, so a Success left
    // from before the reset above (after a logout) doesn't log in again.
    LaunchedEffect(state) {
        if (viewModel.state.value is com.lorsario.cobrosnative1.ui.login.LoginState.Success) {
            onLoggedIn()
        }
    }

    // Returning early inside the composable means none of the form below is emitted while a route
    // must be chosen. When the view model leaves SelectCobro, the next recomposition draws the
    // form again.
    if (state is com.lorsario.cobrosnative1.ui.login.LoginState.SelectCobro) {
        // The explicit cast is needed because state is a delegated local property, and Kotlin does
        // not smart-cast delegated properties after an is check.
        val cobros = (state as com.lorsario.cobrosnative1.ui.login.LoginState.SelectCobro).cobros
        SelectCobroScreen(cobros = cobros) { seleccionado ->
            viewModel.selectCobro(seleccionado)
        }
        return
    }

    // One string serves as both the error text and the progress text. For example, Error("x")
    // gives "x", Loading gives "Conectando...", and every other state gives "". The empty string
    // hides the banner at the check further down, and so does an Error whose message is empty.
    val errorMessage = when (state) {
        is com.lorsario.cobrosnative1.ui.login.LoginState.Error -> (state as com.lorsario.cobrosnative1.ui.login.LoginState.Error).message
        com.lorsario.cobrosnative1.ui.login.LoginState.Loading -> "Conectando..."
        else -> ""
    }

    // The full-screen backdrop is a soft vertical gray gradient. The header and card sit on it in
    // a column centered horizontally.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    colors = listOf(Color(0xFFF1F5F9), Color(0xFFF8FAFC))
                )
            )
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Banner de marca (logo, nombre, título y subtítulo)
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(HEADER_BRUSH)
                    .padding(start = 20.dp, end = 20.dp, top = 48.dp, bottom = 28.dp)
            ) {
                // The logo, brand name, title and subtitle are stacked and centered inside the
                // mint header. The header's 48dp top padding leaves room below the status bar
                // area.
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Image(
                        painter = painterResource(id = R.drawable.atlas_logo),
                        contentDescription = "Logo Lumora",
                        modifier = Modifier.size(56.dp)
                    )
                    Spacer(modifier = Modifier.height(12.dp))
                    Text("Lumora", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        "Iniciar sesión",
                        color = Color.White,
                        fontSize = 26.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        "Entra con tu usuario o correo y tu contraseña",
                        color = Color.White.copy(alpha = 0.92f),
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center
                    )
                }
            }

            Spacer(modifier = Modifier.height(24.dp))

            // Padding comes before shadow in this modifier chain, so the 12dp shadow is drawn
            // around the inset card and not across the full screen width.
            Surface(
                shape    = RoundedCornerShape(20.dp),
                color    = C_GLASS_BG,
                border   = BorderStroke(0.6.dp, C_GLASS_BORDER),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .shadow(12.dp, RoundedCornerShape(20.dp))
            ) {
                // spacedBy(14.dp) puts the same gap between every child of the card. This includes
                // the banner, which only takes space when it is shown.
                Column(
                    modifier = Modifier.padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        "Accede a tu negocio",
                        color = C_DARK_TEXT,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        "Solo para Lumora Individual",
                        color = C_SOFT_GRAY,
                        fontSize = 13.sp
                    )

                    // Each keystroke first updates the identifier in the view model and then calls
                    // resetError. This way a previous failure message goes away as soon as the
                    // user starts correcting input.
                    OutlinedTextField(
                        value = identifier,
                        onValueChange = {
                            viewModel.onIdentifierChanged(it)
                            viewModel.resetError()
                        },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Usuario o correo") },
                        placeholder = { Text("Escribe tu usuario o correo") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                        shape = RoundedCornerShape(12.dp),
                        colors = fieldColors()
                    )

                    // PasswordVisualTransformation only masks what is drawn on screen. The plain
                    // text still flows through viewModel.onPasswordChanged and comes back through
                    // the password state.
                    OutlinedTextField(
                        value = password,
                        onValueChange = {
                            viewModel.onPasswordChanged(it)
                            viewModel.resetError()
                        },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Contraseña") },
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        shape = RoundedCornerShape(12.dp),
                        colors = fieldColors()
                    )

                    // The banner only appears for Loading or a non-empty Error. The fill and
                    // border therefore switch between a red tint for Error and a neutral gray that
                    // in practice only Loading reaches.
                    if (errorMessage.isNotEmpty()) {
                        Surface(
                            shape = RoundedCornerShape(10.dp),
                            color = if (state is com.lorsario.cobrosnative1.ui.login.LoginState.Error)
                                Color(0xFFFEF2F2) else Color(0xFFF8FAFC),
                            border = BorderStroke(
                                0.8.dp,
                                if (state is com.lorsario.cobrosnative1.ui.login.LoginState.Error)
                                    Color(0xFFFECACA) else C_BORDER_IN
                            ),
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Row(
                                modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                // The row's content follows the state. Loading shows a small mint
                                // spinner with gray text. Any other case that reaches this point
                                // is an error and shows an exclamation mark with orange-red text.
                                if (state is com.lorsario.cobrosnative1.ui.login.LoginState.Loading) {
                                    CircularProgressIndicator(color = C_MINT_600, modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                                    Text(errorMessage, color = C_SOFT_GRAY, fontSize = 13.sp)
                                } else {
                                    Text("❗", fontSize = 14.sp, color = Color(0xFFD84315))
                                    Text(errorMessage, color = Color(0xFFD84315), fontSize = 13.sp)
                                }
                            }
                        }
                    }

                    // The button is disabled while the state is Loading, so repeated taps cannot
                    // call onLoginClicked again until the view model leaves Loading. The disabled
                    // fill is a half-transparent lighter mint.
                    Button(
                        onClick = { viewModel.onLoginClicked() },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(52.dp),
                        enabled  = state !is com.lorsario.cobrosnative1.ui.login.LoginState.Loading,
                        shape    = RoundedCornerShape(14.dp),
                        colors   = ButtonDefaults.buttonColors(
                            containerColor         = C_MINT_600,
                            disabledContainerColor = C_MINT_500.copy(alpha = 0.5f)
                        )
                    ) {
                        // The button label mirrors the banner: a white spinner with "Conectando…"
                        // while loading, and otherwise the sign-in label with an arrow.
                        if (state is com.lorsario.cobrosnative1.ui.login.LoginState.Loading) {
                            CircularProgressIndicator(color = Color.White, modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                            Spacer(modifier = Modifier.size(8.dp))
                            Text("Conectando…", fontSize = 13.sp)
                        } else {
                            Text("Iniciar sesión  →", fontWeight = FontWeight.Bold, fontSize = 13.sp)
                        }
                    }

                    // This forwards straight to onCreateAccount, which defaults to an empty
                    // lambda. If a caller passes nothing, the button is visible but does nothing.
                    TextButton(
                        modifier = Modifier.fillMaxWidth(),
                        onClick  = onCreateAccount
                    ) {
                        Text("Crear cuenta", color = C_MINT_700)
                    }
                }
            }
        }
    }
}

// ─── Selección de cobro ──────────────────────────────────────────────────────

@Composable
fun SelectCobroScreen(
    cobros: List<CobroSimpleDto>,
    onSelect: (CobroSimpleDto) -> Unit,
) {
    // SelectCobroScreen uses the same backdrop gradient as the login screen, so swapping to it
    // from LoginScreen's early return keeps the same background.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFFF1F5F9), Color(0xFFF8FAFC))))
    ) {
        Column(
            modifier = Modifier.fillMaxSize().padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(modifier = Modifier.height(32.dp))
            Text("Elige dónde cobrar", color = C_DARK_TEXT, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.height(6.dp))
            Text(
                "Selecciona la ruta con la que vas a trabajar",
                color = C_SOFT_GRAY, fontSize = 13.sp, textAlign = TextAlign.Center
            )
            Spacer(modifier = Modifier.height(24.dp))

            // LazyColumn only composes the rows that are visible, so long route lists stay cheap
            // to draw. The 10dp spacing separates the entries.
            LazyColumn(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Each CobroSimpleDto is passed to SelectCobroItem together with the same onSelect
                // callback. No key is given, so rows are identified by position. An empty list
                // shows only the headings, with nothing to tap.
                items(cobros) { cobro ->
                    SelectCobroItem(cobro = cobro, onSelect = onSelect)
                }
            }
        }
    }
}

@Composable
internal fun fieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor        = C_DARK_TEXT,
    unfocusedTextColor      = C_DARK_TEXT,
    cursorColor             = C_MINT_600,
    focusedBorderColor      = C_MINT_600,
    unfocusedBorderColor    = C_BORDER_IN,
    focusedLabelColor       = C_MINT_700,
)
