/*
 * Gson deserializer that reads a list of strings from either a JSON array or one comma-separated
 * string, and returns null for JSON null or an object.
 */
package com.lorsario.cobrosnative1.data.remote

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

// Acepta AMBOS formatos:
//   - Lista JSON:      ["a", "b", "c"]
//   - String separado por comas: "a, b, c" o "a,b,c"
class FlexibleStringListAdapter : JsonDeserializer<List<String>> {
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): List<String>? {
        if (json == null || json.isJsonNull) return null
        return when {
            // Null array elements are dropped, so ["a", null] gives [a].
            json.isJsonArray -> json.asJsonArray.mapNotNull { it?.takeIf { e -> !e.isJsonNull }?.asString }
            json.isJsonPrimitive -> {
                val s = json.asString ?: return null
                // Each piece is trimmed and blank pieces are dropped, so "a, ,b" gives [a, b] and
                // an empty string gives an empty list.
                s.split(',').map { it.trim() }.filter { it.isNotEmpty() }
            }
            else -> null
        }
    }
}
