package org.ow2.util.log;

/**
 * Stand-in for the OW2 utility log factory: gives a {@link Log} named after the class.
 */
public final class LogFactory {

    /**
     * No instance.
     */
    private LogFactory() {
    }

    /**
     * Returns the logger of a class.
     * @param clazz the class that logs
     * @return its logger
     */
    public static Log getLog(Class<?> clazz) {
        return new Log(clazz.getName());
    }
}
