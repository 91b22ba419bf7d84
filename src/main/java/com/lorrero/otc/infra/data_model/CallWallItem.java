/*
 * Models a past call on the wall, adding to the PastWallItem data the call outcome flags, a
 * redirect reason, and the originally called and answering contacts. update copies changed outcome
 * fields from another item through the setters. Acknowledging a call through update therefore
 * fires onReadCall to every observer, just like a direct setAcknowledged(true). getSecondaryText
 * turns these fields into a line of text saying who answered, who the call was redirected to or
 * who was meant to receive it.
 */
package com.lorrero.otc.infra.data_model;

import android.content.Context;

import com.lorrero.otc.R;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.infra.mw_proxy.OtcObserver;

import java.util.Date;
import java.util.List;

public class CallWallItem extends PastWallItem {

    /**
     * Each constant carries a readable description, which toString returns instead of the constant
     * name.
     */
    public enum RedirectReason
    {
        ABANDONED ("call is abandonned"),
        ALL_TRUNK_BUSY ("The call was released because all trunk are busy"),
        BUSY ("The call was released because the remote party is busy"),
        CLEARED ("The call was cleared"),
        CONFERENCED ("The call was set to be a conference"),
        INVALID_NUMBER ("The number was invalid"),
        FORWARDED ("The call was forwarded"),
        PICKED_UP ("The call was picked up"),
        REDIRECTED ("The call was redirected"),
        TRANSFERRED ("The call was transferred"),
        VOICEMAIL ("The call was redirec to VM"),
        UNKNOWN ("Unknown");

        private String name;

        private RedirectReason(String text) {
            this.name = text;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    private static String TAG = "CallWallItem";

    boolean answered;
    boolean acknowledged;
    boolean missed;
    boolean outgoing;
    RedirectReason redirectReason;

    Contact initialCalled;
    Contact whoAnswered; // For outgoing calls, it is the user who is in call even in case of redirection.

    /**
     * Both constructors run init after super, so every new item starts unanswered, unacknowledged,
     * not missed and incoming, with reason UNKNOWN and blank contacts.
     */
    public CallWallItem()
    {
        super();
        init();
    }

    public CallWallItem(String id, Date start, Date end, List<Contact> interlocutors)
    {
        super(id, start, end, interlocutors);
        init();
    }

    private void init()
    {
        answered = false;
        acknowledged = false;
        missed = false;
        outgoing = false;
        redirectReason = RedirectReason.UNKNOWN;
        initialCalled = new Contact();
        whoAnswered = new Contact();
    }

    @Override
    public String toString() {
        return "CallWallItem [ "+super.toString() +", answered=" + answered
                + ", acknowledged=" + acknowledged + ", isMissed=" + missed
                + ", outgoing=" + outgoing + "]";
    }

    public boolean isAnswered() {
        return answered;
    }

    public void setAnswered(boolean answered) {
        this.answered = answered;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    /**
     * Observers hear onReadCall only on a false-to-true change, before the flag is stored; setting
     * true twice, or setting false, notifies nothing.
     */
    public void setAcknowledged(boolean acknowledged) {
        if (acknowledged && this.acknowledged != acknowledged)
            notifyReadCall();
        this.acknowledged = acknowledged;
    }

    public boolean isMissed() {
        return missed;
    }

    @Override
    public boolean isMissedCall() {
        return isMissed();
    }

    public void setMissed(boolean missed) {
        this.missed = missed;
    }

    public boolean isOutgoing() {
        return outgoing;
    }

    public void setOutgoing(boolean outgoing) {
        this.outgoing = outgoing;
    }

    @Override
    public void update(WallItem item) {
        // Update CallWallItem specific attributes
        if (this != item) {
            super.update(item);

            // The cast requires item to be a CallWallItem; any other WallItem throws
            // ClassCastException after super.update has already run.
            CallWallItem call = (CallWallItem) item;
            if (this.isAnswered() != call.isAnswered())
                this.setAnswered(call.isAnswered());
            if (this.isAcknowledged() != call.isAcknowledged())
                this.setAcknowledged(call.isAcknowledged());
            if (this.isMissed() != call.isMissed())
                this.setMissed(call.isMissed());
            if (this.isOutgoing() != call.isOutgoing())
                this.setOutgoing(call.isOutgoing());
            // Reference comparison is enough here because RedirectReason is an enum.
            if (this.getRedirectReason() != call.getRedirectReason())
                this.setRedirectReason(call.getRedirectReason());
        }
    }

    void notifyReadCall()
    {
        // Every registered observer must be a WallItem.WallItemObserver, or the cast throws.
        for (OtcObserver observer : this.getObservers()) {
            ((WallItem.WallItemObserver) observer).onReadCall();
        }
    }

    public Contact getInitialCalled() {
        return initialCalled;
    }

    public void setInitialCalled(Contact initialCalled) {
        this.initialCalled = initialCalled;
    }

    public Contact getWhoAnswered() {
        return whoAnswered;
    }

    public void setWhoAnswered(Contact whoAnswered) {
        this.whoAnswered = whoAnswered;
    }

    public RedirectReason getRedirectReason() {
        return redirectReason;
    }

    public void setRedirectReason(RedirectReason reason) {
        this.redirectReason = reason;
    }

    /**
     * Returns "" unless an initial called party is set and differs from whoAnswered.
     */
    public String getSecondaryText(Context context) {
        String text = "";
        if (!getInitialCalled().isEmpty()) {
            if(! getInitialCalled().equals(getWhoAnswered())) {
                // For an outgoing call with a non-empty whoAnswered, the text is the answered_by
                // or redirected_to string, chosen by isAnswered, followed by that contact's
                // display name.
                if (isOutgoing()) {
                    // outgoing, display who answered or redirected to
                    if (!getWhoAnswered().isEmpty()) {
                        if (isAnswered())
                            text = String.format(context.getString(R.string.answered_by)) + " " + getWhoAnswered().getDisplayName();
                        else
                            text = String.format(context.getString(R.string.redirected_to)) + " " + getWhoAnswered().getDisplayName();
                    }
                }
                else { // incoming
                    if (OtcApplication.getInstance().getUser_2().equals(getInitialCalled())) { // intented for me since I am the called
                        // An answered call shows answered_by plus whoAnswered. Otherwise a
                        // VOICEMAIL reason names the voice_mail string, and any other reason names
                        // whoAnswered.
                        if (isAnswered())
                            text = String.format(context.getString(R.string.answered_by)) + " " + getWhoAnswered().getDisplayName();
                        else { // gave up because redirected
                            if (redirectReason ==RedirectReason.VOICEMAIL)
                                text = String.format(context.getString(R.string.redirected_to)) + " " + context.getString(R.string.voice_mail);
                            else
                                text = String.format(context.getString(R.string.redirected_to)) + " " + getWhoAnswered().getDisplayName();
                        }
                    }
                    else {
                        // A call first meant for someone else shows destinated_to with that
                        // person's name, whatever the outcome. For example, a colleague's call
                        // answered by the user names the colleague.
                        text = String.format(context.getString(R.string.destinated_to)) + " " + getInitialCalled().getDisplayName();
                    }
                }
            }
        }
        return text;
    }

}
