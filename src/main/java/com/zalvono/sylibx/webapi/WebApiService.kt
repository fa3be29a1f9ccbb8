package com.zalvono.sylibx.webapi

/**
 * The connection's default Retrofit service. Each web API declares its own service interface and
 * gets it through ConnectionManager.createApiService.
 */
interface WebApiService
