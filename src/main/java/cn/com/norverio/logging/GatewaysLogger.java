/*
 * Adapts the commons-logging Log interface onto one Tracer. Every level method and every
 * isXxxEnabled check maps to a fixed numeric Tracer level. All writing goes through one private
 * method, which checks that level first and appends any throwable's stack trace to the message.
 */
package cn.com.norverio.logging;

import alcatel.tess.hometop.gateways.tracer.Tracer;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.commons.logging.Log;

/**
 * A commons-logging Log that writes to a gateway Tracer: fatal goes to level 2, error 3, warn 4,
 * info 6, debug and trace 7.
 */
public class GatewaysLogger implements Log {
    /**
     * The only state; it is set once by the constructor and every call is delegated to it.
     */
    private final Tracer tracer;

    public GatewaysLogger(Tracer tracer) {
        this.tracer = tracer;
    }

    /**
     * Returns before any formatting when the Tracer level is off, so String.valueOf and
     * stack-trace rendering only run for enabled levels; a null message is written as the text
     * null, and a message "boom" with an exception becomes "boom", a newline, then the printed
     * stack trace.
     */
    private void log(int level, Object message, Throwable t) {
        if (!tracer.isEnabled(level)) {
            return;
        }
        if (null == t) {
            tracer.log(level, String.valueOf(message));
        } else {
            StringWriter trace = new StringWriter();
            t.printStackTrace(new PrintWriter(trace));
            tracer.log(level, message + "\n" + trace);
        }
    }

    public boolean isFatalEnabled() {
        return tracer.isEnabled(2);
    }

    public boolean isErrorEnabled() {
        return tracer.isEnabled(3);
    }

    public boolean isWarnEnabled() {
        return tracer.isEnabled(4);
    }

    public boolean isInfoEnabled() {
        return tracer.isEnabled(6);
    }

    public boolean isDebugEnabled() {
        return tracer.isEnabled(7);
    }

    /**
     * Shares level 7 with debug, so the Tracer cannot enable trace apart from debug.
     */
    public boolean isTraceEnabled() {
        return tracer.isEnabled(7);
    }

    public void fatal(Object message) {
        log(2, message, null);
    }

    public void fatal(Object message, Throwable t) {
        log(2, message, t);
    }

    public void error(Object message) {
        log(3, message, null);
    }

    public void error(Object message, Throwable t) {
        log(3, message, t);
    }

    public void warn(Object message) {
        log(4, message, null);
    }

    public void warn(Object message, Throwable t) {
        log(4, message, t);
    }

    public void info(Object message) {
        log(6, message, null);
    }

    public void info(Object message, Throwable t) {
        log(6, message, t);
    }

    public void debug(Object message) {
        log(7, message, null);
    }

    public void debug(Object message, Throwable t) {
        log(7, message, t);
    }

    /**
     * Written at the same level as debug, so trace and debug lines are indistinguishable by level.
     */
    public void trace(Object message) {
        log(7, message, null);
    }

    public void trace(Object message, Throwable t) {
        log(7, message, t);
    }
}
