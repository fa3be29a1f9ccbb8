/*
 * Typed HashMap that lets Gson read a JSON object of ApiInfoVo entries by key.
 */
package com.zalvono.sylibx.apivo.vo

class ApiInfoMapVo : HashMap<String, ApiInfoVo>()
