/*
 * File-private Gson type token for deserializing JSON into Map<String, Any?>.
 */
package com.lorsario.cobrosnative1.data

import com.google.gson.reflect.TypeToken

private class Clients4MapType3 : TypeToken<Map<String, Any?>>()
