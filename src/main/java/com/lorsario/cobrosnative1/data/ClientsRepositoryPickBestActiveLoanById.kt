/*
 * Orders loans by a given primary comparator and, only on ties, by id. The flag picks whether
 * higher or lower ids come first.
 */
package com.lorsario.cobrosnative1.data

import com.lorsario.cobrosnative1.data.local.entity.LoanEntity

internal class ClientsRepositoryPickBestActiveLoanById(

    private val primaryOrder: Comparator<LoanEntity>,

    private val preferMostRecentActive: Boolean

) : Comparator<LoanEntity> {

    override fun compare(a: LoanEntity, b: LoanEntity): Int {

        val primary = primaryOrder.compare(a, b)

        if (primary != 0) return primary

        // With the flag set, ids 7 and 3 sort 7 first. When it is unset, negation puts 3 first.
        val ka = if (preferMostRecentActive) a.id else -a.id

        val kb = if (preferMostRecentActive) b.id else -b.id

        return kb.compareTo(ka)

    }

}
