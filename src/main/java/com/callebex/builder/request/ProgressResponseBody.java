/*
 * The wrapper counts the bytes read from the wrapped body and reports download progress to a
 * listener as the caller reads. It reports each time the whole-number percent changes.
 */
package com.callebex.builder.request;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

/**
 * Wraps a response body and reports the percent read, or -1 when its length is unknown.
 */
public class ProgressResponseBody extends ResponseBody {
    public interface ProgressListener {
        void update(int done);
    }

    private final ResponseBody mBody;
    private final ProgressListener mListener;
    /**
     * The wrapped source is built once and cached, so repeated source() calls share one stream and
     * one count.
     */
    private BufferedSource mSource;

    public ProgressResponseBody(ResponseBody body, ProgressListener listener) {
        mBody = body;
        mListener = listener;
    }

    @Override
    public MediaType contentType() {
        return mBody.contentType();
    }

    @Override
    public long contentLength() {
        return mBody.contentLength();
    }

    @Override
    public BufferedSource source() {
        if (mSource == null) {
            mSource = Okio.buffer(new ForwardingSource(mBody.source()) {
                private long mRead = 0;
                // Starting at -2, a value the formula never gives, makes the first read always
                // report, even when it reports 0 or -1.
                private int mPercent = -2;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    long read = super.read(sink, byteCount);
                    long total = contentLength();
                    // End of stream returns -1, which must not be subtracted from the count.
                    if (read != -1) {
                        mRead += read;
                    }
                    // For a length of 200 read as 100, 100, then end of stream, the listener gets
                    // 50 and 100, and nothing at the end because the percent is unchanged. An
                    // unknown length reports -1 once.
                    int percent = total > 0 ? (int) (mRead * 100 / total) : -1;
                    if (percent != mPercent) {
                        mPercent = percent;
                        mListener.update(percent);
                    }
                    return read;
                }
            });
        }
        return mSource;
    }
}
