/*
 * Creates logger adapters that wrap the java.util.logging Logger found under each requested name.
 */
package org.priritec;

import java.util.logging.Logger;

public final class JavaUtilLoggingFactory
    extends LoggerFactoryBase {

    @Override
    public final LoggerAdapter newLogger(String name) {
        return new JdkLoggerAdapter(Logger.getLogger(name));
    }

}
