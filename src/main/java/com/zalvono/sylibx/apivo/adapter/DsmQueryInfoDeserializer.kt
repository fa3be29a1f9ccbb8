/*
 * Builds a DsmQueryInfoVo from JSON in either of two shapes: an object with the API map under
 * "apis" and optional "meta" beside it, or an object that is itself the API map. In both shapes
 * the map and the meta are handed back to the Gson context to be read.
 */
package com.zalvono.sylibx.apivo.adapter

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.zalvono.sylibx.apivo.vo.ApiInfoMapVo
import com.zalvono.sylibx.apivo.vo.DsmQueryInfoVo
import com.zalvono.sylibx.apivo.vo.MetaVo
import java.lang.reflect.Type

class DsmQueryInfoDeserializer : JsonDeserializer<DsmQueryInfoVo?> {
    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext,
    ): DsmQueryInfoVo {
        // asJsonObject throws IllegalStateException when the element is not a JSON object.
        val jsonObj = json.asJsonObject
        // The nested shape is chosen only when "apis" is present and is an object; a missing
        // "apis" sends the whole object down the flat path.
        return if (jsonObj.has(DsmQueryInfoVo.KEY_APIS) && jsonObj[DsmQueryInfoVo.KEY_APIS].isJsonObject) {
            // The API map is nested under "apis", optionally with "meta" beside it
            val apiInfoMapVo = context.deserialize(
                jsonObj[DsmQueryInfoVo.KEY_APIS],
                ApiInfoMapVo::class.java,
            ) as ApiInfoMapVo
            // A missing or JSON null "meta" leaves meta null, so the meta getter later falls back
            // to LegacyDsmMeta.
            val meta = jsonObj[DsmQueryInfoVo.KEY_META]
                ?.takeUnless { it.isJsonNull }
                ?.let { context.deserialize(it, MetaVo::class.java) as MetaVo? }
            DsmQueryInfoVo(apis = apiInfoMapVo, _meta = meta)
        } else {
            // The whole object is the API map, without meta
            val apiInfoMapVo = context.deserialize(jsonObj, ApiInfoMapVo::class.java) as ApiInfoMapVo
            DsmQueryInfoVo(apis = apiInfoMapVo, _meta = null)
        }
    }
}
