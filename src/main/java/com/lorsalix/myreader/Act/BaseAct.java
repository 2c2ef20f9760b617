/*
 * Supplies the behaviour the app's activities share: theme and locale set-up in onCreate, a
 * translucent status bar on each setContentView, fade transitions on start and finish, and
 * per-screen statistics. A static lastActiveTime, written in onPause and read in onResume, lets
 * any activity detect a return after idle time. Such a return triggers a device report after 30 s
 * and, for screens other than ActWelcome, launches ActWelcome once a configured interval has
 * passed. Work can be posted to this activity's UI thread through postTask, or to one shared
 * background thread through getBusinessHandler. Reflection helpers measure the status and
 * navigation bars.
 */
package com.lorsalix.myreader.Act;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.lorsalix.myreader.AppCommon;
import com.lorsalix.myreader.AppMain;
import com.lorsalix.myreader.stat.PrefsStore;
import com.lorsalix.myreader.stat.Stat;
import com.lorsalix.myreader2.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

/**
 * This is the base activity
 * The activity in this project is basically inherited from this.
 */

public class BaseAct extends Activity {

//----------------------------------------------------------------------------------------------------------------------
//                                                      Member Variable
//----------------------------------------------------------------------------------------------------------------------

    private static Handler      businessHandler;            // Business handler
    /**
     * One background thread for the whole process, started on the first getBusinessHandler call.
     */
    private static final HandlerThread businessThread = new HandlerThread("Business0Handler");

    /**
     * Screen density from the most recent onCreate, used by dpToPx. It stays 0 until an activity
     * has been created.
     */
    static float                density         = 0.0f;

    /**
     * Starts at class load, so the first resume after launch counts as recent.
     */
    private static AtomicLong   lastActiveTime  = new AtomicLong(System.currentTimeMillis());    // 上次用户活动的时间，任何Activity都会更新这个变量

//---------------------------------
//              变量
//---------------------------------
    private int     currentTheme    = 0;
    /**
     * Created along with the activity, so it binds to the Looper of the thread that constructs it,
     * the main thread. postTask listeners therefore run there.
     */
    private Handler uiHandler       = new MessageHandler();
    private String  simpleName;
    /**
     * Set in onResume and read in onPause to time each visible session.
     */
    private long    resumeTime      = 0;

    /**
     * Loaded from UI.Translate in onCreate, and forced to true for a zh_TW device with no saved
     * language. Subclasses such as ActWelcome read it after super.onCreate.
     */
    public  boolean translate       = false;
    
//----------------------------------------------------------------------------------------------------------------------
//                                                      Declaration of internal class
//----------------------------------------------------------------------------------------------------------------------

    private static class MessageHandler extends Handler
    {
        /**
         * Overrides dispatchMessage rather than handleMessage, so a Message's own callback is
         * bypassed. Only CompletionListener payloads run; any other message is dropped.
         */
        @Override
        public void dispatchMessage(Message msg)
        {
            if(msg.obj != null && msg.obj instanceof AppCommon.CompletionListener)
                ((AppCommon.CompletionListener)msg.obj).onComplete();
        }
    }

//----------------------------------------------------------------------------------------------------------------------
//                                                      Public interface for other object
//----------------------------------------------------------------------------------------------------------------------

    public BaseAct(String name)
    {
        // "com.lorsalix.myreader.Act.ActWelcome" becomes "ActWelcome". A name without a dot is kept
        // whole. The result keys the stat entries.
        int dot = name.lastIndexOf('.');
        if(dot != -1)
            simpleName = name.substring(dot+1);
        else
            simpleName = name;

    }

    // 投递一个任务个界面。实际是sendMessage给uiHandler
    public void postTask(AppCommon.CompletionListener listener)
    {
        // Message.obtain takes a pooled message. The listener's onComplete later runs on the UI
        // thread through MessageHandler.
        Message message = Message.obtain();
        message.obj = listener;
        uiHandler.sendMessage(message);
    }

