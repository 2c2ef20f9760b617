/*
 * Orders strings with the shared CHINA-locale Collator under a lock on that collator, and falls
 * back to String.compareTo when the collator ranks two strings alike.
 */
package com.lorsalix.myreader.text;

import java.text.Collator;
import java.util.Locale;

/**
 * Chinese-aware string order (pinyin order for Han characters, as Collator gives for CHINA).
 * Lists are sorted and binary-searched with it, so strings the collator holds equal are ordered
 * by String.compareTo; only equal strings compare as 0.
 */
public class StringCollator
{
    private static final Collator collator = Collator.getInstance(Locale.CHINA);

    public static int compare(String lhs, String rhs)
    {
        int result;
        // Callers sort on several threads at once, and a Collator is not safe for that
        synchronized( collator )
        {
            result = collator.compare(lhs, rhs);
        }
        // A collator tie between strings that differ still gets a nonzero result from compareTo,
        // so sorting and binary search see one fixed order.
        return result != 0 ? result : lhs.compareTo(rhs);
    }
}
