/*
 * Draws a contact or meeting tile with up to four photos in a grid, a participant counter, main
 * and secondary texts, a coloured presence bar, and favourite, local and federated icons, all
 * filled from an AvatarDataModel. The model's contact observers are registered only while the view
 * is attached to a window, and they are swapped when setDataModel() installs a new model.
 * onDataChanged() refreshes every part of the tile. When the model holds more than four photos, a
 * Handler rotates them through the four slots every five seconds until the pictures are reloaded
 * or the view is detached. onMeasure can also force a fixed aspect ratio that comes from XML
 * attributes.
 */
package com.lorrero.otc.gui.avatar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrero.otc.R;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.gui.avatar.data_model.AvatarDataModel;
import com.lorrero.otc.gui.contextual_action_bar.MsRelativeLayout;
import com.lorrero.otc.infra.data_model.Presence;

import java.util.ArrayList;

/**
 * Stage area widget. Shows avatar, presence infos and favorite/local contact icons
 */
public class Avatar extends MsRelativeLayout {
    private static final String TAG = Avatar.class.getSimpleName();
    protected View view;

    /**
     * Package-visible so that subclasses such as LargeAvatar can read the current contact from
     * their click listeners.
     */
    AvatarDataModel dataModel;

    private TextView counterText;
    private TextView secondaryText;
    private TextView mainText;
    private TextView presenceBar;
    /**
     * Decides whether setDataModel() may register contact observers right away or must leave that
     * to onAttachedToWindow().
     */
    private boolean attachedToWindow;
    /**
     * Index in photos of the next picture to rotate in; updatePictures() sets it to 4 because the
     * first four photos are already on screen.
     */
    private int photoIndex;
    /**
     * Slot that the next rotation step fills, cycling 0 top-left, 1 top-right, 2 bottom-left, 3
     * bottom-right.
     */
    private int slotIndex;
    private ArrayList<Bitmap> photos;
    private Handler handler;
    private final int backgroundResource = R.drawable.selector_details_grid_background_color;
    /**
     * Milliseconds between two rotation steps.
     */
    private final int shiftDelay = 5000;
    /**
     * Both aspect ratio values default to 0, which turns off the fixed-ratio measuring in
     * onMeasure.
     */
    private int aspectRatioWidth;
    private int aspectRatioHeight;

    private boolean showSecondaryText = true;
    protected boolean showFavouriteIcon = true;
    protected boolean showLocalContactIcon = true;
    protected boolean showFederatedIcon = true;

    //New avatar pictures view
    private LinearLayout rightLayout;
    private ImageView bottomLeftPicture;
    private ImageView topRightPicture;
    private ImageView topLeftPicture;
    private ImageView bottomRightPicture;
    //Icons
    private ImageView favoriteIcon;
    private ImageView localContactIcon;
    private ImageView federatedContactIcon;
    protected int avatarWidth, avatarHeight;

    public Avatar(Context context) {
        super(context);
        setBackgroundResource(backgroundResource);
        OLog.getLogger().verbose(TAG, "Avatar(Context activity)");
        inflateLayout(context);
        initViews();
    }

    public Avatar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundResource(backgroundResource);

        // The Avatar styleable is read by position: index 0 controls the secondary text, 1 the
        // favourite icon, 2 the local contact icon, 3 the federated icon, and 4 and 5 the aspect
        // ratio width and height.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Avatar);
        showFavouriteIcon = a.getBoolean(1, true);
        showLocalContactIcon = a.getBoolean(2, true);
        showSecondaryText = a.getBoolean(0, true);
        showFederatedIcon = a.getBoolean(3, true);
        aspectRatioWidth = a.getInt(4, 0);
        aspectRatioHeight = a.getInt(5, 0);
        a.recycle();

