/*
 * Models registration progress as idle, loading, success with user and optional route name, or an
 * error message.
 */
package com.lorsario.cobrosnative1.ui.register

sealed class RegisterState {
    object Idle : RegisterState()
    object Loading : RegisterState()
    data class Success(val userName: String, val routeName: String?) : RegisterState()
    data class Error(val message: String) : RegisterState()
}
