/*
 * Room database holding clients, loans and the offline queue in one schema; each abstract accessor
 * hands out the DAO for one of those tables.
 */
package com.lorsario.cobrosnative1.data.local

import androidx.room.Database
import androidx.room.RoomDatabase
import com.lorsario.cobrosnative1.data.local.dao.ClientDao
import com.lorsario.cobrosnative1.data.local.dao.LoanDao
import com.lorsario.cobrosnative1.data.local.dao.PendingTransactionDao
import com.lorsario.cobrosnative1.data.local.entity.ClientEntity
import com.lorsario.cobrosnative1.data.local.entity.LoanEntity
import com.lorsario.cobrosnative1.data.local.entity.PendingTransactionEntity

/**
 * Any change to these entities' columns needs a higher version here, or Room rejects the file
 * already on the device.
 */
@Database(
    entities = [ClientEntity::class, LoanEntity::class, PendingTransactionEntity::class],
    version = 1,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun clientDao(): ClientDao
    abstract fun loanDao(): LoanDao
    abstract fun pendingTransactionDao(): PendingTransactionDao
}
