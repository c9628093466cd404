package com.lorsario.cobrosnative1.ui.clients

// Tipo de contenido por defecto de items{}: devuelve null para cualquier elemento.
val DefaultContentType: (Any?) -> Any? = { null }
