/*
 * Sends one plain-HTTP request using settings gathered by the nested Builder. Each connect call
 * builds a new OkHttp client with one timeout for connect, write and read. It can wrap the
 * response body and the multipart request body in progress reporters, then runs the call
 * synchronously. Supplying params makes the request a multipart POST, and without params it is a
 * GET. Every failure during setup or the call is rethrown as AppGuardBuilderException.
 */
package com.callebex.builder.request;

import com.callebex.builder.exception.AppGuardBuilderException;
import com.callebex.builder.util.ProgressBar;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpRequestor {
    private final String mHost;
    private final String mPath;
    private final int    mPort;
    private final int    mTimeout;
    private final Map<String, Object> mParams;
    private final boolean mIsUploadProgressBar;
    private final boolean mIsDownloadProgressBar;

    /**
     * Replaced on every connect call and holds the client used for the most recent request.
     */
    private OkHttpClient client = null;

    private HttpRequestor(Builder builder) {
        mHost = builder.mHost;
        mPath = builder.mPath;
        mPort = builder.mPort;
        mTimeout = builder.mTimeout;
        mParams = builder.mParams;
        mIsUploadProgressBar = builder.mIsUploadProgressBar;
        mIsDownloadProgressBar = builder.mIsDownloadProgressBar;
    }

    /**
     * Blocks until the server answers and returns the OkHttp Response, which the caller must close
     * to release the connection. Values from an untouched Builder pass straight through. A timeout
     * of 0 means OkHttp applies no timeout at all.
     */
    public Response connect() throws AppGuardBuilderException {
        Response response;
        try {
            URL url = new URL("http", mHost, mPort, mPath);

            final ProgressResponseBody.ProgressListener progressResponseListener = new ProgressResponseBody.ProgressListener() {
                private ProgressBar bar = new ProgressBar();
                @Override
                public void update(int done) {
                    // Callbacks reporting -1 are dropped, and any other value is drawn as done out
                    // of 100.
                    if (done != -1) {
                        bar.update("Download", done, 100);
                    }
                }
            };

            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder()
                    .connectTimeout(mTimeout, TimeUnit.MILLISECONDS)
                    .writeTimeout(mTimeout, TimeUnit.MILLISECONDS)
                    .readTimeout(mTimeout, TimeUnit.MILLISECONDS);

            if (mIsDownloadProgressBar) {
                // As a network interceptor it replaces each response body with a
                // ProgressResponseBody wrapping the original, so the caller receives the wrapped
                // body.
                clientBuilder.addNetworkInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Response originalResponse = chain.proceed(chain.request());
                        return originalResponse.newBuilder()
                                .body(new ProgressResponseBody(originalResponse.body(), progressResponseListener))
                                .build();
                    }
                });
            }

            client = clientBuilder.build();

            RequestBody formBody = null;
            if (mParams != null) {
                MultipartBody.Builder multipartBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
                // File values become file parts named after the file's own name. Every other value
                // is cast to String, so any other type throws ClassCastException, which the catch
                // below turns into AppGuardBuilderException. Parts follow the map's iteration
                // order.
                for (Map.Entry<String, Object> entry : mParams.entrySet()) {
                    Object obj = entry.getValue();
                    if (obj instanceof File) {
                        multipartBuilder.addFormDataPart(entry.getKey(), ((File) entry.getValue()).getName(),
                                RequestBody.create(MultipartBody.FORM, (File) entry.getValue()));
                    }
                    else {
                        multipartBuilder.addFormDataPart(entry.getKey(), (String) entry.getValue());
                    }
                }
                formBody = multipartBuilder.build();
            }

            ProgressRequestBody.Listener progressRequestListener = new ProgressRequestBody.Listener() {
                private ProgressBar bar = new ProgressBar();
                @Override
                public void onProgress(int done) {
                    bar.update("Upload", done, 100);
                }
            };

            // Upload progress needs a body, so this flag has no effect on a request without
            // params.
            if (formBody != null && mIsUploadProgressBar) {
                formBody = new ProgressRequestBody(formBody, progressRequestListener);
            }

            // With no body attached, the request builder keeps its default GET method.
            Request.Builder requestBuilder = new Request.Builder().url(url);
            if (formBody != null) {
                requestBuilder.post(formBody);
            }

            response = client.newCall(requestBuilder.build()).execute();
        }
        catch (Exception e) {
            // Only the original exception's toString text survives, as the message, and the
            // original is not attached as a cause.
            throw new AppGuardBuilderException(e.toString());
        }

        return response;
    }

    /**
     * Mutable collector of settings. Unset fields keep Java defaults (null, 0, false), and build
     * passes them on without checks. The params map is stored by reference, so changes made to it
     * before connect show up in the request.
     */
    public static class Builder {
        private String mHost;
        private String mPath;
        private int    mPort;
        private int    mTimeout;
        private Map<String, Object> mParams;
        private boolean mIsUploadProgressBar;
        private boolean mIsDownloadProgressBar;

        public Builder() {
        }

        public Builder setHost(String host) {
            this.mHost = host;
            return this;
        }

        public Builder setPort(int port) {
            this.mPort = port;
            return this;
        }

        public Builder setPath(String path) {
            this.mPath = path;
            return this;
        }

        public Builder setParams(Map<String, Object> params) {
            this.mParams = params;
            return this;
        }

        public Builder setTimeout(int timeout) {
            this.mTimeout = timeout;
            return this;
        }

        public Builder setUploadProgressBar(boolean isUploadProgressBar) {
            this.mIsUploadProgressBar = isUploadProgressBar;
            return this;
        }

        public Builder setDownloadProgressBar(boolean isDownloadProgressBar) {
            this.mIsDownloadProgressBar = isDownloadProgressBar;
            return this;
        }

        public HttpRequestor build() {
            return new HttpRequestor(this);
        }
    }
}
