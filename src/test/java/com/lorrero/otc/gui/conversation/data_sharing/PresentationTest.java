/*
 * Robolectric tests of a meeting conversation's shared documents and shared screen. Each test
 * signs in through the certificate prompt, has a peer act on meeting m1 through Peer.act, and
 * joins m1 from its stage. It then waits with TestHost.runUntil until the effect shows in the
 * app's Presentation model, a pixel of the page bitmap, the middleware wire or the server's
 * meeting JSON. signIn and join are public, and AppSharingTest reuses them. showDocuments and
 * pickTool chain these steps with the share pane and the annotation toolbar.
 */
package com.lorrero.otc.gui.conversation.data_sharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.display.DisplayManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrero.host.DeviceFiles;
import com.lorrero.host.Driver;
import com.lorrero.host.MiddlewarePage;
import com.lorrero.host.Peer;
import com.lorrero.host.Server;
import com.lorrero.otc.R;
import com.lorrero.otc.TestHost;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.gui.conversation.app_desk_sharing.AppSharingView;
import com.lorrero.otc.gui.startup.MainActivity;
import com.lorrero.otc.gui.state_machine.states.ConversationDisplayed;
import com.lorrero.otc.gui.state_machine.states.DashboardDisplayed;
import com.lorrero.otc.gui.state_machine.states.StageDisplayed;
import com.lorrero.otc.infra.data_model.Conversation;
import com.lorrero.otc.infra.data_model.Document;
import com.lorrero.otc.utils.ssl.ServerCertificateTest;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/** Documents and presentation in a meeting conversation. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the pages, their annotations and the shared screen are drawn
public class PresentationTest {

    /**
     * Signs in through the server's HTTPS address, its certificate accepted (the pages and shared
     * screens come from that server), up to the dashboard showing the meeting.
     */
    public static void signIn(String meetingId) throws Exception {
        // signInUntilThePrompt stops at the certificate dialog, and accepting it lets the sign-in
        // continue.
        AlertDialog prompt = ServerCertificateTest.signInUntilThePrompt();
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The wait covers the meeting's wall item as well as the dashboard, because join looks
        // that item up.
        TestHost.runUntil(() -> TestHost.state() instanceof DashboardDisplayed
                && OtcApplication.getMeetingMgr().findMeetingWallItemById(meetingId) != null);
    }

    /** Joins the meeting from its stage: its conversation. */
    public static Conversation join(String meetingId) {
        MainActivity activity = OtcApplication.getOnScreenDisplayStateContext().getActivity();
        activity.onWallEntrySelected(OtcApplication.getMeetingMgr().findMeetingWallItemById(meetingId), 0);
        // The stage's buttons appear after the state switch, hence both conditions.
        TestHost.runUntil(() -> TestHost.state() instanceof StageDisplayed && activity.findViewById(R.id.stage_meeting_buttons) != null);
        activity.findViewById(R.id.stage_meeting_buttons).findViewById(R.id.imageShare).performClick();
        // Matching the call ID against the meeting id keeps a conversation shown earlier from
        // satisfying the wait.
        TestHost.runUntil(() -> TestHost.state() instanceof ConversationDisplayed
                && ((ConversationDisplayed) TestHost.state()).getConversation().getCallIds().getCallID().equals(meetingId));
        return ((ConversationDisplayed) TestHost.state()).getConversation();
    }

    private static String peer(String... words) {
        return Peer.act(Arrays.asList(words));
    }

    /** The meeting of the server's state. */
    private static JSONObject meeting(String id) {
        // Linear search over the server's meetings by id, re-reading the list on each pass; it
        // returns null when no meeting has that id.
        for (int i = 0; i < Server.get().meetings().length(); i++) {
            if (Server.get().meetings().optJSONObject(i).optString("id").equals(id)) {
                return Server.get().meetings().optJSONObject(i);
            }
        }
        return null;
    }

    private static Conversation conference() {
        return ((ConversationDisplayed) TestHost.state()).getConversation();
    }

    /** Claire, a leader of m1, joins it and opens the list of its documents. */
    private static MainActivity showDocuments() throws Exception {
        signIn("m1");
        join("m1");
        // The share pane is opened only after the model holds the meeting's two documents, so the
        // list rows exist.
        TestHost.runUntil(() -> conference().getPresentation().getDocuments().size() == 2);
        MainActivity activity = OtcApplication.getOnScreenDisplayStateContext().getActivity();
        activity.findViewById(R.id.btnShare).performClick();
        // Idling the main looper runs the click's posted work, so the pane is laid out before the
        // caller uses it.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static int pixel(Document document, int x, int y) {
        Bitmap page = document.getCurrentPageImg();
        // A page that is not yet decoded reads as 0, which matches none of the opaque colors the
        // equality waits look for, so those waits keep polling.
        return page == null ? 0 : page.getPixel(x, y);
    }

    @Test
    public void aPeersPresentationShowsItsPagesAndAnnotations() throws Exception {
        signIn("m1");
        peer("ann", "present", "m1", "d1");
        Conversation conference = join("m1");
        // page 1: the slide's first line of text runs to x=270
        TestHost.runUntil(() -> conference.getPresentation().getCurrentDoc() != null
                && pixel(conference.getPresentation().getCurrentDoc(), 255, 137) == 0xFFCDCDD7);

        peer("ann", "page", "2");
        // The Document is kept from page 1, and the page change shows on that same object, whose
        // current page image is replaced.
        Document shown = conference.getPresentation().getCurrentDoc();
        TestHost.runUntil(() -> pixel(shown, 255, 137) == 0xFFFFFFFF); // page 2: the line ends at x=240
        peer("ann", "annotate", "rect", "100", "100", "300", "250", "#ff0000");
        // The point (200, 100) lies on the top edge of the rectangle from (100, 100) to (300,
        // 250), so it reads as the annotation's red drawn into the page bitmap.
        TestHost.runUntil(() -> pixel(shown, 200, 100) == 0xFFFF0000);
        MainActivity activity = OtcApplication.getOnScreenDisplayStateContext().getActivity();
        // The page spinner's selected text shows the peer's page number.
        assertEquals("2", ((TextView) activity.findViewById(R.id.currentPageSpinner).findViewById(android.R.id.text1)).getText().toString());
    }

    @Test
    public void aPeersLaserPointerShowsADotOnThePageUntilItIsPutAway() throws Exception {
        signIn("m1");
        peer("ann", "present", "m1", "d1");
        Conversation conference = join("m1");
        // Waiting for white at the point first proves that the later change comes from the laser
        // and not from the page.
        TestHost.runUntil(() -> pixel(conference.getPresentation().getCurrentDoc(), 330, 300) == 0xFFFFFFFF);
        Document shown = conference.getPresentation().getCurrentDoc();
        peer("ann", "laser", "330", "300");
        TestHost.runUntil(() -> pixel(shown, 330, 300) != 0xFFFFFFFF);
        // Green must exceed red by more than 80, and the pixel's hex value is the failure message.
        assertTrue(Integer.toHexString(pixel(shown, 330, 300)), Color.green(pixel(shown, 330, 300)) > Color.red(pixel(shown, 330, 300)) + 80);
        peer("ann", "laser", "off");
        TestHost.runUntil(() -> pixel(shown, 330, 300) == 0xFFFFFFFF);
    }

    @Test
    public void aPinchZoomsIntoThePeersSharedScreen() throws Exception {
        signIn("m1");
        peer("ann", "share", "m1");
        join("m1");
        AppSharingView board = (AppSharingView) OtcApplication.getOnScreenDisplayStateContext().getActivity().findViewById(R.id.appSharingBoardView);
        // A displayed area 640 wide shows the whole desktop, so a pinch that zooms in narrows it.
        TestHost.runUntil(() -> board.getDisplayedBitmapArea().width() == 640); // the whole desktop
        Driver.pinch(board);
        TestHost.runUntil(() -> board.getDisplayedBitmapArea().width() < 640);
    }

    /** Ann presents d1 in m1, the user joins, and a touch on the page shows the toolbar, where the tool of that row is picked. The page. */
    private static View pickTool(int row) throws Exception {
        signIn("m1");
        peer("ann", "present", "m1", "d1");
        Conversation conference = join("m1");
        TestHost.runUntil(() -> conference.getPresentation().getCurrentDoc() != null
                && conference.getPresentation().getCurrentDoc().getCurrentPageImg() != null);
        MainActivity activity = OtcApplication.getOnScreenDisplayStateContext().getActivity();
        View page = activity.findViewById(R.id.sharedDocView);
        // A drag from a point to itself acts as a tap.
        Driver.drag(page, 10, 10, 10, 10); // a touch shows the toolbar
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.annotationToolView).performClick();
        ListView tools = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // The tool chooser is the latest alert dialog, and getChildAt(row) needs that row to be
        // laid out.
        tools.performItemClick(tools.getChildAt(row), row, row);
        ShadowLooper.idleMainLooper();
        return page;
    }

    @Test
    public void aRectangleDrawnOnThePageReachesTheOthers() throws Exception {
        View page = pickTool(3); // Rectangle
        Driver.drag(page, 200, 150, 500, 400);
        // The test waits for the server to report a rect annotation, then checks its whole form: a
        // number, the kind, two corner points and a lowercase hex color.
        TestHost.runUntil(() -> peer("ann", "annotations").contains(" rect "));
        assertTrue(peer("ann", "annotations").matches("\\d+ rect \\[\\[\\d+,\\d+\\],\\[\\d+,\\d+\\]\\] #[0-9a-f]{6}"));
    }

    @Test
    public void aSecondFingerDownWhileTheLaserPointsHidesItFromTheOthers() throws Exception {
        // Committed before pickTool builds the toolbar, so the laser-pointer row and its behavior
        // are on.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_enable_laserpointer", true).commit();
        View page = pickTool(6); // Laser pointer
        Driver.pinch(page); // the first finger shows the laser, the second one makes it a pinch
        TestHost.runUntil(() -> {
            // WIRE collects the scripts sent to the middleware page. Once they are joined, the
            // last hideLaser must come after the last showLaser, so the laser ends hidden.
            String wire = String.join("\n", MiddlewarePage.WIRE);
            return wire.contains("presentationManager.showLaser(")
                    && wire.lastIndexOf("presentationManager.hideLaser(") > wire.lastIndexOf("presentationManager.showLaser(");
        });
    }

    @Test
    public void aFileChosenOnTheDeviceIsUploadedToTheMeeting() throws Exception {
        MainActivity activity = showDocuments();
        activity.findViewById(R.id.documentAddButton).performClick();

        IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        // DeviceFiles.answer builds the chooser's result, and receiveResult delivers it to the
        // activity as if the picker had returned OK.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, DeviceFiles.answer(activity, chooser.intent));
        ListView choices = ShadowAlertDialog.getLatestAlertDialog().getListView();
        choices.performItemClick(choices.getChildAt(0), 0, 0); // Present
        // The upload appends a third document to m1 on the server, which is read at index 2 before
        // the test waits for the app's model to catch up.
        TestHost.runUntil(() -> meeting("m1").optJSONArray("documents").length() == 3);
        JSONObject uploaded = meeting("m1").getJSONArray("documents").getJSONObject(2);
        assertEquals("Agenda.pdf", uploaded.getString("name"));
        assertFalse(uploaded.getBoolean("downloadable"));
        TestHost.runUntil(() -> conference().getPresentation().getDocuments().size() == 3);
    }

    @Test
    public void aDocumentSelectedInTheListIsDownloadedToTheDevice() throws Exception {
        MainActivity activity = showDocuments();
        ListView documents = (ListView) activity.findViewById(R.id.documentListView);
        // The long-click listener is called directly on the first row, which selects it and shows
        // the download action.
        documents.getOnItemLongClickListener().onItemLongClick(documents, documents.getChildAt(0), 0, 0); // Sales Q3.pdf
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.document_action_download).performClick();
        // The positive button confirms the download.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Sales Q3.pdf");
        byte[] original;
        try (InputStream in = getClass().getResourceAsStream("/documents/sales-q3.pdf")) {
            original = in.readAllBytes();
        }
        // The download runs in the background, so the test waits on the file's length first and
        // then compares its bytes with the resource.
        TestHost.runUntil(() -> file.length() == original.length);
        assertTrue(Arrays.equals(original, Files.readAllBytes(file.toPath())));
    }

    @Test
    public void theLeaderPresentsADocumentOfTheListAndStopsIt() throws Exception {
        MainActivity activity = showDocuments();
        Conversation conference = conference();
        ListView documents = (ListView) activity.findViewById(R.id.documentListView);
        // Presses the play button of the second row, after which the server records d2 and the
        // signed-in leader as the presenter.
        documents.getChildAt(1).findViewById(R.id.document_play).performClick(); // Price list.xlsx
        TestHost.runUntil(() -> conference.getMediaStatus().isPresentation() && conference.getPresentation().getCurrentDoc() != null);
        assertEquals("d2", meeting("m1").getJSONObject("presentation").getString("document"));
        assertEquals("claire.martin@example.org", meeting("m1").getJSONObject("presentation").getString("presenter"));

        activity.findViewById(R.id.stopSharingView).performClick();
        TestHost.runUntil(() -> !conference.getMediaStatus().isPresentation());
        // Stopping removes the presentation key from the server's meeting.
        assertFalse(meeting("m1").has("presentation"));
    }

    /** The windows shown on that screen. */
    private static List<View> windows(int screen) {
        // Only shown windows attached to the display with that id count.
        return WindowManagerGlobal.getInstance().getWindowViews().stream()
                .filter(w -> w.isShown() && w.getDisplay().getDisplayId() == screen).collect(Collectors.toList());
    }

    @Test
    public void anUpwardSwipeShowsThePageOnTheExternalScreenWhichConfidentialModeCoversOnceItIsHidden() throws Exception {
        int screen = ShadowDisplayManager.addDisplay("w1920dp-h1080dp", Display.TYPE_EXTERNAL);
        DisplayManager displays = (DisplayManager) RuntimeEnvironment.getApplication().getSystemService(Context.DISPLAY_SERVICE);
        // FLAG_PRESENTATION lets the app use the added external display for presentation.
        shadowOf(displays.getDisplay(screen)).setFlags(Display.FLAG_PRESENTATION);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_presentation_external_screen_enabled", true).commit(); // confidential mode on by default
        signIn("m1");
        peer("ann", "present", "m1", "d1");
        Conversation conference = join("m1");
        TestHost.runUntil(() -> conference.getPresentation().getCurrentDoc() != null
                && conference.getPresentation().getCurrentDoc().getCurrentPageImg() != null);
        View page = OtcApplication.getOnScreenDisplayStateContext().getActivity().findViewById(R.id.sharedDocView);
        // Before any swipe, the external screen holds one window, the confidential one.
        assertEquals(1, windows(screen).size());
        View confidential = windows(screen).get(0); // the confidential screen, no page
        assertNull(confidential.findViewById(R.id.sharedDocView));

        // An upward swipe from y=500 to y=20 on the page puts the page on the external screen as a
        // second window.
        Driver.drag(page, 300, 500, 300, 20);
        ShadowLooper.idleMainLooper();
        List<View> shown = windows(screen);
        assertEquals(2, shown.size());
        ImageView external = shown.get(1).findViewById(R.id.sharedDocView);
        // The external view draws the current page image of the conversation's document.
        assertEquals(conference.getPresentation().getCurrentDoc().getCurrentPageImg(), ((BitmapDrawable) external.getDrawable()).getBitmap());
        // its toolbar, shown by a touch, hides after 5 s there too, where the view has no Activity
        ConversationSharingView onScreen = shown.get(1).findViewById(R.id.conversation_sharing_view);
        // Starts the toolbar's hide timer as a touch would.
        onScreen.scheduleToolbarAnimation();
        Thread.sleep(5200); // the hide timer is a java.util.Timer: real time
        // After the sleep, idling the main looper runs any pending main-thread work before the
        // visibility is read.
        ShadowLooper.idleMainLooper();
        assertEquals(View.INVISIBLE, onScreen.findViewById(R.id.sharedDocTools).getVisibility());

        // The downward swipe takes the page window off the external screen and leaves only the
        // confidential one.
        Driver.drag(page, 300, 20, 300, 500);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList(confidential), windows(screen));
    }
}
