/*
 * Static helpers that tag each message with a fixed level name and pass it to one private writer.
 * Both error overloads share the ERROR level, and only the ones taking a Throwable print a stack
 * trace.
 */
package com.apptimize;

/**
 * Writes the library's messages to standard error, one line each with its level and tag.
 */
public class Logger {
    public static void debug(String tag, String msg) {
        log("DEBUG", tag, msg, null);
    }

    public static void warn(String tag, String msg) {
        log("WARN", tag, msg, null);
    }

    public static void error(String tag, String msg) {
        log("ERROR", tag, msg, null);
    }

    public static void error(String tag, String msg, Throwable thrown) {
        log("ERROR", tag, msg, thrown);
    }

    public static void critical(String tag, String msg, Throwable thrown) {
        log("CRITICAL", tag, msg, thrown);
    }

    /**
     * Prints the message line first, then the stack trace if one is given; printStackTrace also
     * writes to standard error, so both stay in one stream.
     */
    private static void log(String level, String tag, String msg, Throwable thrown) {
        System.err.println(level + " " + tag + ": " + msg);
        if (thrown != null) {
            thrown.printStackTrace();
        }
    }
}
