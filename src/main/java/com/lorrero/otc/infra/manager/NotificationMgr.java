/*
 * Turns events from the wall, communication, connection, meeting and SIP managers into Android
 * status-bar notifications: missed calls, new voice messages, upload errors, the ongoing audio
 * call, unread instant messages, upcoming meetings and a connection-state notification. The
 * constructor registers one instance as observer of all five managers, and each callback updates
 * shared state (snapshot lists, the current audio conversation, the connected and SIP flags)
 * before posting or cancelling one notification under a fixed ID, so a later post with that ID
 * replaces the earlier one. Missed calls and voice messages are diffed against the previous
 * snapshot so that unchanged history does not repost. The connection notification is created by
 * initAppConnectionNotification, and every later refreshConnectionIcon reuses its builder, so that
 * method must run before any connection or SIP event arrives.
 */
package com.lorrero.otc.infra.manager;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.preference.PreferenceManager;

import com.lorrero.otc.R;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.gui.startup.MainActivity;
import com.lorrero.otc.infra.data_model.CallIdentifiers;
import com.lorrero.otc.infra.data_model.CallWallItem;
import com.lorrero.otc.infra.data_model.Contact;
import com.lorrero.otc.infra.data_model.Conversation;
import com.lorrero.otc.infra.data_model.MeetingItem;
import com.lorrero.otc.infra.data_model.MeetingWallItem;
import com.lorrero.otc.infra.data_model.StatusInformation;
import com.lorrero.otc.infra.data_model.VoiceMessagingWallItem;
import com.lorrero.otc.infra.data_model.WallItem;
import com.lorrero.otc.infra.mw_proxy.OtcObserver;

import java.util.ArrayList;
import java.util.List;

/**
 * A single instance is both the observer of every manager and of each conversation added through
 * onConversationAdded, so all state below is changed only from these callbacks and the two public
 * upload-error methods.
 */
public class NotificationMgr implements WallMgr.WallMgrObserver, CommunicationMgr.CommunicationMgrObserver, ConnectionMgr.ConnectionMgrObserver, MeetingMgr.MeetingMgrObserver, SipMgr.SipMgrObserver, WallItem.WallItemObserver {

    private final String TAG = NotificationMgr.class.getSimpleName();

    private final Application application;
    /**
     * Obtained once in the constructor and used for every notify, cancel and cancelAll call in
     * this class.
     */
    private final NotificationManager notificationManager;

    private final WallMgr wallMgr;
    private final CommunicationMgr communicationMgr;
    private final HistoryMgr historyMgr;
    private final MeetingMgr meetingMgr;

    /**
     * Each ID names one notification slot; notify with an ID already shown replaces that
     * notification instead of adding a second one, and cancel with it removes only that slot.
     */
    private final int missedCallNotificationId = 0;
    private final int voiceMailNotificationId = 2;
    private final int ongoingCallNotificationId = 1;
    private final int imNotificationId = 3;
    private final int connectionNotificationId = 4;
    private final int uploadErrorNotificationId = 5;
    private final int meetingNotificationId = 6;

    /**
     * Request codes for the two ongoing-call PendingIntents; both target MainActivity, and since
     * PendingIntent matching ignores extras, distinct codes are what keep the answer and release
     * actions from sharing one PendingIntent.
     */
    private final int answerCallRequestCode = 100;
    private final int releaseCallRequestCode = 101;

    /**
     * Null until initAppConnectionNotification runs; refreshConnectionIcon dereferences it, so
     * connection, network or SIP callbacks that arrive earlier would throw a NullPointerException.
     */
    private Notification.Builder connectionNotificationBuilder;

    /**
     * The two flags are combined by refreshConnectionIcon into one of four icon and text states.
     */
    private boolean connected = false;
    private boolean sipRegistered = false;

    /**
     * Current missed-call history from historyMgr, refilled by refreshMissedCalls;
     * previousMissedCallItems holds the list as it was after the last refresh and is what new
     * items are compared against.
     */
    List<Object> missedCallItems = new ArrayList<>();
    List<Object> previousMissedCallItems = new ArrayList<>();
    /**
     * Same current/previous pair for new voice messages, refilled by refreshVoiceMessages2.
     */
    List<Object> newVoiceMessages = new ArrayList<>();
    List<Object> previousVoiceMessages = new ArrayList<>();

    /**
     * Call IDs whose upload failed, in arrival order; duplicates are kept and the list only
     * empties in cancelUploadErrorNotification.
     */
    List<String> uploadErrors = new ArrayList<>();

    /**
     * The one conversation the ongoing-call notification refers to; a second audio conversation is
     * only logged while this is set.
     */
    private Conversation currentAudioConversation = null;

    /**
     * Answer capability captured the last time the ongoing-call notification was built, used to
     * decide whether a capability change needs a redraw.
     */
    private boolean canAnswerCall = false;

    /**
     * Every conversation passed to onConversationAdded and not yet removed; the IM notification
     * scans it for unread messages.
     */
    List<Conversation> conversations = new ArrayList<>();

    /**
     * ACTIVE meetings tracked for the meeting notification, keyed by case-insensitive meeting ID.
     */
    List<MeetingWallItem> nextMeetings = new ArrayList<>();

