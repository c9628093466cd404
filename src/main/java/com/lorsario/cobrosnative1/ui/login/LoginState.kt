/*
 * Login screen states: idle, loading, success, an error carrying a message, or a list of cobros to
 * choose from.
 */
package com.lorsario.cobrosnative1.ui.login

import com.lorsario.cobrosnative1.data.remote.CobroSimpleDto

sealed class LoginState {
    object Idle : LoginState()
    object Loading : LoginState()
    object Success : LoginState()
    data class Error(val message: String) : LoginState()
    data class SelectCobro(val cobros: List<CobroSimpleDto>) : LoginState()
}
