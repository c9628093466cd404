/*
 * Gson type token that lets JSON deserialize into Map<String, Any?>.
 */
package com.lorsario.cobrosnative1.data

import com.google.gson.reflect.TypeToken

internal class ClientsMapType : TypeToken<Map<String, Any?>>()
