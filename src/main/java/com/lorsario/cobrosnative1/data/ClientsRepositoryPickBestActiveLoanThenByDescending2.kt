package com.lorsario.cobrosnative1.data

import com.lorsario.cobrosnative1.data.local.entity.LoanEntity

internal class ClientsRepositoryPickBestActiveLoanThenByDescending2(

    private val thenByDescending: Comparator<LoanEntity>,

    private val preferMostRecentActive: Boolean

) : Comparator<LoanEntity> {

    override fun compare(a: LoanEntity, b: LoanEntity): Int {

        val primary = thenByDescending.compare(a, b)

        if (primary != 0) return primary

        // Negating id flips the tiebreak: true puts the highest id first, false the lowest.
        val ka = if (preferMostRecentActive) a.id else -a.id

        val kb = if (preferMostRecentActive) b.id else -b.id

        return kb.compareTo(ka)

    }

}
