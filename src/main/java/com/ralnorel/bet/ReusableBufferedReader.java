package com.ralnorel.bet;

import java.io.IOException;
import java.io.Reader;

/**
 * A buffered line reader whose buffer is kept between uses: reset points it at a new Reader, so
 * pooled instances do not allocate a buffer per response.
 */
public class ReusableBufferedReader extends Reader {
    private final char[] buffer;
    private Reader in;
    private int position = 0;
    private int limit = 0;
    /**
     * The last line ended with '\r', so a '\n' right after it belongs to that line ending.
     */
    private boolean skipLF = false;

    ReusableBufferedReader(int size) {
        buffer = new char[size];
    }

    /**
     * Drops whatever was left of the previous reader; it is not closed here.
     */
    void reset(Reader in) {
        this.in = in;
        position = 0;
        limit = 0;
        skipLF = false;
    }

    /**
     * Returns false at the end of the input.
     */
    private boolean fill() throws IOException {
        if (in == null) {
            throw new IOException("Reader not set");
        }
        int n;
        do {
            n = in.read(buffer, 0, buffer.length);
        } while (n == 0);
        if (n < 0) {
            return false;
        }
        position = 0;
        limit = n;
        return true;
    }

    /**
     * Like BufferedReader.readLine: a line ends with '\n', '\r' or "\r\n", which is not returned.
     * null at the end of the input.
     */
    String readLine() throws IOException {
        StringBuilder line = null;
        while (true) {
            if (position >= limit && !fill()) {
                return line == null ? null : line.toString();
            }
            if (skipLF) {
                skipLF = false;
                if (buffer[position] == '\n') {
                    position++;
                    continue;
                }
            }
            int start = position;
            while (position < limit) {
                char c = buffer[position];
                if (c == '\n' || c == '\r') {
                    String part = new String(buffer, start, position - start);
                    position++;
                    skipLF = c == '\r';
                    return line == null ? part : line.append(part).toString();
                }
                position++;
            }
            if (line == null) {
                line = new StringBuilder();
            }
            line.append(buffer, start, position - start);
        }
    }

    @Override
    public int read(char[] cbuf, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        if (position >= limit && !fill()) {
            return -1;
        }
        if (skipLF) {
            skipLF = false;
            if (buffer[position] == '\n') {
                position++;
                if (position >= limit && !fill()) {
                    return -1;
                }
            }
        }
        int n = Math.min(len, limit - position);
        System.arraycopy(buffer, position, cbuf, off, n);
        position += n;
        return n;
    }

    /**
     * Closes the current reader only; the buffer stays for the next reset.
     */
    @Override
    public void close() throws IOException {
        if (in != null) {
            in.close();
            in = null;
        }
        position = 0;
        limit = 0;
    }
}
