/*
 * Sends the "delete_cuota" action for one loan to prestamoActionIndividual on the shared
 * ApiService, returning the raw Retrofit response without checking its status.
 */
package com.lorsario.cobrosnative1.data

import com.lorsario.cobrosnative1.data.remote.ApiService
import com.lorsario.cobrosnative1.data.remote.IndividualActionResponse
import retrofit2.Response

internal suspend fun undoLastPaidCuotaIndividualCall(
    sid: String,
    prestamoId: Int
): Response<IndividualActionResponse> = ApiService.api.prestamoActionIndividual(
    sid,
    "delete_cuota",
    prestamoId
)
