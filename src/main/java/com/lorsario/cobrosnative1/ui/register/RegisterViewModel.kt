/*
 * Creates an individual account through the remote API, then logs in with the same email and
 * password to get a session. On success it saves the sid, password, user name and first cobro in
 * TokenStore. Screens observe state, which moves from Idle to Loading and then to Success or
 * Error; resetError sends an Error back to Idle.
 */
package com.lorsario.cobrosnative1.ui.register

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorsario.cobrosnative1.data.TokenStore
import com.lorsario.cobrosnative1.data.remote.ApiService
import com.lorsario.cobrosnative1.data.remote.RegisterIndividualRequest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class RegisterViewModel(private val tokenStore: TokenStore) : ViewModel() {

    /**
     * Starts as Idle, and only this class writes to it; state exposes it read-only.
     */
    private val _state = MutableStateFlow<RegisterState>(RegisterState.Idle)
    val state: StateFlow<RegisterState> = _state

    /**
     * 1) Crea la cuenta individual.
     * 2) Login con el mismo email+password para obtener sid y guardarlo.
     */
    fun register(nombre: String, email: String, password: String, telefono: String, pais: String, moneda: String) {
        // Name, email, phone and country are trimmed, but the password is not, so its spaces count
        // toward the 8-character minimum.
        val cleanName = nombre.trim()
        val cleanEmail = email.trim()
        val cleanPhone = telefono.trim()
        val cleanCountry = pais.trim()

        // These checks run before the coroutine, so a rejected form goes straight to Error without
        // passing through Loading.
        if (cleanName.isEmpty() || cleanEmail.isEmpty() || password.isEmpty()) {
            _state.value = RegisterState.Error("Completa nombre, correo y contraseña")
            return
        }
        if (password.length < 8) {
            _state.value = RegisterState.Error("La contraseña debe tener al menos 8 caracteres")
            return
        }

        viewModelScope.launch {
            _state.value = RegisterState.Loading
            try {
                // Paso 1: crear cuenta
                val createRes = ApiService.api.registerIndividual(
                    RegisterIndividualRequest(
                        cleanName,
                        cleanEmail,
                        password,
                        cleanPhone.ifEmpty { null },
                        cleanCountry.ifEmpty { null },
                        moneda
                    )
                )
                val created = createRes.body()
                // A successful HTTP code still counts as failure when the body is missing or
                // reports success=false.
                if (!createRes.isSuccessful || created == null || !created.success) {
                    _state.value = RegisterState.Error(mapError(createRes.code(), created?.error))
                    return@launch
                }

                // Paso 2: login para obtener la sesión (sid)
                val loginRes = ApiService.api.loginIndividual(cleanEmail, password)
                val login = loginRes.body()
                val sid = login?.sid
                // Login can fail after the account was already created; in that case nothing is
                // stored and the user is told to sign in manually.
                if (!loginRes.isSuccessful || sid.isNullOrEmpty()) {
                    // Cuenta creada pero no se pudo iniciar sesión automáticamente:
                    // que entre manualmente con email+clave.
                    _state.value = RegisterState.Error(
                        "Tu cuenta se creó, pero no pudimos iniciar sesión automáticamente. " +
                        "Entra con tu correo o usuario y tu contraseña."
                    )
                    return@launch
                }

                tokenStore.saveSid(sid)
                tokenStore.savePasswordAuth(password)
                // login cannot be null here because sid was read from it.
                tokenStore.saveUserName(login!!.user_name ?: cleanName)
                // Only the first cobro is saved, and nothing is saved when the list is null or
                // empty.
                login.cobros?.firstOrNull()?.let { tokenStore.saveCobroInfo(it.id, it.nombre_cobro) }

                _state.value = RegisterState.Success(
                    created.data?.usuario ?: cleanEmail,
                    created.data?.cobro_nombre
                )
            } catch (e: Exception) {
                // Any exception, including one from tokenStore, is shown as a connection message.
                _state.value = RegisterState.Error("Sin conexión. Revisa tu internet e intenta de nuevo.")
            }
        }
    }

    fun resetError() {
        // Leaves Loading and Success untouched.
        if (_state.value is RegisterState.Error) _state.value = RegisterState.Idle
    }

    private fun mapError(code: Int, serverError: String?): String {
        // A non-empty server message wins; otherwise, for example, code 500 gives "No se pudo
        // crear la cuenta (500)".
        if (!serverError.isNullOrEmpty()) return serverError
        return when (code) {
            409 -> "Ese correo ya está registrado"
            400 -> "Revisa los datos ingresados"
            else -> "No se pudo crear la cuenta ($code)"
        }
    }
}
