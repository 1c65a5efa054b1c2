/*
 * The wrapper sends the wrapped body's bytes through a counting sink and reports upload progress
 * to a listener while OkHttp writes the request. The listener hears 0 before any byte is written,
 * then once each time the whole-number percent changes.
 */
package com.callebex.builder.request;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * Wraps a request body and reports the percent written, 0 to 100.
 */
public class ProgressRequestBody extends RequestBody {
    public interface Listener {
        void onProgress(int done);
    }

    private final RequestBody mBody;
    private final Listener mListener;

    public ProgressRequestBody(RequestBody body, Listener listener) {
        mBody = body;
        mListener = listener;
    }

    @Override
    public MediaType contentType() {
        return mBody.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return mBody.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        final long total = contentLength();
        mListener.onProgress(0);
        // Counting happens in the forwarding sink, so only bytes that actually reach the real sink
        // are counted.
        BufferedSink progressSink = Okio.buffer(new ForwardingSink(sink) {
            private long mWritten = 0;
            private int mPercent = 0;

            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                super.write(source, byteCount);
                mWritten += byteCount;
                // For a total of 1000 sent as four writes of 250, the listener gets 25, 50, 75 and
                // 100. An unknown or zero length (total ≤ 0) always gives 0.
                int percent = total > 0 ? (int) (mWritten * 100 / total) : 0;
                if (percent != mPercent) {
                    mPercent = percent;
                    mListener.onProgress(percent);
                }
            }
        });
        mBody.writeTo(progressSink);
        // Okio.buffer holds written bytes until it is flushed, so without this the last bytes
        // would neither reach the sink nor be counted, and 100 would never be reported.
        progressSink.flush();
    }
}
