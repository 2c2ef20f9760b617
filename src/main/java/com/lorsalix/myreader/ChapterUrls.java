/*
 * Turns chapter links into request path segments and strips the http scheme from URLs, so the two
 * spellings of one resource share a cache key.
 */
package com.lorsalix.myreader;

import com.lorsalix.myreader.codec.UrlEncoder;

/**
 * Chapter request URLs and disk cache keys.
 */
public class ChapterUrls
{
    /**
     * The chapter link as one path segment of "chapter2.zhuishushenqi.com/chapter/". Every ':'
     * and '/' is escaped, so the URL keeps the scheme-less form CachedHttpDispatcher splits at
     * its first '/'. Example: "http://a.b/c?d=1" gives "http%3A%2F%2Fa.b%2Fc%3Fd%3D1".
     */
    public static String encode(String link)
    {
        // The second argument keeps ':' and '/' from passing through unescaped, as the example
        // above shows.
        return UrlEncoder.encode(link, false);
    }

    /**
     * Callers write some URLs with "http://" and most without, so the scheme is dropped: both
     * forms of one resource give one key. Example: "http://api.x.com/book/1" and
     * "api.x.com/book/1" both give "api.x.com/book/1". The host stays in the key.
     */
    public static String normalize(String key)
    {
        if( key.regionMatches(true, 0, "http://", 0, 7) )
            return key.substring(7);
        return key;
    }
}
