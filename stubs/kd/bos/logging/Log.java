/*
 * Stand-in for the platform's logger, handing on to slf4j (messages use {}).
 */
package kd.bos.logging;

import org.slf4j.Logger;

public class Log {

    private final Logger logger;

    Log(Logger logger) {
        this.logger = logger;
    }

    public void error(String message, Throwable throwable) {
        logger.error(message, throwable);
    }

    public void info(String message, Object... args) {
        logger.info(message, args);
    }
}
