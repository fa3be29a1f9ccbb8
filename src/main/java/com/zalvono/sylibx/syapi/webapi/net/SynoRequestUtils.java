/*
 * Builds OkHttp request bodies that stream a file from a byte offset and report the running byte
 * position to an RxJava observer. create wraps the file in a RequestBody whose length counts only
 * the bytes after the offset. Its writeTo hands the work to writeToWithProgress, which copies in
 * chunks, flushes after each one and signals completion or the error.
 */
package com.zalvono.sylibx.syapi.webapi.net;

import com.zalvono.sylib.util.IOUtils;

import io.reactivex.Observer;
import io.reactivex.subjects.PublishSubject;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

/**
 * A utility class to create file {@link RequestBody} instances that report upload progress.
 */
public class SynoRequestUtils {
    private static void writeToWithProgress(BufferedSink sink, File file, long offset, Observer<Long> observerProgress) throws IOException {
        // With no observer, a PublishSubject with no subscribers absorbs the events, so the loop
        // needs no null checks.
        Observer<Long> progressObserver = observerProgress == null ? PublishSubject.create() : observerProgress;
        BufferedSource bufferedSource = null;
        try {
            bufferedSource = Okio.buffer(Okio.source(file));
            bufferedSource.skip(offset);
            // Progress counts from the offset, not from zero: for a 10000-byte file at offset
            // 4000, a full first chunk reports 6048 and the last chunk reports 10000.
            long totalBytesReadWithSkip = offset;
            long bytesRead;
            while ((bytesRead = bufferedSource.read(sink.buffer(), 2048L)) != -1) {
                totalBytesReadWithSkip += bytesRead;
                sink.flush();
                progressObserver.onNext(totalBytesReadWithSkip);
            }
            progressObserver.onComplete();
        } catch (IOException e) {
            progressObserver.onError(e);
            // The request fails too, rather than going out with a cut body.
            throw e;
        } finally {
            IOUtils.closeSilently(bufferedSource);
        }
    }

    public static RequestBody create(final MediaType contentType, final File file, Observer<Long> observerProgress) {
        return create(contentType, file, 0L, observerProgress);
    }

    public static RequestBody create(final MediaType contentType, final File file, final long offset, final Observer<Long> observerProgress) {
        if (file == null) throw new NullPointerException("content == null");

        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return contentType;
            }

            @Override
            public long contentLength() {
                // A 10000-byte file with offset 4000 declares 6000 bytes, matching what writeTo
                // sends.
                return file.length() - offset;
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                writeToWithProgress(sink, file, offset, observerProgress);
            }
        };
    }
}
