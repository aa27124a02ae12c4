/*
 * Per-module, size-limited buffer of errors that the heartbeat thread drains on every cycle.
 * Writers append under the object's lock until maxSize entries are held, after which new errors
 * are dropped until removeAll swaps in an empty buffer.
 */
package com.aliyun.ram.heartbeat;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RemoteErrorLogger {
    private final String module;
    private final int maxSize;
    /**
     * Replaced rather than cleared by removeAll, so the list handed out is never written to again
     * by this logger.
     */
    private ArrayList<Entry> logBuffer = new ArrayList<Entry>();

    public void logError(String message) {
        // The cast picks the Throwable overload, since a bare null would fit both the String and
        // the Throwable two-argument versions; the error code becomes an empty string.
        logError(message, (Throwable)null);
    }

    public void logError(String message, Throwable exception) {
        logError(message, "", exception);
    }

    public void logError(String message, String errorCode) {
        logError(message, errorCode, null);
    }

    public void logError(String message, String errorCode, Throwable exception) {
        synchronized (this) {
            // With maxSize 5, seven errors logged between two drains keep only the first five; the
            // last two are dropped silently.
            if (this.logBuffer.size() < this.maxSize) {
                this.logBuffer.add(new Entry(new Date(), message, errorCode, exception));
            }
        }
    }

    /**
     * The swap happens under the same lock as logError, so every entry ends up either in the
     * returned list or in the new buffer, never in both.
     */
    public List<Entry> removeAll() {
        ArrayList<Entry> removed;
        synchronized (this) {
            removed = this.logBuffer;
            this.logBuffer = new ArrayList<Entry>();
        }
        return removed;
    }

    public RemoteErrorLogger(String module, int maxSize) {
        this.module = module;
        this.maxSize = maxSize;
    }

    public String toString() {
        return RemoteErrorLogger.class.getSimpleName() + ":" + this.module;
    }

    /**
     * One logged error with the time it was recorded; the exception may be null, and the JSON
     * helper then sends only the message text.
     */
    static public class Entry {
        Date time;
        String message;
        String errorCode;
        Throwable exception;

        public Entry(Date time, String message, String errorCode, Throwable exception) {
            this.time = time;
            this.message = message;
            this.errorCode = errorCode;
            this.exception = exception;
        }

        public Date getTime() {
            return time;
        }

        public void setTime(Date time) {
            this.time = time;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public Throwable getException() {
            return exception;
        }

        public void setException(Throwable exception) {
            this.exception = exception;
        }

        public String getErrorCode() {
            return errorCode;
        }

        public void setErrorCode(String errorCode) {
            this.errorCode = errorCode;
        }
    }

    public String getModule() {
        return module;
    }
}
