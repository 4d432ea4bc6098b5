/*
 * Accumulates a byte count through add and renders it as whole megabytes plus leftover kilobytes,
 * falling back to a less-than-one-kilobyte label when neither unit applies.
 */
package org.aldevan.taro.utilities;

public class SizeFormatter {

    private static final String MEGABYTES_STRING = " MB ";
    private static final String KILOBYTES_STRING = " kB ";
    private static final String LESS_THAN_KB_STRING = " < 1 kB";
    private static final long MEGABYTES = 1024 * 1024;
    private static final long KILOBYTES = 1024;

    private long mCurrentSizeInBytes;

    public void add(long sizeBytes) {
        mCurrentSizeInBytes += sizeBytes;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        long sizeInBytes = mCurrentSizeInBytes;

        // Each unit takes the quotient and passes the remainder on. For example, 3,500,000 bytes
        // gives "3 MB " with 354,272 bytes left, which then gives "345 kB ". Leftover bytes are
        // never shown.
        if (sizeInBytes > MEGABYTES) {
            sb.append(sizeInBytes / MEGABYTES);
            sb.append(MEGABYTES_STRING);

            sizeInBytes %= MEGABYTES;
        }

        if (sizeInBytes > KILOBYTES) {
            sb.append(sizeInBytes / KILOBYTES);
            sb.append(KILOBYTES_STRING);

            sizeInBytes %= KILOBYTES;
        }

        if (sb.length() == 0) {
            sb.append(LESS_THAN_KB_STRING);
        }

        return sb.toString();
    }

}
