/*
 * Gson type token for Map<String, Any?>, visible only in this file.
 */
package com.lorsario.cobrosnative1.data

import com.google.gson.reflect.TypeToken

private class Clients4MapType2 : TypeToken<Map<String, Any?>>()
