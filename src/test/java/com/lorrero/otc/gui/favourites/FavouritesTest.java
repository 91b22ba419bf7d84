/*
 * Drives the signed-in main activity under Robolectric on a large landscape screen and checks the
 * favourites list. The list is hidden and shown again from its action bar item, drawn as a grid by
 * default or as a list once a preference holds "1", and a favourite is called, messaged or removed
 * from its stage. Each test starts from TestHost.signIn and waits with TestHost.runUntil for views
 * or the state machine to settle. The removal test checks both the app's contact manager and the
 * account the Server keeps.
 */
package com.lorrero.otc.gui.favourites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;

import com.lorrero.host.MiddlewarePage;
import com.lorrero.host.Server;
import com.lorrero.otc.R;
import com.lorrero.otc.TestHost;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.gui.startup.MainActivity;
import com.lorrero.otc.gui.state_machine.states.StageDisplayed;
import com.lorrero.otc.gui.utils.CheckableImageView;
import com.lorrero.otc.infra.data_model.Contact;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/** The favourites shown and hidden from the action bar, as a grid or a list; removed; called or messaged. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
public class FavouritesTest {

    @Test
    public void theActionBarHidesAndShowsTheFavouritesAndOneIsCalledAndMessagedFromTheStage() {
        MainActivity activity = TestHost.signIn();
        AbsListView favourites = activity.findViewById(R.id.favouritesList);
        // With no list preference set, the favourites come as a GridView already shown at sign-in.
        assertTrue(favourites instanceof GridView && favourites.isShown());
        Shadows.shadowOf(activity).clickMenuItem(R.id.action_favourites);
        // The menu item toggles the list; the change is not immediate, so the test runs the app
        // until the view reports itself hidden.
        TestHost.runUntil(() -> !favourites.isShown());
        Shadows.shadowOf(activity).clickMenuItem(R.id.action_favourites);
        // Looked up again by id rather than reusing favourites, so the check holds whichever view
        // now carries the id.
        AbsListView shown = activity.findViewById(R.id.favouritesList);
        TestHost.runUntil(() -> shown.isShown());
        assertEquals(List.of("Bernard Chloe", "Durand Bob", "Laurent Hugo", "Lee Ann"), names(shown));

        // Position 3 is "Lee Ann" in the order asserted above, so the stage and the two middleware
        // calls below carry her number and address.
        shown.performItemClick(null, 3, 3);
        TestHost.runUntil(() -> TestHost.state() instanceof StageDisplayed);
        activity.findViewById(R.id.imageAudio).performClick();
        activity.findViewById(R.id.imageMessaging).performClick();
        // Both buttons are pressed before waiting; each call string ends with its own
        // communication manager tag, 1 for the audio call and 2 for the IM session.
        TestHost.runUntil(() -> MiddlewarePage.WIRE.contains("window.OTCGap.getRoot().communicationManager.createAudioCall("
                + "{\"target\":\"NUMBER_TO_CALL\",\"numberToCall\":\"+33 1 40 00 12 02\"},\"Otc_Android_Communication_Mgr1\" )"));
        TestHost.runUntil(() -> MiddlewarePage.WIRE.contains(
                "window.OTCGap.getRoot().communicationManager.openIMSession(\"ann.lee@example.org\",\"\",\"Otc_Android_Communication_Mgr2\");"));
    }

    @Test
    public void theListPreferenceShowsTheFavouritesAsAList() {
        // Committed before signIn so the activity finds "1" when it builds the favourites view.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("pref_favorites_list_grid", "1").commit();
        MainActivity activity = TestHost.signIn();
        AbsListView favourites = activity.findViewById(R.id.favouritesList);
        assertTrue(favourites instanceof ListView && favourites.isShown());
        // Same four favourites as the grid shows.
        assertEquals(4, favourites.getAdapter().getCount());
    }

    @Test
    public void theStagesFavouriteButtonRemovesAFavourite() throws Exception {
        MainActivity activity = TestHost.signIn();
        AbsListView favourites = activity.findViewById(R.id.favouritesList);
        // Position 1 is "Durand Bob" in the sorted order, whose address the last assertion looks
        // for.
        favourites.performItemClick(null, 1, 1);
        TestHost.runUntil(() -> TestHost.state() instanceof StageDisplayed);
        CheckableImageView favourite = activity.findViewById(R.id.stage_favorite_button);
        assertTrue(favourite.isChecked());
        favourite.performClick();
        TestHost.runUntil(() -> !favourite.isChecked());
        // Four favourites less Bob leaves 3.
        assertEquals(3, OtcApplication.getContactMgr().getFavourites().size());
        assertFalse(Server.get().account(TestHost.LOGIN).getJSONArray("favourites").toString().contains("bob.durand@example.org"));
    }

    /** The names of the contacts a list shows. */
    public static List<String> names(AbsListView list) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Every adapter item is cast to Contact, so this fits only lists that hold contacts
            // alone.
            names.add(((Contact) list.getAdapter().getItem(i)).getDisplayName());
        }
        return names;
    }
}
