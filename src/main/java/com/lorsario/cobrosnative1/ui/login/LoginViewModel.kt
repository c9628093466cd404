/*
 * Holds the login screen's typed input and login outcome as state flows, and runs two network
 * logins: identifier plus password, and PIN alone. The UI writes text through the change handlers,
 * triggers a login and observes state. State moves from Idle to Loading and then to Success, Error
 * or SelectCobro. A successful login writes the sid, credential and user name to the shared
 * TokenStore. One returned cobro is saved at once; several are left for selectCobro.
 * sendPanicAlert later reads the stored sid.
 */
package com.lorsario.cobrosnative1.ui.login

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorsario.cobrosnative1.data.TokenStore
import com.lorsario.cobrosnative1.data.remote.ApiService
import com.lorsario.cobrosnative1.data.remote.CobroSimpleDto
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class LoginViewModel(
    private val tokenStore: TokenStore,
) : ViewModel() {

    /**
     * Raw text as typed; trimming happens only when the login is sent, so the field keeps exactly
     * what the user entered.
     */
    private val _identifier = MutableStateFlow("")
    val identifier: StateFlow<String> = _identifier

    private val _password = MutableStateFlow("")
    val password: StateFlow<String> = _password

    /**
     * Starts at Idle; each network login below sets Loading before its request and one final state
     * after it.
     */
    private val _state = MutableStateFlow<LoginState>(LoginState.Idle)
    val state: StateFlow<LoginState> = _state

    fun onIdentifierChanged(text: String) {
        _identifier.value = text
    }

    fun onPasswordChanged(text: String) {
        _password.value = text
    }

    fun onLoginClicked() {
        // The identifier is trimmed for the check, so "   " counts as empty, while the password is
        // checked untrimmed, so a password made of spaces passes.
        if (_identifier.value.trim().isEmpty() || _password.value.isEmpty()) {
            _state.value = LoginState.Error("Escribe tu usuario o correo y tu contraseña")
            return
        }
        login()
    }

    fun login() {
        val identifierToSend = _identifier.value.trim()
        val passwordToSend = _password.value

        // VALIDACIÓN LOCAL INMEDIATA
        if (identifierToSend.isEmpty() || passwordToSend.isEmpty()) {
            _state.value = LoginState.Error("Escribe tu usuario o correo y tu contraseña")
            return
        }

        // Runs in viewModelScope, so the request is cancelled when the ViewModel is cleared.
        viewModelScope.launch {
            _state.value = LoginState.Loading

            try {
                val response = ApiService.api.loginIndividual(
                    identifierToSend,
                    passwordToSend
                )

                if (response.isSuccessful) {
                    val body = response.body()
                    val sid = body?.sid

                    // A 2xx code alone is not enough: the body must report success and carry a
                    // sid, otherwise the server's error text or a generic message is shown.
                    if (body != null && body.success && sid != null) {
                        tokenStore.saveSid(sid)
                        tokenStore.savePasswordAuth(passwordToSend)

                        val serverName = body.user_name
                        if (!serverName.isNullOrEmpty()) {
                            tokenStore.saveUserName(serverName)
                        }

                        val cobrosList = body.cobros

                        // Example: null or zero cobros gives Success with no cobro saved; one
                        // cobro is saved and gives Success; two or more give SelectCobro, and the
                        // screen then calls selectCobro.
                        if (cobrosList.isNullOrEmpty()) {
                            _state.value = LoginState.Success
                        } else if (cobrosList.size == 1) {
                            val unico = cobrosList[0]
                            tokenStore.saveCobroInfo(unico.id, unico.nombre_cobro)
                            _state.value = LoginState.Success
                        } else {
                            _state.value = LoginState.SelectCobro(cobrosList)
                        }
                    } else {
                        val msg = body?.error ?: "Credenciales incorrectas"
                        tokenStore.clearCachedPassword()
                        _state.value = LoginState.Error(msg)
                    }
                } else {
                    val code = response.code()
                    // Runs for every non-2xx code, before the message is chosen, just as in the
                    // rejected-body branch above.
                    tokenStore.clearCachedPassword()

                    val finalMsg = when (code) {
                        400 -> "Datos incompletos"
                        // 401: se intenta leer el campo "error" del cuerpo de la respuesta
                        401 -> {
                            // Reading or parsing the error body may throw; any failure falls back
                            // to the generic message.
                            try {
                                val errorBody = response.errorBody()?.string()
                                // Buscamos si el JSON trae un campo "error"
                                if (errorBody != null && errorBody.contains("error")) {
                                    // Takes the first "error" string value, e.g. {"error":"Clave
                                    // inválida"} yields Clave inválida; no match falls back to the
                                    // generic text.
                                    val regex = "\"error\"\\s*:\\s*\"([^\"]+)\"".toRegex()
                                    regex.find(errorBody)?.groupValues?.get(1) ?: "Credenciales incorrectas"
                                } else {
                                    "Credenciales incorrectas"
                                }
                            } catch (e: Exception) {
                                "Credenciales incorrectas"
                            }
                        }
                        403 -> "Cuenta inactiva o sin acceso"
                        404 -> "Usuario no encontrado"
                        409 -> "Usuario duplicado, contacte al administrador"
                        else -> "Error del servidor ($code)"
                    }
                    _state.value = LoginState.Error(finalMsg)
                }
            } catch (e: Exception) {
                // Catches network failures and any other exception thrown inside the try, and
                // shows them all as a connection error.
                _state.value = LoginState.Error("No se pudo conectar. Revisa tu internet e intenta de nuevo")
            }
        }
    }
    /** Login with the PIN alone (the AUTO_LOGIN_PIN start); it ends like a password login. */
    fun loginWithPin(pin: String) {
        viewModelScope.launch {
            _state.value = LoginState.Loading
            try {
                val response = ApiService.api.login(pin)
                val body = response.body()
                val sid = body?.sid
                // HTTP and body checks are combined here, so there is no per-code message;
                // Retrofit gives a null body() for non-2xx codes, which ends in "PIN incorrecto".
                if (response.isSuccessful && body != null && body.success && sid != null) {
                    tokenStore.saveSid(sid)
                    tokenStore.savePin(pin)
                    body.user_name?.takeIf { it.isNotEmpty() }?.let { tokenStore.saveUserName(it) }
                    val cobros = body.cobros
                    // Same cobro rule as the password login: more than one asks for a choice,
                    // exactly one is saved, and null or empty saves nothing.
                    if (cobros != null && cobros.size > 1) {
                        _state.value = LoginState.SelectCobro(cobros)
                    } else {
                        cobros?.firstOrNull()?.let { tokenStore.saveCobroInfo(it.id, it.nombre_cobro) }
                        _state.value = LoginState.Success
                    }
                } else {
                    _state.value = LoginState.Error(body?.error ?: "PIN incorrecto")
                }
            } catch (e: Exception) {
                _state.value = LoginState.Error("No se pudo conectar. Revisa tu internet e intenta de nuevo")
            }
        }
    }

    fun selectCobro(cobro: CobroSimpleDto) {
        viewModelScope.launch {
            // Success is emitted only after saveCobroInfo returns, so observers that navigate on
            // Success come after the cobro is stored.
            tokenStore.saveCobroInfo(cobro.id, cobro.nombre_cobro)
            _state.value = LoginState.Success
        }
    }
    fun resetError() {
        // Only clears an Error; Loading, Success and SelectCobro stay as they are, so dismissing a
        // message cannot drop a pending choice.
        if (_state.value is LoginState.Error) {
            _state.value = LoginState.Idle
        }
    }

    fun setError(msg: String) {
        _state.value = LoginState.Error(msg)
    }
    /**
     * Also empties both input fields, so the next login starts from blank text.
     */
    fun resetState() {
        _state.value = LoginState.Idle
        _identifier.value = ""
        _password.value = ""
    }

    /**
     * onResult gets true only when a sid is stored and the server answers 2xx; without a sid no
     * request is made, and any exception reports false.
     */
    fun sendPanicAlert(lat: Double?, lng: Double?, onResult: (Boolean) -> Unit) {
        viewModelScope.launch {
            try {
                val sid = tokenStore.getSid()
                if (sid.isNullOrEmpty()) {
                    onResult(false)
                    return@launch
                }
                val response = ApiService.api.sendAlert(sid, lat, lng, "PANIC")
                onResult(response.isSuccessful)
            } catch (e: Exception) {
                e.printStackTrace()
                onResult(false)
            }
        }
    }
}
