/*
 * File-private Gson type token for reading JSON objects into Map<String, Any?>.
 */
package com.lorsario.cobrosnative1.data

import com.google.gson.reflect.TypeToken

private class Results12MapType5 : TypeToken<Map<String, Any?>>()
