/*
 * Shows a compact avatar made of a picture view and a presence strip, both inflated from the
 * small_avatar layout into this container. Callers pass a bitmap to setAvatarPicture and a
 * presence status to setPresenceColor. Each method looks up its child view by id on every call, so
 * the class keeps no fields of its own.
 */
package com.lorrero.otc.gui.avatar;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.lorrero.otc.R;
import com.lorrero.otc.gui.contextual_action_bar.MsRelativeLayout;
import com.lorrero.otc.infra.data_model.Presence;

public class SmallAvatar extends MsRelativeLayout {


    public SmallAvatar(Context context, AttributeSet attrs){
        super(context, attrs);
        // attachToRoot is true, so the layout's children become children of this view and the
        // findViewById calls below can reach them.
        LayoutInflater.from(context).inflate(R.layout.small_avatar, this, true);
    }
    public SmallAvatar(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.small_avatar, this, true);
    }

    public void setAvatarPicture(Bitmap picture) {
        ImageView pictureView = (ImageView)findViewById(R.id.userPicture);
        if (picture == null) {
            // A null bitmap shows the bundled default picture instead of leaving the previous one
            // in place.
            pictureView.setImageResource(R.drawable.avatar0);
        } else {
            pictureView.setImageBitmap(picture);
        }
    }

    public void setPresenceColor(Presence.PresenceStatus privilege) {
        int availabilityResourceId = 0;
        View presence = findViewById(R.id.userPresence);
        // When the layout has no presence child, the call does nothing. Inside this check, a null
        // status makes the enum switch throw NullPointerException.
        if (presence != null) {
            switch (privilege) {
                case OFFLINE:
                    availabilityResourceId = R.color.PresenceOffline;
                    break;
                case ONLINE:
                    availabilityResourceId = R.color.PresenceOnline;
                    break;
                case ONTHEPHONE:
                    availabilityResourceId = R.color.PresenceOnThePhone;
                    break;
                case COMING_SOON:
                    availabilityResourceId = R.color.PresenceComingSoon;
                    break;
                case BUSY:
                    // BUSY reuses the on-the-phone colour, so the two statuses look the same.
                    availabilityResourceId = R.color.PresenceOnThePhone;
                    break;
                default:
                    availabilityResourceId = R.color.PresenceUnknown;
                    break;
            }
            presence.setBackgroundColor(getResources().getColor(availabilityResourceId));
        }
    }


}
