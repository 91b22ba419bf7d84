/*
 * Opens one IM session from the constructor with the participants that are Contacts with a
 * non-empty getOtUserid(); other entries are skipped, and no session is opened when none qualify.
 */
package com.lorrero.otc.gui.conversation.im;

import android.app.Activity;
import android.text.TextUtils;

import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.infra.data_model.Contact;

import java.util.ArrayList;
import java.util.List;

public class ImSessionLauncher {

    public ImSessionLauncher(Activity activity, List<?> participants) {

        List<Contact> imContacts = new ArrayList<Contact>();
        for (Object p : participants) {
            if (!(p instanceof Contact)) {
                continue;
            }
            if (!TextUtils.isEmpty(((Contact)p).getOtUserid()))
                imContacts.add((Contact) p);
        }
        
        if (imContacts.size() > 0) {
            OtcApplication.getCommunicationMgr().openIMSession(imContacts);
        }
    }
}
