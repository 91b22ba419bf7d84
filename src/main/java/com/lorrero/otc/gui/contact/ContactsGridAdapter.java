/*
 * Renders each displayed contact as a grid cell built from an Avatar view, and reuses recycled
 * cells. A new cell has its favourite icon, secondary text and federated icon turned off, and its
 * avatar container is sized to 140 dip square. A ContactAvatarDataModel is attached once per cell
 * and later refreshed with whichever contact now sits at the position. The multi-select state from
 * the base adapter is then applied.
 */
package com.lorrero.otc.gui.contact;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.lorrero.otc.R;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.gui.avatar.Avatar;
import com.lorrero.otc.gui.avatar.data_model.ContactAvatarDataModel;
import com.lorrero.otc.gui.contextual_action_bar.IMultiSelectListener;
import com.lorrero.otc.infra.data_model.Contact;
import com.lorrero.otc.utils.BitmapUtils;

import java.util.ArrayList;

public class ContactsGridAdapter extends ContactsMultiSelectAdapter {

  private static final String TAG = ContactsGridAdapter.class.getSimpleName();

  public ContactsGridAdapter(Activity activity, ArrayList<Contact> contacts,
                             IMultiSelectListener listener) {
    super(activity, contacts, listener);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    View view = convertView;

    // A non-null convertView is taken to be an Avatar built here, since it is cast to Avatar below
    // without a check.
    if (view == null) {
      Avatar avatar = new Avatar(activity);
      avatar.setShowFavouriteIcon(false);
      avatar.setShowSecondaryText(false);
      avatar.setShowFederatedIcon(false);
      avatar.setGravity(Gravity.CENTER);

      RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) avatar
          .findViewById(R.id.avatar_container)
          .getLayoutParams();

      // When the container has no layout params yet, only a warning is logged and the cell keeps
      // its default size.
      if (params != null) {
        params.height = BitmapUtils.convertDipToPixels(140);
        params.width = BitmapUtils.convertDipToPixels(140);
        // setMargins takes raw pixels, so these are 5 px, while width and height go through the
        // dip conversion.
        params.setMargins(5, 5, 5, 5);
      } else {
        OLog.getLogger().warn(TAG,
            "getView()problem : getLayoutParams() returned null. too early? ");
      }

      view = avatar;
    }

    Avatar avatarView = (Avatar) view;
    Contact contact = displayedContacts.get(position);

    // avatar used to display does not already have a data model
    if (avatarView.getDataModel() == null) {
      ContactAvatarDataModel aModel = new ContactAvatarDataModel(contact);
      aModel.setAvatar(avatarView);
      avatarView.setDataModel(aModel);
    } else if (avatarView.getDataModel() instanceof ContactAvatarDataModel) {
      // A data model of any other type is left untouched, so the cell keeps its previous binding.
      ContactAvatarDataModel aModel = (ContactAvatarDataModel) avatarView
          .getDataModel();
      aModel.update(contact);
    }

    updateItemViewState(view, position);

    return view;
  }
}
