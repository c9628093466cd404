/*
 * Renders the account registration form, made of four editable text fields, a country dropdown, a
 * read-only currency field, an optional error banner and a submit button. Field text lives in
 * MutableState holders owned by the caller, so every edit writes straight into caller state and
 * also calls onDismissError. The loading flag disables the inputs, the dropdown toggle and the
 * button, and it changes the button label. On click, the current field values,
 * selectedCountry.name and moneda are handed to onSubmit.
 */
package com.lorsario.cobrosnative1.ui.register

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.lorsario.cobrosnative1.ui.login.fieldColors

/**
 * The OptIn is required because ExposedDropdownMenuBox is an experimental Material3 API. The
 * composable keeps no state of its own and renders only from its parameters.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun RegisterFormContent(
    loading: Boolean,
    nombre: MutableState<String>,
    onDismissError: () -> Unit,
    email: MutableState<String>,
    password: MutableState<String>,
    telefono: MutableState<String>,
    countryExpanded: MutableState<Boolean>,
    moneda: String,
    state: RegisterState,
    onSubmit: (nombre: String, email: String, password: String, telefono: String, pais: String, moneda: String) -> Unit,
    selectedCountry: CountryOption,
    selectedCountryName: MutableState<String>,
) {
    // The 14dp spacing separates every child, including each label from its own field.
    Column(
        modifier = Modifier.padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        FieldLabel("Nombre completo")
        // Writing the new text and calling onDismissError in the same handler lets the caller
        // clear a shown error on any keystroke in any field.
        OutlinedTextField(
            value = nombre.value,
            onValueChange = {
                nombre.value = it
                onDismissError()
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !loading,
            placeholder = { Text("Tu nombre") },
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
            colors = fieldColors()
        )

        FieldLabel("Correo electrónico")
        // The Email keyboard type only picks the soft keyboard layout. Nothing here checks the
        // address format.
        OutlinedTextField(
            value = email.value,
            onValueChange = {
                email.value = it
                onDismissError()
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !loading,
            placeholder = { Text("Correo electrónico") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
            colors = fieldColors()
        )

        FieldLabel("Contraseña")
        // PasswordVisualTransformation masks only what is drawn. password.value still holds the
        // plain text that onSubmit receives.
        OutlinedTextField(
            value = password.value,
            onValueChange = {
                password.value = it
                onDismissError()
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !loading,
            placeholder = { Text("Contraseña") },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
            colors = fieldColors()
        )

        FieldLabel("Teléfono (opcional)")
        // The field is marked optional, so an untouched field reaches onSubmit as whatever string
        // the caller put in telefono.
        OutlinedTextField(
            value = telefono.value,
            onValueChange = {
                telefono.value = it
                onDismissError()
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !loading,
            placeholder = { Text("Teléfono") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
            colors = fieldColors()
        )

        FieldLabel("País")
        // The box reads countryExpanded for its open state. Its change callback ignores the
        // requested value and flips the current one.
        ExposedDropdownMenuBox(
            expanded = countryExpanded.value,
            onExpandedChange = {
                // The menu can't be toggled while a registration is in progress
                if (!loading) {
                    countryExpanded.value = !countryExpanded.value
                }
            }
        ) {
            // The selector gets the same countryExpanded and selectedCountryName holders and the
            // same loading flag, so it works on the state this box reads.
            RegisterCountrySelector(
                loading = loading,
                countryExpanded = countryExpanded,
                selectedCountryName = selectedCountryName,
                onDismissError = onDismissError
            )
        }

        // The field is disabled and its change handler does nothing, so the shown currency changes
        // only when the caller passes a new moneda.
        FieldLabel("Moneda")
        // Currency follows the selected country and is shown read-only
        OutlinedTextField(
            value = moneda,
            onValueChange = { },
            modifier = Modifier.fillMaxWidth(),
            enabled = false,
            readOnly = true,
            label = { Text("Moneda") },
            shape = RoundedCornerShape(12.dp),
            colors = fieldColors()
        )

        // The type check smart-casts state, which lets the banner read state.message directly.
        if (state is RegisterState.Error) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
                color = Color(0xFFFEF2F2),
                border = BorderStroke(0.8.dp, Color(0xFFFECACA))
            ) {
                Text(text = state.message, modifier = Modifier.padding(12.dp))
            }
        }

        // The 2dp spacer adds to the Column's 14dp gaps, which puts 30dp between the previous
        // element and the button.
        Spacer(Modifier.height(2.dp))

        // Arguments follow onSubmit's order: nombre, email, password, telefono, país, moneda. The
        // country value comes from selectedCountry.name, not from selectedCountryName.
        Button(
            onClick = {
                onSubmit(
                    nombre.value,
                    email.value,
                    password.value,
                    telefono.value,
                    selectedCountry.name,
                    moneda
                )
            },
            modifier = Modifier.fillMaxWidth().height(52.dp),
            enabled = !loading,
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = C_MINT_600,
                disabledContainerColor = C_MINT_500.copy(alpha = 0.5f)
            )
        ) {
            // The label follows the same loading flag that disables the button.
            Text(if (loading) "Creando cuenta..." else "Crear cuenta")
        }
    }
}
