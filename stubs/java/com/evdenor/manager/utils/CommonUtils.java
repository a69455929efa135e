/*
 * Stand-in for the push service SDK's utilities, which can't be had here.
 */
package com.evdenor.manager.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CommonUtils {

    /**
     * Parses date with the SimpleDateFormat pattern; text it can't read throws ParseException. An
     * offset written "+hh:mm" (as the message center task hands it) is read like "+hhmm", which
     * the JVM's pattern letter z accepts.
     */
    public static Date getDate(String date, String pattern) throws ParseException {
        return new SimpleDateFormat(pattern, Locale.US).parse(date.replaceAll("([+-]\\d\\d):(\\d\\d)$", "$1$2"));
    }
}
