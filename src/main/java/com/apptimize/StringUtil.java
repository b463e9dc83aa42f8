/*
 * Static string helpers: format passes the locale first to String.format, and quote wraps text in
 * double quotes.
 */
package com.apptimize;

import java.util.Locale;

public class StringUtil {
    public static String format(String format, Locale locale, Object... args) {
        return String.format(locale, format, args);
    }

    public static String quote(String string) {
        return "\"" + string + "\"";
    }
}
