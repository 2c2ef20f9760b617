/*
 * S2TWP gives traditional text, any other type simplified.
 */
package com.zqc.opencc.android.lib;

import android.content.Context;

import com.github.houbb.opencc4j.util.ZhTwConverterUtil;

/**
 * Stand-in for the outside OpenCC library for Android, which no registry here serves. It hands
 * the conversion to opencc4j (com.github.houbb:opencc4j), whose Taiwan converter uses Taiwan
 * phrases; the context is not needed for that.
 */
public class ChineseConverter
{
    public static String convert(String text, ConversionType type, Context context)
    {
        if( type==ConversionType.S2TWP )
            return ZhTwConverterUtil.toTraditional(text);
        return ZhTwConverterUtil.toSimple(text);
    }
}
