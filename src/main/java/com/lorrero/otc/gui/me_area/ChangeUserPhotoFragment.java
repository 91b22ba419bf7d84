/*
 * Lets the current user change their photo, either from the camera or gallery through
 * MainActivity, or by picking one of their stored avatars in a horizontal list. onViewCreated
 * builds a CallWallItem holding only the user to drive the large avatar view. It fills the list
 * through AvatarsAdapter and highlights the avatar whose URL matches the user's image source. The
 * fragment is its own multi-select listener: clicking an avatar makes it the current photo, and
 * the delete action removes the selected avatars through the contact manager. It observes the user
 * between onResume and onPause, and onPhotoChanged reloads the list and the highlight.
 */
package com.lorrero.otc.gui.me_area;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.lorrero.otc.R;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.gui.avatar.Avatar;
import com.lorrero.otc.gui.avatar.data_model.CallAvatarDataModel;
import com.lorrero.otc.gui.contextual_action_bar.IMultiSelectListener;
import com.lorrero.otc.gui.contextual_action_bar.IMultiSelectable;
import com.lorrero.otc.gui.startup.MainActivity;
import com.lorrero.otc.gui.utils.horzlistview.HorzListView;
import com.lorrero.otc.gui.wall.ListHeaderElement;
import com.lorrero.otc.infra.data_model.CallWallItem;
import com.lorrero.otc.infra.data_model.Contact;
import com.lorrero.otc.infra.data_model.Presence;
import com.lorrero.otc.infra.data_model.User;
import com.lorrero.otc.infra.mw_proxy.OtcObserver;
import com.lorrero.otc.utils.BitmapUtils;
import com.lorrero.otc.utils.MultiMap;

import java.util.ArrayList;
import java.util.List;

public class ChangeUserPhotoFragment extends Fragment implements IMultiSelectListener, Contact.ContactObserver {

    private final static String TAG = "MeAreaChangePhotoFragment";
	private View rootView;

