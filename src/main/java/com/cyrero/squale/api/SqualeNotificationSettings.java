/*
 * Holds the content of one status-bar notification, carries it across an Intent as a Bundle, and
 * posts, replaces or cancels it through NotificationManager. A caller fills the fields with the
 * setters and packs them with getBundle. The receiving side restores them with extractBundle, then
 * builds the notification with buildNotification or posts a variant with registerNotification or
 * unregisterNotification. Every variant starts from notificationBuilder and differs only in its
 * small icon. All posts and the cancel use the same id, so each call replaces or removes whatever
 * is showing under that id.
 */
package com.cyrero.squale.api;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;

public class SqualeNotificationSettings {

    private final String TAG = SqualeNotificationSettings.class.getSimpleName();

    /**
     * Notification id used for every notify and cancel. It defaults to 1 and travels in the bundle
     * under "id".
     */
    private int id;
    private String notificationTitle;
    private String text;
    /**
     * Drawable resource ids for the small icon. The registered and unregistered variants override
     * the default one. All three start at 0, so a caller must set real resource ids before
     * building.
     */
    private int notificationIconRegistered;
    private int notificationIconUnRegistered;
    private int notificationIconDefault;
    private boolean updateNotification;
    /**
     * Null means the built notification gets no content intent.
     */
    private PendingIntent pendingIntent;

    public SqualeNotificationSettings() {
        this.id = 1;
        this.notificationTitle = "";
        this.text = "";
        this.notificationIconRegistered = 0;
        this.notificationIconUnRegistered = 0;
        this.notificationIconDefault = 0;
        this.updateNotification = false;
        this.pendingIntent = null;

    }

    /**
     * @return the notificationId
     */
    public int getNotificationId() {
        return id;
    }

    /**
     * @param notificationId the notificationId to set
     */
    public void setNotificationId(int notificationId) {
        this.id = notificationId;
    }

    /**
     * @return the notificationTitle
     */
    public String getNotificationTitle() {
        return notificationTitle;
    }

    /**
     * @param notificationTitle the notificationTitle to set
     */
    public void setNotificationTitle(String notificationTitle) {
        this.notificationTitle = notificationTitle;
    }

    /**
     * @return the text
     */
    public String getNotificationText() {
        return text;
    }

    /**
     * @param text the text to set
     */
    public void setNotificationText(String text) {
        this.text = text;
    }

    /**
     * @return the notificationIcon_registered
     */
    public int getNotificationIconRegistered() {
        return notificationIconRegistered;
    }

    /**
     * @param notificationIconRegistered the notificationIcon_registered to set
     */
    public void setNotificationIconRegistered(int notificationIconRegistered) {
        this.notificationIconRegistered = notificationIconRegistered;
    }

    /**
     * @return the notificationIcon_unregistered
     */
    public int getNotificationIconUnRegistered() {
        return notificationIconUnRegistered;
    }

    /**
     * @param notificationIconUnRegistered the notificationIcon_unregistered to
     *            set
     */
    public void setNotificationIconUnRegistered(int notificationIconUnRegistered) {
        this.notificationIconUnRegistered = notificationIconUnRegistered;
    }

    /**
     * @return the notificationIcon_default
     */
    public int getNotificationIconDefault() {
        return notificationIconDefault;
    }

    /**
     * @param notificationIconDefault the notificationIcon_default to set
     */
    public void setNotificationIconDefault(int notificationIconDefault) {
        this.notificationIconDefault = notificationIconDefault;
    }

    /**
     * @return the updateNotification
     */
    public boolean isUpdateNotification() {
        return updateNotification;
    }

    /**
     * @param updateNotification the updateNotification to set
     */
    public void setUpdateNotification(boolean updateNotification) {
        this.updateNotification = updateNotification;
    }

    /**
     * @return the pendingIntent
     */
    public PendingIntent getPendingIntent() {
        return pendingIntent;
    }

    /**
     * @param pendingIntent the pendingIntent to set
     */
    public void setPendingIntent(PendingIntent pendingIntent) {
        this.pendingIntent = pendingIntent;
    }

