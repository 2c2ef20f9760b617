/*
 * Encodes once with the JDK form encoder and then, unless spaceAsPlus is set, turns every '+' into
 * "%20", so one call serves both query values and path segments.
 */
package com.lorsalix.myreader.codec;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Percent-encodes text as UTF-8 for one URL part, a query value or a path segment: everything but
 * letters, digits and ".-*_" is escaped, ':' and '/' included.
 */
public class UrlEncoder
{
    /**
     * spaceAsPlus true writes a space as '+' (form encoding, query values only); false writes
     * "%20", which is right in a path as well.
     */
    public static String encode(String text, boolean spaceAsPlus)
    {
        String encoded;
        try
        {
            // Example: "a b/c" gives "a+b%2Fc" here, and "a%20b%2Fc" when spaceAsPlus is false.
            encoded = URLEncoder.encode(text, "UTF-8");
        }
        catch( UnsupportedEncodingException e )
        {
            // Every Java platform has UTF-8
            throw new IllegalStateException(e);
        }

        // A '+' in the text itself is already "%2B", so every '+' left stands for a space
        return spaceAsPlus ? encoded : encoded.replace("+", "%20");
    }
}
