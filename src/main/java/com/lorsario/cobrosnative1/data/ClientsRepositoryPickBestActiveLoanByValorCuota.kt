/*
 * Orders loans by a given primary comparator and breaks ties by parsed valor_cuota, highest first.
 */
package com.lorsario.cobrosnative1.data

import com.lorsario.cobrosnative1.data.local.entity.LoanEntity

internal class ClientsRepositoryPickBestActiveLoanByValorCuota(

    private val primaryOrder: Comparator<LoanEntity>,

    private val parseAmount: (Any?) -> Double?

) : Comparator<LoanEntity> {

    override fun compare(a: LoanEntity, b: LoanEntity): Int {

        val primary = primaryOrder.compare(a, b)

        if (primary != 0) return primary

        // An unparseable or null amount counts as 0.0, so a value of 20 sorts before null and null
        // sorts before -5.
        val vb = parseAmount(b.valor_cuota) ?: 0.0

        val va = parseAmount(a.valor_cuota) ?: 0.0

        return vb.compareTo(va)

    }

}
