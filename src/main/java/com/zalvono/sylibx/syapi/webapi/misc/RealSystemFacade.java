/*
 * Backs the SystemFacade interface with the platform clock and the device's Build.MODEL string.
 */
package com.zalvono.sylibx.syapi.webapi.misc;

import android.os.Build;

/**
 * Real {@link SystemFacade} implementation.
 */
public class RealSystemFacade implements SystemFacade {

    @Override
    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    @Override
    public String model() {
        return Build.MODEL;
    }

}
