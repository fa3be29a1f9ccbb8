package com.zalvono.sylibx.syapi.webapi.net.exceptions;

/**
 * The server's API table has no such API.
 */
public class NoApiException extends Exception {
    public enum NoApiErrType {
        NO_SUCH_API
    }

    public NoApiException(NoApiErrType type, String apiName) {
        super(type + ": " + apiName);
    }
}
