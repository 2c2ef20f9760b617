/*
 * Drives sharing prompts: a menu dialog shares a randomly chosen promotional message through a
 * chosen target app, or shows a QR code image. A background timer accumulates reading time so
 * other code can decide when to suggest sharing. On dismiss, the dialog writes a cooldown end time
 * to PrefsStore; recordReadTime reads it and counts nothing until it passes. startRecording and
 * pauseRecording control one lazily created RecordThread, which calls recordReadTime every 30
 * seconds; recordReadTime raises the ShowDlgReadInDay and ShowDlgKeepRead flags when its totals
 * pass their limits. copyQQGroupId copies a stored id to the clipboard and tries to open a join
 * link.
 */
package com.lorsalix.myreader.account;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lorsalix.myreader.AppCommon;
import com.lorsalix.myreader.AppMain;
import com.lorsalix.myreader.Act.BaseAct;
import com.lorsalix.myreader.dialog.MenuDialog;
import com.lorsalix.myreader.dialog.NoticeDialog;
import com.lorsalix.myreader.stat.PrefsStore;
import com.lorsalix.myreader.stat.PriorityThread;
import com.lorsalix.myreader.stat.ShareHelper;
import com.lorsalix.myreader.stat.Stat;
import com.lorsalix.myreader2.R;

import java.util.Calendar;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 关于分享引导的策略实现
 */

public class ShareManager {
    /**
     * Image both attached to shares and shown by the QR code item; each use decodes it from this
     * path.
     */
    private static final String qrCodePath = AppCommon.dataDir+"LZReaderQRCode.png";

    /**
     * One generator shared by every dialog, used to pick a message template.
     */
    private static Random random = new Random(System.currentTimeMillis());

    /**
     * Shows the share menu. labelShare is the first menu item and the label passed to ShareHelper.
     * A non-empty book selects the book-specific templates, and a non-empty statName names the
     * success counter.
     */
    @SuppressWarnings("deprecation")
    public static void showShareDialog(final BaseAct activity, final int labelShare, final String book, final String statName) {

        TypedArray array = activity.obtainStyledAttributes(R.styleable.Palette);
        // Third Palette attribute, falling back to the given color when the theme leaves it
        // undefined.
        final int themeColor = array.getColor(2, 0xFFFF8080);

        array.recycle();

        // Mutable holder written by the item listener and read by the dismiss listener, since both
        // inner classes need to share the flag.
        final AtomicBoolean share = new AtomicBoolean();

        MenuDialog.MenuBuilder builder = new MenuDialog.MenuBuilder();
        builder.activity = activity;
        builder.listener = new MenuDialog.MenuItemListener() {
            @Override
            public void onItemClick(Dialog dlg, int labelRes) {
                String packageName = null;
                String activityName = null;
                // Each share target logs its click and sets package and activity names. The QR
                // code item shows its own dialog instead; like any label not matched here, it
                // leaves packageName null, so the click only closes the menu.
                switch(labelRes){
                    case R.string.label_more:
                        Stat.getInstance().addKey("UI.Click.ShareDriver.ShareDialog.more");
                        // Empty strings, not null, so the "more" item still goes through the share
                        // path below with no specific target.
                        packageName = "";
                        activityName = "";
                        break;
                    case R.string.label_wechat:
                        Stat.getInstance().addKey("UI.Click.ShareDriver.ShareDialog.wechat");
                        packageName = "com.tencent.mm";
                        activityName = "com.tencent.mm.ui.tools.ShareImgUI";
                        break;
                    case R.string.label_wechatmoment:
                        Stat.getInstance().addKey("UI.Click.ShareDriver.ShareDialog.label_wechatmoment");
                        packageName = "com.tencent.mm";
                        activityName = "com.tencent.mm.ui.tools.ShareToTimeLineUI";
                        break;
                    case R.string.label_qq:
                        Stat.getInstance().addKey("UI.Click.ShareDriver.ShareDialog.qq");
                        packageName = "com.tencent.mobileqq";
                        activityName = "com.tencent.mobileqq.activity.JumpActivity";
                        break;
                    case R.string.label_qrcode:
                        Stat.getInstance().addKey("UI.Click.ShareDriver.ShareDialog.QRCode");
                        NoticeDialog.NoticeDialogConfig noticeConfig = new NoticeDialog.NoticeDialogConfig();
                        noticeConfig.activity = activity;
                        noticeConfig.themeRes = R.style.DialogThemeDefault;
                        noticeConfig.viewFactory = new NoticeDialog.NoticeViewFactory() {
                            @Override
                            public View createView(NoticeDialog noticeDialog) {
                                View contentView = LayoutInflater.from(activity).inflate(R.layout.dialog_qrcode,null);

                                ImageView imgView = (ImageView) contentView.findViewById(R.id.ivQRCode);
                                DisplayMetrics dm = activity.getResources().getDisplayMetrics();
                                ViewGroup.LayoutParams params = imgView.getLayoutParams();
                                // Square side is two fifths of the shorter screen side, with the
                                // division done first: on a 1080x1920 screen, 1080 / 5 * 2 = 432
                                // pixels.
                                params.width = params.height = Math.min(dm.widthPixels,dm.heightPixels) / 5 * 2;
                                LinearLayout layoutOuter = (LinearLayout) contentView.findViewById(R.id.layoutOuter);
                                layoutOuter.updateViewLayout(imgView,params);

                                // View.setBackground needs API 16, so older devices set the bitmap
                                // as the image instead.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                    imgView.setImageBitmap(BitmapFactory.decodeFile(qrCodePath));
                                } else {
                                    imgView.setBackground(new BitmapDrawable(activity.getResources(),BitmapFactory.decodeFile(qrCodePath)));
                                }

                                return contentView;
                            }
                        };
                        NoticeDialog notice = new NoticeDialog(noticeConfig);
                        notice.show();
                        break;
                }

                if (packageName != null) {
                    String content;
                    if(!TextUtils.isEmpty(book)){
                        String format;
                        // Values 0 and 1 pick the first two templates and the default takes both 2
                        // and 3, so the third template is chosen half the time.
                        switch (random.nextInt(4)) {
                            case 0:
                                format = activity.getString(R.string.share_content_for_book_001);
                                break;
                            case 1:
                                format = activity.getString(R.string.share_content_for_book_002);
                                break;
                            default:
                                format = activity.getString(R.string.share_content_for_book_003);
                                break;
                        }
                        content = String.format(Locale.getDefault(),format,book);
                    }else{
                        // Four values map to four cases, so each generic message has an equal
                        // chance.
                        switch (random.nextInt(4)){
                            case 0:
                                content = activity.getString(R.string.share_content_001);
                                break;
                            case 1:
                                content = activity.getString(R.string.share_content_002);
                                break;
                            case 2:
                                content = activity.getString(R.string.share_content_003);
                                break;
                            default:
                                content = activity.getString(R.string.share_content_004);
                                break;
                        }
                    }

                    String downloadURL = "http://a.app.qq.com/o/simple.jsp?pkgname=com.lorsalix.myreader";
                    // The download link is appended with no separator.
                    content += downloadURL;
                    // The toast and clipboard copy happen before the share attempt, so the message
                    // is on the clipboard whatever the share result.
                    AppCommon.showToastRes(R.string.feedback_contact_copied);

                    ClipboardManager cmb = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    cmb.setPrimaryClip(ClipData.newPlainText("share_content",content));
                    boolean ret = ShareHelper.share(AppMain.getInstance(),packageName,activityName,qrCodePath,content,activity.getString(labelShare));

                    // A false result reports the clicked label as not installed. Only a true
                    // result logs success and sets the flag that lengthens the cooldown.
                    if (!ret) {
                        AppCommon.showToast(String.format(activity.getString(R.string.share_toast_no_install),activity.getString(labelRes)));
                    } else {
                        if (!TextUtils.isEmpty(statName)) {
                            Stat.getInstance().addKey("UI.ShareDriver.ShareSuccess." + statName);
                        }
                        share.set(true);
                    }
                }

                // Every item closes the menu, which fires the dismiss listener below.
                dlg.dismiss();
            }
        };
        builder.color = themeColor;