    /*
     * We create the bundle from the data of this object
     */
    public Bundle getBundle() {
        // The keys written here must match those read in extractBundle. The PendingIntent goes in
        // as a Parcelable so that it survives the trip through Intent extras.
        Bundle bundle = new Bundle();
        bundle.putInt("id", id);
        bundle.putString("title", notificationTitle);
        bundle.putString("text", text);
        bundle.putInt("iconRegistered", notificationIconRegistered);
        bundle.putInt("iconUnRegistered", notificationIconUnRegistered);
        bundle.putInt("iconDefault", notificationIconDefault);
        bundle.putBoolean("updateNotification", updateNotification);
        bundle.putParcelable("intent", pendingIntent);
        return bundle;
    }

    /*
     * We fill our notification parameters with the bundle
     */
    public void extractBundle(Bundle bundle) {
        // A null bundle, such as one from an intent with no extras, leaves every field as it was.
        if (bundle != null) {
            // Missing keys are not skipped, because Bundle returns 0, null or false for them. For
            // example, a bundle holding only "title" resets id and the icons to 0, sets text and
            // the intent to null, and sets updateNotification to false.
            this.id = bundle.getInt("id");
            this.notificationTitle = bundle.getString("title");
            this.text = bundle.getString("text");
            this.notificationIconRegistered = bundle.getInt("iconRegistered");
            this.notificationIconUnRegistered = bundle.getInt("iconUnRegistered");
            this.notificationIconDefault = bundle.getInt("iconDefault");
            this.updateNotification = bundle.getBoolean("updateNotification");
            this.pendingIntent = (PendingIntent) bundle.getParcelable("intent");
        }
    }

    /*
     * Notification builder with information from the intent
     */
    public Notification.Builder notificationBuilder(Context context) {
        // Builds the base shared by all variants: title, text, the default icon and a timestamp
        // taken at build time.
        Notification.Builder builder = new Notification.Builder(context);
        builder.setContentTitle(this.notificationTitle)
                .setContentText(this.text).setSmallIcon(this.notificationIconDefault)
                .setWhen(System.currentTimeMillis());

        // Without a content intent, tapping the notification opens nothing.
        if (pendingIntent != null) {
            builder.setContentIntent(this.pendingIntent);
        }
        return builder;
    }

    /*
     * Build a notification
     */
    public Notification buildNotification(Context context) {
        Notification.Builder builder = notificationBuilder(context);
        return builder.build();
    }

    /*
     * Build a notification with the registered icon
     */
    private Notification buildRegisteredNotification(Context context) {
        // Replaces the default icon set in notificationBuilder, since the later setSmallIcon call
        // wins.
        Notification.Builder builderRegistered = notificationBuilder(context);
        builderRegistered.setSmallIcon(this.notificationIconRegistered);
        return builderRegistered.build();
    }

    /*
     * Build a notification with the unregistered icon
     */
    private Notification buildUnregisteredNotification(Context context) {
        Notification.Builder builderUnregistered = notificationBuilder(context);
        builderUnregistered.setSmallIcon(this.notificationIconUnRegistered);
        return builderUnregistered.build();
    }

    /*
     * Register a notification to put an icon on the top left border
     */
    public void registerNotification(Context context) {
        Notification notificationIcon = buildRegisteredNotification(context);
        NotificationManager globalNotificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting under the same id replaces the notification already shown, including the
        // foreground one that SqualeService starts with this id.
        globalNotificationManager.notify(id, notificationIcon);
    }

    /*
     * Show the notification with the unregistered icon
     */
    public void unregisterNotification(Context context) {
        Notification notificationIcon = buildUnregisteredNotification(context);
        NotificationManager globalNotificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Uses the same id as registerNotification, so the two calls swap the icon in place rather
        // than adding a second notification.
        globalNotificationManager.notify(id, notificationIcon);
    }

    /*
     * Remove the notification
     */
    public void clearNotification(Context context) {
        NotificationManager globalNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels by the current id, so changing id after posting leaves the earlier notification
        // in place.
        globalNotificationManager.cancel(id);
    }

}
