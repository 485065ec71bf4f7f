package org.ow2.util.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the OW2 utility logger: it writes through java.util.logging, with debug at FINE,
 * warn at WARNING and error at SEVERE.
 */
public class Log {

    /**
     * The java.util.logging logger that receives the messages.
     */
    private Logger logger;

    /**
     * Creates a logger writing under the given name.
     * @param name the logger name
     */
    Log(String name) {
        logger = Logger.getLogger(name);
    }

    /**
     * Logs a debug message.
     * @param message the message
     */
    public void debug(String message) {
        logger.fine(message);
    }

    /**
     * Logs a warning.
     * @param message the message
     */
    public void warn(String message) {
        logger.warning(message);
    }

    /**
     * Logs an error.
     * @param message the message
     */
    public void error(String message) {
        logger.severe(message);
    }

    /**
     * Logs an error with its cause.
     * @param message the message
     * @param cause the exception
     */
    public void error(String message, Throwable cause) {
        logger.log(Level.SEVERE, message, cause);
    }
}