        MenuDialog.MenuGroup group;

        group = new MenuDialog.MenuGroup();
        // The first group holds the share label and the four targets; the second holds only
        // "more".
        group.items.add(new MenuDialog.MenuItem(labelShare, true));
        group.items.add(new MenuDialog.MenuItem(R.string.label_qrcode,false));
        group.items.add(new MenuDialog.MenuItem(R.string.label_wechat,false));
        group.items.add(new MenuDialog.MenuItem(R.string.label_wechatmoment,false));
        group.items.add(new MenuDialog.MenuItem(R.string.label_qq,false));
        builder.groups.add(group);

        group = new MenuDialog.MenuGroup();
        group.items.add(new MenuDialog.MenuItem(R.string.label_more,false));
        builder.groups.add(group);

        final Dialog shareDlg = new MenuDialog(builder);
        shareDlg.show();

        // Attached after show and runs on dismiss whether or not an item was clicked.
        shareDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

                long curTime = System.currentTimeMillis();
                long coolDown = curTime;
                if (share.get()) {
                    // A successful share gives a 24 hour cooldown, otherwise 6 hours;
                    // recordReadTime counts nothing until this end time.
                    coolDown += 24L * 60 * 60 * 1000;
                } else {
                    coolDown += 6L * 60 * 60 * 1000;
                }

