/*
 * Exercises the wall, the list of history items shown after sign-in. It checks the items' date
 * separators and the action bar filter. It checks the menu's delete-all, which acknowledges missed
 * calls under the missed filter and clears the history otherwise, and multi-select deletion from
 * the contextual action bar. It also checks items added live when a peer calls or sends an offline
 * IM, and it compares each change in the app with the test server's stored history and offline
 * IMs. The helpers read the wall through the wall manager's item list, which mixes WallItems with
 * ListSeparator rows. The item ids come from the server's data file.
 */
package com.lorrero.otc.gui.wall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorrero.host.Peer;
import com.lorrero.host.Server;
import com.lorrero.otc.R;
import com.lorrero.otc.TestHost;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.gui.actionbar.WallFilter.SpinnerState;
import com.lorrero.otc.gui.avatar.Avatar;
import com.lorrero.otc.gui.startup.MainActivity;
import com.lorrero.otc.infra.data_model.CallWallItem;
import com.lorrero.otc.infra.data_model.IMHistoryLog;
import com.lorrero.otc.infra.data_model.IMWallItem;
import com.lorrero.otc.infra.data_model.WallItem;
import com.lorrero.otc.infra.manager.HistoryMgr;
import com.lorrero.otc.utils.DateGroup;
import com.lorrero.otc.utils.ListSeparator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The wall of the server's history under its date separators, the filter, the menu's
 * acknowledge-all and delete-all, multi-select delete, and the items a peer's call or IM adds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
public class WallTest {

    private static HistoryMgr history() {
        return OtcApplication.getHistoryMgr();
    }

    /** Signs in and waits for the history of the data file: its calls, IMs and offline IM. */
    private static MainActivity signIn() {
        MainActivity activity = TestHost.signIn();
        // Sign-in alone does not mean the history has loaded. The wait is for both missed calls,
        // all three IMs and the offline IM h8 on the wall, since the assertions depend on them.
        TestHost.runUntil(() -> history().getMissedCall().size() == 2 && history().getAllIMList().size() == 3 && wall().contains("h8"));
        return activity;
    }

    /** The ids of the wall's items, in the order shown, separators left out. */
    private static List<String> wall() {
        // Separators are skipped, so the list reflects only the items and their shown order under
        // the current filter.
        List<String> ids = new ArrayList<String>();
        for (Object item : OtcApplication.getWallMgr().getAllWallItems()) {
            if (item instanceof WallItem) {
                ids.add(((WallItem) item).getId());
            }
        }
        return ids;
    }

    private static WallItem item(String id) {
        for (Object item : OtcApplication.getWallMgr().getAllWallItems()) {
            if (item instanceof WallItem && ((WallItem) item).getId().equals(id)) {
                return (WallItem) item;
            }
        }
        // Throwing here makes a missing item fail the test with its id, instead of a null cast
        // failing later.
        throw new AssertionError(id + " is not on the wall");
    }

    private static JSONArray serverHistory() {
        // The server keeps the history per account as a JSON array, so deletions and
        // acknowledgements can be checked on the server side.
        return Server.get().account(TestHost.LOGIN).optJSONArray("history");
    }

    private static JSONObject serverEntry(String id) {
        JSONArray history = serverHistory();
        for (int i = 0; i < history.length(); i++) {
            if (history.optJSONObject(i).optString("id").equals(id)) {
                return history.optJSONObject(i);
            }
        }
        return null;
    }

    private static void filter(MainActivity activity, int state) {
        ((Spinner) activity.findViewById(R.id.abSpinner)).setSelection(state);
        ShadowLooper.idleMainLooper();
    }

