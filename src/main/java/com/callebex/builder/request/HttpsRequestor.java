/*
 * Sends one HTTPS request limited to OkHttp's MODERN_TLS connection spec. It can send and store
 * cookies through a supplied CookieManager and can pin the server's public key. When a key is set,
 * connect installs a trust manager that accepts the server only if its leaf certificate's encoded
 * public key equals that key, plus a hostname verifier matched against the configured host.
 * Otherwise the flow matches the plain-HTTP variant: a new client per call, optional progress
 * wrapping of both bodies, a multipart POST when params exist and a GET otherwise.
 */
package com.callebex.builder.request;

import com.callebex.builder.exception.AppGuardBuilderException;
import com.callebex.builder.util.ProgressBar;

import java.io.File;
import java.io.IOException;
import java.net.CookieManager;
import java.net.URL;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.ConnectionSpec;
import okhttp3.CookieJar;
import okhttp3.Interceptor;
import okhttp3.JavaNetCookieJar;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpsRequestor {
    private final String mHost;
    private final String mPath;
    private final int    mPort;
    private final int    mTimeout;
    private final Map<String, Object> mParams;
    private final boolean mIsUploadProgressBar;
    private final boolean mIsDownloadProgressBar;
    /**
     * Null means no cookies are sent or stored.
     */
    private final CookieManager mCookieManager;
    /**
     * Expected encoded public key of the server's leaf certificate, where null turns pinning off.
     */
    private final byte[] mKey;

    private OkHttpClient client = null;

    private HttpsRequestor(Builder builder) {
        mHost = builder.mHost;
        mPath = builder.mPath;
        mPort = builder.mPort;
        mTimeout = builder.mTimeout;
        mParams = builder.mParams;
        mIsUploadProgressBar = builder.mIsUploadProgressBar;
        mIsDownloadProgressBar = builder.mIsDownloadProgressBar;
        mCookieManager = builder.mCookieManager;
        mKey = builder.mKey;
    }

    /**
     * Blocks until the response arrives, and the caller must close the returned Response. The
     * trust manager and SSL context are built on every call, even when no key is set and they go
     * unused.
     */
    public Response connect() throws AppGuardBuilderException {
        Response response;

        try {
            URL url = new URL("https", mHost, mPort, mPath);

            // The client is limited to this single spec, so a server offering only older TLS
            // versions or cipher suites fails the handshake.
            ConnectionSpec spec = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS).build();
            final TrustManager[] trustCerts = new TrustManager[]{
                new X509TrustManager() {
                    // Accepts any client chain without checks.
                    @Override
                    public void checkClientTrusted(X509Certificate[] chain,
                            String authType) {
                    }

                    @Override
                    public void checkServerTrusted(X509Certificate[] chain,
                            String authType) throws CertificateException {
                        // Only the first certificate in the chain, the server's own, is compared,
                        // and its issuers are not examined. With a key set, any byte mismatch in
                        // the encoded public key throws CertificateException. That aborts the
                        // handshake, and the failure reaches the catch in connect.
                        X509Certificate cert = chain[0];
                        if (mKey != null && !Arrays.equals(cert
                                .getPublicKey().getEncoded(), mKey)) {
                            throw new CertificateException();
                        }
                    }

                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                        // Returns an empty issuer list.
                        return new X509Certificate[0];
                    }
                }
            };

            SSLContext sslContext = SSLContext.getInstance("TLS");
            // No key managers are given, so no client certificate is presented, and the null
            // random source selects the default.
            sslContext.init(null, trustCerts, null);

            final ProgressResponseBody.ProgressListener progressResponseListener = new ProgressResponseBody.ProgressListener() {
                private ProgressBar bar = new ProgressBar();
                @Override
                public void update(int done) {
                    if (done != -1) {
                        bar.update("Download", done, 100);
                    }
                }
            };

            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder()
                    .cookieJar(mCookieManager != null ? new JavaNetCookieJar(mCookieManager) : CookieJar.NO_COOKIES)
                    .connectTimeout(mTimeout, TimeUnit.MILLISECONDS)
                    .writeTimeout(mTimeout, TimeUnit.MILLISECONDS)
                    .readTimeout(mTimeout, TimeUnit.MILLISECONDS)
                    .connectionSpecs(Collections.singletonList(spec));
            // Without a pinned key the platform's certificate and hostname checks apply
            if (mKey != null) {
                // The socket factory comes from the context initialised with the pinning trust
                // manager. OkHttp is handed that same manager so both agree on which certificates
                // pass.
                clientBuilder
                        .hostnameVerifier(createHostnameVerifier())
                        .sslSocketFactory(sslContext.getSocketFactory(), (X509TrustManager) trustCerts[0]);
            }

            if (mIsDownloadProgressBar) {
                // Swaps each response body for a ProgressResponseBody wrapping the original, so
                // the caller reads the wrapped body.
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
                // A File value becomes a file part named after the file. Any other value is cast
                // to String, so a non-String value ends in ClassCastException, which is wrapped by
                // the catch below.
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

            // Without params there is no body, so upload progress is skipped even when requested.
            if (formBody != null && mIsUploadProgressBar) {
                formBody = new ProgressRequestBody(formBody, progressRequestListener);
            }

            Request.Builder requestBuilder = new Request.Builder().url(url);
            // With no body the request stays a GET.
            if (formBody != null) {
                requestBuilder.post(formBody);
            }

            response = client.newCall(requestBuilder.build()).execute();
        }
        catch (Exception e) {
            // Only the toString text of the failure is kept, as the message, with no cause
            // attached.
            throw new AppGuardBuilderException(e.toString());
        }

        return response;
    }

    /**
     * Accepts a TLS session whenever the configured host string contains the hostname being
     * connected to. With host "api.example.com", both "api.example.com" and "example.com" pass,
     * while "other.net" fails. It is used only when a key is pinned.
     */
    private HostnameVerifier createHostnameVerifier() {
        return new HostnameVerifier() {
            public boolean verify(String hostname, SSLSession session) {
                return mHost.contains(hostname);
            }
        };
    }

    /**
     * Collects settings without validation. The params map and key array are stored by reference,
     * so changing them before connect changes the request.
     */
    public static class Builder {
        private String mHost;
        private String mPath;
        private int    mPort;
        private int    mTimeout;
        private Map<String, Object> mParams;
        private boolean mIsUploadProgressBar;
        private boolean mIsDownloadProgressBar;
        private CookieManager mCookieManager;
        private byte[] mKey;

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

        public Builder setCookie(CookieManager cookieManager) {
            this.mCookieManager = cookieManager;
            return this;
        }

        public Builder setCertKey(byte[] key) {
            this.mKey = key;
            return this;
        }

        public HttpsRequestor build() {
            return new HttpsRequestor(this);
        }
    }
}
