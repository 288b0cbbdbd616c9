/*
 * Stand-in for the gateway platform's tracer: writes each message at or below its level
 * (syslog numbering: 3 error, 4 warn, 6 info, 7 debug) to standard error.
 */
package alcatel.tess.hometop.gateways.tracer;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Tracer {
    private final String name;

    private final int level;

    Tracer(String name, int level) {
        this.name = name;
        this.level = level;
    }

    public boolean isEnabled(int level) {
        return level <= this.level;
    }

    public void log(int level, String message) {
        if (isEnabled(level)) {
            System.err.println("[" + name + "] <" + level + "> " + message);
        }
    }

    public void logInfo(String message) {
        log(6, message);
    }

    public void logDebug(String message) {
        log(7, message);
    }

    public void logWarn(String message) {
        log(4, message);
    }

    public void logWarn(String message, Throwable t) {
        StringWriter trace = new StringWriter();
        t.printStackTrace(new PrintWriter(trace));
        log(4, message + "\n" + trace);
    }

    public void flush() {
        System.err.flush();
    }
}