    /** The menu's delete-all item, confirmed. */
    private static void deleteAllFromTheMenu(MainActivity activity) {
        Shadows.shadowOf(activity).clickMenuItem(R.id.menu_delete_all_log);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Long-clicks the first row, clicks the others, then the contextual action bar's delete. */
    private static void multiSelectDelete(MainActivity activity, String... ids) {
        ListView list = (ListView) activity.findViewById(R.id.wall_entry_list);
        for (String id : ids) {
            // The position is the index in the full list, separators counted, and it serves as
            // both the row position and the id given to the list callbacks.
            int position = OtcApplication.getWallMgr().getAllWallItems().indexOf(item(id));
            // The first id starts selection mode with a long click; every later id only toggles
            // its row with a plain click.
            if (id.equals(ids[0])) {
                list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
            } else {
                list.performItemClick(null, position, position);
            }
        }
        // The delete button lives in the contextual action bar, which belongs to the window's
        // decor view and not to the activity's content.
        activity.getWindow().getDecorView().findViewById(R.id.ms_action_delete).performClick();
    }

    @Test
    public void showsTheServersHistoryUnderDateSeparatorsAndTheFilterPicksOneKind() {
        MainActivity activity = signIn();
        List<Object> shown = OtcApplication.getWallMgr().getAllWallItems();
        // With items dated later than now, the list opens on a FUTURE separator, and older items
        // come under PAST.
        assertTrue(shown.get(0) instanceof ListSeparator);
        assertEquals(DateGroup.FUTURE, ((ListSeparator) shown.get(0)).getDateGroup());
        assertTrue(shown.stream().anyMatch(item -> item instanceof ListSeparator && ((ListSeparator) item).getDateGroup() == DateGroup.PAST));
        // one past item per contact: Ann's latest (h2) stands for her older IM (h6)
        assertTrue(wall().containsAll(Arrays.asList("h2", "h3", "h4", "h5", "h7", "h8")));
        assertFalse(wall().contains("h6"));

        filter(activity, SpinnerState.MISSED);
        assertEquals(Arrays.asList("h1", "h5"), wall());
        // The counter in the action bar follows the filter: two missed calls, h1 and h5.
        assertEquals("2", ((TextView) activity.findViewById(R.id.abTotalCounter)).getText().toString());
        filter(activity, SpinnerState.IM);
        // Under the IM filter, h6 is listed even though the all view folds it under h2.
        assertEquals(Arrays.asList("h8", "h3", "h6"), wall());
    }

    @Test
    public void theMenuAcknowledgesAllMissedCallsUnderTheMissedFilterAndOtherwiseDeletesAllTheHistory() {
        MainActivity activity = signIn();
        filter(activity, SpinnerState.MISSED);
        // Under the missed filter the same menu item acknowledges instead of deleting, so the
        // server still holds all 7 entries afterwards.
        deleteAllFromTheMenu(activity);
        TestHost.runUntil(() -> ((CallWallItem) item("h1")).isAcknowledged() && ((CallWallItem) item("h5")).isAcknowledged());
        assertTrue(serverEntry("h1").optBoolean("acknowledged"));
        assertEquals(0, item("h1").getContacts().get(0).getNumberMissedCallsNotRead());
        assertEquals(7, serverHistory().length());

        filter(activity, SpinnerState.ALL);
        deleteAllFromTheMenu(activity);
        // Under the all filter it deletes, emptying both the local missed calls and the server's
        // history.
        TestHost.runUntil(() -> history().getMissedCall().isEmpty());
        assertEquals(0, serverHistory().length());
        // the offline IM is not part of the history
        assertEquals(Arrays.asList("h8"), history().getAllIMList().stream().map(WallItem::getId).toList());
    }

    @Test
    public void multiSelectDeletesEveryLogOfTheSelectedContactsButAnUnacknowledgedMissedCall() {
        MainActivity activity = signIn();
        // vm1 is selected along with h2 and h3, and the test then checks what each selection
        // removes on the server.
        multiSelectDelete(activity, "h2", "h3", "vm1");
        TestHost.runUntil(() -> !wall().contains("h2") && !wall().contains("h3"));
        // Ann's older IM went with her call; Bob's missed call stays until it is acknowledged
        assertEquals(null, serverEntry("h6"));
        assertEquals(null, serverEntry("h3"));
        assertTrue(serverEntry("h1") != null && history().getMissedCall().stream().anyMatch(call -> call.getId().equals("h1")));
    }

    @Test
    public void aPeersMissedCallAndOfflineImArriveOnTheWall() {
        signIn();
        // Peer.act returns a sentence describing what the peer did, which is compared to confirm
        // the command ran.
        assertEquals("ann called claire, who did not answer", Peer.act(Arrays.asList("ann", "missedcall", "claire")));
        TestHost.runUntil(() -> history().getMissedCall().size() == 3);
        // The new missed call is appended after the two loaded at sign-in, at index 2.
        CallWallItem call = (CallWallItem) history().getMissedCall().get(2);
        assertEquals("Ann", call.getContacts().get(0).getFirstName());
        TestHost.runUntil(() -> wall().contains(call.getId()));
        // the caller's history has the unanswered outgoing call
        JSONObject outgoing = Server.get().account("ann").optJSONArray("history").optJSONObject(0);
        // The peer's own account records the call as outgoing and unanswered.
        assertTrue(outgoing.optBoolean("outgoing") && !outgoing.optBoolean("answered"));

        Peer.act(Arrays.asList("ann", "offlineim", "claire", "Are", "you", "coming?"));
        TestHost.runUntil(() -> history().getAllIMList().size() == 4);
        IMWallItem im = (IMWallItem) history().getAllIMList().get(3);
        // An offline IM counts as unread, reported by isMissedCall, until it is acknowledged.
        assertTrue(im.isMissedCall() && im.isOffline());
        assertEquals("Are you coming?", im.getHistoryLogs().get(0).getLog());
        TestHost.runUntil(() -> wall().contains(im.getId()));
    }

    @Test
    public void aMissedCallClickedOnTheDashboardIsAcknowledgedAloneAndCanThenBeDeleted() {
        MainActivity activity = signIn();
        AdapterView<?> missedCalls = (AdapterView<?>) activity.findViewById(R.id.dashboardMissedcalls);
        // The dashboard's avatar list is searched for the row backed by h1, so only that call is
        // clicked.
        for (int i = 0; i < missedCalls.getChildCount(); i++) {
            View avatar = missedCalls.getChildAt(i);
            if (((Avatar) avatar).getDataModel().getWallItem().getId().equals("h1")) {
                missedCalls.performItemClick(avatar, i, i);
            }
        }
        TestHost.runUntil(() -> ((CallWallItem) item("h1")).isAcknowledged());
        assertTrue(serverEntry("h1").optBoolean("acknowledged"));
        // Clicking one avatar acknowledges that call alone; h5 stays unacknowledged on the server.
        assertFalse(serverEntry("h5").optBoolean("acknowledged"));

        multiSelectDelete(activity, "h1");
        TestHost.runUntil(() -> history().getMissedCall().size() == 1);
        assertEquals(null, serverEntry("h1"));
    }

    @Test
    public void anImLogComesFromTheServerAndAnOfflineImIsMarkedReadThenDeleted() {
        MainActivity activity = signIn();
        IMWallItem log = (IMWallItem) item("h3");
        // The IM's log lines are fetched from the server on demand, and the wait is on the item's
        // filled flag.
        history().getIMHistory(log);
        TestHost.runUntil(() -> log.isIMHistoryLogFilled());
        assertEquals(Arrays.asList("Can you send me the offer?", "Sent, see your mail."),
                log.getHistoryLogs().stream().map(IMHistoryLog::getLog).toList());
        assertEquals("Claire", log.getHistoryLogs().get(1).getSender().getFirstName());

        IMWallItem offline = (IMWallItem) item("h8");
        history().acknowledgeIM(offline);
        TestHost.runUntil(() -> !offline.isMissedCall());
        // Acknowledging keeps the offline IM on the server but marks it read; only the delete
        // below removes it.
        JSONObject kept = Server.get().account(TestHost.LOGIN).optJSONArray("offlineIms").optJSONObject(0);
        assertTrue(kept.optBoolean("read"));

        multiSelectDelete(activity, "h8");
        TestHost.runUntil(() -> !wall().contains("h8"));
        assertEquals(0, Server.get().account(TestHost.LOGIN).optJSONArray("offlineIms").length());
    }
}
