/*
 * Turns download callbacks into a stream of WorkStageEvent objects for one work id and forwards
 * them to a wrapped RxJava observer. Response headers are first reported as an HttpResponse event.
 * After that, either each download-error code in the headers becomes an Error event followed by
 * onError, or the Content-Length header becomes a GetContentLength event. Progress values,
 * subscription, errors and completion are passed straight through, so the wrapped observer sees
 * one ordered sequence for the work.
 */
package com.zalvono.sylibx.syapi.webapi.work.data;

import com.zalvono.sylibx.syapi.net.ProgressObserver;
import com.zalvono.sylibx.syapi.webapi.net.exceptions.WebApiErrorException;
import com.zalvono.sylibx.syapi.webapi.net.exceptions.interpreters.WebApiErrorInterpreter;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ProgressObserverWrapper<Result> implements ProgressObserver {
    private UUID mWorkId;
    public static final String WEBAPI_HEADER_KEY__CONTENT_LENGTH = "Content-Length";
    public static final String WEBAPI_HEADER_KEY__DOWNLOAD_ERROR = "X-SYNO-WEBAPI-DOWNLOAD-ERROR-CODE";
    private WebApiErrorInterpreter mWebApiErrorInterpreter;
    private Observer<WorkStageEvent<Result>> mWorkStageEventObserver;

    public ProgressObserverWrapper(WebApiErrorInterpreter webApiErrorInterpreter, Observer<WorkStageEvent<Result>> observer, UUID workId) {
        mWebApiErrorInterpreter = webApiErrorInterpreter;
        mWorkStageEventObserver = observer;
        mWorkId = workId;
    }

    @Override
    public void onHttpResponse(Map<String, List<String>> headers) {
        // The raw headers event is always sent before any error or length event that this method
        // derives from the same headers.
        WorkStageEvent workStageEvent = WorkStageEvent.generateInstanceForHttpResponse(mWorkId, headers);
        mWorkStageEventObserver.onNext(workStageEvent);
        if (headers.containsKey(WEBAPI_HEADER_KEY__DOWNLOAD_ERROR)) {
            // Each header value is parsed as a decimal integer. A non-numeric value throws
            // NumberFormatException out of this method, after any events already sent for earlier
            // values.
            for (String value : headers.get(WEBAPI_HEADER_KEY__DOWNLOAD_ERROR)) {
                int code = Integer.parseInt(value);
                WebApiErrorException webApiError = mWebApiErrorInterpreter.interpreteAsWebApiErrorException(code);
                workStageEvent = WorkStageEvent.generateInstanceForError(mWorkId, webApiError);
                mWorkStageEventObserver.onNext(workStageEvent);
                // The Error event carries the interpreted exception, and onError then hands that
                // same exception to the wrapped observer as its terminal signal.
                this.onError(webApiError);
            }
        }
        else {
            if (headers.containsKey(WEBAPI_HEADER_KEY__CONTENT_LENGTH)) {
                List<String> values = headers.get(WEBAPI_HEADER_KEY__CONTENT_LENGTH);
                // Only the first value is used. For example, a list holding "2048" yields a
                // GetContentLength event of 2048, while an empty list sends nothing.
                if (!values.isEmpty()) {
                    long contentLength = Long.parseLong(values.get(0));
                    workStageEvent = WorkStageEvent.generateInstanceForGetContentLength(mWorkId, contentLength);
                    mWorkStageEventObserver.onNext(workStageEvent);
                }
            }
        }
    }

    @Override
    public boolean isWithDownloadingError(Map<String, List<String>> headers) {
        // Only the presence of the error header counts here; its value is neither parsed nor
        // checked.
        if (headers.containsKey(WEBAPI_HEADER_KEY__DOWNLOAD_ERROR)) {
            return true;
        }
        return false;
    }

    @Override
    public void onSubscribe(Disposable d) {
        mWorkStageEventObserver.onSubscribe(d);
    }

    @Override
    public void onNext(Long progress) {
        WorkStageEvent<Result> workStageEvent = WorkStageEvent.generateInstanceForProgress(mWorkId, progress);
        mWorkStageEventObserver.onNext(workStageEvent);
    }

    @Override
    public void onError(Throwable e) {
        mWorkStageEventObserver.onError(e);
    }

    @Override
    public void onComplete() {
        mWorkStageEventObserver.onComplete();
    }
}
