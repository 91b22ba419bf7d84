/*
 * Searches the directory from the action bar and checks the merged results of the server directory
 * and the device's contacts, then a result's stage, details, favourite and device contact. The
 * search helper types a query without submitting and waits for the exact list of names; submitting
 * the query replaces that list with the server's answer alone. Device contact creation is
 * completed by hand through Robolectric's started-activity record, with DeviceContacts inserting
 * the contact and its URI returned as the result.
 */
package com.lorrero.otc.gui.directory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.lorrero.host.DeviceContacts;
import com.lorrero.host.Server;
import com.lorrero.otc.R;
import com.lorrero.otc.TestHost;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.gui.favourites.FavouritesTest;
import com.lorrero.otc.gui.startup.MainActivity;
import com.lorrero.otc.gui.state_machine.states.StageDisplayed;
import com.lorrero.otc.infra.data_model.Contact;
import com.lorrero.otc.infra.data_model.Presence.PresenceStatus;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * A name typed in the search lists the directory's people and the device's contacts; a
 * result's stage and details; made a favourite; saved to the device's contacts; the server search.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
public class DirectorySearchTest {

    @Test
    public void aNameTypedListsTheDirectoryAndTheDevicesContactsAndAResultMadeFavouriteShowsInTheFavourites() throws Exception {
        MainActivity activity = TestHost.signIn();
        // "em" lists two names: the first comes from the directory, the second is a device
        // contact, as isLocal shows.
        AbsListView results = search(activity, "em", List.of("Petit Emma", "Roux Emile"));
        assertFalse(((Contact) results.getAdapter().getItem(0)).isLocal());
        assertTrue(((Contact) results.getAdapter().getItem(1)).isLocal());

        Contact emma = (Contact) results.getAdapter().getItem(0);
        results.performItemClick(null, 0, 0);
        // Waiting for the meeting presence makes sure the stage has loaded the contact's status,
        // not only the state change.
        TestHost.runUntil(() -> TestHost.state() instanceof StageDisplayed && emma.getOtPresence().getStatus() == PresenceStatus.IN_A_MEETING);
        activity.findViewById(R.id.stage_favorite_button).performClick();
        // The favourite must be added locally, bringing the count to 5, and on the server
        // account's favourites.
        TestHost.runUntil(() -> OtcApplication.getContactMgr().getFavourites().size() == 5);
        assertTrue(Server.get().account(TestHost.LOGIN).getJSONArray("favourites").toString().contains("emma.petit@example.org"));
        Shadows.shadowOf(activity).clickMenuItem(R.id.action_favourites);
        TestHost.runUntil(() -> activity.findViewById(R.id.favouritesList) != null && activity.findViewById(R.id.favouritesList).isShown());
        assertTrue(FavouritesTest.names(activity.findViewById(R.id.favouritesList)).contains("Petit Emma"));
    }

    @Test
    public void aResultsDetailsShowItsNumberAndItIsSavedToTheDevicesContacts() {
        MainActivity activity = TestHost.signIn();
        AbsListView results = search(activity, "em", List.of("Petit Emma", "Roux Emile"));
        Contact emma = (Contact) results.getAdapter().getItem(0);
        results.performItemClick(null, 0, 0);
        TestHost.runUntil(() -> TestHost.state() instanceof StageDisplayed);
        activity.findViewById(R.id.avatar).performClick();
        // The details pane must show the contact's number as a visible text view.
        TestHost.runUntil(() -> shows(activity.findViewById(R.id.rightPane), "+33140001206"));

        activity.findViewById(R.id.stage_local_contact_button).performClick();
        // No contacts app runs under Robolectric, so the insert request started for a result is
        // taken from the shadow.
        IntentForResult insert = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(23, insert.requestCode);
        // DeviceContacts inserts the contact from the request's intent, and its URI is sent back
        // as a successful result.
        Shadows.shadowOf(activity).receiveResult(insert.intent, Activity.RESULT_OK, new Intent().setData(DeviceContacts.insert(activity, insert.intent)));
        // The same Contact object becomes local once the result is handled, with its device last
        // name filled.
        TestHost.runUntil(emma::isLocal);
        assertEquals("Petit", emma.getNativeLastName());
    }

    @Test
    public void aSubmittedNameListsTheServersDirectoryAloneOrSaysItFoundNothing() {
        MainActivity activity = TestHost.signIn();
        // Typed without submitting, "du" lists both a device contact and a directory person.
        AbsListView results = search(activity, "du", List.of("Dubois Marc", "Durand Bob"));
        SearchView searchView = activity.findViewById(R.id.directory_search_view);
        searchView.setQuery("du", true);
        // Submitting searches the server, whose answer replaces the merged list with its one
        // match.
        TestHost.runUntil(() -> FavouritesTest.names(results).equals(List.of("Durand Bob")));

        // typed, then submitted once the local search it starts is over: that search's answer,
        // coming from other threads, would otherwise replace the server search's message
        searchView.setQuery("zz", false);
        TextView message = activity.findViewById(R.id.directory_search_text);
        TestHost.runUntil(() -> message.isShown() && message.getText().toString().equals(activity.getString(R.string.no_local_results_found)));
        searchView.setQuery("zz", true);
        TestHost.runUntil(() -> message.isShown() && message.getText().toString().equals(activity.getString(R.string.no_server_results_found)));
    }

    /** Opens the search from the action bar and types the text; waits for the names listed. */
    private static AbsListView search(MainActivity activity, String text, List<String> names) {
        Shadows.shadowOf(activity).clickMenuItem(R.id.action_search);
        TestHost.runUntil(() -> activity.findViewById(R.id.directory_search_view) != null);
        ((SearchView) activity.findViewById(R.id.directory_search_view)).setQuery(text, false);
        AbsListView results = activity.findViewById(R.id.directory_search_list);
        // The list must be shown and hold exactly these names in this order before it is returned.
        TestHost.runUntil(() -> results.isShown() && FavouritesTest.names(results).equals(names));
        return results;
    }

    private static boolean shows(View view, String text) {
        // Only a visible TextView with exactly that text counts.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text)) {
            return true;
        }
        // Children are searched depth first, and the search stops at the first match.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }
}
