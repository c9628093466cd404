/*
 * Gson TypeToken that keeps the Map<String, Any> generic type at runtime.
 */
package com.lorsario.cobrosnative1.data

import com.google.gson.reflect.TypeToken

internal class SyncPendingTransactionsMapType : TypeToken<Map<String, Any>>()
