package org.syterio.taro.commons.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
 * Copies streams. Neither stream is closed; that is left to the caller.
 */
public final class StreamUtils {

    private static final int BUFFER_SIZE = 8192;

    private StreamUtils() {
    }

    /**
     * Copies everything left in in to out.
     */
    public static void copyStreams(InputStream in, OutputStream out) throws IOException {
        copy(in, out, false);
    }

    /**
     * Like copyStreams, but stops between chunks once the current thread is interrupted, by
     * throwing InterruptedIOException; out then holds only part of the data.
     */
    public static void interruptableCopyStreams(InputStream in, OutputStream out) throws IOException {
        copy(in, out, true);
    }

    private static void copy(InputStream in, OutputStream out, boolean checkForInterrupt) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int read;
        while (true) {
            if (checkForInterrupt && Thread.currentThread().isInterrupted()) {
                throw new InterruptedIOException("Copying streams interrupted");
            }
            read = in.read(buffer);
            if (read == -1) {
                break;
            }
            out.write(buffer, 0, read);
        }
    }
}
