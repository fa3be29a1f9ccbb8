/*
 * Checks how Gson reads DsmQueryInfoVo. A null or non-string role reads as MetaRole.None, and a
 * role of "admin" reads as MetaVo(MetaRole.Admin, 0). A flat object of API entries without an
 * "apis" key becomes the API table, with MetaVo.LegacyDsmMeta as its meta.
 */
package com.zalvono.sylibx.apivo.adapter

import com.google.gson.Gson
import com.zalvono.sylibx.apivo.model.MetaRole
import com.zalvono.sylibx.apivo.vo.DsmQueryInfoVo
import com.zalvono.sylibx.apivo.vo.MetaVo
import org.junit.Assert.assertEquals
import org.junit.Test

class DsmQueryInfoDeserializerTest {
    private fun read(json: String) = Gson().fromJson(json, DsmQueryInfoVo::class.java)

    @Test
    fun nestedOrFlatTablesAndRolesThatAreNotKnownStringsReadAsNone() {
        val api = """{"maxVersion":2,"minVersion":1,"path":"entry.cgi"}"""
        assertEquals(MetaRole.None, read("""{"apis":{"A":$api},"meta":{"role":null,"compatSerial":3}}""").meta.role)
        assertEquals(MetaRole.None, read("""{"apis":{"A":$api},"meta":{"role":5}}""").meta.role)
        assertEquals(MetaVo(MetaRole.Admin, 0), read("""{"apis":{"A":$api},"meta":{"role":"admin"}}""").meta)

        val flat = read("""{"A":$api,"B":$api}""")
        assertEquals(setOf("A", "B"), flat.apis!!.keys)
        assertEquals(MetaVo.LegacyDsmMeta, flat.meta)
    }
}
