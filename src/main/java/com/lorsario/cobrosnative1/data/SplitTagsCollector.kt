/*
 * Turns each comma-separated string into trimmed, lowercase, distinct, non-empty tags, e.g. " A,
 * b,,a " gives [a, b]; if none remain it emits ["diario"].
 */
package com.lorsario.cobrosnative1.data

import kotlinx.coroutines.flow.FlowCollector

internal class SplitTagsCollector(
    private val collector: FlowCollector<List<String>>
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        val tags = value.split(",")
            .map { it.trim().lowercase() }
            .filter { it.isNotEmpty() }
            .distinct()
            .ifEmpty { listOf("diario") }
        collector.emit(tags)
    }
}
