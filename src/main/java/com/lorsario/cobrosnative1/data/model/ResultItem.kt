/*
 * A labelled amount with its history entries, which are empty when none are given.
 */
package com.lorsario.cobrosnative1.data.model

data class ResultItem(
    val label: String,
    val amount: Double,
    val history: List<HistoryEntry> = emptyList()
)
