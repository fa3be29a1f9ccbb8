package com.zalvono.sylibx.syapi.webapi.net.exceptions;

import java.util.List;

/**
 * The failures of the steps of a sequential work (never none), told by the first of them.
 */
public class WorkException extends Exception {

    public WorkException(List<Exception> exceptionList, boolean didStopWhenError) {
        super(exceptionList.get(0).getMessage(), exceptionList.get(0));
    }

    public Exception getException() {
        return (Exception) getCause();
    }
}
