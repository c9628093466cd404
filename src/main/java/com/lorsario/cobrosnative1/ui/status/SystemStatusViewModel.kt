/*
 * Supplies the status screen's sync data. Repository flows for the last sync time and the pending
 * transactions are turned into StateFlows. syncNow runs a forced full sync of the current cobro
 * and reports progress through Compose state. isSyncing and syncMessage are written only inside
 * syncNow.
 */
package com.lorsario.cobrosnative1.ui.status

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.lorsario.cobrosnative1.data.ClientsRepository
import com.lorsario.cobrosnative1.data.local.entity.PendingTransactionEntity

import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class SystemStatusViewModel(
    private val repository: ClientsRepository
) : ViewModel() {

    /**
     * The upstream is collected only while observed, and collection is kept alive 5 seconds after
     * the last collector leaves. 0L is exposed until the repository's first value arrives.
     */
    val lastSync: StateFlow<Long> = repository.lastSync
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0L)

    /**
     * It starts as an empty list, so before the first emission the screen reads as having nothing
     * pending.
     */
    val pendingTransactions: StateFlow<List<PendingTransactionEntity>> = repository.pendingTransactions
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    private val _isSyncing: MutableState<Boolean> = mutableStateOf(false)
    val isSyncing: State<Boolean> = _isSyncing

    private val _syncMessage: MutableState<String?> = mutableStateOf<String?>(null)
    val syncMessage: State<String?> = _syncMessage

    fun syncNow() {
        viewModelScope.launch {
            // These are set before the suspending call so the UI shows progress and the interim
            // message while the sync runs.
            _isSyncing.value = true
            _syncMessage.value = "Sincronización completa..."
            val result = repository.forceFullSyncCurrentCobro()
            // On failure the text embeds the exception's message. If there is no exception or no
            // message, it reads "Error: null".
            if (result.isSuccess) {
                _syncMessage.value = "Sincronización exitosa"
            } else {
                _syncMessage.value = "Error: ${result.exceptionOrNull()?.message}"
            }
            _isSyncing.value = false
        }
    }
}
