/*
 * Adds the current session id to a URI as a quoted query parameter.
 */
package com.zalvono.sylibx.syapi.webapi.net;

import com.zalvono.sylibx.syapi.webapi.work.environment.WorkEnvironment;

public class NetUtils {
    /**
     * %% gives a literal %, so session id abc yields _sid=%22abc%22, with each double quote
     * percent-encoded.
     */
    private static final String SID_PATTERN = "_sid=%%22%s%%22";

    public static String appendSessionId(WorkEnvironment environment, String uri) {
        return uri + "&" + String.format(SID_PATTERN, environment.getConnectionManager().getSessionId());
    }

}
