package com.lorsario.cobrosnative1.ui.status

// ── Item key extractor ────────────────────────────────────────────────────────

private fun <T> itemKey(items: List<T>, key: ((T) -> Any)?): ((index: Int) -> Any)? =
    if (key == null) null else { index -> key(items[index]) }
