/*
 * Lists three client-list filter choices: all, with an active loan, and without one.
 */
package com.lorsario.cobrosnative1.ui.clients

internal enum class ClientLoanFilter { TODOS, CON_PRESTAMO_ACTIVO, SIN_PRESTAMO_ACTIVO }
