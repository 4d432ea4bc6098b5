/*
 * Lets the caller wrap the stream before bytes are written; the stream it returns is the one
 * written to.
 */
package org.aldevan.taro.utilities;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Wraps the stream a download is written to, e.g. to encrypt the file.
 */
public interface OutputStreamDecorator {

    OutputStream decorate(OutputStream outputStream) throws IOException;
}
