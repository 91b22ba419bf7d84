package com.lorrero.otc.gui.contact;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrero.otc.R;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.gui.avatar.SmallAvatar;
import com.lorrero.otc.gui.contact.data_model.ContactEntryModel;
import com.lorrero.otc.gui.contextual_action_bar.MsRelativeLayout;
import com.lorrero.otc.infra.data_model.Contact;
import com.lorrero.otc.infra.data_model.Presence;
import com.lorrero.otc.infra.data_model.StatusInformation;
import com.lorrero.otc.utils.StringsUtil;

import java.util.List;

/**
 * This class represents layout for a contact entry (contains avatar,
 * name, favorite / local icons and role).
 */
public class ContactEntry extends MsRelativeLayout {

  /**
   * Uses the runtime class name, so a subclass logs under its own name.
   */
  private final String TAG = getClass().getSimpleName();

  // the context in which this object is used
  private final Context context;
  // the avatar view
  private final SmallAvatar avatar;
  // the name view
  private final TextView nameView;
  // the role view
  private final TextView roleView;
  // the mood message view
  private final TextView moodMessageView;
  // the favorite icon
  private final ImageView favouriteIcon;
  // the local icon
  private final ImageView localIcon;
  // the muted icon
  private final ImageView mutedIcon;
  private boolean attached;

  /**
   * The model is registered as an observer of its contact only while this view is attached. Null
   * means no registration happens.
   */
  ContactEntryModel contactModel;

  private Typeface nameTypeface;

  /**
   * The constructor of this class. Inflates layout and finds views
   *
   * @param context
   *            The context where this view is used
   * @param attrs
   *            The attribute set
   */
  public ContactEntry(Context context, AttributeSet attrs) {
    super(context, attrs);
    setBackgroundResource(R.drawable.selector_ms_cell_left_background);
    attached = false;
    LayoutInflater inflater = LayoutInflater.from(context);
    // attachToRoot is true, so the inflated children are added to this layout and the findViewById
    // calls below can find them.
    inflater.inflate(R.layout.contact_entry, this, true);

    // The layout editor preview cannot load assets, so nameTypeface stays null there and the name
    // uses the default typeface.
    if (!isInEditMode()) {
      String name_font = getContext().getString(R.string.roboto_bold);
      nameTypeface = Typeface.createFromAsset(context.getAssets(), name_font);
    }

    this.context = context;

    // Find the views in the layout
    avatar = (SmallAvatar) findViewById(R.id.contact_entry_avatar);
    nameView = (TextView) findViewById(R.id.contact_entry_name);
    roleView = (TextView) findViewById(R.id.contact_entry_role);
    moodMessageView = (TextView) findViewById(R.id.contact_entry_mood_message);
    favouriteIcon = (ImageView) findViewById(R.id.contact_entry_favourite_icon);
    localIcon = (ImageView) findViewById(R.id.contact_entry_local_icon);
    mutedIcon = (ImageView) findViewById(R.id.contact_entry_muted_icon);

    // By default the mood message view should be marquee one so all character are visible
    moodMessageView.setSelected(true);

  }

  /**
   * Display provided name
   *
   * @param contactName
   *            The name to display
   */
  public void displayName(String contactName) {
    OLog.getLogger().verbose(TAG, "displayName(" + contactName + ")");
    nameView.setTypeface(nameTypeface);
    nameView.setText(contactName);
    nameView.setTextColor(Color.BLACK);
  }

