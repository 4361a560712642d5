/*
 * Builds and emits one Android log entry. The constructor records the caller's simple class name
 * as the tag, and reads the caller's method, file and line from the current stack trace into a
 * location string. Chained setters adjust the level, enablement, reporting, exception and a custom
 * report text. print appends the location to the message, forwards text to DebugReporter when
 * reporting is on, then logs at the chosen level. The defaults are DEBUG, enabled and reporting
 * on.
 */
package com.dorvorix.appmanager;

import android.util.Log;

public class LogBuilder {
    private String tag;
    private String message;
    private String location;

    private LogLevel level;
    private boolean enabled;
    private boolean reportToDebug;

    private String customMessage;
    private Throwable exception;

    /**
     * A fixed frame index into the stack trace, matched to the current depth of constructor calls.
     * Any extra call layer between the caller and this code shifts which frame is read.
     */
    private int stackDepth = 4;

    private boolean reportingSet;

    public LogBuilder(String message) {
        this(message, null);
    }

    public LogBuilder() {
        this("", null);
    }

    private LogBuilder(String message, Object data) {
        tag = getCallerClassName();

        this.message = message;
        this.location = buildLocation();

        this.level = LogLevel.DEBUG;
        this.enabled = true;
        reportToDebug = true;
        reportingSet = false;
    }

    private String getCallerClassName() {
        String callerClassName = Thread.currentThread().getStackTrace()[stackDepth].getClassName();
        return callerClassName.substring(callerClassName.lastIndexOf(".") + 1);
    }

    public LogBuilder setLevel(LogLevel level) {
        // VERBOSE turns reporting off only if setReporting has not been called yet. Calling
        // setReporting afterwards turns it back on.
        if (level == LogLevel.VERBOSE && !reportingSet) reportToDebug = false;
        this.level = level;
        return this;
    }

    public LogBuilder setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }


    public LogBuilder setReporting(boolean report) {
        this.reportToDebug = report;
        reportingSet = true;
        return this;
    }

    public LogBuilder setException(Throwable throwable) {
        exception = throwable;
        return this;
    }

    public LogBuilder setCustomMessage(String customMessage) {
        this.customMessage = customMessage;
        // Forces reporting on and marks it as explicitly chosen, so a later setLevel(VERBOSE)
        // leaves it on.
        setReporting(true);
        return this;
    }

    private String buildLocation() {
        int stackDepth = 4;
        String callerClassName = Thread.currentThread().getStackTrace()[stackDepth].getClassName();
        callerClassName = callerClassName.substring(callerClassName.lastIndexOf(".") + 1);

        // Produces text like " [run(), (Foo.java:12)]". The file part is built from the simple
        // class name, not read from the frame.
        return " [" +
                Thread.currentThread().getStackTrace()[stackDepth].getMethodName() +
                "(), (" + callerClassName + ".java:" +
                Thread.currentThread().getStackTrace()[stackDepth].getLineNumber() + ")]";
    }

    public void print() {
        if (!enabled) return;

        String loc = location;
        if (!loc.startsWith(" ")) loc = " " + loc;

        // The message is changed in place, so each further print appends the location again.
        message += loc;

        if (reportToDebug) {
            // The report text is the custom message plus the location, or else the already located
            // message. Message "x" at DEBUG reports "[DEBUG] x [run(), (Foo.java:12)]".
            customMessage = customMessage == null ? message : customMessage + loc;

            DebugReporter.report("[" + level + "] " + customMessage);

            if (exception != null) {
                DebugReporter.report("Exception: " + Log.getStackTraceString(exception));
            }
        }

        switch (level) {
            case WTF:
                if (exception == null) Log.wtf(tag, message);
                else Log.wtf(tag, message, exception);
                break;
            case ERROR:
                if (exception == null) Log.e(tag, message);
                else Log.e(tag, message, exception);
                break;
            case WARN:
                if (exception == null) Log.w(tag, message);
                else Log.w(tag, message, exception);
                break;
            case INFO:
                if (exception == null) Log.i(tag, message);
                else Log.i(tag, message, exception);
                break;
            case DEBUG:
                if (exception == null) Log.d(tag, message);
                else Log.d(tag, message, exception);
                break;
            case VERBOSE:
                if (exception == null) Log.v(tag, message);
                else Log.v(tag, message, exception);
                break;
        }
    }

    public enum LogLevel {
        VERBOSE,
        DEBUG,
        INFO,
        WARN,
        ERROR,
        WTF
    }
}
