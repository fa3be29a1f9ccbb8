/*
 * Extends an RxJava Long observer with hooks that receive HTTP response headers and judge from
 * them whether a download failed.
 */
package com.zalvono.sylibx.syapi.net;

import io.reactivex.Observer;

import java.util.List;
import java.util.Map;

public interface ProgressObserver extends Observer<Long> {
    boolean isWithDownloadingError(Map<String, List<String>> responseHeaderMap);

    void onHttpResponse(Map<String, List<String>> responseHeaderMap);
}
