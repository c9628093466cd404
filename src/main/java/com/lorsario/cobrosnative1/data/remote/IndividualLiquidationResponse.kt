/*
 * Holds a required success flag plus optional message and error text.
 */
package com.lorsario.cobrosnative1.data.remote

data class IndividualLiquidationResponse(
    val success: Boolean,
    val message: String? = null,
    val error: String? = null
)
