/*
 * An Android service that starts the SqualeServiceImpl singleton on creation. On each start
 * command it rebuilds its notification from the intent extras, runs in the foreground under that
 * notification and holds a partial wake lock. onDestroy undoes these steps and clears the static
 * context and settings. The static getters return null before onCreate and after onDestroy.
 */
package com.cyrero.squale.api;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.cyrero.squale.api.impl.SqualeServiceImpl;

public class SqualeService extends Service {
    
    private static final String TAG = SqualeService.class.getSimpleName();
    private static Context serviceContext = null;
    private static SqualeNotificationSettings notificationInstance = null;
    private PowerManager.WakeLock wakeLock;

    @Override
    public IBinder onBind(Intent arg0) {
        return null; // pas de bind permis
    }

    /**
     * Service OnCreate call
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "[SqualeService:onCreate] onCreate service");
        // Set here because onStartCommand relies on notificationInstance, and Android always calls
        // onCreate first.
        serviceContext = this;
        notificationInstance = new SqualeNotificationSettings();
        SqualeServiceImpl.getInstance().start(this.getApplicationContext());
        Log.d(TAG, "SqualeService on create termine");
    }

    /**
     * Service OnDestroy call
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "Stopping Squale service");
        // Relies on onStartCommand having run, since that is the only place wakeLock is created.
        wakeLock.release();
        SqualeServiceImpl.getInstance().stop();
        stopForeground(true);
        notificationInstance.clearNotification(serviceContext);
        notificationInstance = null;
        serviceContext = null;
    }

    /**
     * Service onLowMemory call
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.e(TAG, "onLowMemory in SqualeService");
    }

    /**
     * This method is called when a caller component starts the service.
     * The notification settings are read from the intent extras and the
     * service is put in the foreground.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.i(TAG, "Starting Squale service");
        //Get the object notification settings
        notificationInstance.extractBundle(intent.getExtras());
        // Each start command reloads the settings. Missing extras keep the previous values because
        // extractBundle ignores a null bundle.
        Notification notification = notificationInstance.buildNotification(serviceContext);
        // Uses the settings id, so registerNotification and unregisterNotification later replace
        // this same foreground notification.
        startForeground(notificationInstance.getNotificationId(), notification);
        
        // Created and acquired only once; later start commands reuse it.
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SqualeService");
            wakeLock.acquire();
        }
        
        // If the process is killed, Android does not recreate the service until it is started
        // again.
        return START_NOT_STICKY;
    }

    public static Context getServiceContext() {
        return serviceContext;
    }

    public static SqualeNotificationSettings getNotificationInstance() {
        return notificationInstance;
    }
}