    // 延时投递一个任务个界面。实际是sendMessageDelayed给uiHandler
    public void postTaskDelayed(AppCommon.CompletionListener listener, long millisecond)
    {
        Message message = Message.obtain();
        message.obj = listener;
        // The delay is measured on the uptime clock, so time spent in deep sleep does not count
        // toward it.
        uiHandler.sendMessageDelayed(message, millisecond);
    }

    // 提供业务线程Handler
    public static Handler getBusinessHandler()
    {
        // Double-checked creation. The lock makes sure start, which a thread allows only once,
        // runs a single time. getLooper waits until the thread has prepared its looper.
        if(businessHandler == null)
        {
            synchronized (BaseAct.class)
            {
                if(businessHandler == null)
                {
                    businessThread.start();
                    businessHandler = new Handler(businessThread.getLooper());
                }
            }
        }
        return businessHandler;
    }



//----------------------------------------------------------------------------------------------------------------------
//                                                      Override methods
//----------------------------------------------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Registers this screen as the current activity first; onResume does so again.
        AppMain.getInstance().setCurrentActivity(this);

        int theme = PrefsStore.getInstance().getInt("UI.CurrentTheme",0);
        // The theme has to be set before a subclass calls setContentView. currentTheme keeps the
        // value so onResume can spot a change.
        setTheme(AppCommon.getThemeResId(theme));
        currentTheme = theme;

        density = getResources().getDisplayMetrics().density;

        translate = PrefsStore.getInstance().getBoolean("UI.Translate", false);

