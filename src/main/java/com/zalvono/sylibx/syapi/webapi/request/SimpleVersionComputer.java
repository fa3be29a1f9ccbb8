/*
 * Ignores the server's API entry, even a null one, and returns the version given at construction.
 */
package com.zalvono.sylibx.syapi.webapi.request;

import com.zalvono.sylibx.syapi.webapi.net.Api;

/**
 * Always the same version.
 */
public class SimpleVersionComputer implements VersionComputer {
    private final int mVersion;

    public SimpleVersionComputer(int version) {
        mVersion = version;
    }

    @Override
    public int computeVersion(Api api) {
        return mVersion;
    }
}
