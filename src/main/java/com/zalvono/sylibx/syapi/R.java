package com.zalvono.sylibx.syapi;

public final class R {
    private R() {}
}
