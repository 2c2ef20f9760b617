/*
 * Decides whether a rating prompt and a group-invite prompt should be flagged for display, and
 * tracks how long the app stays in the foreground. showPromptsIfDue marks the app active. When a
 * network is present, it updates two per-day counters kept in PrefsStore as "time;count;shown"
 * strings. When a counter reaches its threshold on one calendar day and the matching enable flag
 * is set, it sets a NeedShow flag. onPause marks the app inactive and adds the time since the last
 * showPromptsIfDue call to a stored running total.
 */
package com.lorsalix.myreader.account;

import android.text.TextUtils;

import com.lorsalix.myreader.AppCommon;
import com.lorsalix.myreader.stat.PrefsStore;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 各种弹窗的控制
 */

public class PromptManager {

    /**
     * Set true by showPromptsIfDue and false by onPause; read through isActive.
     */
    private static AtomicBoolean active     = new AtomicBoolean(false);
    /**
     * Start of the current active span in epoch milliseconds; onPause skips accumulation while it
     * is still -1.
     */
    private static AtomicLong    activeSince= new AtomicLong(-1);

    private static long          lastPrompt = -1;

    public static void showPromptsIfDue() {

        // Active state and start time are set before the network check, so an offline call still
        // counts toward active time.
        active.set(true);
        activeSince.set(System.currentTimeMillis());

        if (!AppCommon.isNetworkConnected()) {
            return;
        }

        // 评分弹窗
        PrefsStore ps = PrefsStore.getInstance();
        int iRateCount = ps.getInt("Share.RateCount",0);
        // The rating prompt is no longer considered once the stored rate count reaches 5.
        if (iRateCount < 5) {
            boolean bRateDlgAlreadyShow = ps.getBoolean("Share.NeedShowRateDlg",false);
            // Once NeedShowRateDlg is set, this block is skipped and the record is not rewritten,
            // so the flag stays set until other code clears it.
            if (!bRateDlgAlreadyShow) {
                // 解析失败时按当天第一次计
                int iTodayCount = 1;

                int iShowCount = 0;
                try {
                    String strInfo = ps.getString("Share.ShowRateDlgInfo","");
                    if (!TextUtils.isEmpty(strInfo)) {
                        String[] strParseInfo = strInfo.split(";");
                        Calendar calLast = Calendar.getInstance();
                        calLast.setTime(new Date(Long.parseLong(strParseInfo[0])));
                        Calendar calCur = Calendar.getInstance();
                        calCur.setTime(new Date(System.currentTimeMillis()));
                        if (calLast.get(Calendar.YEAR) == calCur.get(Calendar.YEAR)
                                && calLast.get(Calendar.MONTH) == calCur.get(Calendar.MONTH)
                                && calLast.get(Calendar.DAY_OF_MONTH) == calCur.get(Calendar.DAY_OF_MONTH)) {

                            // Example: a stored "t;9;0" from earlier today gives a count of 10,
                            // which reaches the threshold. With shown count 0 and the enable flag
                            // on, the NeedShow flag is set and "now;10;1" is written. With the
                            // flag off, "now;10;0" is written and the next call reaches 11.
                            iTodayCount = Integer.parseInt(strParseInfo[1]);
                            iTodayCount++;
                            if (iTodayCount >= 10L) {
                                iShowCount = Integer.parseInt(strParseInfo[2]);
                                if (iShowCount < 1L) {
                                    boolean bEnable = ps.getBoolean("Share.EnableShowRateDlg", false);
                                    if (bEnable) {
                                        ps.setBoolean("Share.NeedShowRateDlg", true);
                                        iShowCount++;
                                    }
                                }
                            }

                        } else {
                            // A record from another day restarts the count at 1 with shown count
                            // 0.
                            iTodayCount = 1;
                        }
                    } else {
                        iTodayCount = 1;
                    }
                } catch (Exception e) {
                } finally {
                    // Runs even after a parse error, so a malformed record is replaced with
                    // whatever counts were reached, for example "now;1;0" if the count field
                    // failed to parse.
                    ps.setString("Share.ShowRateDlgInfo", String.format("%d;%d;%d", System.currentTimeMillis(), iTodayCount, iShowCount));
                }
            }
        }

        // 进群
        int iQQGroupCount = ps.getInt("Share.QQGroupCount",0);
        // Same scheme as the rating prompt, but it needs only 2 calls on one day and stops once
        // the group count reaches 3.
        if (iQQGroupCount < 3) {
            boolean bQQGroupAlreadyShow = ps.getBoolean("Share.NeedShowQQGroupDlg",false);
            if (!bQQGroupAlreadyShow) {
                // 解析失败时按当天第一次计
                int iTodayCount = 1;
                int iShowCount = 0;
                try {
                    String strInfo = ps.getString("Share.ShowQQGroupDlgInfo","");
                    if (!TextUtils.isEmpty(strInfo)) {
                        String[] strParseInfo = strInfo.split(";");
                        Calendar calLast = Calendar.getInstance();
                        calLast.setTime(new Date(Long.parseLong(strParseInfo[0])));
                        Calendar calCur = Calendar.getInstance();
                        calCur.setTime(new Date(System.currentTimeMillis()));
                        if (calLast.get(Calendar.YEAR) == calCur.get(Calendar.YEAR)
                                && calLast.get(Calendar.MONTH) == calCur.get(Calendar.MONTH)
                                && calLast.get(Calendar.DAY_OF_MONTH) == calCur.get(Calendar.DAY_OF_MONTH)) {

                            iTodayCount = Integer.parseInt(strParseInfo[1]);
                            iTodayCount++;
                            if (iTodayCount >= 2L) {
                                iShowCount = Integer.parseInt(strParseInfo[2]);
                                if (iShowCount < 1L) {
                                    boolean bEnable = ps.getBoolean("Share.EnableShowQQGroupDlg", false);
                                    if (bEnable) {
                                        ps.setBoolean("Share.NeedShowQQGroupDlg", true);
                                        iShowCount++;
                                    }
                                }
                            }

                        } else {
                            iTodayCount = 1;
                        }
                    } else {
                        iTodayCount = 1;
                    }
                } catch (Exception e) {
                } finally {
                    ps.setString("Share.ShowQQGroupDlgInfo", String.format("%d;%d;%d", System.currentTimeMillis(), iTodayCount, iShowCount));
                }
            }
        }
    }

    public static void onPause() {
        active.set(false);

        if (activeSince.get() != -1) {
            // Measured from the most recent showPromptsIfDue call.
            long elapseTime = System.currentTimeMillis() - activeSince.get();

            PrefsStore ps = PrefsStore.getInstance();
            // Adds the span to the stored running total, which starts at 0.
            ps.setLong("UI.ActiveTimeAmount",elapseTime + ps.getLong("UI.ActiveTimeAmount",0));

        }
    }

    public static boolean isActive() {
        return active.get();
    }
}
