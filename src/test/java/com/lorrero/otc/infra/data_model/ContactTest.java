/*
 * Checks the Contact data model without any UI. Two contacts count as equal when they share a
 * phone number or a non-empty userid. The number to call and the company and mobile numbers come
 * from numbers added from directory and device sources, and each step's expected choice is traced
 * as numbers are added. A contact updated from a nameless device entry is named by its userid.
 */
package com.lorrero.otc.infra.data_model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.lorrero.otc.infra.data_model.Contact.PhoneType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A contact's identity and the number called for it. */
@RunWith(RobolectricTestRunner.class)
public class ContactTest {

    @Test
    public void contactsAreTheSameWhenTheyShareANumberOrTheUserid() {
        Contact directory = new Contact();
        // The directory number carries spaces and a trailing newline, yet it is expected to match
        // the device's +3312345, so those characters are ignored in the comparison.
        directory.addOtPhoneNumber("+33 1 23 45\n", PhoneType.WORK);
        directory.addOtPhoneNumber("2001", PhoneType.MOBILE);
        Contact device = new Contact();
        device.addNativePhoneNumber("3000", PhoneType.HOME);
        device.addNativePhoneNumber("3001", PhoneType.WORK);
        assertNotEquals(directory, device);
        device.addNativePhoneNumber("+3312345", PhoneType.WORK);
        // The comparison holds once any one number is shared, even though the other numbers still
        // differ.
        assertEquals(directory, device);

        Contact byUserid = new Contact();
        byUserid.setUserid("jdoe");
        directory.setUserid("jdoe");
        assertEquals(directory, byUserid);
        assertEquals(byUserid, directory);
        // An empty userid does not make two contacts equal, and two new contacts with no numbers
        // and no userid are not equal either.
        directory.setUserid("");
        byUserid.setUserid("");
        assertNotEquals(directory, byUserid);
        assertNotEquals(new Contact(), new Contact());
    }

    @Test
    public void theNumberCalledFollowsTheOrderOfTypesAndSources() {
        Contact contact = new Contact();
        // A contact with no numbers gives an empty string, not null.
        assertEquals("", contact.getPhoneNumber());
        contact.addNativePhoneNumber("4000", PhoneType.HOME);
        contact.addOtPhoneNumber("5000", PhoneType.MOBILE);
        assertEquals("5000", contact.getPhoneNumber());
        contact.addNativePhoneNumber("4001", PhoneType.WORK);
        // Each step traces the choice: the directory MOBILE 5000 beats the device HOME 4000, then
        // the device WORK 4001 beats it, then the device COMPANY_MAIN 4002 wins.
        assertEquals("4001", contact.getPhoneNumber());
        contact.addNativePhoneNumber("4002", PhoneType.COMPANY_MAIN);
        assertEquals("4002", contact.getPhoneNumber());
        contact.addOtPhoneNumber("5001", PhoneType.WORK);
        contact.addOtPhoneNumber("5002", PhoneType.WORK);
        // The directory WORK 5001 now outranks the device COMPANY_MAIN, and of two directory WORK
        // numbers the first one added wins.
        assertEquals("5001", contact.getPhoneNumber());
        assertEquals("5001", contact.getCompanyNumber());
        contact.addOtPhoneNumber("5003", PhoneType.COMPANY_MAIN);
        assertEquals("5003", contact.getPhoneNumber());
        // The merged WORK list puts the directory numbers first, in the order added, and then the
        // device number.
        assertEquals("[5001, 5002, 4001]", contact.getPhoneNumbers().get(PhoneType.WORK).toString());
        assertEquals("[5001, 5002]", contact.getOtPhoneNumbers().get(PhoneType.WORK).toString());
        // The directory MOBILE 5000 does not count as the mobile number; only the device
        // WORK_MOBILE 4003 fills it.
        assertEquals("", contact.getMobilePhoneNumber());
        contact.addNativePhoneNumber("4003", PhoneType.WORK_MOBILE);
        assertEquals("4003", contact.getMobilePhoneNumber());
    }

    @Test
    public void aPersonKnownByANicknameAndFoundAmongTheDevicesContactsWithoutOneIsNamedByTheNextFallback() {
        Contact person = new Contact();
        person.setUserid("manu@example.org");
        person.setOtNickname("Manu");
        Contact device = new Contact(); // the device's entry for that person: no names, no nickname
        device.setLocal(true);
        // The device entry has no names and no nickname, so after the update the display name is
        // the userid and not Manu.
        person.update(device);
        assertEquals("manu@example.org", person.getDisplayName());
    }
}
