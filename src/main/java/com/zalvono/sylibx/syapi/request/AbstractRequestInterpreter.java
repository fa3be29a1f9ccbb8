/*
 * Turns a request's parameters into an OkHttp body: when any file is attached it builds a
 * multipart form with one text part per parameter and one part per file, otherwise a URL-encoded
 * form. The multipart path hands the observer to SynoRequestUtils with each file, while the form
 * path honours the request's JSON-format flag when rendering values. Subclasses can override the
 * protected write steps to change how a request is written.
 */
package com.zalvono.sylibx.syapi.request;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.google.gson.JsonElement;
import com.zalvono.sylibx.syapi.webapi.net.SynoRequestUtils;
import com.zalvono.sylibx.syhttp3.requestBody.SyMultipartBuilder;

import io.reactivex.Observer;
import io.reactivex.subjects.PublishSubject;

import java.io.File;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.RequestBody;

public abstract class AbstractRequestInterpreter<RequestType extends AbstractRequest> {

    public RequestBody generateRequestBody(RequestType request) {
        // Passes a null observer on to the multipart path.
        return generateRequestBody(request, null);
    }

    public RequestBody generateRequestBody(RequestType request, Observer<Long> observer) {
        // The observer is used only on the multipart branch; a form-encoded body ignores it.
        if (request.getRequestParams().isWithFiles()) {
            SyMultipartBuilder builder = new SyMultipartBuilder().type(SyMultipartBuilder.FORM);

            writeRequestToSyMultipartBuilder(builder, request, observer);


            return builder.build();
        } else {
            FormBody.Builder builder = new FormBody.Builder();

            writeRequestToFormEncodingBuilder(builder, request);

            return builder.build();
        }
    }
    protected void writeRequestToSyMultipartBuilder(SyMultipartBuilder builder, RequestType request) {
        // Progress goes to a new PublishSubject that nothing has subscribed to, so no one sees the
        // events.
        writeRequestToSyMultipartBuilder(builder, request, PublishSubject.create());
    }

    protected void writeRequestToSyMultipartBuilder(SyMultipartBuilder builder, RequestType request, Observer<Long> observer) {
        writeToSyMultipartBuilder(request.getRequestParams(), builder, observer);
    }

    protected void writeRequestToFormEncodingBuilder(FormBody.Builder builder, RequestType request) {
        writeToFormEncodingBuilder(request.getRequestParams(), builder, request.isForJsonFormat());
    }

    private void writeToSyMultipartBuilder(final RequestParams requestParams, SyMultipartBuilder builder, Observer<Long> observer) {
        // Values here ignore the JSON-format flag: a string goes out bare, and JSON null, not
        // being a primitive, becomes the text null.
        for (Map.Entry<String, JsonElement> paramEntry : requestParams.getParamsCopy().entrySet()) {

            String key = paramEntry.getKey();
            JsonElement jsonElement = paramEntry.getValue();
            String value = jsonElement.isJsonPrimitive()
                    ? jsonElement.getAsString() // String, Boolean, Number
                    : jsonElement.toString(); // JsonObject, JsonArray

            builder.addFormDataPart(key, value);
        }

        for (Map.Entry<String, FileParams> fileEntry : requestParams.getFilesCopy().entrySet()) {
            String key = fileEntry.getKey();
            FileParams fileParams = fileEntry.getValue();
            String fileName = fileParams.fileName;
            File file = fileParams.file;
            long offset = fileParams.offset;

            // Get mime type by extension, ex: image/jpeg
            String mimeType = null;
            // Example: photo.jpg gives jpg and its registered type; .profile has its dot at 0 and
            // archive has none, so both fall back to application/octet-stream, as does an
            // extension the platform map does not know.
            int lastDotPos = fileName.lastIndexOf('.');
            if (lastDotPos > 0) {
                String fileExtension = fileName.substring(lastDotPos + 1);
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
            }
            if (TextUtils.isEmpty(mimeType)) {
                mimeType = "application/octet-stream";
            }
            MediaType mimeTypeMedia = MediaType.parse(mimeType);

            // The file part is built from the file, its start offset and the observer, so any
            // progress reporting happens inside SynoRequestUtils.
            builder.addFormDataPart(key, fileName, SynoRequestUtils.create(mimeTypeMedia, file, offset, observer));
        }
    }

    public void writeToFormEncodingBuilder(
            final RequestParams requestParams, FormBody.Builder builder,
            boolean jsonFormatForParameterInUrl) {
        // Iterates a copy, so parameters added while the loop runs are not written.
        for (Map.Entry<String, JsonElement> paramEntry : requestParams.getParamsCopy().entrySet()) {
            JsonElement jsonElement = paramEntry.getValue();
            String value = interpreteJsonValue(jsonElement, jsonFormatForParameterInUrl);

            builder.add(paramEntry.getKey(), value);
        }
    }
    protected String interpreteJsonValue(JsonElement jsonElement, boolean jsonFormatForParameterInUrl) {
        // JSON format quotes strings: value abc is sent as "abc" with quotes, while the plain path
        // below sends abc; numbers and booleans read the same either way.
        if (jsonFormatForParameterInUrl) {
            return jsonElement.toString();
        }
        if (jsonElement.isJsonPrimitive()) {
            return jsonElement.getAsString(); // String, Boolean, Number
        } else {
            return jsonElement.toString(); // JsonObject, JsonArray
        }
    }
}
