/*
 * Deletes one abono for a session by calling the shared ApiService abono action with delete_abono
 * and returning the raw Retrofit response.
 */
package com.lorsario.cobrosnative1.data

import com.lorsario.cobrosnative1.data.remote.ApiService
import com.lorsario.cobrosnative1.data.remote.IndividualActionResponse

import retrofit2.Response

internal class ClientsRepositoryDeleteAbonoIndividual(

    private val sid: String,

    private val abonoId: Int

) {

    // monto y fecha quedan con su valor por defecto
    suspend operator fun invoke(): Response<IndividualActionResponse> =

        ApiService.api.abonoActionIndividual(sid, "delete_abono", abonoId)

}
