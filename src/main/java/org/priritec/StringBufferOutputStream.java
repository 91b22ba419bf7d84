/*
 * Collects bytes written to it into the given StringBuffer, appending each byte as a single char.
 */
package org.priritec;

import java.io.OutputStream;

final class StringBufferOutputStream
    extends OutputStream {

    StringBufferOutputStream(FallbackLoggerFactory factory, StringBuffer buffer) {
        super();
        this.buffer = buffer;
    }

    @Override
    public final void write(int b) {
        buffer.append((char)b);
    }

    private StringBuffer buffer;
}
