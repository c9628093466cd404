/*
 * Builds the sign-up screen. Field values live in rememberSaveable states here and are handed to
 * RegisterFormContent along with the view model's state. The country picker stores only the chosen
 * name, and the currency is looked up from registerCountries. The view model's state drives
 * loading and errors, and reaching RegisterState.Success calls onRegisterSuccess.
 */
package com.lorsario.cobrosnative1.ui.register

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorsario.cobrosnative1.ui.login.fieldColors

/**
 * The two ends of the header gradient; being internal, they are visible to other files of the
 * module.
 */
internal val C_MINT_500 = Color(0xFF34D399)
internal val C_MINT_600 = Color(0xFF10B981)

/** The countries offered at sign-up; the account's currency follows the one chosen. */
private val registerCountries = listOf(
    CountryOption("Colombia", "COP"),
    CountryOption("México", "MXN"),
    CountryOption("República Dominicana", "DOP"),
    CountryOption("Perú", "PEN"),
    CountryOption("Chile", "CLP"),
    CountryOption("Argentina", "ARS"),
    CountryOption("Ecuador", "USD"),
    CountryOption("Guatemala", "GTQ"),
    CountryOption("Honduras", "HNL"),
    CountryOption("Paraguay", "PYG"),
    CountryOption("Brasil", "BRL"),
    CountryOption("Estados Unidos", "USD"),
)

/**
 * Collects the view model's state, keeps the raw field values across configuration changes, and
 * passes both, with the submit and error-reset callbacks, into the form card.
 */
@Composable
fun RegisterScreen(
    viewModel: RegisterViewModel,
    onRegisterSuccess: () -> Unit,
    onGoToLogin: () -> Unit,
) {
    val state by viewModel.state.collectAsState()
    val nombre = rememberSaveable { mutableStateOf("") }
    val email = rememberSaveable { mutableStateOf("") }
    val password = rememberSaveable { mutableStateOf("") }
    val telefono = rememberSaveable { mutableStateOf("") }
    val countryExpanded = rememberSaveable { mutableStateOf(false) }
    // Stores the name rather than the option. A String survives rememberSaveable, and names are
    // unique where currencies are not: Ecuador and Estados Unidos both use USD.
    val selectedCountryName = rememberSaveable { mutableStateOf(registerCountries.first().name) }
    // Looks the name up on every recomposition; an unknown name falls back to the first entry,
    // Colombia, so selectedCountry is never null.
    val selectedCountry = registerCountries.firstOrNull { it.name == selectedCountryName.value } ?: registerCountries.first()

    // Keyed on state, so onRegisterSuccess runs each time the effect restarts with a Success
    // state.
    LaunchedEffect(state) {
        if (state is RegisterState.Success) onRegisterSuccess()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFF8FAFC))
            .verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Brush.verticalGradient(listOf(C_MINT_600, C_MINT_500)))
                .padding(start = 20.dp, end = 20.dp, top = 48.dp, bottom = 28.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("Crear cuenta", color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            Text("Tu negocio de cobros en minutos", color = Color.White.copy(alpha = 0.92f), fontSize = 14.sp)
        }
        Surface(
            shape = RoundedCornerShape(20.dp),
            color = Color.White.copy(alpha = 0.90f),
            border = BorderStroke(0.6.dp, Color(0xFFE2E8F0)),
            modifier = Modifier.fillMaxWidth().padding(16.dp)
        ) {
            // moneda is taken from the selected country here, so the form receives the currency
            // that matches the country it shows.
            RegisterFormContent(
                loading = state is RegisterState.Loading,
                nombre = nombre,
                onDismissError = viewModel::resetError,
                email = email,
                password = password,
                telefono = telefono,
                countryExpanded = countryExpanded,
                moneda = selectedCountry.currency,
                state = state,
                onSubmit = viewModel::register,
                selectedCountry = selectedCountry,
                selectedCountryName = selectedCountryName,
            )
        }
        TextButton(onClick = onGoToLogin) {
            Text("Ya tengo cuenta: iniciar sesión", color = Color(0xFF059669))
        }
    }
}

@Composable
fun FieldLabel(text: String) {
    Text(text, color = Color(0xFF0B1220), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
}

/**
 * Must be called inside an ExposedDropdownMenuBox, whose scope supplies menuAnchor and
 * ExposedDropdownMenu. This function never sets countryExpanded to true; it only closes the menu
 * and records choices.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ExposedDropdownMenuBoxScope.RegisterCountrySelector(
    loading: Boolean,
    countryExpanded: MutableState<Boolean>,
    selectedCountryName: MutableState<String>,
    onDismissError: () -> Unit,
) {
    // Read-only with a no-op onValueChange, so the text changes only through selectedCountryName.
    // It is disabled while loading, so the country cannot change mid-request.
    OutlinedTextField(
        value = selectedCountryName.value,
        onValueChange = { },
        readOnly = true,
        enabled = !loading,
        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = countryExpanded.value) },
        modifier = Modifier.menuAnchor(MenuAnchorType.PrimaryNotEditable).fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = fieldColors()
    )
    // Tapping outside closes the menu without changing the selection.
    ExposedDropdownMenu(
        expanded = countryExpanded.value,
        onDismissRequest = { countryExpanded.value = false }
    ) {
        // Choosing a country stores its name, closes the menu and clears any shown error through
        // onDismissError.
        registerCountries.forEach { country ->
            DropdownMenuItem(
                text = { Text("${country.name} (${country.currency})") },
                onClick = {
                    selectedCountryName.value = country.name
                    countryExpanded.value = false
                    onDismissError()
                }
            )
        }
    }
}
