/*
 * Each factory builds its single ViewModel from the TokenStore or ClientsRepository it was given
 * and returns it as the requested T through an unchecked cast. modelClass is never looked at, so
 * each factory hands back the same kind of ViewModel for any class asked of it. MainScaffold
 * passes SystemStatusViewModelFactory to viewModel(factory = ...).
 */
package com.lorsario.cobrosnative1

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.lorsario.cobrosnative1.data.ClientsRepository
import com.lorsario.cobrosnative1.data.TokenStore
import com.lorsario.cobrosnative1.ui.clients.ClientsViewModel
import com.lorsario.cobrosnative1.ui.login.LoginViewModel
import com.lorsario.cobrosnative1.ui.register.RegisterViewModel
import com.lorsario.cobrosnative1.ui.status.SystemStatusViewModel

@Suppress("UNCHECKED_CAST")
class LoginViewModelFactory(private val store: TokenStore) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T = LoginViewModel(store) as T
}

@Suppress("UNCHECKED_CAST")
class RegisterViewModelFactory(private val store: TokenStore) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T = RegisterViewModel(store) as T
}

@Suppress("UNCHECKED_CAST")
class ClientsViewModelFactory(private val repository: ClientsRepository) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T = ClientsViewModel(repository) as T
}

@Suppress("UNCHECKED_CAST")
class SystemStatusViewModelFactory(private val repository: ClientsRepository) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T = SystemStatusViewModel(repository) as T
}
