/*
 * Wraps a stream so that at most limit bytes are read or skipped in total, tracked in count across
 * all read and skip calls.
 */
package app.browser;

import java.io.IOException;
import java.io.InputStream;

/** An input stream used internally to limit how much data can be read. */
class LimitedInputStream extends InputStream {
    protected InputStream in;
    protected int count = 0;
    protected int length;

    public LimitedInputStream(InputStream in, int limit) {
        this.in = in;
        this.length = limit;
    }

    public int available() throws IOException {
        return in.available();
    }

    public void close() throws IOException {
        in.close();
    }

    public int read() throws IOException {
        // Once the limit is reached, reports end of stream without touching the wrapped stream.
        if (count >= length)
            return -1;
        int b = in.read();
        count++;
        return b;
    }

    public int read(byte b[]) throws IOException {
        return read(b, 0, b.length);
    }

    public int read(byte b[], int off, int len) throws IOException {
        if (count >= length)
            return -1;
        // Asks for no more than what is left: with limit 100, count 90 and len 20, at most 10
        // bytes are requested.
        int r = in.read(b, off, (len + count <= length) ? len : length - count);
        count += r;
        return r;
    }

    public long skip(long n) throws IOException {
        if (count >= length)
            return -1;
        long skipped = in
                .skip((n + count <= length) ? n : length - count);
        count += skipped;
        return skipped;
    }
}
