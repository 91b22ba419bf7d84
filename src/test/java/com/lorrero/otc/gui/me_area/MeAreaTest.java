/*
 * Signs in, opens the Me area from the avatar, and works its panels: routing profiles, a number
 * typed on the dialpad, photos and avatars, presence and mood, supervision and call delegation.
 * Each change is then checked both in the Server's account or person data and back on the screen;
 * one test joins a hunting group from the action bar instead. The helpers act like a finger: click
 * turns a tap on a list row into an item click, touch sends a down and up pair, withText finds a
 * shown label in the view tree. Each step ends with TestHost.runUntil(() -> true) so pending work
 * is processed, and waitFor adds a short sleep per pass.
 */
package com.lorrero.otc.gui.me_area;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrero.host.DevicePhotos;
import com.lorrero.host.Peer;
import com.lorrero.host.Server;
import com.lorrero.otc.R;
import com.lorrero.otc.TestHost;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.gui.startup.MainActivity;
import com.lorrero.otc.infra.data_model.Presence.PresenceStatus;
import com.lorrero.otc.infra.data_model.User;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The Me area, opened from the user's avatar on the dashboard; what it changes, the server keeps. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
public class MeAreaTest {

    @Test
    public void aProfileChosenInTheListIsAppliedByTheServerAndARefusedOneRolledBack() throws Exception {
        MainActivity activity = openMeArea();
        // withText returns the row holding "Home"; its select button applies the profile, and the
        // server records "p1" as applied.
        click(row(activity, "Home").findViewById(R.id.select_profile_button));
        TestHost.runUntil(() -> routing().optString("appliedProfile").equals("p1"));
        assertEquals("Home", text(activity, R.id.profileMeArea));

        click(row(activity, "Night").findViewById(R.id.select_profile_button));
        // The server refuses "Night"; its refusal shows as the unauthorized toast.
        TestHost.runUntil(() -> activity.getString(R.string.routing_profile_unauthorized).equals(ShadowToast.getTextOfLatestToast()));
        // Rolled back on both sides: the label still reads "Home" and the server still has "p1".
        assertEquals("Home", text(activity, R.id.profileMeArea));
        assertEquals("p1", routing().optString("appliedProfile"));
    }

    @Test
    public void aNumberFilledInWithTheDialpadIsStoredInTheProfileAndShownBack() throws Exception {
        MainActivity activity = openMeArea();
        // Opens the "Away" profile, which the server and the manager know as "p3".
        click(row(activity, "Away"));
        // The number field is given a touch, not a click, to open the dialpad dialog.
        touch(activity.findViewById(R.id.other_number));
        Dialog dialpad = ShadowDialog.getLatestDialog();
        // The digits 0, 6, 1, 2, 3, 4 spell "061234".
        for (int digit : new int[] {R.id.dialbutton0, R.id.dialbutton6, R.id.dialbutton1, R.id.dialbutton2, R.id.dialbutton3, R.id.dialbutton4}) {
            click(dialpad.findViewById(digit));
        }
        click(dialpad.findViewById(R.id.okButton));
        click(activity.findViewById(R.id.other_number_check_button));
        click(activity.findViewById(R.id.apply_button));
        // The server stores the typed number as acceptable and selected in the profile's devices.
        TestHost.runUntil(() -> routing().optJSONArray("profiles").toString().contains("\"number\":\"061234\",\"acceptable\":true,\"selected\":true"));
        TestHost.runUntil(() -> OtcApplication.getRoutingMgr().getRoutingProfileById("p3").getOtherNumber().equals("061234"));
        assertEquals("061234", text(activity, R.id.other_number));
    }

    @Test
    public void theActiveProfileChangedForNowBecomesTheCustomProfileOnTheServer() throws Exception {
        MainActivity activity = openMeArea();
        // The label of the active profile opens it for change.
        click(activity.findViewById(R.id.profileMeArea));
        click(activity.findViewById(R.id.tablet_check_button));
        click(activity.findViewById(R.id.apply_button));
        // An empty appliedProfile together with the custom label shows the change made a custom
        // profile instead of editing a named one.
        TestHost.runUntil(() -> routing().optString("appliedProfile").isEmpty()
                && text(activity, R.id.profileMeArea).equals(activity.getString(R.string.custom_profile)));
        // The tablet device is still listed, now unselected.
        assertTrue(routing().toString().contains("\"deviceId\":\"T1201\",\"number\":\"T1201\",\"acceptable\":true,\"selected\":false"));
    }

