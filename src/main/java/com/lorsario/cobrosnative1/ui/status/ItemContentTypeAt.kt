package com.lorsario.cobrosnative1.ui.status

// ── Content-type extractor ────────────────────────────────────────────────────

private fun <T> itemContentType(
    items: List<T>,
    contentType: ((T) -> Any?)?
): ((index: Int) -> Any?)? =
    if (contentType == null) null else { index -> contentType(items[index]) }
