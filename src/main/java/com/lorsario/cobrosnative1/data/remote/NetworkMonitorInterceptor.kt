/*
 * Passes each request on unchanged and returns the response from further down the chain.
 */
package com.lorsario.cobrosnative1.data.remote

import okhttp3.Interceptor
import okhttp3.Response

class NetworkMonitorInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        return chain.proceed(chain.request())
    }
}