    @Test
    public void photosFromTheGalleryAndTheCameraAreCroppedUploadedAndShownBackAndAnAvatarChosenAgain() throws Exception {
        MainActivity activity = openMeArea();
        click(withText(activity, "Change photo"));
        click(activity.findViewById(R.id.btn_photo_from_gallery));
        // Each call answers the next activity started for result; two are needed, the photo pick
        // and the crop it starts.
        deviceAnswers(activity);
        deviceAnswers(activity);
        User user = OtcApplication.getInstance().getUser_2();
        JSONObject person = Server.get().person(user.getOtUserid());
        // Waits for one avatar whose bitmap has downloaded and for the user's image source to
        // match what the server holds for the person.
        waitFor(() -> user.getAvatars().size() == 1 && user.getAvatars().get(0).getBitmap() != null
                && user.getOtImgSrc().equals(person.optString("imgSrc")));
        // The image source names the uploaded avatar by its id at the end.
        assertTrue(user.getOtImgSrc().endsWith(user.getAvatars().get(0).getId()));

        // Camera permission is granted before the camera button is pressed.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        click(activity.findViewById(R.id.btn_photo_from_camera));
        deviceAnswers(activity);
        deviceAnswers(activity);
        AdapterView<?> avatars = activity.findViewById(R.id.change_photo_available_avatars);
        // the list shows both avatars, the new one highlighted, once it is downloaded; before, it
        // holds the first one highlighted, and a click on the highlighted avatar only unhighlights it
        waitFor(() -> user.getAvatars().size() == 2 && user.getOtImgSrc().equals(person.optString("imgSrc")) && avatars.getCount() == 2);
        assertTrue(user.getOtImgSrc().endsWith(user.getAvatars().get(1).getId()));

        // The second avatar is now the highlighted one, so a click on the first chooses it again
        // and the server's imgSrc becomes its url.
        click(avatars.getChildAt(0));
        waitFor(() -> person.optString("imgSrc").equals(user.getAvatars().get(0).getUrl()));
    }

    @Test
    public void presenceAndMoodAreSetOnTheServer() throws Exception {
        MainActivity activity = openMeArea();
        click(withText(activity, "Presence and mood"));
        click(activity.findViewById(R.id.busy_prensence_button));
        EditText mood = activity.findViewById(R.id.mood_message);
        mood.setText("Back at 3");
        // The DONE editor action submits the mood text.
        mood.onEditorAction(EditorInfo.IME_ACTION_DONE);
        User user = OtcApplication.getInstance().getUser_2();
        TestHost.runUntil(() -> user.getOtPresence().getStatus() == PresenceStatus.BUSY && user.getOtMoodMessage().equals("Back at 3"));
        // The server keeps the presence as the lower-case string "busy".
        assertEquals("busy", Server.get().person(user.getOtUserid()).getString("presence"));
        assertEquals("Back at 3", text(activity, R.id.moodMeArea));
    }

    @Test
    public void supervisionAndCallDelegationChangedInTheMeAreaAreKeptByTheServer() throws Exception {
        MainActivity activity = openMeArea();
        click(withText(activity, "Supervision"));
        // Switches supervision off; the server then lists the member with role "NONE".
        click(activity.findViewById(R.id.change_state));
        TestHost.runUntil(() -> !OtcApplication.getSupervisionMgr().isLoggedIn());
        assertEquals("NONE", Server.get().data.getJSONArray("supervisionGroups").getJSONObject(0).getJSONArray("members").getJSONObject(0).getString("role"));
        // The button now offers to switch supervision back on.
        assertEquals(activity.getString(R.string.supervision_on), text(activity, R.id.change_state));

        click(withText(activity, "Manager and assistant"));
        // Turning delegation on sets the server's filtering level to forward calls to the
        // assistant and shows the manager-assistant icon.
        click(activity.findViewById(R.id.call_delegation_on));
        TestHost.runUntil(() -> OtcApplication.getManagerAssistantMgr().isCallDelegationActivated());
        assertEquals("FORWARD_TO_ASSISTANT", Server.get().data.getJSONArray("managerAssistant").getJSONObject(0).getString("filteringLevel"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.managerAssistantIcon).getVisibility());
    }