        String  language    = PrefsStore.getInstance().getString("UI.Language", null);
        String  deviceLang  = Locale.getDefault().toString();
        // When no language is saved, a zh_CN, zh_TW or en_US device locale is applied as is and
        // UI.FirstRun is cleared. zh_TW also saves translate as true.
        if(deviceLang.equals("zh_CN") && TextUtils.isEmpty(language)) {
            PrefsStore.getInstance().setBoolean("UI.FirstRun", false);
            Resources resources = getResources();
            DisplayMetrics displayMetrics = resources.getDisplayMetrics();
            Configuration configuration = resources.getConfiguration();
            configuration.locale = Locale.CHINA;
            resources.updateConfiguration(configuration, displayMetrics);
        } else if(deviceLang.equals("zh_TW") && TextUtils.isEmpty(language)) {
            PrefsStore.getInstance().setBoolean("UI.FirstRun", false);
            PrefsStore.getInstance().setBoolean("UI.Translate", true);

            translate = true;

            Resources resources = getResources();
            DisplayMetrics displayMetrics = resources.getDisplayMetrics();
            Configuration configuration = resources.getConfiguration();
            configuration.locale = Locale.TAIWAN;
            resources.updateConfiguration(configuration, displayMetrics);
        } else if(deviceLang.equals("en_US") && TextUtils.isEmpty(language)) {
            PrefsStore.getInstance().setBoolean("UI.FirstRun", false);
            Resources resources = getResources();
            DisplayMetrics displayMetrics = resources.getDisplayMetrics();
            Configuration configuration = resources.getConfiguration();
            configuration.locale = Locale.ENGLISH;
            resources.updateConfiguration(configuration, displayMetrics);
        } else {
            // Otherwise a saved "zh" maps to Locale.CHINA and "my" to Locale.TAIWAN, any other
            // saved value leaves the locale unchanged, and no saved value falls back to CHINA.
            // Example: a fr_FR device with nothing saved gets CHINA. An en_US device with "zh"
            // saved also gets CHINA, because the en_US branch needs an empty setting.
            Resources   resources = getResources();
            DisplayMetrics displayMetrics = resources.getDisplayMetrics();
            Configuration configuration = resources.getConfiguration();

            if(!TextUtils.isEmpty(language)) {
                if(language.equals("zh"))
                    configuration.locale = Locale.CHINA;
                else if(language.equals("my"))
                    configuration.locale = Locale.TAIWAN;
            } else {
                configuration.locale = Locale.CHINA;
            }

            resources.updateConfiguration(configuration, displayMetrics);
        }
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        // Every setContentView overload adds the translucent-status flag on KitKat and later, so
        // content draws under the status bar. adjustBlankView sizes a spacer to make room for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    @Override
    public void setContentView(int resid) {
        super.setContentView(resid);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

//----------------------------------------------------------------------------------------------------------------------
//                                                      Callback handle of Android activity
//----------------------------------------------------------------------------------------------------------------------

    @Override
    protected void onResume() {
        super.onResume();

        PrefsStore  prefs   = PrefsStore.getInstance();

        int theme = prefs.getInt("UI.CurrentTheme", 0);
        // If another screen saved a different theme since this onCreate, recreate runs onCreate
        // again so the new theme is applied.
        if( theme != currentTheme )
        {
           recreate();
        }

        // Any layout with a btnBack view gets a listener that counts the click under this screen's
        // name and then finishes.
        View view = findViewById(R.id.btnBack);
        if(view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Stat.getInstance().addKey("UI.Click." + simpleName + ".Back");
                    finish();
                }
            });
        }

        // 应用能够在正常退出的情况下完整上报心跳包，但是在强制退出（如手机重新启动）情况下，需要通过这个方法判断是否需要上
        // 报设备心跳
        AppMain mainApp = AppMain.getInstance();
        mainApp.setCurrentActivity(this);
        resumeTime = System.currentTimeMillis();
        // Idle time over 30 s counts as a new session. Example: paused at t and resumed at t +
        // 45000 ms gives 45000 > 30000, so reportDeviceJoin runs.
        if(resumeTime - lastActiveTime.get() > 30000L) // 30 秒的设备空闲时间限制（毫秒）
        {

            mainApp.reportDeviceJoin();

            if(AppCommon.debugMode)
            {
                AppCommon.showToast("Reopen the app");
            }
        }

        // AD.Welcome.MinInterval of -1, the default, turns this off. Otherwise a gap longer than
        // the interval opens the splash for a result. Returning from it normally does not open it
        // again, because ActWelcome's own onPause has just updated lastActiveTime.
        if(!(this instanceof ActWelcome)) {
            long    adInterval  = prefs.getLong("AD.Welcome.MinInterval", -1);
            if(adInterval != -1 && resumeTime - lastActiveTime.get() > adInterval) {
                startActivityForResult(new Intent(this, ActWelcome.class), 7);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The > 0 guard drops zero or negative spans, for example when the clock moves backwards.
        long usage = System.currentTimeMillis() - resumeTime;
        if(usage > 0)
            Stat.getInstance().addRanger("UI.UsageTime." + simpleName, usage);

        // Written last, so the next onResume of any activity measures idle time from this pause.
        lastActiveTime.set(System.currentTimeMillis());
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        // overridePendingTransition must follow startActivity or finish directly to replace the
        // default animation.
        overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
    }

    @Override
    public void startActivity(Intent intent, Bundle options) {
        super.startActivity(intent, options);
        overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
    }

    /**
     * Needs a child with id v_blank, whose height is set to the status bar height so content
     * clears the translucent bar. Below KitKat nothing changes, because the bar is not translucent
     * there.
     */
    protected void adjustBlankView(LinearLayout parentView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            View blankView = parentView.findViewById(R.id.v_blank);
            ViewGroup.LayoutParams params = blankView.getLayoutParams();
            params.height = getStatusBarHeight();
            parentView.updateViewLayout(blankView, params);
        }
    }

    /**
     * Reads a resource id from the internal dimen class by reflection, then asks Resources for its
     * pixel size. 75 is returned if any step throws.
     */
    protected int getStatusBarHeight()
    {
        int result = 75;
        Class<?> c;
        Object object;
        Field field;
        int resId = 0;
        try
        {
            c = Class.forName("com.android.internal.R$dimen");
            object = c.newInstance();
            field = c.getField("status_bar_height");
            // The static field holds the resource id, which toString and parseInt turn into an
            // int.
            resId = Integer.parseInt(field.get(object).toString());
            result = getResources().getDimensionPixelSize(resId);
        }catch(Exception e)
        {
            Log.d("EX", "get status bar height fail");
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Marks activity as happening now, so the next resume skips the heartbeat and welcome-ad
     * checks unless enough time passes first.
     */
    public static void resetActiveTime()
    {
        lastActiveTime.set(System.currentTimeMillis());
    }


    /**
     * Applies the saved language (default "zh") to the resources, then starts ActBookShelf in a
     * cleared task, so the existing screens close and new ones are built. Each new activity's
     * onCreate then applies its own locale rules.
     */
    public void restartWithLanguage() {
        PrefsStore  prefs   = PrefsStore.getInstance();

        Locale  locale  = new Locale(prefs.getString("UI.Language", "zh"));

        Resources   resource = getResources();
        DisplayMetrics displayMetrics = resource.getDisplayMetrics();
        Configuration   configuration = resource.getConfiguration();

        configuration.locale = locale;
        resource.updateConfiguration(configuration, displayMetrics);

        Intent  intent = new Intent(this, ActBookShelf.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);

        finish();
    }

    /**
     * From JELLY_BEAN_MR1 on, compares the full display height with the usable height. Example:
     * 1920 real and 1794 usable leaves 126, so the result is true. Older releases use the
     * fallback.
     */
    protected boolean hasNavigationBar(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            DisplayMetrics realDisplayMetrics = new DisplayMetrics();
            display.getRealMetrics(realDisplayMetrics);
            int realHeight = realDisplayMetrics.heightPixels;
            DisplayMetrics displayMetrics = new DisplayMetrics();
            display.getMetrics(displayMetrics);
            int displayHeight = displayMetrics.heightPixels;
            return (realHeight - displayHeight) > 0;
        } else {
            return hasNavigationBarFallback(context);
        }
    }

    /**
     * Starts from the framework's config_showNavigationBar, then lets the qemu.hw.mainkeys
     * property override it: "1" means no bar and "0" means a bar. If reflection fails, the config
     * value stands.
     */
    protected boolean hasNavigationBarFallback(Context context) {
        boolean result = false;
        Resources res = context.getResources();
        int resourceId = res.getIdentifier("config_showNavigationBar", "bool",
                "android");
        if (resourceId > 0) {
            result = res.getBoolean(resourceId);
        }

        try {
            Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method m = systemPropertiesClass.getMethod("get", String.class);
            String navBarOverride = (String) m.invoke(systemPropertiesClass, "qemu.hw.mainkeys");
            if ("1".equals(navBarOverride)) {
                result = false;
            } else if ("0".equals(navBarOverride)) {
                result = true;
            }
        } catch (Exception e) {

        }
        return result;
    }

    /**
     * Same reflection lookup as getStatusBarHeight, for navigation_bar_height; 143 is returned if
     * it fails.
     */
    protected int getNavigationBarHeight() {
        int result = 143;
        Class<?> c;
        Object object;
        Field field;
        int resId = 0;
        try {
            c = Class.forName("com.android.internal.R$dimen");
            object = c.newInstance();
            field = c.getField("navigation_bar_height");
            resId = Integer.parseInt(field.get(object).toString());
            result = getResources().getDimensionPixelSize(resId);
        } catch (Exception e) {
            Log.d("EX", "get navigation bar height fail");
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating. Example: 10 dp at density 2.625
     * gives 26.25 + 0.5 = 26.75, so 26. Returns 0 while density is still 0.
     */
    public static int dpToPx(float dp) {
        return (int) (dp * density + 0.5f);
    }
}
