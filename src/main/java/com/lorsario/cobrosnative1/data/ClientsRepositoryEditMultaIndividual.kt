/*
 * Edits one multa by sending edit_multa with the new monto and a nullable detalle, then returns
 * the Retrofit response for the caller to check.
 */
package com.lorsario.cobrosnative1.data

import com.lorsario.cobrosnative1.data.remote.ApiService
import com.lorsario.cobrosnative1.data.remote.IndividualActionResponse

import retrofit2.Response

internal class ClientsRepositoryEditMultaIndividual(

    private val sid: String,

    private val multaId: Int,

    private val monto: Double,

    private val detalle: String?

) {

    suspend operator fun invoke(): Response<IndividualActionResponse> =

        ApiService.api.multaActionIndividual(sid, "edit_multa", multaId, monto, detalle)

}
