/*
 * A bare started service that only logs its creation and destruction. onBind returns null, so
 * clients cannot bind to it.
 */
package com.lorrero.otc.application;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.lorrero.otc.common.tool.log.OLog;

public class OtcService extends Service {
    private static final String LOG_TAG = "OtcService";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        OLog.getLogger().verbose(LOG_TAG, "<lc> onCreate()");
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        OLog.getLogger().verbose(LOG_TAG, "<lc> onDestroy()");
        super.onDestroy();
    }
}
