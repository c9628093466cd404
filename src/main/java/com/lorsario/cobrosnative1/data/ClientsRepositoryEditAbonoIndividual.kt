/*
 * Edits one abono by sending edit_abono with the new monto and a nullable fecha, then returns the
 * Retrofit response for the caller to check.
 */
package com.lorsario.cobrosnative1.data

import com.lorsario.cobrosnative1.data.remote.ApiService
import com.lorsario.cobrosnative1.data.remote.IndividualActionResponse

import retrofit2.Response

internal class ClientsRepositoryEditAbonoIndividual(

    private val sid: String,

    private val abonoId: Int,

    private val monto: Double,

    private val fecha: String?

) {

    suspend operator fun invoke(): Response<IndividualActionResponse> =

        ApiService.api.abonoActionIndividual(sid, "edit_abono", abonoId, monto, fecha)

}