                PrefsStore.getInstance().setLong("Share.CoolDownEndTime", coolDown);
            }
        });
    }

    /**
     * Created once by startRecording and never replaced; guarded by the class lock of the
     * synchronized methods.
     */
    private static RecordThread recordThread;

    /**
     * 开始阅读
     */
    public static synchronized void startRecording() {

        // Does nothing once ten shares are stored. Otherwise it counts the time since the last
        // record right away, then ensures the timer thread exists and unpauses it.
        PrefsStore ps = PrefsStore.getInstance();
        int iShareCount = ps.getInt("Share.ShareCount",0);
        if (iShareCount < 10) {
            recordReadTime();

            if (recordThread == null) {
                recordThread = new RecordThread();
                recordThread.start();
            }

            recordThread.setPaused(false);
        }
    }

    public static synchronized void pauseRecording() {

        // Pausing only makes the thread skip its ticks; the thread keeps running.
        if (recordThread != null) {
            recordThread.setPaused(true);
        }
    }

    public static synchronized void copyQQGroupId(final BaseAct activity, String id) {
        Stat.getInstance().addKey("UI.ShareDriver.CopyQQGroupID");
        PrefsStore ps = PrefsStore.getInstance();
        // Id copied to the clipboard, with a built-in fallback when none is stored.
        final String strQQGroupId = ps.getString("Share.QQGroupID","123456789");
        // An empty argument falls back to the stored key; if that is empty too, only the copy
        // happens.
        if (TextUtils.isEmpty(id)) {
            id = ps.getString("Share.QQGroupKey","");
        }

        AppCommon.showToastRes(R.string.feedback_contact_copied_qqgroup_id, true);
        ClipboardManager cmb = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        cmb.setPrimaryClip(ClipData.newPlainText("contact",strQQGroupId));

        if (!TextUtils.isEmpty(id)) {

            Intent intent = new Intent();
            // The key is appended as is to an already URL-encoded link.
            intent.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D"+id));

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            try {
                // A failure to start, such as no app handling the scheme, is ignored; the toast
                // and copy have already happened.
                activity.startActivity(intent);
            } catch (Exception e) {}
        }
    }

    /**
     * Adds the time since the previous call to a daily total and to a continuous-reading total.
     * Calls more than 6 minutes apart break the continuous run. Passing 8 hours in a day, or 1
     * hour continuously, sets a flag and restarts that total. Example: 121 ticks of 30,000 ms give
     * 3,630,000 ms, above one hour, so ShowDlgKeepRead is set.
     */
    private static synchronized void recordReadTime() {

        PrefsStore ps = PrefsStore.getInstance();

        long curTime = System.currentTimeMillis();

        long coolDownTime = ps.getLong("Share.CoolDownEndTime",0);

        // During the cooldown nothing is stored, not even the last record time, so the first call
        // after a long cooldown sees a gap over 6 minutes and resets the continuous total.
        if (curTime < coolDownTime) {
            return;
        }

        long lastRecord = ps.getLong("Share.LastRecordReadTime",0);

        try {
            Calendar calLast = Calendar.getInstance();
            calLast.setTimeInMillis(lastRecord);
            // Only the day of month is compared, and a different value clears the daily total. On
            // the first run lastRecord is 0, so the day is that of epoch 0 in the local zone.
            int iLastDay = calLast.get(Calendar.DAY_OF_MONTH);

            Calendar calCur = Calendar.getInstance();
            calCur.setTimeInMillis(curTime);
            int iCurDay = calCur.get(Calendar.DAY_OF_MONTH);

            if (iLastDay != iCurDay) {
                ps.setLong("Share.ReadTimeReadInDay",0);
            }
        } catch (Exception e) {}

        try {

            long deltaTime = curTime - lastRecord;
            // Clamped so a clock set backwards adds nothing.
            deltaTime = Math.max(0,deltaTime);

            // A long gap resets the continuous total and adds nothing to the daily total; the
            // finally block still stores the new time.
            if (deltaTime > 6L * 60 * 1000) {
                ps.setLong("Share.ReadTimeKeepRead",0);
                return;
            }

            long timeRead = ps.getLong("Share.ReadTimeReadInDay",0);
            timeRead += deltaTime;

            long timeKeepRead = ps.getLong("Share.ReadTimeKeepRead",0);
            timeKeepRead += deltaTime;

            if (timeRead > 8L*60*60*1000) {
                timeRead = 0;
                ps.setBoolean("Share.ShowDlgReadInDay",true);
            }

            ps.setLong("Share.ReadTimeReadInDay",timeRead);

            if (timeKeepRead > 1L*60*60*1000) {
                ps.setBoolean("Share.ShowDlgKeepRead",true);
                timeKeepRead = 0;
            }
            ps.setLong("Share.ReadTimeKeepRead",timeKeepRead);

        } finally {
            // Stored on every path past the cooldown check, so the next call measures from this
            // one.
            ps.setLong("Share.LastRecordReadTime",curTime);
        }
    }

    private static class RecordThread extends PriorityThread {

        /**
         * Checked on each tick and written from other threads by startRecording and
         * pauseRecording.
         */
        private AtomicBoolean paused = new AtomicBoolean();

        public RecordThread() {
            super("ThreadRecord");
        }

        @Override
        public void run() {

            // Runs for the life of the process; an interrupted sleep is ignored and the loop goes
            // on.
            while (true) {
                try {
                    // 每 30 秒记录一次阅读时间
                    sleep(30L * 1000);
                } catch (Exception e) {}

                if (!paused.get()) {
                    recordReadTime();
                }
            }
        }

        public void setPaused(boolean pause) {

            paused.set(pause);
        }
    }
}
