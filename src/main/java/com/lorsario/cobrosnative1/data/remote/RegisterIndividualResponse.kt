/*
 * Carries a registration call's outcome: a success flag, nullable data and nullable error text.
 */
package com.lorsario.cobrosnative1.data.remote

data class RegisterIndividualResponse(
    val success: Boolean,
    val data: RegisterIndividualData?,
    val error: String?
)