    Avatar avatarView;
    List<com.lorrero.otc.infra.data_model.Avatar> avatars;
    HorzListView availableAvatarsList;
    AvatarsAdapter avatarsAdapter;
    private User user;
    private Handler handler;
    ListHeaderElement headerElement;
    CallWallItem callWallItem;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.change_user_photo_fragment, container, false);
        Button photoFromCameraButton = (Button)rootView.findViewById(R.id.btn_photo_from_camera);
        Button photoFromGalleryButton = (Button)rootView.findViewById(R.id.btn_photo_from_gallery);

        headerElement =(ListHeaderElement)rootView.findViewById(R.id.change_user_photo_header);
        headerElement.update(String.format(getResources().getString(R.string.photo_avatar)));

        availableAvatarsList = (HorzListView)rootView.findViewById(R.id.change_photo_available_avatars);

        RelativeLayout.LayoutParams availableAvatarsListParams =(RelativeLayout.LayoutParams)availableAvatarsList.getLayoutParams();
        if(availableAvatarsListParams != null){
            // Width is one 50 dp avatar plus 10 pixels.
            availableAvatarsListParams.width = BitmapUtils.convertDipToPixels(50)+10;
        }

        avatarView = (Avatar)rootView.findViewById(R.id.change_photo_avatar);

        photoFromGalleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OLog.getLogger().info(TAG, "<From GUI> Change photo from gallery");
                // The cast requires the host activity to be MainActivity.
                MainActivity parent = (MainActivity)getActivity();
                parent.changeMyPhotoFromGallery();
            }
        });

        photoFromCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OLog.getLogger().info(TAG, "<From GUI> Change photo from camera");
                MainActivity mainActivity = (MainActivity) getActivity();

                // From API 23 the camera is a runtime permission. If it is not granted, it is
                // requested with request code 2 and this click ends without opening the camera.
                if (Build.VERSION.SDK_INT >= 23) {
                    if (mainActivity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        if (mainActivity.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) { }
                        mainActivity.requestPermissions(new String[]{Manifest.permission.CAMERA}, 2);
                        return;
                    }
                }

                mainActivity.changeMyPhotoFromCamera();
            }
        });

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Activity currentActivity = getActivity();
        if (currentActivity != null) {
            // The avatar view's data model needs a CallWallItem, so one is built whose only
            // contact is the user.
            callWallItem = new CallWallItem();
            List<Contact> contactList = new ArrayList<>();
            user = OtcApplication.getInstance().getUser_2();
            contactList.add(user);

            callWallItem.setContacts(contactList);

            CallAvatarDataModel dataModel = new CallAvatarDataModel(callWallItem, false);
            dataModel.setAvatar(avatarView);
            avatarView.setDataModel(dataModel);

            // This fragment receives the adapter's item clicks and action clicks.
            avatarsAdapter = new AvatarsAdapter(currentActivity, user.getAvatars(), this);

            availableAvatarsList.setAdapter(avatarsAdapter);
            avatarsAdapter.setView(availableAvatarsList);

            if(avatarsAdapter != null){
                // Highlights the first avatar whose URL matches the user's image source, ignoring
                // case; getOtImgSrc must not be null here.
                for(com.lorrero.otc.infra.data_model.Avatar avatar : user.getAvatars()){
                    if(user.getOtImgSrc().equalsIgnoreCase(avatar.getUrl())){
                        avatarsAdapter.highlightItem(avatar);
                        break;
                    }
                }
            }
        }
        super.onViewCreated(view, savedInstanceState);
    }

    public void hide(){
        if (rootView != null) {
            rootView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onPause() {
        // Relies on user having been set in onViewCreated.
        user.deleteObserver(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        // The fragment is registered only while resumed, so onPhotoChanged arrives only while the
        // screen is in the foreground.
        user.addObserver(this);
        super.onResume();
    }

    @Override
    public boolean onMsItemClicked(IMultiSelectable selectable, boolean selected){
        if(selectable instanceof com.lorrero.otc.infra.data_model.Avatar) {
            com.lorrero.otc.infra.data_model.Avatar avatar = (com.lorrero.otc.infra.data_model.Avatar) selectable;
            // Besides telling the contact manager, the user's image source is set to the avatar
            // URL so the next highlight matches it, and a small thumbnail becomes the user's
            // photo.
            OtcApplication.getContactMgr().setAvatar(avatar);
            user.setOtImgSrc(avatar.getUrl());
            // extractThumbnail scales the bitmap and crops it from the centre to the small avatar
            // size in pixels.
            user.setOtPhoto(ThumbnailUtils.extractThumbnail(
                    avatar.getBitmap(),
                    BitmapUtils.convertDipToPixels(BitmapUtils.smallWidthDp),
                    BitmapUtils.convertDipToPixels(BitmapUtils.smallHeightDp)));
        }
        return true;
    }

    @Override
    public void onMsActionClicked(List<IMultiSelectable> selectedItems, int actionId)
    {
        // An empty selection does nothing.
        if(selectedItems.size() > 0){
            switch (actionId) {
                case R.id.ms_action_delete:
                    OLog.getLogger().info(TAG, "<From GUI> delete avatar");
                    List<com.lorrero.otc.infra.data_model.Avatar> avatarsToDelete = new ArrayList<>();
                    for (IMultiSelectable multiSelectable: selectedItems){
                        // Selected items that are not avatars are skipped.
                        if(multiSelectable instanceof com.lorrero.otc.infra.data_model.Avatar){
                            com.lorrero.otc.infra.data_model.Avatar avatar = (com.lorrero.otc.infra.data_model.Avatar)multiSelectable;
                            avatarsToDelete.add(avatar);
                        }
                    }
                    OtcApplication.getContactMgr().deleteAvatar(avatarsToDelete);
                    break;
                default:
                    OLog.getLogger().warn(TAG, "onMsItemsSelected() unexpected actionId:"+actionId);
            }
        }
    }

    @Override
    public List<Integer> getAllowedMsActions(List<IMultiSelectable> selectedItems){
        // Delete is offered whatever the selection holds.
        List<Integer> actionIds = new ArrayList<>();
        actionIds.add(R.id.ms_action_delete);
        return  actionIds;
    }

    @Override
    public Class<?> getSelectableItemType(Object item)
    {
        if (item instanceof com.lorrero.otc.infra.data_model.Avatar) {
            return com.lorrero.otc.infra.data_model.Avatar.class;
        }
        // Any item other than an Avatar yields null.
        return null;
    }

    @Override
    public boolean isMultiSelectAllowed()
    {
        return true;
    }

    @Override
    public boolean hasActionsOnMultipleSelection(Object item)
    {
        return item instanceof com.lorrero.otc.infra.data_model.Avatar;
    }

    @Override
    public boolean equals(OtcObserver mdObserver) {
        // This overloads equals for OtcObserver rather than overriding Object.equals, and matches
        // only this same instance.
        return this == mdObserver;
    }

    @Override
    public void onPhotoChanged() {
        // Reloads the list from the user, then highlights the avatar whose URL matches the image
        // source again.
        if(avatarsAdapter != null){
            avatarsAdapter.updateAvatarList(user.getAvatars());
            for(com.lorrero.otc.infra.data_model.Avatar avatar : user.getAvatars()){
                if(user.getOtImgSrc().equalsIgnoreCase(avatar.getUrl())){
                    avatarsAdapter.highlightItem(avatar);
                    break;
                }
            }
        }
    }

    /**
     * These remaining observer callbacks do nothing here; only photo changes affect this screen.
     */
    @Override
    public void onIsFavouriteChanged(boolean isFavourite) {

    }

    @Override
    public void onIsLocalChanged(boolean isLocal) {

    }

    @Override
    public void onNbrVMsNotReadChanged(int nbr) {

    }

    @Override
    public void onNbrMissedCallsNotReadChanged(int nbr) {

    }

    @Override
    public void onNbrMissedIMsNotReadChanged(int nbr) {

    }

    @Override
    public void onPresenceChanged(Presence presence) {

    }

    @Override
    public void onMiscContactChange() {

    }

    @Override
    public void addToFavouriteFailed() {

    }

    @Override
    public void deleteFromFavouriteFailed() {

    }

    @Override
    public void onOtPhoneNumbersChanged(MultiMap<Contact.PhoneType, String> otPhoneNumbers) {

    }
}
