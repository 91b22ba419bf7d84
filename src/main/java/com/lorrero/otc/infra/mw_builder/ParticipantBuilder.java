/*
 * Turns a Contact into participant JSON for the meeting builders. It first picks one email: the
 * contact's OT email if set, otherwise the first native address found by a fixed type order. It
 * then writes the user id, names, email and type, and adds phone, mobile, job, company and image
 * fields only when they are non-empty. Subclasses add their own keys to the same json object after
 * this constructor returns.
 */
package com.lorrero.otc.infra.mw_builder;

import com.lorrero.otc.infra.data_model.Contact;
import com.lorrero.otc.infra.data_model.Contact.EmailType;
import com.lorrero.otc.infra.mw_parser.OnParticipantMgrEvent;
import com.lorrero.otc.utils.MultiMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ParticipantBuilder extends OnParticipantMgrEvent {
    
    private final String TAG = ParticipantBuilder.class.getSimpleName();

    JSONObject json = new JSONObject();

    public ParticipantBuilder(Contact contact) throws JSONException {

        // Stays empty when neither an OT email nor any native address is found, so "email" is then
        // sent as an empty string.
        String email="";

        if (!contact.getOtEmail().isEmpty()) {
            email = contact.getOtEmail();
        }
        // If the contact is not OT contact (local contact)
        else {
            // Native addresses are tried in the order WORK, MOBILE, CUSTOM, HOME, OTHER, and the
            // first entry of the first non-empty list wins; e.g. a contact with only HOME and
            // OTHER addresses gets its first HOME address.
            if (contact.getNativeEmailAddresses() != null
                    && !contact.getNativeEmailAddresses().isEmpty()) {
                MultiMap<EmailType, String> emailmap = contact
                        .getNativeEmailAddresses();
                if (emailmap.get(EmailType.WORK) != null
                        && !emailmap.get(EmailType.WORK).isEmpty()) {
                    email = emailmap.get(EmailType.WORK).get(0);
                } else {
                    if (emailmap.get(EmailType.MOBILE) != null
                            && !emailmap.get(EmailType.MOBILE).isEmpty()) {
                        email = emailmap.get(EmailType.MOBILE).get(0);
                    } else {
                        if (emailmap.get(EmailType.CUSTOM) != null
                                && !emailmap.get(EmailType.CUSTOM).isEmpty()) {
                            email = emailmap.get(EmailType.CUSTOM).get(0);

                        } else {
                            if (emailmap.get(EmailType.HOME) != null
                                    && !emailmap.get(EmailType.HOME).isEmpty()) {
                                email = emailmap.get(EmailType.HOME).get(0);

                            } else {
                                if (emailmap.get(EmailType.OTHER) != null
                                        && !emailmap.get(EmailType.OTHER)
                                                .isEmpty()) {
                                    email = emailmap.get(EmailType.OTHER).get(0);

                                }
                            }
                        }
                    }

                }
            }
        }

        // With no OT user id the chosen email is used as the user id, which is itself empty when
        // no email was found.
        if (!contact.getOtUserid().isEmpty()) {
            json.put("userid", contact.getOtUserid());
        } else {
            json.put("userid", email);
        }

        // isEmpty is called directly on these Contact getters, so each must return a non-null
        // string.
        if (!contact.getPhoneNumber().isEmpty()) {
            json.put("phoneNumber", contact.getPhoneNumber());
        }

        //Mandatory fields
        json.put("lastName", contact.getLastName());
        json.put("firstName", contact.getFirstName());
        json.put("nickname", contact.getNickname());
        json.put("email", email);
        // A contact without an OT type is sent with the label "UNKNOWN".
        if(!contact.getOtType().isEmpty()){
        	json.put("type", contact.getOtType());
        }
        else {
        	json.put("type", "UNKNOWN");
        }
        
        //Optionnal fields
        if (!contact.getMobilePhoneNumber().isEmpty()) {
            json.put("companyMobile", contact.getMobilePhoneNumber());
        }
        if(!contact.getJobTitle().isEmpty()) {
            json.put("jobTitle", contact.getJobTitle());
        }
        if(!contact.getCompanyName().isEmpty()) {
            json.put("companyName", contact.getCompanyName());
        }
        if(!contact.getOtImgSrc().isEmpty()){
        	json.put("imgSrc", contact.getOtImgSrc());
        }


    }

    public JSONObject getJson() {
        return json;
    }

}
