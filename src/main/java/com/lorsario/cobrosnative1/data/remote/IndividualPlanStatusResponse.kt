/*
 * Holds success, cobro_id and cobro_nombre, the can_liquidate, trial and paid flags, trial_ends_at
 * and paid_until as raw strings, days_left, message and error.
 */
package com.lorsario.cobrosnative1.data.remote

/**
 * When no value is passed, the three flags after success default to false and the other fields to
 * null.
 */
data class IndividualPlanStatusResponse(
    val success: Boolean,
    val cobro_id: Int? = null,
    val cobro_nombre: String? = null,
    val can_liquidate: Boolean = false,
    val is_trial_active: Boolean = false,
    val is_paid_active: Boolean = false,
    val trial_ends_at: String? = null,
    val paid_until: String? = null,
    val days_left: Int? = null,
    val message: String? = null,
    val error: String? = null
)
