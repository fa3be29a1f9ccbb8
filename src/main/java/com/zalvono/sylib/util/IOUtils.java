package com.zalvono.sylib.util;

import java.io.Closeable;
import java.io.IOException;

public class IOUtils {

    /**
     * Closes it, if any, ignoring a failure.
     */
    public static void closeSilently(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
