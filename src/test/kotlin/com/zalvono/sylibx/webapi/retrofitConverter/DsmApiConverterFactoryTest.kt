/*
 * Checks that DsmApiConverterFactory turns an annotated request object into a URL-encoded form
 * body and declines any other type.
 */
package com.zalvono.sylibx.webapi.retrofitConverter

import com.google.gson.annotations.SerializedName
import okhttp3.RequestBody
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import retrofit2.Converter
import retrofit2.Retrofit

class DsmApiConverterFactoryTest {
    class Request {
        @ApiName val api = "SYNO.Test.Api"
        @Method val method = "get"
        @Version val version = 2
        /**
         * Strings that look like numbers ("12", "-5") and the empty string are wrapped in double
         * quotes (%22), while "abc" and "-" are not.
         */
        @Param val number = "12"
        @Param val negative = "-5"
        @Param val empty = ""
        @Param val word = "abc"
        @Param val dash = "-"
        /**
         * The SerializedName gives the form key count_json, and the Int 3 is sent unquoted.
         */
        @Param @SerializedName("count_json") val count = 3
        /**
         * A null parameter is left out of the form.
         */
        @Param val missing: String? = null
        /**
         * This annotation keeps "7" unquoted.
         */
        @NoDoubleQuoteParam val raw = "7"
        /**
         * Each map entry becomes its own field, and the space is encoded as %20.
         */
        @ParamMap val extra = mapOf("k" to "v w")
    }

    class PlainBody(val a: String = "b")

    private val factory = DsmApiConverterFactory.create()
    private val retrofit = Retrofit.Builder().baseUrl("http://127.0.0.1/").build()

    @Test
    fun apiRequestsBecomeFormsWithNumberLikeStringsQuoted() {
        @Suppress("UNCHECKED_CAST")
        val converter = factory.requestBodyConverter(Request::class.java, arrayOf(), arrayOf(), retrofit) as Converter<Any, RequestBody>
        val body = converter.convert(Request())!!
        /**
         * The fields are split on & and sorted, so the check does not depend on their order.
         */
        val form = Buffer().also { body.writeTo(it) }.readUtf8().split('&').sorted()

        assertEquals("application/x-www-form-urlencoded; charset=UTF-8", body.contentType().toString())
        assertEquals(
            listOf("api=SYNO.Test.Api", "count_json=3", "dash=-", "empty=%22%22", "k=v%20w", "method=get", "negative=%22-5%22",
                "number=%2212%22", "raw=7", "version=2", "word=abc"),
            form,
        )
        /**
         * A type without these annotations gets null, so Retrofit moves on to another converter.
         */
        assertNull(factory.requestBodyConverter(PlainBody::class.java, arrayOf(), arrayOf(), retrofit))
    }
}
