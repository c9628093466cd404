package com.lorsario.cobrosnative1.ui.status

// ── Default content type: no item declares one ───────────────────────────────

private val nullContentType: (Any?) -> Any? = { null }
