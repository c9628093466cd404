/*
 * Deletes one multa for a session by calling the shared ApiService multa action with delete_multa
 * and returning the raw Retrofit response.
 */
package com.lorsario.cobrosnative1.data

import com.lorsario.cobrosnative1.data.remote.ApiService
import com.lorsario.cobrosnative1.data.remote.IndividualActionResponse

import retrofit2.Response

internal class ClientsRepositoryDeleteMultaIndividual(

    private val sid: String,

    private val multaId: Int

) {

    // monto y detalle quedan con su valor por defecto
    suspend operator fun invoke(): Response<IndividualActionResponse> =

        ApiService.api.multaActionIndividual(sid, "delete_multa", multaId)

}
