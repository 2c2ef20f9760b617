/*
 * Shows a timed splash screen, optionally replaced by a configured image ad, and normally closes
 * itself with result code 1. onCreate picks the artwork from the inherited translate flag, reads
 * the ad settings from PrefsStore, and starts a CountDownTimer whose length comes from those
 * settings or 3500 ms. A tap on the ad can launch an outside action and move the shared state from
 * idle to clicked. The timer, the skip control and onResume read that state to decide whether to
 * close now or wait for the user to come back. onDestroy cancels the timer so no callback fires on
 * a destroyed screen.
 */
package com.lorsalix.myreader.Act;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsalix.myreader.AppCommon;
import com.lorsalix.myreader.account.ShareImageAd;
import com.lorsalix.myreader.account.ShareManager;
import com.lorsalix.myreader.stat.PrefsStore;
import com.lorsalix.myreader.stat.ShareHelper;
import com.lorsalix.myreader.stat.Stat;
import com.lorsalix.myreader2.R;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

public class ActWelcome extends BaseAct {
    /**
     * The three values of state. Idle allows ad taps. Clicked means an outside action was launched
     * and the screen is waiting. Finished means the timer ran out while waiting, so the next
     * onResume closes the screen.
     */
    private final int stateIdle      = 0;
    private final int stateClicked   = 1;
    private final int stateFinished  = 2;
    /**
     * Shared by the ad click listener, the timer's onFinish and onResume, each of which reads or
     * changes it.
     */
    private AtomicInteger state      = new AtomicInteger(stateIdle);
    /**
     * Created and started at the end of onCreate, and cancelled in onDestroy.
     */
    private CountDownTimer timer;

