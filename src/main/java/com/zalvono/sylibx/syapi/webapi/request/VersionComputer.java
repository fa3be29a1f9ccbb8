package com.zalvono.sylibx.syapi.webapi.request;

import com.zalvono.sylibx.syapi.webapi.net.Api;

/**
 * Picks the version a request is sent with, from the versions the server's API supports.
 */
public interface VersionComputer {
    int computeVersion(Api api);
}
