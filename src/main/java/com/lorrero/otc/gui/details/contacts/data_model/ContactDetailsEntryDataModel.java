/*
 * Adapts one contact field, a text value plus its ContentType, into a row of the contact details
 * screen. The text getters show the raw value as main text and the label of the content type,
 * resolved through the stored Context, as subtext. The icon getter and the visibility getters pick
 * a drawable by content type and hide both icon and subtext for MiscType. setDetailsEntry turns
 * the row's icon into an action for phone, work IM, web, email and address values, each started
 * through the activity currently on screen. There is nothing to observe, so the observer hooks do
 * nothing.
 */
package com.lorrero.otc.gui.details.contacts.data_model;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import com.lorrero.otc.R;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.gui.conversation.im.ImSessionLauncher;
import com.lorrero.otc.gui.details.contacts.DetailsEntry;
import com.lorrero.otc.infra.data_model.Contact;
import com.lorrero.otc.infra.data_model.Contact.AddressType;
import com.lorrero.otc.infra.data_model.Contact.ContentType;
import com.lorrero.otc.infra.data_model.Contact.EmailType;
import com.lorrero.otc.infra.data_model.Contact.ImType;
import com.lorrero.otc.infra.data_model.Contact.MiscType;
import com.lorrero.otc.infra.data_model.Contact.PhoneType;
import com.lorrero.otc.infra.data_model.Contact.WebType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Every field is final and set once by a constructor, so an instance always describes the same
 * value and type for its whole life.
 */
public class ContactDetailsEntryDataModel extends DetailsEntryDataModel {
    private final static String TAG = "ContactDetailsEntryDataModel";
    private final ContentType contentType;
    private final String value;
    /**
     * Used only to resolve the subtext label string, not to start activities.
     */
    private final Context context;
    private final boolean leftBackground;

    public ContactDetailsEntryDataModel(final String value,
            final ContentType contentType, Context pContext) {
        this.context = pContext;
        this.value = value;
        this.contentType = contentType;
        // Without an explicit choice the row uses the left background.
        leftBackground = true;
    }

    /**
     * 
     * @param pLeftBackground set true if the left background has to be used, false to use the right background
     */
    public ContactDetailsEntryDataModel(final String value,
            final ContentType contentType, final Context pContext,
            final boolean pLeftBackground) {
        this.context = pContext;
        this.value = value;
        this.contentType = contentType;
        leftBackground = pLeftBackground;
    }

