/*
 * Supplies a ProgressObserver that does nothing: every callback is empty, so progress values,
 * errors and response headers are all discarded.
 */
package com.zalvono.sylibx.syapi.net;

import io.reactivex.disposables.Disposable;

import java.util.List;
import java.util.Map;

public class DummyProgressObserver implements ProgressObserver {
    @Override
    public void onSubscribe(Disposable d) {

    }

    @Override
    public void onNext(Long aLong) {

    }

    @Override
    public void onError(Throwable e) {

    }

    @Override
    public void onComplete() {

    }

    @Override
    public boolean isWithDownloadingError(Map<String, List<String>> responseHeaderMap) {
        // Header maps never mark a download as failed here, whatever they contain.
        return false;
    }

    @Override
    public void onHttpResponse(Map<String, List<String>> responseHeaderMap) {

    }
}
