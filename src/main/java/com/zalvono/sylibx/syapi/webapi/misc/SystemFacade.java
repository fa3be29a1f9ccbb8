package com.zalvono.sylibx.syapi.webapi.misc;

/**
 * No Android framework dependency facade.
 */
public interface SystemFacade {

    /**
     * Lets callers read the clock and device model without touching Android classes directly.
     */
    long currentTimeMillis();

    String model();

}
