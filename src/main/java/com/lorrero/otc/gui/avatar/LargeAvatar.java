/*
 * Extends Avatar with a larger layout in which the favourite and local contact icons become
 * clickable buttons. These buttons act on the model's first contact through the application's
 * contact manager. The tile size is computed once from the display size when the context is an
 * Activity, and otherwise from the size the parent offers; it is then kept in avatarWidth and
 * avatarHeight. That size is written into the layout params and used as an upper bound when
 * measuring. The three icon update methods replace Avatar's versions: the buttons are shown
 * whenever enabled, and their checked or activated state reflects the contact.
 */
package com.lorrero.otc.gui.avatar;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lorrero.otc.R;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.gui.utils.CheckableImageView;
import com.lorrero.otc.infra.data_model.Contact;

public class LargeAvatar extends Avatar {
    private static final String TAG = LargeAvatar.class.getSimpleName();
    private CheckableImageView favouriteButton;
    private ImageView localContactButton;
    private ImageView federatedIconView;

    public LargeAvatar(Context context) {
        super(context);
        initFavouriteButton();
        initLocalContactButton();
        findFederatedIcon();
    }

    public LargeAvatar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFavouriteButton();
        initLocalContactButton();
        findFederatedIcon();
    }

    @Override
    protected void inflateLayout(Context context) {
        // Unlike Avatar's version, this one does not touch attachedToWindow.
        view = LayoutInflater.from(context).inflate(R.layout.large_avatar, this, true);
    }

    private void findFederatedIcon() {
        federatedIconView = (ImageView) findViewById(R.id.stage_federated_contact_icon);
    }

    /** Initialize favorite contact button and its click listener. */
    private void initFavouriteButton() {
        favouriteButton = (CheckableImageView) findViewById(R.id.stage_favorite_button);

        if(favouriteButton != null){
            favouriteButton.setOnClickListener(new OnClickListener(){
                @Override
                public void onClick(View v) {
                    // The button's checked state before the click decides the action: unchecked
                    // adds the contact to favourites, checked removes it. Nothing is toggled here;
                    // the new state appears when the model reports the change and
                    // updateFavouriteIcon() runs.
                    Contact contact = dataModel.getFirstContact();
                    if (contact != null) {
                        if(!favouriteButton.isChecked()){
                            OLog.getLogger().info(TAG, "<From GUI> click add to favorite");
                            OtcApplication.getContactMgr().addToFavorite(contact);
                        }else{
                            OLog.getLogger().info(TAG, "<From GUI> click delete from favorite");
                            OtcApplication.getContactMgr().deleteFromFavorite(contact);
                            // Removing a federated contact from favourites also asks the on-screen
                            // display context to refresh the wall.
                            if(contact.isFederated()){
                                OtcApplication.getOnScreenDisplayStateContext().onWallUpdated();
                            }
                        }
                    }
                }
            });
        }
    }

    @Override
    protected void updateFavouriteIcon() {
        // The button is shown whenever the icon is enabled, favourite or not, and its checked
        // state carries the favourite flag; Avatar instead hides its icon for non-favourites.
        if (showFavouriteIcon && dataModel.isFavouriteIconDisplayed()) {
            favouriteButton.setVisibility(View.VISIBLE);
            favouriteButton.setChecked(dataModel.isFavourite());
        } else {
            favouriteButton.setVisibility(View.INVISIBLE);
        }
    }

    /** Initialize local contact button and its click listener. */
    private void initLocalContactButton() {
        localContactButton = (ImageView) findViewById(R.id.stage_local_contact_button);

        if (localContactButton != null) {
            localContactButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    OLog.getLogger().info(TAG, "<From GUI> click on local contact button");
                    Contact contact = dataModel.getFirstContact();
                    if (contact != null) {
                        // Saving to the device contacts needs the current activity, taken from the
                        // on-screen display context.
                        OtcApplication.getContactMgr().saveToNativeContacts(contact, OtcApplication.getOnScreenDisplayStateContext().getActivity());
                    }
                }
            });
        }
    }

    @Override
    protected void updateLocalContactIcon() {
        if ( showLocalContactIcon && dataModel.isLocalContactIconDisplayed() ) {
            localContactButton.setVisibility(View.VISIBLE);
            // The activated state marks a contact that is already local, while the button stays
            // visible so it can still be clicked.
            localContactButton.setActivated(dataModel.isLocal());
        } else {
            localContactButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void updateFederatedIcon() {
        if ( showFederatedIcon && federatedIconView != null && dataModel.isFederatedIconDisplayed() && dataModel.isFederatedContact()) {
            federatedIconView.setVisibility(View.VISIBLE);
        } else {
            federatedIconView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if ( ! isInEditMode()) {
            // The size is computed only while either dimension is 0, so the first successful
            // measure fixes it for this view's lifetime.
            if (avatarWidth == 0 || avatarHeight == 0) {
                Point size = new Point(1000, 600);
                int w;
                int h;
                Context context = getContext();
                if (context instanceof Activity) {
                    ((Activity) context).getWindowManager().getDefaultDisplay().getSize(size);
                    w = size.x;
                    h = size.y;
                    if(w > h) {
                        // Landscape mode: some additional correction required to prevent div blocks to take too much space:
                        w *= 0.473f;
                    }

                    // In addition, we deduce some space corresponding to the margin defined in the div-blocks:
                    double compliantwidth = (w * 0.82);
                    double avatarAspectRatio = 1.32;
                    double minim = Math.min(compliantwidth , h * 0.7128000000000001);
                    avatarWidth = (int) (0.5 + minim);
                    avatarHeight = (int) (0.5 + minim / avatarAspectRatio);
                    OLog.getLogger().verbose(TAG, "<a> onMeasure() stage size : w=" + w + " h=" + h);
                    OLog.getLogger().verbose(TAG, "<a> onMeasure() new avatar size : w=" + avatarWidth + " h=" + avatarHeight);
                } else {
                    // Provide an acceptable success case:
                    avatarWidth = MeasureSpec.getSize(widthMeasureSpec);
                    avatarHeight = MeasureSpec.getSize(heightMeasureSpec);
                    double avatarAspectRatio = 1.32;
                    if (avatarWidth > avatarHeight * avatarAspectRatio) {
                        avatarWidth = (int) (avatarHeight * avatarAspectRatio);
                    } else {
                        avatarHeight = (int) (avatarWidth / avatarAspectRatio);

                    }
                    OLog.getLogger().verbose(TAG, "<a> onMeasure() context cannot be cast to Activity; keep default size:: w=" + avatarWidth + " h=" + avatarHeight);
                }
            }

            // AT_MOST lets children measure smaller, while the layout params set below request
            // exactly this size from the parent on later layout passes.
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(avatarWidth , MeasureSpec.AT_MOST);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(avatarHeight , MeasureSpec.AT_MOST);

            ViewGroup.LayoutParams layoutParams = getLayoutParams();
            layoutParams.width = avatarWidth;
            layoutParams.height = avatarHeight;
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
