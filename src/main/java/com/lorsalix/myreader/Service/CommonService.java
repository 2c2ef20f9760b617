/*
 * Gives the app a bound service whose binder hands back the service object itself, plus static
 * helpers that move work onto the main looper. All the toast helpers end in the private
 * showToast(String, int). The resource variants look up their strings through
 * AppMain.getInstance() and return false before doing anything when that is null. The private
 * method then either shows the toast at once or posts it to the main thread. postDelayed needs no
 * application at all, only the main looper.
 */
package com.lorsalix.myreader.Service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import com.lorsalix.myreader.AppCommon.CompletionListener;
import com.lorsalix.myreader.AppMain;

/**
 * The app's own bound service (AppMain binds it at start), and the main-thread helpers: delayed
 * callbacks and the toasts behind AppCommon.showToast.
 */
public class CommonService extends Service
{
    /**
     * Lets a client in the same process that binds the service call getService() and use the
     * service object directly, without IPC.
     */
    public class LocalBinder extends Binder
    {
        public CommonService getService()
        {
            return CommonService.this;
        }
    }

    /**
     * One binder for the life of the service, so every bind gets the same object.
     */
    private final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }

    /**
     * Runs listener on the main thread after delayMillis.
     */
    public static void postDelayed(final CompletionListener listener, long delayMillis)
    {
        // A new Handler on the main looper per call; the delay counts from this call, and the
        // listener runs on the main thread whichever thread called.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                listener.onComplete();
            }
        }, delayMillis);
    }

    /**
     * Shows text as a short toast.
     */
    public static boolean showToast(String text)
    {
        return showToast(text, Toast.LENGTH_SHORT);
    }

    /**
     * Shows the string resId as a short toast.
     */
    public static boolean showToastRes(int resId)
    {
        return showToastRes(resId, false);
    }

    /**
     * Shows the string resId as a long toast when longToast is set, else as a short one.
     */
    public static boolean showToastRes(int resId, boolean longToast)
    {
        AppMain app = AppMain.getInstance();
        if( app==null )
            return false;
        // Example: showToastRes(id, true) shows with LENGTH_LONG, while the one-argument form
        // passes false and shows with LENGTH_SHORT.
        return showToast(app.getString(resId), longToast ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
    }

    /**
     * Shows the string keyId, formatted with the string objectId, as a short toast.
     */
    public static boolean showFormattedToast(int keyId, int objectId)
    {
        AppMain app = AppMain.getInstance();
        if( app==null )
            return false;
        // keyId's string is the format pattern and objectId's string fills it, e.g. a pattern
        // holding one %s.
        return showToast(String.format(app.getString(keyId), app.getString(objectId)), Toast.LENGTH_SHORT);
    }

    /**
     * A toast can only be shown on the main thread, so a call from another thread posts it there;
     * so does a call from AppMain's constructor, made before the application has its context.
     * Returns false when there is no application to show it with.
     */
    private static boolean showToast(final String text, final int duration)
    {
        final AppMain app = AppMain.getInstance();
        if( app==null )
            return false;

        if( Looper.myLooper()==Looper.getMainLooper() && app.getBaseContext()!=null )
            Toast.makeText(app, text, duration).show();
        else
        {
            // A posted toast shows only after the main thread finishes its current work, yet true
            // is returned at once, so true means shown or queued.
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
                @Override
                public void run()
                {
                    Toast.makeText(app, text, duration).show();
                }
            });
        }
        return true;
    }
}