    //========================================================================================
    //                                              ActWelcome
    //========================================================================================
    public ActWelcome() {
        // Passes the full class name so BaseAct keys this screen's stats under "ActWelcome".
        super(ActWelcome.class.getName());
    }
    //========================================================================================
    //                                              onResume
    //========================================================================================
    @Override
    protected void onResume() {
        super.onResume();

        // Runs when the user returns after a tap. If the timer already ran out (finished), the
        // screen closes now with result 1. If time remains (clicked), state goes back to idle, so
        // the countdown ends normally and the ad can be tapped again.
        if(state.get() == stateFinished) {
            setResult(1, new Intent());
            finish();
        } else if(state.get() == stateClicked) {
            state.set(stateIdle);
        }
    }
    //========================================================================================
    //                                              onDestroy
    //========================================================================================
    @Override
    protected void onDestroy() {
        // Stops pending ticks and onFinish, which would otherwise call setResult and finish on a
        // destroyed activity.
        timer.cancel();
        super.onDestroy();
    }
    //========================================================================================
    //                                              onKeyUp
    //========================================================================================
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
        // Consumes every key-up event, so Activity's default handling, which turns a back key-up
        // into onBackPressed, never runs. The screen closes through the timer, the skip control or
        // onResume.
        return true;
    }

    //========================================================================================
    //                                              onCreate
    //========================================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before translate is read below, because BaseAct.onCreate loads that flag and
        // applies the saved theme and locale.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_welcome);

        // Hides the status bar for the splash. It is set after setContentView, which in BaseAct
        // also adds the translucent-status flag on KitKat and later.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // translate chooses one of two drawable pairs for the app name and the picture.
        if(translate)
        {
            // setBackground exists only from JELLY_BEAN on; older releases use
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                (findViewById(R.id.tvAppName)).setBackground(getResources().getDrawable(R.drawable.vec_dashuting_fun_wel));
                (findViewById(R.id.img_the_peacock)).setBackground(getResources().getDrawable(R.mipmap.welcome_fan));
            } else {
                (findViewById(R.id.tvAppName)).setBackgroundDrawable(getResources().getDrawable(R.drawable.vec_dashuting_fun_wel));
                (findViewById(R.id.img_the_peacock)).setBackgroundDrawable(getResources().getDrawable(R.mipmap.welcome_fan));
            }
        }else
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                (findViewById(R.id.tvAppName)).setBackground(getResources().getDrawable(R.drawable.vec_dashuting_simple_wel));
                (findViewById(R.id.img_the_peacock)).setBackground(getResources().getDrawable(R.mipmap.welcome_simple));
            } else {
                (findViewById(R.id.tvAppName)).setBackgroundDrawable(getResources().getDrawable(R.drawable.vec_dashuting_simple_wel));
                (findViewById(R.id.img_the_peacock)).setBackgroundDrawable(getResources().getDrawable(R.mipmap.welcome_simple));
            }
        }

        PrefsStore  prefs       = PrefsStore.getInstance();
        final String adId       = prefs.getString("AD.Welcome.ID", "");
        String      adSource    = prefs.getString("AD.Welcome.Source", "");
        // Default splash length in ms. It is kept when ads are disabled, and restored when the
        // official ad cannot be shown.
        long        adDuration  = 3500; 

        // Ads stay on unless AD.Welcome.Enable is stored as something other than 1; only then is
        // the configured duration read.
        if(prefs.getInt("AD.Welcome.Enable", 1) == 1) {
            adDuration = prefs.getLong("AD.Welcome.Duration", 3500);
            
            if(TextUtils.equals(adSource, "official")) {
                File    imgFile = new File(AppCommon.dataDir + "AD/" + "welcome.png");
                
                // The official ad needs a non-empty id, used in the stat keys, and the image file
                // under the data directory. Otherwise the default view stays and the duration
                // falls back to 3500 ms.
                if(!adId.isEmpty() && imgFile.exists()) {
                    // Any exception in this block, including the decode check below, lands in the
                    // catch, which restores the default view.
                    try {
                        findViewById(R.id.layoutBottom).setBackgroundColor(0x95000000);

                        ImageView view = findViewById(R.id.vAD);
                        view.setVisibility(View.VISIBLE);

                        findViewById(R.id.vDefault).setVisibility(View.INVISIBLE);

                        findViewById(R.id.layoutRemainTime).setVisibility(View.VISIBLE);

                        // Counts one show for each onCreate that reaches this point, under a key
                        // that includes the ad id.
                        Stat.getInstance().addKey("AD.Welcome.Show." + adId);
                        
                        Bitmap bitmap = BitmapFactory.decodeFile(AppCommon.dataDir + "AD/" + "welcome.png");
                        // A corrupt or truncated file decodes to null without throwing.
                        if (bitmap == null)
                            throw new Exception("welcome.png cannot be decoded");
                        // Below JELLY_BEAN the bitmap is set as the image; later releases draw it
                        // as the view's background.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            view.setImageBitmap(bitmap);
                        } else {
                            view.setBackground(new BitmapDrawable(getResources(), bitmap));
                        }

                        // 处理点击广告的事件
                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Ignores taps while an outside action is pending or done, so
                                // repeated taps neither launch a second action nor count extra
                                // clicks.
                                if(state.get() != stateIdle)
                                    return;

                                Stat.getInstance().addKey("AD.Welcome.Click." + adId);
                                PrefsStore      prefs       = PrefsStore.getInstance();
                                // The stored click type chooses the action. An empty or unknown
                                // type records the click but does nothing else, leaving state
                                // idle.
                                String          adClick     = prefs.getString("AD.Welcome.ClickType", "");                                
                                if(TextUtils.equals(adClick, "browser")) {
                                    String  url = prefs.getString("AD.Welcome.ClickURL", "");
                                    if(!TextUtils.isEmpty(url)) {
                                        // startActivity throws if no app can handle the URL. The
                                        // catch then leaves state idle, so the timer still closes
                                        // the screen.
                                        try {
                                            Intent intent = new Intent();
                                            intent.setAction(Intent.ACTION_VIEW);
                                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                            intent.setData(Uri.parse(url));
                                            startActivity(intent);
                                            state.set(stateClicked);
                                        } catch(Exception e) {
                                            // Do nothing.
                                        }
                                    }
                                } else if(TextUtils.equals(adClick, "join_qqgroup")) {
                                    // An empty key does nothing; otherwise the key is handed to
                                    // ShareManager and the tap counts as handled.
                                    String  qqGroupKey  = prefs.getString("AD.Welcome.ClickJoinQQGroupKey", "");
                                    if(!TextUtils.isEmpty(qqGroupKey)) {
                                        ShareManager.copyQQGroupId(ActWelcome.this, qqGroupKey);
                                        state.set(stateClicked);
                                    }
                                } else if(TextUtils.equals(adClick, "share_qq") || TextUtils.equals(adClick, "share_weixin") || TextUtils.equals(adClick, "share_timeline")) {
                                    // Each share type maps to a fixed package and target activity,
                                    // which are passed to ShareHelper.
                                    String  activity    = null;
                                    String  packageName = null;

                                    if(TextUtils.equals(adClick, "share_qq")) {
                                        packageName = "com.tencent.mobileqq";
                                        activity    = "com.tencent.mobileqq.activity.JumpActivity";
                                    } else if(TextUtils.equals(adClick, "share_weixin")) {
                                        packageName = "com.tencent.mm";
                                        activity    = "com.tencent.mm.ui.tools.ShareImgUI";
                                    } else if(TextUtils.equals(adClick, "share_timeline")) {
                                        packageName = "com.tencent.mm";
                                        activity    = "com.tencent.mm.ui.tools.ShareToTimeLineUI";
                                    }

                                    if(!TextUtils.isEmpty(activity)) {
                                        String  shareImage      = prefs.getString("AD.Welcome.ClickShareImage", "");
                                        String  shareText       = prefs.getString("AD.Welcome.ClickShareText", "");

                                        // An image share takes precedence over text. If the saved
                                        // local copy is missing (an empty path counts as missing),
                                        // ShareImageAd.loadShareImage is called and this tap
                                        // shares nothing, so state stays idle and a later tap can
                                        // try again.
                                        if(!TextUtils.isEmpty(shareImage)) {
                                            String  localPath   = prefs.getString("AD.Welcome.ClickShareImagePath", "");
                                            if(!new File(localPath).exists()) {
                                                ShareImageAd.loadShareImage(shareImage);

                                                localPath   = null;
                                            }
                                            
                                            if(!TextUtils.isEmpty(localPath)) {
                                                // state becomes clicked only when ShareHelper
                                                // reports success.
                                                boolean ret = ShareHelper.share(ActWelcome.this, packageName, activity, localPath, "", "");
                                                if(ret)
                                                    state.set(stateClicked);
                                            }
                                        } else if(!TextUtils.isEmpty(shareText)) {
                                            boolean ret = ShareHelper.share(ActWelcome.this, packageName, activity, "", shareText, "");
                                            if(ret) 
                                                state.set(stateClicked);
                                        }
                                    }
                                }
                            }
                        });
                    } catch (Exception e) {
                        // Falls back to the default look: hides the ad, shows the default view,
                        // and restores the bottom bar colour from the theme's Palette attribute at
                        // index 0, with a fixed default. It also resets the duration. recycle
                        // hands the TypedArray back for reuse.
                        findViewById(R.id.vAD).setVisibility(View.GONE);
                        findViewById(R.id.vDefault).setVisibility(View.VISIBLE);
                        TypedArray attrs = obtainStyledAttributes(R.styleable.Palette);
                        findViewById(R.id.layoutBottom).setBackgroundColor(attrs.getColor(0, 0xffff8080));
                        attrs.recycle();
                        adDuration = 3500;
                    }
                } else {
                    adDuration = 3500;
                }
            } else if(TextUtils.equals(adSource, "kedaxunfei")) {

            }
        } else {
            // With ads disabled, the countdown label is hidden, but the timer still runs for 3500
            // ms.
            findViewById(R.id.layoutRemainTime).setVisibility(View.INVISIBLE);
        }
        
        // Ticks every 100 ms for adDuration ms, and each tick refreshes the remaining-seconds
        // label.
        timer = new CountDownTimer(adDuration, 100) {
            // Looked up when the timer object is built, which works only because setContentView
            // already ran earlier in onCreate.
            private TextView    remainText  = findViewById(R.id.tvRemainTime);

            @Override
            public void onTick(long millisUntilFinished) {
                PrefsStore  prefs = PrefsStore.getInstance();
                if(prefs.getInt("AD.Welcome.Skip", 0) == 1) {
                    // millisUntilFinished / 1000 is integer division. 3400 ms shows 3, and 999 ms gives 0, which max
                    // raises to 1, so the label never reads 0.
                    remainText.setText(String.format(getString(R.string.label_welcome_ad_skip), (int)Math.max(1.0, Math.ceil(millisUntilFinished / 1000))));
                    // The listener is set again on every tick. A tap cancels the countdown and
                    // closes at once with result 1.
                    findViewById(R.id.layoutRemainTime).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            cancel();
                            setResult(1, new Intent());
                            finish();
                        }
                    });
                } else {
                    remainText.setText(String.format(getString(R.string.label_welcome_ad_skip), (int)Math.max(1.0, Math.ceil(millisUntilFinished / 1000))));
                    findViewById(R.id.layoutRemainTime).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            cancel();
                            setResult(1, new Intent());
                            finish();
                        }
                    });
                }
            }

            @Override
            public void onFinish() {
                // After a successful ad tap, closing is left to onResume, so the screen closes
                // only once the user comes back from the outside app. Otherwise it closes now.
                if(state.get() == stateClicked)
                    state.set(stateFinished);
                else {
                    setResult(1, new Intent());
                    finish();
                }
            }
        };

        timer.start();
    }

}
