package org.priritec;

import java.io.PrintStream;
import java.io.UnsupportedEncodingException;

public class FallbackLoggerFactory
    extends LoggerFactoryBase {

    public FallbackLoggerFactory() {
    }

    /**
     * System.err is swapped while slf4j initialises so its startup messages are captured. If only
     * the no-op factory binds, the messages are thrown as NoClassDefFoundError; otherwise they are
     * printed to the real stream.
     */
    FallbackLoggerFactory(boolean failIfNop) {
        // set the error stream for slf4j to capture if no logging framework is available
        StringBuffer buffer = new StringBuffer();

        PrintStream err = System.err;
        try {
            System.setErr(new PrintStream(new StringBufferOutputStream(this, buffer), true, "US-ASCII"));
        } catch (UnsupportedEncodingException e) {
            throw new Error(e);
        }
        try {
            // Initialize slf4j
            if (Slf4jLoggers.getLoggerFactory() instanceof NopLoggerFactory) {
                throw new NoClassDefFoundError(buffer.toString());
            }
            // pass the captured output on to the original error stream
            err.print(buffer.toString());
            err.flush();
        } finally {
            // Restores the real error stream even when initialisation throws.
            System.setErr(err);
        }
    }

    @Override
    public final LoggerAdapter newLogger(String name) {
        return new Slf4jLoggerAdapter(Slf4jLoggers.getLogger(name));
    }

}
