/*
 * Converts MetaRole to and from a JSON string holding its value, mapping anything unrecognised to
 * None and None back to JSON null.
 */
package com.zalvono.sylibx.apivo.adapter

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.zalvono.sylibx.apivo.model.MetaRole
import java.lang.reflect.Type

class RoleJsonAdapter : JsonDeserializer<MetaRole?>, JsonSerializer<MetaRole?> {
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?,
    ): MetaRole {
        // Numbers, booleans, objects and null all pass null to fromString and give None; "admin"
        // gives Admin, while "ADMIN" gives None.
        return MetaRole.fromString(
            json?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString,
        )
    }

    /**
     * None has a null value, so it is written as JSON null rather than as a string.
     */
    override fun serialize(
        src: MetaRole?,
        typeOfSrc: Type?,
        context: JsonSerializationContext?,
    ): JsonElement = src?.value?.let(::JsonPrimitive) ?: JsonNull.INSTANCE
}
