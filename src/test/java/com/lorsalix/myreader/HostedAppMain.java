package com.lorsalix.myreader;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;

import com.lorsalix.myreader.Service.CommonService;

import org.robolectric.Robolectric;

/**
 * AppMain as Android creates it: the host binds CommonService before AppMain.onCreate runs, so the
 * app's ServiceConn gets the real binder.
 */
public class HostedAppMain extends AppMain
{
    @Override
    public void onCreate()
    {
        CommonService svc = Robolectric.setupService(CommonService.class);
        shadowOf(this).setComponentNameAndServiceForBindService(
                new ComponentName(this, CommonService.class), svc.onBind(null));
        super.onCreate();
    }
}