    /**
     * Clears the icon's click state first and then adds at most one listener, so a reused view
     * never keeps the action of an earlier entry. The listeners read the final value field when
     * clicked rather than copying it.
     */
    @Override
    public void setDetailsEntry(final DetailsEntry pDetailsEntry) {
        final ImageView iv = pDetailsEntry.getIconView();

        // Only these content types get a click action. For any other type, including MiscType and
        // IM types other than WORK, any listener left on the view is cleared and none is set.
        iv.setOnClickListener(null);
        iv.setClickable(false);
        // Any PhoneType dials, whether mobile or fixed; getIconRessource only tells them apart for
        // the picture.
        if (contentType instanceof PhoneType) {
            iv.setOnClickListener(new OnClickListener() {

                @SuppressWarnings("synthetic-access")
                @Override
                public void onClick(View pArg0) {
                    OLog.getLogger()
                            .info(
                                    TAG,
                                    "<From GUI> make call from detail number: "
                                            + value.toString());
                    // The raw text is passed to the communication manager unchanged, with no
                    // cleanup of spaces or separators.
                    OtcApplication.getCommunicationMgr().makeCall(value);
                }
            });
        }
        else if (contentType == ImType.WORK) {
            iv.setOnClickListener(new OnClickListener() {
                @SuppressWarnings("synthetic-access")
                @Override
                public void onClick(View pArg0) {
                    OLog.getLogger().info(TAG,
                            "<From GUI> start IM session from detail");
                    // A bare Contact with only its user id set, from the stored value, stands for
                    // the chat partner in a one-element list.
                    Contact contact = new Contact();
                    contact.setUserid(value);
                    // Start IM with selected contact 'contact' 
                    List<Contact> contacts = new ArrayList<Contact>();
                    contacts.add(contact);
                    // The launcher is built from the on-screen activity and the list and is not
                    // stored afterwards.
                    new ImSessionLauncher (OtcApplication
                            .getOnScreenDisplayStateContext().getActivity(),
                            contacts);
                }
            });
        }
        else if (contentType instanceof WebType) {
            iv.setOnClickListener(new OnClickListener() {
                @SuppressWarnings("synthetic-access")
                @Override
                public void onClick(View pArg0) {
                    OLog.getLogger()
                            .info(TAG,
                                    "<From GUI> view URI from detail: "
                                            + value.toString());
                    Intent i;
                    if (value.toLowerCase(Locale.getDefault()).startsWith(
                            "www.")) {
                        final Uri uri = Uri.parse("http://" + value);
                        i = new Intent(Intent.ACTION_VIEW, uri);
                    }
                    else if (!value.toLowerCase().startsWith("http://")
                            && !value.toLowerCase().startsWith("https://")) {
                        i = new Intent(Intent.ACTION_WEB_SEARCH);
                        // The web search intent reads the text to look up from the query extra.
                        i.putExtra("query", value);
                    }
                    else {
                        final Uri uri = Uri.parse(value);
                        i = new Intent(Intent.ACTION_VIEW, uri);
                    }
                    OtcApplication.getOnScreenDisplayStateContext().getActivity()
                            .startActivity(i);
                }
            });
        }
        else if (contentType instanceof EmailType) {

            iv.setOnClickListener(new OnClickListener() {
                @SuppressWarnings("synthetic-access")
                @Override
                public void onClick(View pArg0) {
                    OLog.getLogger().info(TAG,
                            "<From GUI> send email from detail: ");
                    // ACTION_SEND with type text/plain lets the user pick any app that can send
                    // text, with the value prefilled as the only recipient.
                    final Intent emailIntent = new Intent(
                            android.content.Intent.ACTION_SEND);
                    emailIntent.setType("text/plain");
                    emailIntent
                            .putExtra(android.content.Intent.EXTRA_EMAIL,
                                    new String[] { value });
                    try {
                        OtcApplication.getOnScreenDisplayStateContext().getActivity()
                                .startActivity(emailIntent);
                    } catch (ActivityNotFoundException e) {
                        OLog.getLogger().info(TAG, "No activity to send email");
                    }
                }
            });
        }
        else if (contentType instanceof AddressType) {
            iv.setOnClickListener(new OnClickListener() {
                @SuppressWarnings("synthetic-access")
                @Override
                public void onClick(View pArg0) {
                    OLog.getLogger()
                            .info(TAG,
                                    "<From GUI> find geo loc address :"
                                            + value.toString()); 
                    // Coordinates 0,0 together with a q parameter ask the map app to search for
                    // the text. Uri.encode escapes the value, for example each space becomes %20,
                    // so commas or spaces in the address cannot break the URI.
                    String geoUri = "geo:0,0?q=" + Uri.encode(value); 
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                                               Uri.parse(geoUri));
                    OtcApplication.getOnScreenDisplayStateContext().getActivity()
                            .startActivity(intent);
                }
            });
        }
    }

    @Override
    public String getMainText() {
        return value;
    }

    @Override
    public String getSubText() {
        // The label comes from the content type's own resource id, so every ContentType used here
        // must supply a valid string resource.
        return this.context.getResources().getString(contentType.getResourceId());
    }

    @Override
    public int getIconRessource() {
        // Stays 0, which is not a valid resource id, for types outside the five families below
        // such as MiscType; getIconVisibility hides the icon for MiscType.
        int res = 0;
        if (contentType instanceof PhoneType) {
            // Only MOBILE and WORK_MOBILE get the mobile picture; every other phone type shows the
            // plain phone icon.
            if (contentType == PhoneType.WORK_MOBILE
                    || contentType == PhoneType.MOBILE) {
                res = R.drawable.contact_detail_icon_mobile;
            }
            else {
                res = R.drawable.contact_detail_icon_phone_number;
            }
        }
        else if (contentType instanceof EmailType) {
            res = R.drawable.contact_detail_icon_mail_address;
        }
        else if (contentType instanceof ImType) {
            res = R.drawable.contact_detail_icon_im;
        }
        else if (contentType instanceof AddressType) {
            res = R.drawable.contact_detail_icon_home_number;
        }
        else if (contentType instanceof WebType) {
            res = R.drawable.contact_detail_icon_web_address;
        }
        return res;
    }
    @Override
    public int getMainTextColor() {
        return R.color.DetailTextItemColor;
    }

    @Override
    public int getSubTextColor() {
        return R.color.DetailTextItemColor;
    }
    @Override
    public int getMainTextVisibility() {
        return View.VISIBLE;
    }

    @Override
    public int getSubTextVisibility() {
        // MiscType rows show only the value, with no label or icon.
        return (contentType instanceof MiscType ) ? View.GONE : View.VISIBLE;
    }

    @Override
    public int getIconVisibility() {
        return (contentType instanceof MiscType ) ? View.GONE : View.VISIBLE;
    }

    @Override
    public boolean isLeftBackground() {
        return leftBackground;
    }

    /**
     * Both observer hooks are empty because the value and type never change after construction.
     */
    @Override
    public void addObservers() {
    }

    @Override
    public void deleteObservers() {
    }
}
