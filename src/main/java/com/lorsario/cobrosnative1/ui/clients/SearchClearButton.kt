/*
 * Shows a close icon button that empties the search query, but only while the query holds
 * non-blank text.
 */
package com.lorsario.cobrosnative1.ui.clients

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class SearchClearButton(
    private val searchQuery: MutableState<String>
) {
    @Composable
    operator fun invoke() {
        // A query of only spaces counts as blank, so it shows no button and cannot be cleared from
        // here.
        if (searchQuery.value.isNotBlank()) {
            // The click lambda is remembered per searchQuery state object, so recompositions on
            // each keystroke reuse one lambda instead of building a new one.
            val onClick = remember(searchQuery) {
                {
                    searchQuery.value = ""
                    Unit
                }
            }
            IconButton(
                onClick = onClick,
                content = {
                    Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = null
                    )
                },
            )
        }
    }
}
