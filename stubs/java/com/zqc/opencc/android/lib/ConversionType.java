package com.zqc.opencc.android.lib;

/**
 * Stand-in for the outside OpenCC library for Android, which no registry here serves: only the
 * conversions the app uses.
 */
public enum ConversionType
{
    /**
     * Simplified Chinese to Traditional (Taiwan), with Taiwan phrases.
     */
    S2TWP,
    /**
     * Traditional (Taiwan) to Simplified Chinese.
     */
    TW2SP
}
