/*
 * Turns an exception into a user-facing message string. An API error that carries its own message
 * is returned as is. A WorkException is unwrapped recursively. Any other exception is looked up by
 * its exact class in a fixed table of string resources; when the class is not in the table, the
 * exception is logged and a generic connection-failed message is used.
 */
package com.zalvono.sylibx.syapi.webapi.net.exceptions.interpreters;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.util.Log;

import com.zalvono.string.R;
import com.zalvono.sylibx.syapi.webapi.net.exceptions.NoApiException;
import com.zalvono.sylibx.syapi.webapi.net.exceptions.WebApiErrorException;
import com.zalvono.sylibx.syapi.webapi.net.exceptions.WorkException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

public class BaseGeneralExceptionInterpreter extends BaseExceptionInterpreter {

    private static final String LOG_TAG = BaseGeneralExceptionInterpreter.class.getSimpleName();
    /**
     * Entries are keyed by exact runtime class, not by class hierarchy. SSLPeerUnverifiedException
     * has no entry of its own, so it misses this table even though its parent SSLException is
     * listed. The map cannot be changed after class initialization.
     */
    private static final Map<Class<?>, Integer> exceptionMap = Collections.unmodifiableMap(new HashMap<Class<?>, Integer>() {
        {
            // network error
            put(ConnectException.class, R.string.error_network_not_available);
            put(SocketTimeoutException.class, R.string.error_timeout);
            put(SocketException.class, R.string.error_network_not_available);
            put(UnknownHostException.class, R.string.error_network_not_available);
            put(NetworkErrorException.class, R.string.error_network_not_available);
            put(NoApiException.class, R.string.error_network_not_available);
            put(FileNotFoundException.class, R.string.error_file_not_found);
            // Matches only an exception whose class is exactly IOException. Its listed subclasses,
            // such as FileNotFoundException and SocketTimeoutException, keep their own more
            // specific messages.
            put(IOException.class, R.string.error_network_not_available);

            // ssl error
            put(CertificateException.class, R.string.error_ssl);
            put(SignatureException.class, R.string.error_ssl);
            put(NoSuchProviderException.class, R.string.error_ssl);
            put(InvalidKeyException.class, R.string.error_ssl);
            put(NoSuchAlgorithmException.class, R.string.error_ssl);
            put(SSLHandshakeException.class, R.string.error_ssl);
            put(SSLException.class, R.string.error_ssl);
        }
    });

    public BaseGeneralExceptionInterpreter(Context context) {
        super(context);
    }

    @Override
    public String interpreteException(Exception exception) {
        // Checked before the WorkException case, so an API error's own message is shown verbatim.
        if (exception instanceof WebApiErrorException) {
            return ((WebApiErrorException) exception).getErrorMessage();
        }

        // Recurses on the wrapped exception, so nested WorkExceptions are unwrapped one layer at a
        // time until a non-wrapper is reached.
        if (exception instanceof WorkException) {
            return interpreteException(((WorkException) exception).getException());
        }

        return getString(getResIdForConnectionException(exception, R.string.error_conn_failed));
    }

    /**
     * Exact-class lookup shared with subclasses, each of which passes its own fallback resource.
     * Only unmapped exceptions are logged, so the mapped network and SSL failures stay out of the
     * log.
     */
    protected final int getResIdForConnectionException(Exception exception, int defaultResId) {
        Class<?> clazz = exception.getClass();
        if (exceptionMap.containsKey(clazz)) {
            return exceptionMap.get(clazz);
        } else {
            Log.e(LOG_TAG, "getErrInfo: ", exception);
            return defaultResId;
        }
    }
}
