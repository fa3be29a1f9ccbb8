/*
 * Contract for turning any exception into a user-facing message string.
 */
package com.zalvono.sylibx.syapi.webapi.net.exceptions.interpreters;

public interface ExceptionInterpreter {

    String interpreteException(Exception e);
}
