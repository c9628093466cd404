/*
 * Captures Map<String, Any> as a Gson type despite generic erasure.
 */
package com.lorsario.cobrosnative1.data

import com.google.gson.reflect.TypeToken

internal class MapTypeToken : TypeToken<Map<String, Any>>()
