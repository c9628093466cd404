package com.lorsario.cobrosnative1

/** The tabs of the bottom bar: Inicio, Clientes, Resultados, Perfil. */
enum class BottomTab { HOME, CLIENTS, GRAPH, PROFILE }
