/*
 * Gson adapters that keep integer ids as decimal strings in Kotlin and as JSON numbers on the
 * wire, going through BigInteger so values past Long's range keep every digit.
 */
package com.zalsabex.sdk.networking

import com.google.gson.JsonArray
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

class ULongListJsonAdapter : JsonDeserializer<List<String>>, JsonSerializer<List<String>> {
    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): List<String> {
        return json.asJsonArray // throws if it is not an array
            .map {
                // Elements that are not numbers, such as null, become "", so [12, null] reads as
                // ["12", ""] and keeps its length.
                try {
                    it.asBigInteger.toString()
                } catch (e: Exception) {
                    ""
                }
            }
    }

    override fun serialize(
        src: List<String>,
        typeOfSrc: Type,
        context: JsonSerializationContext
    ): JsonElement {
        // Strings that are not integers are written as 0, so ["7", "x"] becomes [7, 0].
        return src.fold(JsonArray()) { arr, item ->
            arr.add(item.toBigIntegerOrNull() ?: 0)
            arr
        }
    }
}

/** The single-id form of [ULongListJsonAdapter]: an unsigned 64-bit number kept as its decimal string. */
class ULongJsonAdapter : JsonDeserializer<String>, JsonSerializer<String> {
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): String =
        try {
            json.asBigInteger.toString()
        } catch (e: Exception) {
            ""
        }

    override fun serialize(src: String, typeOfSrc: Type, context: JsonSerializationContext): JsonElement =
        JsonPrimitive(src.toBigIntegerOrNull() ?: java.math.BigInteger.ZERO)
}
