/*
 * Feeds ContactMgr.resolveContact a series of partial Contact records and uses identity asserts to
 * check which stored instance each one lands on and what that instance then holds. A directory
 * record carries a userid. A device record is flagged local and has no userid, only the same work
 * number. A record with a different userid must come back as a separate instance.
 */
package com.lorrero.otc.infra.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.infra.data_model.Contact;
import com.lorrero.otc.infra.data_model.Contact.AddressType;
import com.lorrero.otc.infra.data_model.Contact.EmailType;
import com.lorrero.otc.infra.data_model.Contact.PhoneType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** One stored contact per person, gathering what the directory and the device know of it. */
@RunWith(RobolectricTestRunner.class)
public class ContactMgrTest {

    @Test
    public void directoryAndDeviceDataMergeIntoOneStoredContact() {
        ContactMgr contactMgr = OtcApplication.getContactMgr();
        Contact fromDirectory = new Contact();
        fromDirectory.setUserid("jdoe");
        fromDirectory.addOtPhoneNumber("2001", PhoneType.WORK);
        fromDirectory.addOtEmailAddress("jdoe@example.com", EmailType.WORK);
        // The first record seen for a userid is stored as is, so resolveContact returns the very
        // object passed in, and the later asserts read that object directly.
        Contact stored = contactMgr.resolveContact(fromDirectory);
        assertSame(fromDirectory, stored);

        Contact fromDevice = new Contact();
        fromDevice.setLocal(true);
        fromDevice.addNativePhoneNumber("2001", PhoneType.WORK);
        fromDevice.addNativePhoneNumber("0601", PhoneType.MOBILE);
        fromDevice.addNativeEmailAddress("john@home.example", EmailType.HOME);
        fromDevice.addNativePostalAddress("1 Main Street", AddressType.HOME);
        // The device record adds a mobile number, a home email and a postal address to the same
        // work number 2001, and it must resolve to the directory instance, which is now also
        // flagged local.
        assertSame(stored, contactMgr.resolveContact(fromDevice));
        assertTrue(stored.isLocal());
        assertEquals("[0601]", stored.getPhoneNumbers().get(PhoneType.MOBILE).toString());
        // Emails from both sources end up in one map, with the directory's work address listed
        // before the device's home address.
        assertEquals("[jdoe@example.com, john@home.example]", stored.getEmailAddresses().values().toString());
        assertEquals("[1 Main Street]", stored.getPostalAddresses().get(AddressType.HOME).toString());

        // a directory answer without numbers keeps them; the device's own list replaces its numbers
        Contact partial = new Contact();
        partial.setUserid("jdoe");
        assertSame(stored, contactMgr.resolveContact(partial));
        // The primary number is still 2001, so a userid-only answer leaves the numbers gathered so
        // far untouched.
        assertEquals("2001", stored.getPhoneNumber());
        Contact deviceAgain = new Contact();
        deviceAgain.setLocal(true);
        deviceAgain.addNativePhoneNumber("2001", PhoneType.WORK);
        contactMgr.resolveContact(deviceAgain);
        // The second device record lists only the work number, so the mobile number from the first
        // device record is gone: device numbers are replaced as a set, not merged.
        assertNull(stored.getPhoneNumbers().get(PhoneType.MOBILE));

        Contact other = new Contact();
        other.setUserid("asmith");
        other.addOtPhoneNumber("2002", PhoneType.WORK);
        // A different userid gets its own stored contact.
        assertNotSame(stored, contactMgr.resolveContact(other));
    }
}
