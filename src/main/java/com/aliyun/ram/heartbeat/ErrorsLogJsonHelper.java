/*
 * Drains every registered RemoteErrorLogger and packs all their entries into one JSON string of
 * the form {"Messages":[...]}. Each buffered entry is turned into a JSON-shaped copy that adds the
 * logger's module name and flattens the message and any stack trace into one bounded text.
 */
package com.aliyun.ram.heartbeat;

import com.aliyun.ram.common.JacksonObjectMapperFactory;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ErrorsLogJsonHelper {
    static private Logger logger = LoggerFactory.getLogger(ErrorsLogJsonHelper.class);

    /**
     * JSON-shaped copy of one logged error; the getters and setters let Jackson read the fields,
     * and the annotations fix the capitalized field names.
     */
    static class ErrorLogEntryForJsonize {
        @JsonProperty("Time")
        String time;
        @JsonProperty("ErrorCode")
        String errorCode;
        @JsonProperty("Message")
        String message;
        @JsonProperty("RequestId")
        String requestId;
        @JsonProperty("Location")
        String location;

        @JsonProperty("Module")
        String module;

        public String getTime() {
            return time;
        }

        public void setTime(String time) {
            this.time = time;
        }

        public String getErrorCode() {
            return errorCode;
        }

        public void setErrorCode(String errorCode) {
            this.errorCode = errorCode;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public String getRequestId() {
            return requestId;
        }

        public void setRequestId(String requestId) {
            this.requestId = requestId;
        }

        public String getModule() {
            return module;
        }

        public void setModule(String module) {
            this.module = module;
        }

        public String getLocation() {
            return location;
        }

        public void setLocation(String location) {
            this.location = location;
        }
    }

    /**
     * Top-level wrapper so the list is written under a "Messages" key instead of as a bare array.
     */
    static class ErrorsForJsonize {
        @JsonProperty("Messages")
        List<ErrorLogEntryForJsonize> messages;

        public List<ErrorLogEntryForJsonize> getMessages() {
            return messages;
        }

        public void setMessages(List<ErrorLogEntryForJsonize> messages) {
            this.messages = messages;
        }

        public ErrorsForJsonize(List<ErrorLogEntryForJsonize> messages) {
            this.messages = messages;
        }

        public ErrorsForJsonize() {
            this(new ArrayList<ErrorsLogJsonHelper.ErrorLogEntryForJsonize>());
        }
    }

    /**
     * Joins the message, a newline and the exception's printed stack trace into one text, then
     * cuts it to at most 1024 characters; for example a 3000-character stack trace keeps only its
     * first 1024 characters, message included.
     */
    private static ErrorLogEntryForJsonize makeErrorEntryForJson(RemoteErrorLogger logger, RemoteErrorLogger.Entry entry) {
        int maxMessageSize = 1024;
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        pw.append(entry.getMessage()).append('\n');
        if (entry.getException() != null) {
            entry.getException().printStackTrace(pw);
        }
        String message = sw.toString();
        if (message.length() > maxMessageSize) {
            message = message.substring(0, maxMessageSize);
        }

        ErrorLogEntryForJsonize e = new ErrorLogEntryForJsonize();
        // Time is written with Date.toString, not as a number; RequestId and Location are always
        // set to empty strings here.
        e.setTime(entry.getTime().toString());
        e.setModule(logger.getModule());
        e.setMessage(message);
        e.setErrorCode(entry.getErrorCode());
        e.setRequestId("");
        e.setLocation("");

        return e;
    }

    /**
     * Entries from all loggers go into one flat list, in the order the loggers are given and then
     * in each buffer's insertion order; with no entries the result is {"Messages":[]}.
     */
    static public String makeErrorsJsonFromLoggers(List<RemoteErrorLogger> errorLoggers) {
        ArrayList<ErrorLogEntryForJsonize> listForJson = new ArrayList<ErrorLogEntryForJsonize>();

        for (RemoteErrorLogger errorLogger : errorLoggers) {
            // removeAll empties the logger's buffer, so each entry is put into at most one JSON
            // string and room frees up in the logger's buffer for new errors.
            List<RemoteErrorLogger.Entry> logs = errorLogger.removeAll();

            for (RemoteErrorLogger.Entry logEntry : logs) {
                listForJson.add(makeErrorEntryForJson(errorLogger, logEntry));
            }
        }

        ErrorsForJsonize errors = new ErrorsForJsonize(listForJson);
        ObjectMapper mapper = JacksonObjectMapperFactory.create();
        // An encoding failure is both logged and rethrown unchecked, so the caller's cycle stops
        // before anything is sent.
        try {
            return mapper.writeValueAsString(errors);
        } catch (JsonProcessingException e) {
            logger.warn("makeErrorsJsonFromLoggers encode json failed", e);
            throw new RuntimeException("makeErrorsJsonFromLoggers encode json failed", e);
        }
    }
}
