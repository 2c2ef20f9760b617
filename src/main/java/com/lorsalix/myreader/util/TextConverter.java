/*
 * Runs Chinese text conversion through ChineseConverter with the application context, one call at
 * a time, and returns null when conversion throws.
 */
package com.lorsalix.myreader.util;

import com.lorsalix.myreader.AppMain;
import com.zqc.opencc.android.lib.ChineseConverter;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class TextConverter{

    private static Lock lock = new ReentrantLock();

    /**
     * Both the class monitor and the static lock guard the converter call.
     */
    public synchronized static String convert(String value, com.zqc.opencc.android.lib.ConversionType tcType) {
        String res = null;
        try {
            lock.lock();
            res = ChineseConverter.convert(value, tcType, AppMain.getInstance().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }
        // Null when the converter threw, since res keeps its initial value.
        return res;
    }

}
