/*
 * Adds a short and a long message for a NotLoginException on top of the general
 * exception-to-message contract.
 */
package com.zalvono.sylibx.syapi.webapi.net.exceptions.interpreters;

import com.zalvono.sylibx.syapi.webapi.net.exceptions.NotLoginException;

public interface LoginExceptionInterpreter extends ExceptionInterpreter {

    String interpreteNotLoginExceptionForShort(NotLoginException notLoginException);
    String interpreteNotLoginExceptionForLong(NotLoginException notLoginException);
}
