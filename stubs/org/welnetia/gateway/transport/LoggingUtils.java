/*
 * Stand-in for the host gateway's LoggingUtils.
 */
package org.welnetia.gateway.transport;

import org.apache.mina.core.session.IoSession;
import org.slf4j.Logger;

public final class LoggingUtils {

    private LoggingUtils() {
    }

    public static void log(IoSession session, Logger logger, String message, Throwable cause) {
        logger.warn("[{}] {}", session, message);
        logger.debug(message, cause);
    }
}