    private String pendingText;

    /**
     * The given managers must be ready to accept observers here; ConnectionMgr is fetched from
     * OtcApplication rather than passed in.
     */
    public NotificationMgr(Application application, WallMgr wallMgr, CommunicationMgr communicationMgr, HistoryMgr historyMgr, MeetingMgr meetingMgr, SipMgr sipMgr) {
        this.application = application;

        this.wallMgr = wallMgr;
        this.communicationMgr = communicationMgr;
        this.historyMgr = historyMgr;
        this.meetingMgr = meetingMgr;

        // Registering in the constructor means callbacks can reach this object as soon as it is
        // built, before initAppConnectionNotification has set the connection builder.
        this.wallMgr.addObserver(this);
        this.communicationMgr.addObserver(this);
        this.meetingMgr.addObserver(this);
        OtcApplication.getConnectionMgr().addObserver(this);
        sipMgr.addObserver(this);

        notificationManager = (NotificationManager) this.application.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    //----------------------------------------------------------------------------------------------
    //missed calls
    private void showMissedCallsNotification() {

        // The count shown comes from wallMgr, while the lines listed come from missedCallItems, so
        // the summary may name more calls than the lines show.
        int totalMissedCalls = wallMgr.getNumberMissedCalls();

        Intent intentMissedCalls = new Intent(application, MainActivity.class);
        // The extra's key is a string resource and its value is empty; MainActivity is expected to
        // test only for the key's presence.
        intentMissedCalls.putExtra(application.getString(R.string.display_missed_calls), "");
        // Request code 0 here, while the other notifications use their own IDs, keeps each
        // notification's PendingIntent separate; FLAG_UPDATE_CURRENT replaces the extras of an
        // existing one instead of keeping stale ones.
        PendingIntent notifyMissedCallsPendingIntent = PendingIntent.getActivity(application, 0, intentMissedCalls, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder builder = new Notification.Builder(application);
        builder.setContentTitle(application.getString(R.string.OTC) + " - " + application.getString(R.string.missed_calls)).setContentText(totalMissedCalls + " " + application.getString(R.string.missed_calls)).setSmallIcon(R.drawable.ic_stat_notify_missedcall).setContentIntent(notifyMissedCallsPendingIntent);

        // InboxStyle shows one line per missed call in the expanded view, with the builder's title
        // and text used when collapsed.
        Notification.InboxStyle inboxStyle = new Notification.InboxStyle(builder);

        inboxStyle.setBigContentTitle(application.getString(R.string.OTC) + " - " + application.getString(R.string.missed_calls));

        // Caps the list at six lines; with nine missed calls, six names are listed and the summary
        // still reads 9.
        int remaining = 6;

        for (Object wallItem : missedCallItems) {
            if (wallItem instanceof CallWallItem) {
                // Each CallWallItem must carry at least one contact, since get(0) on an empty list
                // throws IndexOutOfBoundsException; non-call items are skipped and do not use up
                // the cap.
                inboxStyle.addLine(((CallWallItem) wallItem).getContacts().get(0).getDisplayName());
                remaining--;

                if (remaining == 0) {
                    break;
                }
            }
        }

        inboxStyle.setSummaryText(totalMissedCalls + " " + application.getString(R.string.missed_calls));

        Notification notification = inboxStyle.build();

        //When the user clicks on it, the notification should disappear
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        //Post the notification
        notificationManager.notify(missedCallNotificationId, notification);
    }

    /**
     * Failures from the system service are logged and swallowed so a cancel never breaks the
     * refresh that called it.
     */
    private void cancelMissedCallsNotification() {
        try {
            notificationManager.cancel(missedCallNotificationId);
        } catch (Exception e) {
            OLog.getLogger().warn(TAG, "Exception on cancelNewMissedCallNotification" + e.toString());
        }
    }

    /**
     * Reloads missed calls and reposts only on a real change: posts when an entry not in the
     * previous snapshot appears or when the list shrank, cancels when it shrank to empty, and does
     * nothing otherwise.
     */
    private void refreshMissedCalls() {

        boolean newMissedCall = false;

        // Cleared and refilled in place so the same list object is read by
        // showMissedCallsNotification.
        missedCallItems.clear();
        missedCallItems.addAll(historyMgr.getMissedCall());

        // indexOf relies on CallWallItem.equals; with previous [A, B] and current [A, B, C], C is
        // not found, so newMissedCall is set and the loop stops at the first new item.
        for (Object wallItem : missedCallItems) {
            if (wallItem instanceof CallWallItem) {
                if (previousMissedCallItems.indexOf(wallItem) == -1) {
                    newMissedCall = true;
                    break;
                }

            }
        }

        // Examples: [A, B] to [A] shrinks and reposts with one line; [A, B] to [] cancels; [A, B]
        // to [B, A] changes nothing and leaves the notification as it is.
        if (newMissedCall || missedCallItems.size() < previousMissedCallItems.size()) {
            if (missedCallItems.size() == 0) {
                cancelMissedCallsNotification();
            } else {
                showMissedCallsNotification();
            }
        }

        // The snapshot is taken after every refresh, whether or not anything was posted, so the
        // next call compares against the latest history.
        previousMissedCallItems.clear();
        previousMissedCallItems.addAll(missedCallItems);
    }

    //----------------------------------------------------------------------------------------------
    //voice messages
    private void showNewVoiceMessagesNotification() {


        // Unlike missed calls, the count here is the list size, so the summary and the listed
        // lines come from the same source.
        int newVM = newVoiceMessages.size();

        Intent intentVoiceMessages = new Intent(application, MainActivity.class);
        intentVoiceMessages.putExtra(application.getString(R.string.display_new_voice_messages), "");
        // Uses the notification ID as request code so this PendingIntent does not collide with the
        // other MainActivity intents.
        PendingIntent notifyVoiceMessagesPendingIntent = PendingIntent.getActivity(application, voiceMailNotificationId, intentVoiceMessages, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder builder = new Notification.Builder(application);
        builder.setContentTitle(application.getString(R.string.OTC) + " - " + application.getString(R.string.VM)).setContentText(newVM + " " + application.getString(R.string.VM)).setSmallIcon(R.drawable.ic_stat_notify_voicemail).setContentIntent(notifyVoiceMessagesPendingIntent);

        Notification.InboxStyle inboxStyle = new Notification.InboxStyle(builder);

        inboxStyle.setBigContentTitle(application.getString(R.string.OTC) + " - " + application.getString(R.string.VM));

        int remaining = 6;

        for (Object wallItem : newVoiceMessages) {
            if (wallItem instanceof VoiceMessagingWallItem) {
                // Each voice message must carry at least one contact; only VoiceMessagingWallItem
                // entries are listed and counted towards the six-line cap.
                inboxStyle.addLine(((VoiceMessagingWallItem) wallItem).getContacts().get(0).getDisplayName());
                remaining--;

                if (remaining == 0) {
                    break;
                }
            }
        }

        inboxStyle.setSummaryText(newVM + " " + application.getString(R.string.VM));

        Notification notification = inboxStyle.build();

        //When the user clicks on it, the notification should disappear
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        //Post the notification
        notificationManager.notify(voiceMailNotificationId, notification);
    }

    private void cancelNewVoiceMessagesNotification() {
        try {
            notificationManager.cancel(voiceMailNotificationId);
        } catch (Exception e) {
            OLog.getLogger().warn(TAG, "Exception on cancelNewVMNotification" + e.toString());
        }
    }

    /**
     * Same diff-and-post logic as refreshMissedCalls, applied to new voice messages from
     * historyMgr.
     */
    private void refreshVoiceMessages2() {

        boolean newVM = false;

        newVoiceMessages.clear();
        newVoiceMessages.addAll(historyMgr.getAllNewVoiceMessagesList());

        for (Object wallItem : newVoiceMessages) {
            if (wallItem instanceof VoiceMessagingWallItem) {
                if (previousVoiceMessages.indexOf(wallItem) == -1) {
                    newVM = true;
                    break;
                }

            }
        }

        // Posts on a new item or a shrink and cancels when the list became empty; a list that
        // changed order but not membership is left alone.
        if (newVM || newVoiceMessages.size() < previousVoiceMessages.size()) {
            if (newVoiceMessages.size() == 0) {
                cancelNewVoiceMessagesNotification();
            } else {
                showNewVoiceMessagesNotification();
            }
        }

        previousVoiceMessages.clear();
        previousVoiceMessages.addAll(newVoiceMessages);
    }

    //----------------------------------------------------------------------------------------------
    //upload errors

    public void sendUploadErrorNotification(String pCallID) {

        // Every call appends, so reporting the same call ID twice lists it twice and counts 2.
        uploadErrors.add(pCallID);

        int totalUploadError = uploadErrors.size();

        String uploadFailed = application.getString(R.string.upload_failed);
        String mtitle = application.getString(R.string.OTC) + " - " + uploadFailed + ". " + OtcApplication.getInstance().getString(R.string.please_retry);

        Intent intentAlarm = new Intent(application, MainActivity.class);
        // The extra carries the count as text, for example "3 errors" after three failures.
        intentAlarm.putExtra(application.getString(R.string.upload_error_notification), "" + totalUploadError + " errors");
        PendingIntent notifyAppPendingIntent = PendingIntent.getActivity(application, uploadErrorNotificationId, intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder builder = new Notification.Builder(application);
        builder.setContentTitle(mtitle).setContentText(totalUploadError + " " + uploadFailed).setSmallIcon(R.drawable.biz_on_status).setContentIntent(notifyAppPendingIntent);

        Notification.InboxStyle inboxStyle = new Notification.InboxStyle(builder);

        inboxStyle.setBigContentTitle(mtitle);

        // Lists the oldest six IDs; with eight errors the first six queued are shown and the
        // summary reads 8.
        int remaining = 6;

        for (String cID : uploadErrors) {
            inboxStyle.addLine(cID);
            remaining--;

            if (remaining == 0) {
                break;
            }
        }

        inboxStyle.setSummaryText(totalUploadError + " " + uploadFailed);

        Notification notification = inboxStyle.build();

        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        //Post the notification
        notificationManager.notify(uploadErrorNotificationId, notification);
    }

    /**
     * Clears the queue before cancelling, so the next error starts the count again at 1.
     */
    public void cancelUploadErrorNotification() {
        uploadErrors.clear();
        try {
            notificationManager.cancel(uploadErrorNotificationId);
        } catch (Exception e) {
            OLog.getLogger().warn(TAG, "Exception on notificationIdUploadError" + e.toString());
        }
    }

    //----------------------------------------------------------------------------------------------
    //ongoing calls
    private void showOngoingCallNotification(Conversation conversation) {

        // Nothing is posted when the application reports it is under UT, and canAnswerCall then
        // keeps its previous value.
        if (!((OtcApplication) application).isUnderUT() && conversation != null) {
            CallIdentifiers callIds = conversation.getCallIds();
            Intent answerIntent = new Intent(application, MainActivity.class);
            answerIntent.putExtra(application.getString(R.string.answer_conversation), "");
            answerIntent.putExtra(application.getString(R.string.callID), callIds.getCallID());
            answerIntent.putExtra(application.getString(R.string.sipSessionId), callIds.getSipSessionId());
            answerIntent.putExtra(application.getString(R.string.gsmId), callIds.getGsmId());

            // Answer and release carry the same call identifiers and differ in the action key and
            // request code, so MainActivity tells them apart by the key.
            PendingIntent notifyAppPendingIntent = PendingIntent.getActivity(application, answerCallRequestCode, answerIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_CANCEL_CURRENT);

            Intent releaseIntent = new Intent(application, MainActivity.class);
            releaseIntent.putExtra(application.getString(R.string.release_conversation), "");
            releaseIntent.putExtra(application.getString(R.string.callID), callIds.getCallID());
            releaseIntent.putExtra(application.getString(R.string.sipSessionId), callIds.getSipSessionId());
            releaseIntent.putExtra(application.getString(R.string.gsmId), callIds.getGsmId());

            PendingIntent notifyReleaseCallPendingIntent = PendingIntent.getActivity(application, releaseCallRequestCode, releaseIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_CANCEL_CURRENT);

            Notification.Builder builder = new Notification.Builder(application);
            builder.setContentTitle(application.getString(R.string.OTC)  + " - " + application.getString(R.string.ongoing_call)).setSmallIcon(R.drawable.bt_phone_active);

            // The large icon and text come from the first contact only, and are left unset when
            // there is none.
            if (!conversation.getContacts().isEmpty() && conversation.getContacts().get(0) != null) {
                builder.setLargeIcon(((Contact)conversation.getContacts().get(0)).getThumbnail()).setContentText(((Contact)conversation.getContacts().get(0)).getDisplayName());
            }

            // Stored so onCommunicationCapabilitiesChanged redraws only when this value flips.
            canAnswerCall = conversation.getCapabilities().isAbleToAnswer();

            // On JELLY_BEAN_MR2 no answer or release buttons are added and the notification only
            // opens nothing but shows the call; on other versions answer appears only when the
            // conversation can answer.
            if (Build.VERSION.SDK_INT != Build.VERSION_CODES.JELLY_BEAN_MR2) {
                if (canAnswerCall) {
                    builder.addAction(R.drawable.notify_audio_call_answer, null, notifyAppPendingIntent).addAction(R.drawable.notify_audio_call_decline, null, notifyReleaseCallPendingIntent);
                } else {
                    builder.addAction(R.drawable.notify_audio_call_decline, null, notifyReleaseCallPendingIntent);
                }
            }

            Notification notification = builder.build();

            //User will not be able to remove the ongoing notification
            notification.flags |= Notification.FLAG_ONGOING_EVENT;

            // Maximum priority keeps the call notification near the top; FLAG_ONGOING_EVENT above
            // stops the user from swiping it away, so only cancelOngoingCallNotification removes
            // it.
            notification.priority = Notification.PRIORITY_MAX;

            notificationManager.notify(ongoingCallNotificationId, notification);
        }
    }

    private void cancelOngoingCallNotification() {
        try {
            notificationManager.cancel(ongoingCallNotificationId);
        } catch (Exception e) {
            OLog.getLogger().warn(TAG, "Exception on cancelOngoingAudioConvNotification" + e.toString());
        }
    }

    //----------------------------------------------------------------------------------------------
    //pending instants messages
    private void showImNotification(boolean playSound) {
        // Nothing is posted unless pref_notif_next_im is on. playSound only decides whether sound
        // and vibration are added.
        if (PreferenceManager.getDefaultSharedPreferences(OtcApplication.getInstance()).getBoolean("pref_notif_next_im", false)) {
            // Parallel lists: unreadIM holds the display lines as sender name, a space, then the
            // last message, and unreadIMWallItems the matching conversations.
            List<String> unreadIM = new ArrayList<>();
            List<Conversation> unreadIMWallItems = new ArrayList<>();

            //take at most 6
            int remaining = 6;
            // Counts only conversations that are unread and have a last IM item, so it can be 0
            // even when an unread conversation exists but has no last item.
            int nbNewIm = 0;

            // Takes at most six unread conversations in list order; a seventh unread one is
            // neither listed nor counted in nbNewIm.
            for (Conversation conversation : conversations) {
                if (!conversation.isImRead() && conversation.getLastIMItem() != null) {

                    unreadIMWallItems.add(conversation);

                    unreadIM.add(conversation.getLastIMItem().getSender().getDisplayName() + " " + conversation.getLastIMItem().getMessage());

                    remaining--;
                    nbNewIm++;

                    if (remaining == 0) {
                        break;
                    }
                }
            }

            Intent intentAlarm = new Intent(application, MainActivity.class);
            intentAlarm.putExtra(application.getString(R.string.display_new_instant_messages), "");
            // open the first unread conversation directly when its identifiers are valid
            if (!unreadIMWallItems.isEmpty()) {
                Conversation wallItem = unreadIMWallItems.get(0);
                // When the first unread conversation's identifiers are not valid, the intent still
                // opens the message view but carries no call identifiers.
                if (wallItem != null && wallItem.getCallIds().isValid()) {
                    CallIdentifiers callIds = wallItem.getCallIds();

                    intentAlarm.putExtra(application.getString(R.string.callID), callIds.getCallID());
                    intentAlarm.putExtra(application.getString(R.string.sipSessionId), callIds.getSipSessionId());
                    intentAlarm.putExtra(application.getString(R.string.gsmId), callIds.getGsmId());
                }
            }
            // FLAG_UPDATE_CURRENT replaces the extras of any existing PendingIntent, so the tap
            // always points at the conversation that is first unread now.
            PendingIntent notifyAppPendingIntent = PendingIntent.getActivity(application, imNotificationId, intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT);

            Notification.Builder builder = new Notification.Builder(application);

            Notification.InboxStyle inboxStyle = new Notification.InboxStyle(builder);
            for (String wallItem : unreadIM) {
                inboxStyle.addLine(wallItem);
            }

            String mtitle, mtext;

            // Both 0 and 1 use the singular string, for example "1 new message"; 2 or more switch
            // to the plural one.
            if (nbNewIm < 2) {
                mtitle = application.getString(R.string.OTC) + " - " + application.getString(R.string.new_message);
                mtext = nbNewIm + " " + application.getString(R.string.new_message);
            } else {
                mtitle = application.getString(R.string.OTC) + " - " + application.getString(R.string.new_messages);
                mtext = nbNewIm + " " + application.getString(R.string.new_messages);
            }

            builder.setContentTitle(mtitle).setContentText(mtext).setSmallIcon(R.drawable.ic_stat_notify_im).setContentIntent(notifyAppPendingIntent);

            inboxStyle.setBigContentTitle(mtitle);
            inboxStyle.setSummaryText(mtext);

            // Sound and vibration each need their own preference and a true playSound, so a repost
            // from onImRead stays silent.
            if (PreferenceManager.getDefaultSharedPreferences(OtcApplication.getInstance()).getBoolean("pref_notif_use_sound", false) && playSound) {
                builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            }

            if (PreferenceManager.getDefaultSharedPreferences(OtcApplication.getInstance()).getBoolean("pref_notif_use_vibration", false) && playSound) {
                // Vibration pattern is a delay of 0 ms followed by 1000 ms of vibration.
                long[] pattern = {0, 1000};
                builder.setVibrate(pattern);
            }

            Notification notification = inboxStyle.build();

            // When the user clicks on it, the notification should disappear
            notification.flags |= Notification.FLAG_AUTO_CANCEL | 0x10000000;

            // Set the Notification as Heads-up
            notification.priority = Notification.PRIORITY_HIGH;

            //Post the notification
            notificationManager.notify(imNotificationId, notification);
        }
    }

    private void cancelImNotification() {
        try {
            notificationManager.cancel(imNotificationId);
        } catch (Exception e) {
            OLog.getLogger().warn(TAG, "Exception on cancelIMNotification" + e.toString());
        }
    }

    //----------------------------------------------------------------------------------------------
    //meetings
    private void showNextMeetingNotification() {
        // The whole meeting notification depends on this preference; when it is off, show does
        // nothing but cancel still works.
        if (PreferenceManager.getDefaultSharedPreferences(OtcApplication.getInstance()).getBoolean("pref_notify_next_conference", false)) {

            int remaining = 6;
            // Holds the total number of tracked meetings, which may exceed the six lines listed.
            int nbNewIm = nextMeetings.size();

            Intent intentAlarm = new Intent(application, MainActivity.class);
            intentAlarm.putExtra(application.getString(R.string.display_next_meetings), "");
            // The intent opens the first tracked meeting by ID, which is the one added earliest
            // that is still ACTIVE.
            if (nextMeetings.size() >= 1) {
                intentAlarm.putExtra(application.getString(R.string.id), nextMeetings.get(0).getMeetingItem().getId());
            }

            PendingIntent notifyAppPendingIntent = PendingIntent.getActivity(application, meetingNotificationId, intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT);

            Notification.Builder builder = new Notification.Builder(application);

            Notification.InboxStyle inboxStyle = new Notification.InboxStyle(builder);

            for (MeetingWallItem wallItem : nextMeetings) {

                // Each line is the subject, the today label and the start hour, whatever date the
                // meeting item holds.
                String string = wallItem.getSubject() + " " + application.getString(R.string.wall_separator_today);

                string += " " + wallItem.getMeetingItem().getStartHourString();
                inboxStyle.addLine(string);

                remaining--;

                if (remaining == 0) {
                    break;
                }
            }

            String mtitle, mtext;

            if (nbNewIm < 2) {
                mtitle = application.getString(R.string.OTC) + " - " + application.getString(R.string.next_meeting);
                mtext = nbNewIm + " " + application.getString(R.string.next_meeting);
            } else {
                mtitle = application.getString(R.string.OTC) + " - " + application.getString(R.string.next_meetings);
                mtext = nbNewIm + " " + application.getString(R.string.next_meetings);
            }

            builder.setContentTitle(mtitle).setContentText(mtext).setSmallIcon(R.drawable.acbar_meeting).setContentIntent(notifyAppPendingIntent);

            inboxStyle.setBigContentTitle(mtitle);
            inboxStyle.setSummaryText(mtext);

            // Unlike the IM notification there is no playSound argument, so every meeting repost,
            // including one after a removal, can sound and vibrate if the preferences are on.
            if (PreferenceManager.getDefaultSharedPreferences(OtcApplication.getInstance()).getBoolean("pref_notif_use_sound", false)) {
                builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            }

            if (PreferenceManager.getDefaultSharedPreferences(OtcApplication.getInstance()).getBoolean("pref_notif_use_vibration", false)) {
                long[] pattern = {0, 1000};
                builder.setVibrate(pattern);
            }

            Notification notification = inboxStyle.build();

            // When the user clicks on it, the notification should disappear
            notification.flags |= Notification.FLAG_AUTO_CANCEL | 0x10000000;

            // Set the Notification as Heads-up
            notification.priority = Notification.PRIORITY_HIGH;

            //Post the notification
            notificationManager.notify(meetingNotificationId, notification);
        }
    }

    private void cancelMeetingNotification() {
        try {
            notificationManager.cancel(meetingNotificationId);
        } catch (Exception e) {
            OLog.getLogger().warn(TAG, "Exception on cancelIMNotification" + e.toString());
        }
    }

    //----------------------------------------------------------------------------------------------
    public void reset() {
        // Cancels this application's posted notifications but leaves the lists, snapshots and
        // flags untouched, so the next refresh still diffs against the old snapshot and may post
        // nothing if the history has not changed.
        try {
            notificationManager.cancelAll();
        } catch (Exception e) {
            OLog.getLogger().warn(TAG, "Exception on cancelAll" + e.toString());
        }
    }

    //----------------------------------------------------------------------------------------------
    //wall manager
    @Override
    public void onWallLoaded() {
        // do nothing
    }

    @Override
    public void onWallUpdated(WallItem wallItem) {
        // Any wall update re-reads both missed calls and voice messages; the updated item itself
        // is not used.
        refreshMissedCalls();
        refreshVoiceMessages2();
    }

    @Override
    public void onWallComplete() {

    }

    @Override
    public void onWallErrorOccured(String message) {
        //do nothing
    }

    @Override
    public void showDialingFailure(CallIdentifiers callIdentifiers, String errorDescription, boolean isArs, int streamId) {
        //do nothing
    }

    @Override
    public boolean equals(OtcObserver otcObserver) {
        // Identity comparison: an observer equals only this same instance.
        return this == otcObserver;
    }

    //----------------------------------------------------------------------------------------------
    //communication manager
    @Override
    public void onConversationError(CallIdentifiers ci, String errorType, String errorMessageKey) {
        //do nothing
    }

    @Override
    public void onCommunicationCapabilitiesChanged(Conversation wallItem) {
        // Redraws only for the current audio conversation and only when its answer capability
        // differs from the one used for the last notification, so the answer button appears or
        // disappears.
        if (wallItem.equals(currentAudioConversation) && canAnswerCall != wallItem.getCapabilities().isAbleToAnswer()) {
            showOngoingCallNotification(wallItem);
        }
    }

    @Override
    public void onCallStateChanged(Conversation.CallState lastState) {
        //do nothing
    }

    @Override
    public void onMediaStatusChanged(Conversation wallItem) {
        // Media going to audio claims the ongoing-call slot if free; media leaving audio releases
        // it only for the conversation that holds it.
        if (wallItem.getMediaStatus().isAudio()) {
            if (currentAudioConversation == null) {
                currentAudioConversation = wallItem;
                showOngoingCallNotification(wallItem);
            } else if (!wallItem.equals(currentAudioConversation)) {
                // A second audio conversation gets no notification and does not replace the
                // current one.
                OLog.getLogger().warn(TAG, "there is already a current audio conversation");
            }
        } else {
            if (wallItem.equals(currentAudioConversation)) {
                cancelOngoingCallNotification();
                currentAudioConversation = null;
            }
        }
    }

    @Override
    public void onParticipantListChanged(List<Contact> list) {
        //do nothing
    }

    @Override
    public void onLogListChanged() {
        //do nothing
    }

    @Override
    public void onParticipantStatusUpdate(Contact contact, StatusInformation statusInformation) {
        //do nothing
    }

    @Override
    public void onImRead(Conversation wallItem) {
        // Reposts silently if any conversation is still unread, otherwise removes the IM
        // notification; the conversation passed in is not looked at directly.
        for (Conversation conversation : conversations) {
            if (!conversation.isImRead()) {
                showImNotification(false);
                return;
            }
        }
        cancelImNotification();
    }

    @Override
    public void onConversationDurationChanged(Conversation wallItem) {
        //do nothing
    }

    @Override
    public void onImReceived(Conversation wallItem) {

        boolean unreadIMFound = false;

        // Posts with sound only when some conversation is unread; when none is, the existing IM
        // notification is left as it is rather than cancelled.
        for (Conversation conversation : conversations) {
            if (!conversation.isImRead()) {
                unreadIMFound = true;
                break;
            }
        }
        if (unreadIMFound) {
            showImNotification(true);
        }
    }

    @Override
    public void onConversationAdded(Conversation wallItem) {
        if (wallItem != null) {
            // Registers as observer of the conversation itself so that its IM and media events
            // reach this class, matched by deleteObserver in onConversationRemoved.
            wallItem.addObserver(this);
            conversations.add(wallItem);

            // A conversation that is already in audio when added gets the ongoing-call
            // notification at once, without waiting for onMediaStatusChanged.
            if (wallItem.getMediaStatus().isAudio()) {
                if (currentAudioConversation == null) {
                    currentAudioConversation = wallItem;
                    showOngoingCallNotification(wallItem);
                } else {
                    OLog.getLogger().warn(TAG, "there is already a current audio conversation");
                }
            }
        }
    }

    @Override
    public void onConversationRemoved(Conversation oldWallItem, Conversation newWallItem) {
        if (oldWallItem != null) {
            // newWallItem is not added here; only the old one is unregistered and dropped from the
            // unread scan.
            oldWallItem.deleteObserver(this);
            conversations.remove(oldWallItem);

            // Clearing the field before cancelling lets the next audio conversation claim the
            // ongoing-call slot.
            if (oldWallItem.equals(currentAudioConversation)) {
                currentAudioConversation = null;
                cancelOngoingCallNotification();
            }
        }
    }

    @Override
    public void onReadCall() {
        //do nothing
    }

    @Override
    public void onIMLoaded() {
        //do nothing
    }

    @Override
    public void onDocumentUploadStatusChanged(boolean isImWithDocument) {
        // do nothing
    }

    //----------------------------------------------------------------------------------------------
    //connection manager
    @Override
    public void onLoginSuccess(boolean reloadDataFromMw) {
        OLog.getLogger().verbose(TAG, "<c> onLoginSuccess(reloadDataFromMw=" + reloadDataFromMw + ") => call setConnectionIconState(true)");
        // Login and reconnect set connected to true; connect errors and logout set it to false.
        updateConnectionState(true);
    }

    @Override
    public void onConnectError(String accessNetwork, String errorType, String errorMessage) {
        OLog.getLogger().verbose(TAG, "<c> onConnectError(source=" + accessNetwork + ", error=" + errorType + ", comment=" + errorMessage + ") => call setConnectionIconState(false)");
        updateConnectionState(false);
    }

    @Override
    public void onLogoutSuccess(String cause, String error) {
        OLog.getLogger().verbose(TAG, "<c> onLogoutSuccess(cause=" + cause + ", error=" + error + ") => call setConnectionIconState(false)");
        updateConnectionState(false);
    }

    @Override
    public void onLoginRetried() {
        //do nothing
    }

    @Override
    public void onGetMiddlewareVersionSuccess(String s) {
        //do nothing
    }

    @Override
    public void onGetMiddlewareVersionError() {
        //do nothing
    }

    @Override
    public void onReconnectSuccess() {
        OLog.getLogger().verbose(TAG, "<c> onReconnectSuccess() => call setConnectionIconState(true)");
        updateConnectionState(true);
    }

    @Override
    public void onConnectionMgrErrorOccured(String message) {
        //do nothing
    }

    @Override
    public void onPendingStateChanged(boolean isPendingState) {
        //do nothing
    }

    public void onNetworkConnectivityChanged(boolean isConnected) {
        // Network changes do not touch the connected flag; they only redraw the icon from the
        // current flags.
        refreshConnectionIcon();
    }

    //----------------------------------------------------------------------------------------------
    //notification connection
    private void updateConnectionState(boolean isConnected) {
        // The flag is stored before the redraw so refreshConnectionIcon reads the new value.
        connected = isConnected;
        refreshConnectionIcon();
    }

    private void refreshConnectionIcon() {
        String text;
        // Four states: both up shows the OK icon and text; connected only shows the failure icon
        // with the middleware-only text; SIP only shows the failure icon with the SIP-only text;
        // neither shows the failure icon with the KO text.
        if (connected && sipRegistered) {
            connectionNotificationBuilder.setSmallIcon(R.drawable.biz_on_status);
            text = application.getString(R.string.connection_OK);
        } else {
            connectionNotificationBuilder.setSmallIcon(R.drawable.biz_failure_status);

            if (connected) {
                text = application.getString(R.string.connection_mdw_only);
            } else if (sipRegistered) {
                text = application.getString(R.string.connection_sip_only);
            } else {
                text = application.getString(R.string.connection_KO);
            }
        }

        connectionNotificationBuilder.setContentText(text);
        // Posts under the same ID given to startForeground, so this replaces the foreground
        // service notification.
        notificationManager.notify(connectionNotificationId, connectionNotificationBuilder.build());
    }

    public void initAppConnectionNotification(Service service) {
        Intent intent = new Intent(service, MainActivity.class);
        intent.putExtra(application.getString(R.string.display_dashboard), "");
        PendingIntent pendingIntent = PendingIntent.getActivity(service, connectionNotificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The initial icon follows the connected flag, and the content text set here is
        // overwritten at once by refreshConnectionIcon below.
        connectionNotificationBuilder = new Notification.Builder(service).setContentTitle(service.getString(R.string.otc_application)).setContentText(service.getString(R.string.ongoing_application)).setSmallIcon(connected ? R.drawable.biz_on_status : R.drawable.biz_failure_status).setContentIntent(pendingIntent);

        Notification notification = connectionNotificationBuilder.build();
        notification.priority = Notification.PRIORITY_MAX;
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        // These flags and the priority apply only to this first Notification; later posts from
        // refreshConnectionIcon build a new Notification from the builder without setting them.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // Makes the service a foreground service with this notification, using the same ID that
        // later updates post under.
        service.startForeground(connectionNotificationId, notification);
        // Redraws at once so the icon and text reflect both the connected and SIP flags instead of
        // connected alone.
        refreshConnectionIcon();
    }

    //----------------------------------------------------------------------------------------------
    //meetings
    @Override
    public void meetingUpdate(MeetingWallItem meetingItem) {
        // Ignores items without a meeting ID and, below, reservation-less meetings, so neither can
        // add or remove tracked meetings.
        if (meetingItem != null && meetingItem.getMeetingItem() != null && meetingItem.getMeetingItem().getId() != null && !meetingItem.getMeetingItem().getId().isEmpty()) {
            if(!meetingItem.getMeetingItem().isReservationLess()) {
                boolean newNextMeeting = true;

                for (int i = 0; i < nextMeetings.size(); i++) {
                    // IDs match case-insensitively, so "ab12" and "AB12" count as the same
                    // meeting.
                    if (nextMeetings.get(i).getMeetingItem().getId().equalsIgnoreCase(meetingItem.getMeetingItem().getId())) {
                        // An already tracked meeting that is still ACTIVE is neither added again
                        // nor redrawn, and the list keeps the earlier object.
                        if (meetingItem.getMeetingItem().getState() == MeetingItem.MeetingState.ACTIVE) {
                            newNextMeeting = false;

                        } else {
                            // Removing at index i is followed by break, so the shift of later
                            // indices never skips an entry.
                            nextMeetings.remove(i);
                            if (nextMeetings.isEmpty()) {
                                cancelMeetingNotification();
                            } else {
                                showNextMeetingNotification();
                            }

                            break;
                        }
                    }
                }

                // Adds only meetings that are ACTIVE and not already tracked; an update for an
                // untracked meeting in any other state changes nothing.
                if (meetingItem.getMeetingItem().getState() == MeetingItem.MeetingState.ACTIVE && newNextMeeting) {
                    nextMeetings.add(meetingItem);
                    showNextMeetingNotification();
                }
            }
        }
    }

    @Override
    public void meetingDelete(MeetingWallItem meetingItem) {
        // Removes the first tracked entry with a matching ID whatever its state, and ignores IDs
        // that are not tracked.
        if (meetingItem != null && meetingItem.getMeetingItem() != null && meetingItem.getMeetingItem().getId() != null && !meetingItem.getMeetingItem().getId().isEmpty()) {
            for (int i = 0; i < nextMeetings.size(); i++) {
                if (nextMeetings.get(i).getMeetingItem().getId().equalsIgnoreCase(meetingItem.getMeetingItem().getId())) {
                    nextMeetings.remove(i);
                    if (nextMeetings.isEmpty()) {
                        cancelMeetingNotification();
                    } else {
                        showNextMeetingNotification();
                    }

                    break;
                }
            }
        }
    }

    @Override
    public void onMeetingsLoadFinished() {

    }

    @Override
    public void onMeetingMgrErrorOccured(String s) {
        // do nothing
    }

    @Override
    public void onMeetingCreationDone(MeetingItem meetingItem) {
        // do nothing
    }

    @Override
    public void onMeetingCreationInProgress(MeetingWallItem meetingItem) {
        // do nothing
    }

    @Override
    public void onSipRegisterStateChanged(boolean sipRegistered) {
        // Stored before the redraw so refreshConnectionIcon combines the new SIP state with the
        // connected flag.
        this.sipRegistered = sipRegistered;
        refreshConnectionIcon();
    }

    @Override
    public void onSpeakerActivated(boolean speakerActivated) {
        // do nothing
    }

    @Override
    public void onSpeakerConfigurationChanged(boolean supportLDSpeaker, boolean supportSpeakerSelection) {
        // do nothing
    }

    @Override
    public void onNetworkQualityChange(int quality) {
        // do nothing
    }
}
