package com.zalvono.sylibx.syapi.webapi.net.exceptions;

/**
 * A saved connection could not be read back. Unchecked: a work environment made without a saved
 * connection never throws it.
 */
public class ConnectionDataNotFoundException extends RuntimeException {
}
