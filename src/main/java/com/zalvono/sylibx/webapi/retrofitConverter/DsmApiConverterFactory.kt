/*
 * A Retrofit converter factory, obtainable only through create(). It turns request objects into
 * DSM form bodies and leaves every response to Gson.
 */
package com.zalvono.sylibx.webapi.retrofitConverter

import java.lang.reflect.Type
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Request bodies of classes with an @ApiName field become DSM forms (ApiRequestBodyConverter);
 * responses are read as JSON with Gson.
 */
class DsmApiConverterFactory private constructor() : Converter.Factory() {
    private val gsonFactory = GsonConverterFactory.create()

    override fun requestBodyConverter(
        type: Type,
        parameterAnnotations: Array<out Annotation>,
        methodAnnotations: Array<out Annotation>,
        retrofit: Retrofit,
    ): Converter<*, RequestBody>? {
        // Only a plain Class qualifies, and only its own declared fields are checked, not
        // inherited ones. Any other Type yields null, so Retrofit tries its next factory.
        val isApiRequest = (type as? Class<*>)?.declaredFields?.any { it.isAnnotationPresent(ApiName::class.java) } == true
        return if (isApiRequest) ApiRequestBodyConverter<Any>() else null
    }

    override fun responseBodyConverter(
        type: Type,
        annotations: Array<out Annotation>,
        retrofit: Retrofit,
    ): Converter<ResponseBody, *>? = gsonFactory.responseBodyConverter(type, annotations, retrofit)

    companion object {
        fun create(): DsmApiConverterFactory = DsmApiConverterFactory()
    }
}