    @Test
    public void aHuntingGroupIsJoinedFromTheActionBarAndTheServersChangesAreReflected() {
        MainActivity activity = TestHost.signIn();
        // The user is already in "hg1" right after sign-in.
        assertEquals("hg1", OtcApplication.getHuntingGroupMgr().getCurrentHuntingGroup().getId());
        shadowOf(activity).clickMenuItem(R.id.action_hunting_group);
        // Lets the hunting group dialog come up before its list is read.
        TestHost.runUntil(() -> true);
        ListView groups = ShadowDialog.getLatestDialog().findViewById(R.id.lv_hunting_groups);
        // withText on the dialog's list yields the "Support line" row, and click turns that into
        // an item click.
        click(withText(groups, "Support line"));
        assertEquals("hg2", OtcApplication.getHuntingGroupMgr().getCurrentHuntingGroup().getId());

        // The same user leaves "hg2" through Peer, outside the app; the app follows the server's
        // change and reports itself no longer logged.
        assertEquals("claire left Support line", Peer.act(Arrays.asList("claire", "huntinggroup", "leave", "hg2")));
        TestHost.runUntil(() -> !OtcApplication.getHuntingGroupMgr().isLogged());
    }

    // ---------------------------------------------------------------------------------------------

    /** Signs in and opens the Me area from the user's avatar, on the routing profiles. */
    private static MainActivity openMeArea() {
        MainActivity activity = TestHost.signIn();
        click(activity.findViewById(R.id.meAvatar));
        return activity;
    }

    /** Runs the app until the condition holds, giving the uploads and downloads real time too. */
    private static void waitFor(BooleanSupplier condition) {
        TestHost.runUntil(() -> {
            try {
                // The 20 ms sleep on each pass gives uploads and downloads on other threads
                // wall-clock time; an interruption is rethrown unchecked.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            return condition.getAsBoolean();
        });
    }

    private static JSONObject routing() {
        // Read anew on each call, so polling loops see the server's latest routing object.
        return Server.get().account(TestHost.LOGIN).optJSONObject("routing");
    }

    /** Plays the device's photo app for the activity the app started last. */
    private static void deviceAnswers(Activity activity) throws Exception {
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // DevicePhotos.answer builds the result data for the started intent, returned with
        // RESULT_OK as the photo app would.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, DevicePhotos.answer(activity, started.intent));
        TestHost.runUntil(() -> true);
    }

    /** A tap: a click, or the row of a list, as the driver's touch gives it. */
    private static void click(View view) {
        // A list row's own performClick does not reach the AdapterView's item listener, so rows
        // get performItemClick with their position and id.
        if (view.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
        TestHost.runUntil(() -> true);
    }

    private static void touch(View view) {
        long now = SystemClock.uptimeMillis();
        // Down at (1, 1), then up 50 ms later, makes a tap that reaches touch listeners.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        TestHost.runUntil(() -> true);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The row of the routing profile list that shows that name. */
    private static View row(Activity activity, String name) {
        return withText(activity.findViewById(R.id.routing_profile_list), name);
    }

    private static View withText(Activity activity, String text) {
        return withText(activity.getWindow().getDecorView(), text);
    }

    /** The shown view with that text, under view; its row, when it is in a list. */
    private static View withText(View view, String text) {
        // Only shown views count, so hidden screens with the same label are skipped; the search is
        // depth first and the first match wins, and null comes back when nothing matches.
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return rowOf(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View rowOf(View view) {
        // Climbs the parents until one whose parent is an AdapterView; for a label inside a row
        // layout inside a ListView this returns the row layout, and outside any list the view
        // itself.
        for (View v = view; v.getParent() instanceof View; v = (View) v.getParent()) {
            if (v.getParent() instanceof AdapterView) {
                return v;
            }
        }
        return view;
    }
}
