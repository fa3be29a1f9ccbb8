/*
 * Turns an annotated request object into a URL-encoded form body by reflection. convert first
 * reads the fields marked ApiName, Method and Version into api, method and version; each must
 * exist and be non-null. It then walks the declared fields again, adding each Param or
 * NoDoubleQuoteParam field and every entry of a ParamMap field. The built form is wrapped so its
 * content type carries an explicit UTF-8 charset.
 */
package com.zalvono.sylibx.webapi.retrofitConverter

import com.google.gson.annotations.SerializedName
import java.lang.reflect.Field
import okhttp3.FormBody
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okio.BufferedSink
import retrofit2.Converter

class ApiRequestBodyConverter<T : Any> : Converter<T, RequestBody> {

    override fun convert(value: T): RequestBody {
        // Only fields declared on the value's own class are seen, not inherited ones.
        val fields = value.javaClass.declaredFields
        val builder = FormBody.Builder()
        // These three use addEncoded, so their values are sent without percent-encoding, while the
        // other params go through add, which encodes them.
        builder.addEncoded("api", api(value, fields))
        builder.addEncoded("method", method(value, fields))
        builder.addEncoded("version", version(value, fields))
        for (field in fields) {
            // NoDoubleQuoteParam is checked first, so a field that has both annotations is sent
            // unquoted.
            var ann: Annotation? = field.getAnnotation(NoDoubleQuoteParam::class.java)
            var noDoubleQuote = true
            if (ann == null) {
                ann = field.getAnnotation(Param::class.java)
                noDoubleQuote = false
            }
            if (ann != null) {
                try {
                    field.isAccessible = true
                    var name = field.name
                    // A SerializedName annotation replaces the field name as the form key.
                    field.getAnnotation(SerializedName::class.java)?.let {
                        name = it.value
                    }
                    // Fields holding null are left out of the form entirely.
                    field.get(value)?.let {
                        var valueString = it.toString()
                        // Only String fields marked Param are quoted, and only when they are empty
                        // or start with a digit or a minus followed by a digit. So 42 becomes
                        // "42", -7 becomes "-7", an empty string becomes "", and abc or a lone -
                        // stay bare.
                        if (!noDoubleQuote && field.type == String::class.java) {
                            if (valueString.isEmpty()) {
                                valueString = "\"\""
                            } else if (Character.isDigit(valueString[0])) {
                                valueString = "\"$valueString\""
                            } else if (valueString[0] == '-' && valueString.length > 1 && Character.isDigit(valueString[1])) {
                                valueString = "\"$valueString\""
                            }
                        }
                        builder.add(name, valueString)
                    }
                } catch (e: IllegalAccessException) {
                    e.printStackTrace()
                }
                // A field handled as Param is not also checked for ParamMap.
                continue
            }
            ann = field.getAnnotation(ParamMap::class.java)
            if (ann != null) {
                try {
                    field.isAccessible = true
                    @Suppress("UNCHECKED_CAST")
                    for ((key, paramValue) in field.get(value) as Map<String, String>) {
                        builder.add(key, paramValue)
                    }
                } catch (e: IllegalAccessException) {
                    e.printStackTrace()
                }
            }
        }
        val body = builder.build()
        // Sends the form body with the UTF-8 form media type
        return object : RequestBody() {
            // MEDIA_TYPE replaces FormBody's own content type, while the length and bytes still
            // come from the built form.
            override fun contentType(): MediaType = MEDIA_TYPE

            override fun contentLength(): Long = body.contentLength()

            override fun writeTo(sink: BufferedSink) {
                body.writeTo(sink)
            }
        }
    }

    private fun getByParam(value: T, fields: Array<Field>, clazz: Class<out Annotation>): String {
        for (field in fields) {
            if (field.getAnnotation(clazz) != null) {
                try {
                    field.isAccessible = true
                    // Returns the first annotated field with a non-null value. Null values move on
                    // to the next annotated field.
                    return field[value]?.toString() ?: continue
                } catch (e: IllegalAccessException) {
                    throw IllegalArgumentException(e)
                }
            }
        }
        // Reached when no field has the annotation or every such field is null, so convert fails
        // before any params are added.
        throw IllegalArgumentException("No @" + clazz.name + " provided")
    }

    private fun api(value: T, fields: Array<Field>): String {
        return getByParam(value, fields, ApiName::class.java)
    }

    private fun method(value: T, fields: Array<Field>): String {
        return getByParam(value, fields, Method::class.java)
    }

    private fun version(value: T, fields: Array<Field>): String {
        return getByParam(value, fields, Version::class.java)
    }

    companion object {
        internal val MEDIA_TYPE: MediaType by lazy { "application/x-www-form-urlencoded; charset=UTF-8".toMediaType() }
    }
}
