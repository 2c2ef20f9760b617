/*
 * Turns timestamps and word counts into short display strings. formatTimestamp picks a zone,
 * normalizes the ISO text and parses it with one shared SimpleDateFormat, whose pattern and zone
 * it resets on every call. It then hands the Date to formatRelativeTime, which picks one unit by
 * age.
 */
package com.lorsalix.myreader.util;

import android.text.TextUtils;
import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class TextFormatter {

    private static SimpleDateFormat dateFormat = new SimpleDateFormat();

    public static String formatTimestamp(String isoTimestamp) {

        if(TextUtils.isEmpty(isoTimestamp))
            return "";
        // The pattern requires milliseconds, so input without a fractional second fails to parse
        // and returns an empty string.
        dateFormat.applyPattern("yyyy-MM-dd HH:mm:ss.SSS");
        // normalizeIsoDate drops the 'Z' suffix, so the time it marks is read as UTC here
        dateFormat.setTimeZone(isoTimestamp.endsWith("Z") ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault());
        try{
            isoTimestamp = normalizeIsoDate(isoTimestamp);
            Date date = dateFormat.parse(isoTimestamp);
            return formatRelativeTime(date);
        }catch(Exception e){
            e.printStackTrace();
            return "";
        }
    }

    public static String normalizeIsoDate(String isoDate){

        // Drop the ISO 8601 'T' separator and 'Z' suffix so the parse pattern matches
        isoDate = isoDate.replaceAll("T"," ");
        isoDate = isoDate.replaceAll("Z","");

        return isoDate;
    }

    public static String formatRelativeTime(Date date) {
        Date now = new Date();
        // A future date gives a negative diff, takes the first branch and shows a count of 1.
        long diff = now.getTime() - date.getTime();
        long r;
        // Each count is floored, then raised to at least 1; for example, 50 minutes floors to 0
        // hours and shows 1.
        if (diff < DateUtils.MINUTE_IN_MILLIS) {
            r = toSeconds(diff);
            return (r > 0? r: 1) + "\u79d2\u524d";
        }
        if (diff < 45 * DateUtils.MINUTE_IN_MILLIS) {
            r = toMinutes(diff);
            return (r > 0? r: 1) + "\u5206\u949f\u524d";
        }
        if (diff < DateUtils.DAY_IN_MILLIS) {
            r = toHours(diff);
            return (r > 0? r: 1) + "\u5c0f\u65f6\u524d";
        }
        // An age of one to two days returns a fixed string with no count.
        if (diff < DateUtils.DAY_IN_MILLIS * 2) {
            return "\u6628\u5929";
        }
        if (diff < DateUtils.DAY_IN_MILLIS * 30) {
            r = toDays(diff);
            return (r > 0? r: 1) + "\u5929\u524d";
        }
        // Months are 30-day units, so 335 days gives 11; from 336 days, years use 365 days, so 340
        // days floors to 0 and shows 1.
        if (diff < DateUtils.DAY_IN_MILLIS * 336) {
            r = toMonths(diff);
            return (r > 0? r: 1) + "\u6708\u524d";
        }
        r = toYears(diff);
        return (r > 0? r: 1) + "\u5e74\u524d";
    }

    private static long toSeconds(long millies) {
        return millies / 1000;
    }

    private static long toMinutes(long millies) {
        return toSeconds(millies) / 60;
    }

    private static long toHours(long millies) {
        return toMinutes(millies) / 60;
    }

    private static long toDays(long millies) {
        return toHours(millies) / 24;
    }

    private static long toMonths(long millies) {
        return toDays(millies) / 30;
    }

    private static long toYears(long millies) {
        return toDays(millies) / 365;
    }

    /**
     * Rounds half up in the largest unit that fits: 15500 gives 2 ten-thousands, 2499 gives 2
     * thousands, and counts under 1000 print as they are.
     */
    public static String formatWordCount(int wordCount) {
        if(wordCount / 10000 > 0)
            return (int)(wordCount / 10000.0f + 0.5) + "\u4e07\u5b57";
        else if(wordCount / 1000 > 0)
            return (int)(wordCount / 1000.0f + 0.5) + "\u5343\u5b57";
        else
            return wordCount + "\u5b57";
    }

}