        if ( ! isInEditMode()) {
            OLog.getLogger().verbose(TAG, "Avatar(Context activity, AttributeSet attrs)");
        }
        inflateLayout(context);
        initViews();
    }

    protected void inflateLayout(Context context) {
        // Subclasses override this to inflate a different layout into this view; the views looked
        // up by ID in initViews() must exist in it.
        attachedToWindow = false;
        view = LayoutInflater.from(context).inflate(R.layout.avatar, this, true);
    }

    @Override
    protected void onAttachedToWindow() {
        // Observers are registered only while attached. A refresh follows because any model
        // changes made while the view was detached were never delivered to it.
        attachedToWindow = true;
        if (dataModel != null) {
            dataModel.addContactObservers();
            onDataChanged();
        }
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        attachedToWindow = false;
        if (dataModel != null) {
            // Removing the observers and the pending rotation callback stops a detached view from
            // being updated or kept busy by the handler.
            dataModel.deleteContactObservers();
        }
        if (handler != null) {
            handler.removeCallbacks(shiftRunnable);
        }
        super.onDetachedFromWindow();
    }

    public void setDataModel(AvatarDataModel dataModel){
        // A null model is ignored, so the previous model and its observers stay in place. The old
        // model's observers are removed first, so only one model feeds this view.
        if (dataModel != null) {
            if (this.dataModel != null) {
                this.dataModel.deleteContactObservers();
            }
            this.dataModel = dataModel;
            if (attachedToWindow) {
                this.dataModel.addContactObservers();
            }
            onDataChanged();
        }
    }

    /** Initialize views */
    private void initViews() {
        // In the layout editor no child views are looked up and no Handler is created, so the
        // fields they would set stay null.
        if ( ! isInEditMode()) {
            //Init new stage view
            topLeftPicture = (ImageView) findViewById(R.id.avatar_meeting_picture_top_left);
            topRightPicture = (ImageView) findViewById(R.id.avatar_meeting_picture_top_right);
            bottomLeftPicture = (ImageView) findViewById(R.id.avatar_meeting_picture_bottom_left);
            bottomRightPicture = (ImageView) findViewById(R.id.avatar_meeting_picture_bottom_right);
            rightLayout = (LinearLayout) findViewById(R.id.avatar_meeting_right_linear_layout);
            counterText = (TextView) findViewById(R.id.avatar_counter);
            secondaryText = (TextView) findViewById(R.id.avatar_secondary_text);
            favoriteIcon = (ImageView) findViewById(R.id.stage_favorite_icon);
            localContactIcon = (ImageView) findViewById(R.id.stage_local_contact_icon);
            federatedContactIcon = (ImageView) findViewById(R.id.stage_federated_contact_icon);
            mainText = (TextView) findViewById(R.id.avatar_main_text);
            presenceBar = (TextView) findViewById(R.id.avatar_presence_bar);

            //Init handler variables
            photos = new ArrayList<Bitmap>();
            photoIndex = 0;
            slotIndex = 0;
            // A Handler created with no arguments is bound to the looper of the thread that builds
            // the view, so rotation steps run on that thread.
            handler = new Handler();
        }
    }

    public AvatarDataModel getDataModel() {
        return dataModel;
    }

    /** Update presence visibility and color. */
    private void updatePresenceBar() {
        // When there is no model or no presence, the bar keeps whatever state it had before.
        if (dataModel != null && dataModel.getPresence() != null ) {
            Presence.PresenceStatus status = dataModel.getPresence().getStatus();
            // The bar is shown only if the model enables it, the contact is a favourite or
            // non-favourite presence display is allowed, and the status is known. BUSY uses the
            // same colour as ONTHEPHONE.
            if (dataModel.isPresenceBarVisible() && (dataModel.isFavourite() || dataModel.isNonFavoritePresenceDisplayed()) && status != Presence.PresenceStatus.UNKNOWN) {
                int color;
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
                presenceBar.setBackgroundColor(color);
                presenceBar.setVisibility(View.VISIBLE);
            } else {
                presenceBar.setVisibility(View.GONE);
            }
        }
    }

    /** Update pictures displayed in avatar representation. */
    private void updatePictures() {
        if(dataModel != null){
            if(handler != null){
                // Cancels any pending rotation so that reloading never leaves two
                // self-rescheduling chains running at once.
                handler.removeCallbacks(shiftRunnable);
            }
            photos = dataModel.getListPhotos();
            int size = dataModel.getNbrParticipants();
            slotIndex = 0;
            // Pictures are assigned before visibility is set, so each slot that becomes visible
            // already has its image.
            assignPictures();
            // The number of visible slots comes from the participant count, not from the number of
            // photos. For example, 3 participants show top-left, top-right and bottom-right and
            // hide bottom-left.
            switch (size){//We do the assignement first thene we make visible what we want
                case 0:
                case 1:
                    setPictureVisibility(View.VISIBLE,View.GONE,View.GONE,View.GONE);
                    break;
                case 2:
                    setPictureVisibility(View.VISIBLE,View.GONE,View.VISIBLE,View.GONE);
                    break;
                case 3:
                    setPictureVisibility(View.VISIBLE,View.GONE,View.VISIBLE,View.VISIBLE);
                    break;
                default:
                    setPictureVisibility(View.VISIBLE,View.VISIBLE,View.VISIBLE,View.VISIBLE);
                    break;
            }
            // Rotation starts only when there are more photos than slots. For example, with 6
            // photos, photos 0 to 3 are shown now, and the first step five seconds later puts
            // photo 4 in the top-left slot.
            if(photos.size() > 4){
                photoIndex = 4;
                handler.postDelayed(shiftRunnable, shiftDelay);
            }
        }
    }

    /** Sets each avatar picture visibility according to views */
    private void setPictureVisibility(int topLeft, int bottomLeft, int topRight, int bottomRight){
        topRightPicture.setVisibility(topRight);
        topLeftPicture.setVisibility(topLeft);
        bottomRightPicture.setVisibility(bottomRight);
        bottomLeftPicture.setVisibility(bottomLeft);
        //If both right pictures are gone, we set the right layout in GONE to increase the space of the left avatars layout
        if(topRight == View.GONE  && bottomRight == View.GONE){
            rightLayout.setVisibility(View.GONE);
        }else{
            rightLayout.setVisibility(View.VISIBLE);
        }
    }

    /** Sets new 4 first avatar pictures from photo first positions */
    private void assignPictures(){
        Bitmap photo1 = null;
        Bitmap photo2 = null;
        Bitmap photo3 = null;
        Bitmap photo4 = null;
        int index = 0;
        // Photos are placed in list order top-left, top-right, bottom-right, bottom-left, so the
        // third photo goes to the bottom-right slot to match the layout used for three
        // participants. Photos after the fourth are skipped here, and slots with no photo get the
        // default picture.
        for(Bitmap photo : photos){
            switch (index){
                case 0:
                    photo1 = photo;
                    break;
                case 1:
                    photo2 = photo;
                    break;
                case 2:
                    photo4 = photo;
                    break;
                case 3:
                    photo3 = photo;
                    break;
                default:
                    break;
            }
            index++;
        }
        setPicture(photo1, topLeftPicture);
        setPicture(photo2, topRightPicture);
        setPicture(photo3, bottomLeftPicture);
        setPicture(photo4, bottomRightPicture);
    }

    /** Sets photo into the correct imageView */
    private void setPicture(Bitmap photo, ImageView view){
        if(photo == null){
            // A missing photo shows the default big avatar drawable, so a slot never keeps an
            // image left from an earlier model.
            view.setImageResource(R.drawable.big_avatar0);
        }else{
            view.setImageBitmap(photo);
        }
    }

    /** Displays the next photo in the next slot and schedules the following rotation step */
    public void shiftPhotos() {
        // Both indexes wrap before use. With 6 photos the steps write photo 4 to slot 0, photo 5
        // to slot 1, then photo 0 to slot 2, and so on.
        if(photoIndex >= photos.size()){
            photoIndex = 0;
        }
        if(slotIndex == 4){
            slotIndex = 0;
        }
        switch (slotIndex) {
            case 0:
                setPicture(photos.get(photoIndex), topLeftPicture);
                break;
            case 1:
                setPicture(photos.get(photoIndex), topRightPicture);
                break;
            case 2:
                setPicture(photos.get(photoIndex), bottomLeftPicture);
                break;
            case 3:
                setPicture(photos.get(photoIndex), bottomRightPicture);
                break;
            default:
                break;
        }
        photoIndex++;
        slotIndex++;
        // Each step schedules the next one, so rotation continues until updatePictures() or
        // onDetachedFromWindow() removes the callback.
        handler.postDelayed(shiftRunnable, shiftDelay);
    }

    /** Runnable used to run the rotation of the pictures */
    private final Runnable shiftRunnable = new Runnable() {
        @Override
        public void run() {
            shiftPhotos();
        }
    };

    public View getView() {
        return view;
    }

    public void setShowFavouriteIcon(boolean show){
        showFavouriteIcon = show;
    }

    public void setShowFederatedIcon(boolean show){
        showFederatedIcon = show;
    }

    public void setShowLocalContactIcon(boolean show){
        showLocalContactIcon = show;
    }

    public void setShowSecondaryText(boolean show) {
        showSecondaryText = show;
    }

    /** Updates favorite icon display. */
    protected void updateFavouriteIcon(){
        if(dataModel != null){
            if(showFavouriteIcon && dataModel.isFavouriteIconDisplayed() && dataModel.isFavourite()){
                favoriteIcon.setVisibility(VISIBLE);
            }else{
                favoriteIcon.setVisibility(INVISIBLE);
            }
        }
    }

    /** Updates federated contact icon display. */
    protected void updateFederatedIcon(){
        if(dataModel != null && federatedContactIcon != null){
            if(showFederatedIcon && dataModel.isFederatedIconDisplayed() && dataModel.isFederatedContact()){
                federatedContactIcon.setVisibility(VISIBLE);
            }else{
                federatedContactIcon.setVisibility(INVISIBLE);
            }
        }
    }

    /** Updates local contact icon display. */
    protected void updateLocalContactIcon(){
        if(dataModel != null && localContactIcon != null){
            if(showLocalContactIcon && dataModel.isLocalContactIconDisplayed() && dataModel.isLocal()){
                localContactIcon.setVisibility(VISIBLE);
            }else{
                localContactIcon.setVisibility(INVISIBLE);
            }
        }
    }

    /**
     * Adjust displayed information when data model contact(s) are updated. Call to each field update
     * and display view according to dataModel content
     */
    public void onDataChanged() {
        if (dataModel != null) {
            updatePictures();
            onPresenceChanged();
            onCounterChanged();
            updateFavouriteIcon();
            updateFederatedIcon();
            updateLocalContactIcon();

            // Hiding the inflated content when there is no model leaves this view empty rather
            // than showing stale data.
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    /** Called when contact(s) counter is updated. */
    public void onCounterChanged() {
        if (dataModel != null) {
            int count = dataModel.getCounterValue();
            OLog.getLogger().verbose(TAG, "onCounterChanged() count=" + count);
            // Zero or negative counts hide the counter with INVISIBLE, which keeps its space in
            // the layout.
            if (count > 0) {
                counterText.setVisibility(View.VISIBLE);
                counterText.setText(String.valueOf(count));
            } else {
                counterText.setVisibility(View.INVISIBLE);
            }
        }
    }

    /** Called when contact(s) presence is updated. */
    public void onPresenceChanged() {
        if(dataModel != null){
            // With secondary text turned off, the main text is shown in the secondary view and the
            // main view's height is set to 0. The main view's height is restored to WRAP_CONTENT
            // when secondary text is turned back on.
            if (showSecondaryText) {
                mainText.setText(dataModel.getMainText());
                secondaryText.setText(dataModel.getSecondaryText());
                mainText.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
            } else {
                secondaryText.setText(dataModel.getMainText());
                mainText.getLayoutParams().height = 0;
            }
            updatePresenceBar();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // If either ratio value is 0, normal measuring is used, which also avoids dividing by 0
        // below.
        if (aspectRatioHeight == 0 || aspectRatioWidth == 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        } else {
            // Set a fixed ratio size for this component:
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);

            // Compute and provide a width and height corresponding to the correct ratio
            int tmpwidth = width;
            // Height is derived from the width first with integer arithmetic. With a 4:3 ratio and
            // 400 px of width, tmpheight is 300; if only 200 px of height is offered, width
            // becomes 4*200/3 = 266 and height stays 200.
            int tmpheight = (int) (aspectRatioHeight * width / aspectRatioWidth);

            // Updates proposals according to the fixed ratio:
            if(height <=0 || tmpheight <= height) {
                // width provided in this phase is the most relevant:
                width = tmpwidth;
                height = tmpheight;
            }
            else {
                // width is too large, should be corrected:
                width = (int) (aspectRatioWidth * height / aspectRatioHeight);
            }

            widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
