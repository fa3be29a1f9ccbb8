/*
 * Holds one API's path and its inclusive version range, built either from explicit values or from
 * a server-supplied ApiInfoVo, and answers whether a given version falls in that range.
 */
package com.zalvono.sylibx.syapi.webapi.net;

import com.zalvono.sylibx.apivo.vo.ApiInfoVo;

/**
 * Defines the min and max version of an API and its path.
 */
public class Api {

    private int maxVersion;
    private int minVersion;
    private String path;

    public Api(int maxVersion, int minVersion, String path) {
        this.maxVersion = maxVersion;
        this.minVersion = minVersion;
        this.path = path;
    }

    public Api(ApiInfoVo apiInfo) {
        this.maxVersion = apiInfo.getMaxVersion();
        this.minVersion = apiInfo.getMinVersion();
        this.path = apiInfo.getPath();
    }

    public int getMaxVersion() {
        return maxVersion;
    }

    public int getMinVersion() {
        return minVersion;
    }

    public String getPath() {
        return path;
    }

    /**
     * Both bounds are inclusive: with min 1 and max 3, versions 1, 2 and 3 pass and 4 fails; if
     * min exceeds max, no version passes.
     */
    public boolean supportVersion(int version) {
        return this.minVersion <= version && version <= this.maxVersion;
    }
}
