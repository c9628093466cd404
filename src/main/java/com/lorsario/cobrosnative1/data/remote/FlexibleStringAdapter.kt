/*
 * Turns any JSON value into a string. JSON null stays null, strings, numbers and booleans give
 * their plain text (5 becomes "5"), and arrays or objects give their raw JSON text.
 */
package com.lorsario.cobrosnative1.data.remote

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

class FlexibleStringAdapter : JsonDeserializer<String> {
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): String? {
        if (json == null || json.isJsonNull) return null
        return if (json.isJsonPrimitive) {
            json.asJsonPrimitive.asString
        } else {
            json.toString()
        }
    }
}