  /**
   * Display provided name with the searched initials highlighted in purple.
   *
   * @param contactName
   *            The name to display
   * @param searchText
   *            The searched text
   */
  public void displayName(String contactName, String searchText) {
    nameView.setTypeface(nameTypeface);
    nameView.setTextColor(Color.BLACK);
    // Null or empty search text shows the plain name with no highlight spans.
    if (!StringsUtil.isNullOrEmpty(searchText)) {
      Spannable spannable = new SpannableString(contactName);

      // Each pair holds start and end character offsets into contactName, with the end exclusive.
      // For example, {0, 1} styles only the first character. Offsets outside the name make setSpan
      // throw.
      List<Integer[]> positionForName =
          StringsUtil
              .findAllMatchingPositionOfInitials(contactName, searchText);
      int purpleColor = context.getResources().getColor(
          R.color.AluHighLightPurple);

      // New span objects are created for every pair. Setting one instance again would move it
      // rather than add a second span.
      for (Integer[] positionPair : positionForName) {
        //@formatter:off
        spannable.setSpan(new ForegroundColorSpan(purpleColor),
            positionPair[0], positionPair[1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new StyleSpan(Typeface.BOLD),
            positionPair[0], positionPair[1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        //@formatter:on
      }

      nameView.setText(spannable);
    } else {
      nameView.setText(contactName);
    }

  }

  /**
   * Display job title and company in mood message
   *
   * @param aContact
   *            contains job title and company info
   */
  public void displayJobTitleAndCompany(Contact aContact) {
    // Both fields are joined by " -- ", e.g. "Engineer -- Sales".
    moodMessageView.setText(aContact.getJobTitle() + " -- " + aContact.getCompanyName());
    moodMessageView.setTextColor(OtcApplication.getInstance().getResources().getColor(R.color.AluGrey));
  }

  /**
   * Show or hide the muted icon
   *
   * @param muted
   *            true for muted, false for not muted
   */
  public void displayAsMuted(boolean muted) {
    OLog.getLogger().verbose(TAG, "displayAsMuted(" + muted + ") " + this);
    // INVISIBLE rather than GONE keeps the icon's space, so the row layout does not shift when the
    // muted state changes.
    mutedIcon.setVisibility(muted ? VISIBLE : INVISIBLE);
  }

  /**
   * Display provided avatar
   */
  public void displayAvatar(Presence.PresenceStatus status, Bitmap bitmap) {
    avatar.setPresenceColor(status);
    displayPhoto(bitmap);
  }

  /**
   * Display provided favourite
   *
   * @param isFavourite
   *            indicate if it's in favourite or not
   */
  public void displayFavourite(boolean isFavourite) {
    if (isFavourite) {
      favouriteIcon.setVisibility(VISIBLE);
    } else {
      favouriteIcon.setVisibility(INVISIBLE);
    }
  }

  /**
   * Display provided local
   *
   * @param isLocal
   *            indicate if it's in local or not
   */
  public void displayLocal(boolean isLocal) {
    if (isLocal) {
      localIcon.setVisibility(VISIBLE);
    } else {
      localIcon.setVisibility(INVISIBLE);
    }
  }

  /**
   * Display provided bitmap as the user photo
   */
  public void displayPhoto(Bitmap bitmap) {
    avatar.setAvatarPicture(bitmap);
  }

  /**
   * Updates user presence
   *
   * @param newPresence
   *            New presence
   */
  public void displayPresence(Presence newPresence) {
    // newPresence must not be null.
    avatar.setPresenceColor(newPresence.getStatus());
  }

  /**
   * GONE frees the icons' space. A later displayFavourite or displayLocal call brings them back as
   * VISIBLE or INVISIBLE.
   */
  public void hideFavouriteLocal() {
    localIcon.setVisibility(GONE);
    favouriteIcon.setVisibility(GONE);
  }

  @Override
  protected void onAttachedToWindow() {
    attached = true;

    // A model set before attach gets registered here. A model set while already attached is
    // registered by setContactModel.
    if (contactModel != null) {
      contactModel.addContactObserver();
    }

    super.onAttachedToWindow();
  }

  @Override
  protected void onDetachedFromWindow() {
    attached = false;

    // This pairs with the registration on attach, so a detached entry stops receiving contact
    // callbacks.
    if (contactModel != null) {
      contactModel.deleteContactObserver();
    }

    super.onDetachedFromWindow();
  }

  public ContactEntryModel getContactModel() {
    return contactModel;
  }

  public void setContactModel(ContactEntryModel contactModel) {
    // While attached, the observer registration is moved from the old model to the new one.
    if (attached && this.contactModel != null) {
      this.contactModel.deleteContactObserver();
    }
    this.contactModel = contactModel;
    if (attached && contactModel != null) {
      contactModel.addContactObserver();
    }
  }

  public void updateModel(Contact aContact) {
    if (contactModel != null) {
      contactModel.updateContactModel(aContact);
    }
  }

  public void updateParticipantStatus(StatusInformation aStatusInformation) {
    // Null status information leaves the muted icon as it was.
    if (aStatusInformation != null) {
      displayAsMuted(aStatusInformation.isAudioMuted());
    }
  }
}
