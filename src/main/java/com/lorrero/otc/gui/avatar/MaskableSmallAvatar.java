/*
 * Shows a small contact picture with a mask image that can be turned on or off, and fills a
 * presence indicator with a colour chosen from a presence status. Both methods look up their child
 * views by ID each time they are called.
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

public class MaskableSmallAvatar extends MsRelativeLayout {

    public MaskableSmallAvatar(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.maskable_small_avatar, this, true);
    }

    public MaskableSmallAvatar(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.maskable_small_avatar, this, true);
    }

    public void setAvatarPicture(Bitmap photo, boolean show){
        ImageView imageView = (ImageView)findViewById(R.id.userPicture);
        // A null photo falls back to the default avatar drawable.
        if(photo == null){
            imageView.setImageResource(R.drawable.avatar0);
        }else{
            imageView.setImageBitmap(photo);
        }
        // The mask uses INVISIBLE rather than GONE when hidden, so it keeps its place in the
        // layout.
        if(show){
            ImageView maskView = (ImageView)findViewById(R.id.clir_mask);
            maskView.setVisibility(View.VISIBLE);
        }else{
            ImageView maskView = (ImageView)findViewById(R.id.clir_mask);
            maskView.setVisibility(View.INVISIBLE);
        }
    }

    public void setPresenceColor(Presence.PresenceStatus status){
        View presenceView = (View)findViewById(R.id.userPresence);
        // If the layout has no presence view, the call does nothing.
        if(presenceView != null){
            int color;
            // BUSY shares the ONTHEPHONE colour, and any status not listed, such as UNKNOWN, gets
            // the unknown colour.
            switch (status) {
                case ONTHEPHONE:
                case BUSY:
                    color = getResources().getColor(R.color.PresenceOnThePhone);
                    break;
                case ONLINE:
                    color = getResources().getColor(R.color.PresenceOnline);
                    break;
                case OFFLINE:
                    color = getResources().getColor(R.color.PresenceOffline);
                    break;
                case COMING_SOON:
                    color = getResources().getColor(R.color.PresenceComingSoon);
                    break;
                default:
                    color = getResources().getColor(R.color.PresenceUnknown);
                    break;
            }
            presenceView.setBackgroundColor(color);
        }
    }


}
