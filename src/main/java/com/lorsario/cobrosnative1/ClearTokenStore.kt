package com.lorsario.cobrosnative1

import com.lorsario.cobrosnative1.data.TokenStore

/** Logout: wipes the session data (TokenStore.clearAll keeps only the sid and the currency). */
suspend fun clearTokenStore(store: TokenStore) {
    store.clearAll()
    store.clearCachedPassword()
}
