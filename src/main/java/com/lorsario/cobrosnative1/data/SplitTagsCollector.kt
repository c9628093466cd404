package com.lorsario.cobrosnative1.data

import kotlinx.coroutines.flow.FlowCollector

internal class SplitTagsCollector<T>(
    private val collector: FlowCollector<List<String>>
) : FlowCollector<T> {
    @Suppress("UNCHECKED_CAST")
    override suspend fun emit(value: T) {
        // For example, "a, B,,a" becomes [a, b], and blank input falls back to ["diario"].
        val tags = (value as String).split(",")
            .map { it.trim().lowercase() }
            .filter { it.isNotEmpty() }
            .distinct()
            .ifEmpty { listOf("diario") }
        collector.emit(tags)
    }
}
