/*
 * Creates logger adapters that wrap the Log4j Logger looked up under each requested name.
 */
package org.priritec;

import org.apache.log4j.Logger;

public final class Log4jLoggerFactory
    extends LoggerFactoryBase {

    @Override
    public final LoggerAdapter newLogger(String name) {
        return new Log4jLoggerAdapter(Logger.getLogger(name));
    }

}
