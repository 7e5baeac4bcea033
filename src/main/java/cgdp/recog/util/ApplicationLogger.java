/*
 * A thin wrapper over a java.util.logging Logger named after the given class.
 */
package cgdp.recog.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logger of the application. Hands on to java.util.logging, debug being FINE.
 */
public class ApplicationLogger {

    private Logger logger;

    public ApplicationLogger(Class clazz) {
        this.logger = Logger.getLogger(clazz.getName());
    }

    public boolean isDebugEnabled() {
        // Lets a caller skip building a debug message that the FINE level would drop anyway.
        return this.logger.isLoggable(Level.FINE);
    }

    public void debug(String message) {
        this.logger.fine(message);
    }

    public void info(String message) {
        this.logger.info(message);
    }
}
