/*
 * Wraps OkHttp's MultipartBody.Builder behind chainable calls. Each method forwards to the one
 * builder and returns this, and build() produces the body.
 */
package com.zalvono.sylibx.syhttp3.requestBody;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * Builds a multipart request body (form fields and files).
 */
public class SyMultipartBuilder {
    /**
     * Pass this to type() for form uploads; OkHttp's builder otherwise uses multipart/mixed.
     */
    public static final MediaType FORM = MultipartBody.FORM;

    private final MultipartBody.Builder mBuilder = new MultipartBody.Builder();

    public SyMultipartBuilder type(MediaType type) {
        mBuilder.setType(type);
        return this;
    }

    public SyMultipartBuilder addFormDataPart(String name, String value) {
        mBuilder.addFormDataPart(name, value);
        return this;
    }

    public SyMultipartBuilder addFormDataPart(String name, String fileName, RequestBody body) {
        mBuilder.addFormDataPart(name, fileName, body);
        return this;
    }

    public RequestBody build() {
        return mBuilder.build();
    }
}
