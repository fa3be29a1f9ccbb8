/*
 * Looks up an Api by name; ApiManager returns null for unknown names.
 */
package com.zalvono.sylibx.syapi.webapi.net;

public interface ApiRetriever {

    Api retrieve(String apiName);
}
