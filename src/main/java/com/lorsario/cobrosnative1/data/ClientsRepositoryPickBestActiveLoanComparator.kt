/*
 * Orders loans by parsed deuda, largest first, using the supplied parser.
 */
package com.lorsario.cobrosnative1.data

import com.lorsario.cobrosnative1.data.local.entity.LoanEntity

internal class ClientsRepositoryPickBestActiveLoanComparator(

    private val parseAmount: (Any?) -> Double?

) : Comparator<LoanEntity> {

    // Mayor deuda positiva primero; sin deuda positiva cuenta como -1
    override fun compare(a: LoanEntity, b: LoanEntity): Int {

        // Zero, negative and unparseable debts all become -1.0 and tie with each other. For
        // example, 0 and null compare equal, while 10 sorts before 5.
        val da = parseAmount(a.deuda)?.takeIf { it > 0.0 } ?: -1.0

        val db = parseAmount(b.deuda)?.takeIf { it > 0.0 } ?: -1.0

        return db.compareTo(da)

    }

}
