/*
 * Drives the signed-in app under Robolectric on a large landscape tablet configuration and checks
 * instant messaging end to end against a scripted peer. Each test acts on views by id and then
 * waits with TestHost.runUntil, because sends, replies and state changes land asynchronously.
 * Peers are driven through Peer.act with word lists, and the strings they return
 * (acknowledgements, inbox dumps) are asserted exactly. The view helpers at the end walk the view
 * tree depth first and keep only shown TextViews with a given id, so message texts come back in
 * screen order.
 */
package com.lorrero.otc.gui.conversation.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Fragment;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.SearchView;
import android.widget.TextView;

import com.lorrero.host.FileServer;
import com.lorrero.host.Peer;
import com.lorrero.otc.R;
import com.lorrero.otc.TestHost;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.gui.conversation.ConversationFragment;
import com.lorrero.otc.gui.conversation.im.emoticon.EmoticonFragment;
import com.lorrero.otc.gui.favourites.FavouritesTest;
import com.lorrero.otc.gui.startup.MainActivity;
import com.lorrero.otc.gui.state_machine.states.ConversationDisplayed;
import com.lorrero.otc.gui.state_machine.states.StageDisplayed;
import com.lorrero.otc.infra.data_model.Conversation;
import com.lorrero.otc.infra.data_model.IMWallItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/**
 * An IM conversation started with a contact, messages sent and received with their
 * emoticons, the peer's typing, the IM history log of a closed conversation, copied to the clipboard.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
public class InstantMessagesTest {

    @Test
    public void aTypedMessageReachesThePeerWhoseAnswerShowsWithItsEmoticonAndTheClosedConversationIsInTheHistoryLog() {
        MainActivity activity = TestHost.signIn();
        View conversation = openImWithAnn(activity);
        send(conversation, "Hello Ann");
        // The whole inbox is compared, not a suffix, so it must hold exactly this one message; im1
        // is the first IM the peer has received in this test.
        TestHost.runUntil(() -> peer("ann", "inbox").equals("ann's inbox:\n  im1 from claire: Hello Ann"));

        // The reply words "hello" and ":)" arrive as the single message "hello :)", the second
        // entry awaited on the next line.
        assertEquals("ann sends claire an IM (im1)", peer("ann", "im", "claire", "hello", ":)"));
        TestHost.runUntil(() -> messages(conversation).equals(Arrays.asList("Hello Ann", "hello :)")));
        // In "hello :)" offsets 6 to 8 cover ":)", so the span found there is the emoticon image
        // laid over that text; with no span the array is empty and [0] throws, failing the test.
        ImageSpan emoticon = ((Spanned) message(conversation, "hello :)").getText()).getSpans(6, 8, ImageSpan.class)[0];
        // The shadow records the resource id a drawable was built from, which identifies the image
        // without comparing bitmaps.
        assertEquals(R.drawable.emo_happy, Shadows.shadowOf(emoticon.getDrawable()).getCreatedFromResId());

        conversation.findViewById(R.id.btnCloseIM).performClick();
        // The history's IM list must reach a size of 4 before the log is opened, so the closed
        // conversation is stored first.
        TestHost.runUntil(() -> OtcApplication.getHistoryMgr().getAllIMList().size() == 4);
        HistoryLogListFragment history = openNewestLogWithAnn(activity);
        TestHost.runUntil(() -> messages(history.getView()).equals(Arrays.asList("Hello Ann", "hello :)")));
        activity.findViewById(R.id.btnCopyImClipboard).performClick();
        String copied = ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
        // Each copied entry is a timestamp of the form dd/dd dd:dd, " - ", the sender's display
        // name, a newline, the text and a blank line; the parenthesis of ":)" is escaped because
        // the pattern is a regex.
        assertTrue(copied, copied.matches("\\d\\d/\\d\\d \\d\\d:\\d\\d - Martin Claire\nHello Ann\n\n\\d\\d/\\d\\d \\d\\d:\\d\\d - Lee Ann\nhello :\\)\n\n"));
    }

    @Test
    public void anEmoticonPickedIsAddedToTheMessageAsAnImageAndSentAsItsText() {
        MainActivity activity = TestHost.signIn();
        View conversation = openImWithAnn(activity);
        TextView input = conversation.findViewById(R.id.editTextIM);
        // The text is set before the emoticon is picked, so the emoticon is appended after "Hi".
        input.setText("Hi");
        conversation.findViewById(R.id.btnEmoticons).performClick();
        // The picker is a dialog fragment shown asynchronously, so both the fragment and its
        // dialog must exist before the grid is read.
        TestHost.runUntil(() -> emoticons(activity) != null && emoticons(activity).getDialog().isShowing());
        GridView grid = emoticons(activity).getDialog().findViewById(R.id.emoticonGridView);
        grid.performItemClick(null, 15, 0); // emo_wink
        // Picking removes the picker fragment, and waiting for that makes sure the input has been
        // updated.
        TestHost.runUntil(() -> emoticons(activity) == null);

        // The pattern accepts ";)" or ";-)", each with a space before and after, so either text
        // form of the wink passes.
        assertTrue(input.getText().toString(), input.getText().toString().matches("Hi ;-?\\) "));
        // Offset 3 is the first character of the emoticon text after "Hi ", where its image span
        // starts.
        ImageSpan emoticon = ((Spanned) input.getText()).getSpans(3, 4, ImageSpan.class)[0];
        assertEquals(R.drawable.emo_wink, Shadows.shadowOf(emoticon.getDrawable()).getCreatedFromResId());
        // The exact field text is captured before sending, because the test does not fix which
        // wink form was inserted.
        String text = input.getText().toString();
        conversation.findViewById(R.id.btnSendIM).performClick();
        TestHost.runUntil(() -> peer("ann", "inbox").endsWith("from claire: " + text));
    }

    @Test
    public void eachSidesTypingIsShownToTheOtherAndEndsWithTheMessage() {
        MainActivity activity = TestHost.signIn();
        View conversation = openImWithAnn(activity);
        ((TextView) conversation.findViewById(R.id.editTextIM)).setText("On my way");
        // Only text is set and nothing is sent, so this shows that typing alone reaches the peer
        // as an "is typing" notice.
        TestHost.runUntil(() -> peer("ann", "inbox").endsWith("im1: claire is typing"));
        conversation.findViewById(R.id.btnSendIM).performClick();
        TestHost.runUntil(() -> peer("ann", "inbox").endsWith("im1 from claire: On my way"));

        TextView typing = conversation.findViewById(R.id.isTypingList);
        assertEquals("ann is typing to claire", peer("ann", "typing", "claire"));
        // The indicator shows the peer's display name, not its login.
        TestHost.runUntil(() -> typing.getText().toString().equals("Lee Ann is typing"));
        peer("ann", "typing", "claire", "off");
        // An explicit "off" clears the indicator.
        TestHost.runUntil(() -> typing.getText().toString().isEmpty());
        // Typing starts again and is never switched off; the message that follows must clear the
        // indicator by itself, as checked below.
        peer("ann", "typing", "claire");
        peer("ann", "im", "claire", "Great");
        TestHost.runUntil(() -> messages(conversation).contains("Great") && typing.getText().toString().isEmpty());
    }

    @Test
    public void aNewPeersMessageOpensAConversationThatIsAnsweredAndWhenThePeerClosesItGoesToTheHistory() {
        MainActivity activity = TestHost.signIn();
        assertEquals("bob sends claire an IM (im1)", peer("bob", "im", "claire", "Are", "you", "there?"));
        // The incoming IM from a peer with no open conversation creates a new conversation item on
        // the wall.
        TestHost.runUntil(() -> conversations().size() == 1);
        Conversation conversation = conversations().get(0);
        assertEquals("Durand Bob", conversation.getContacts().get(0).getDisplayName());
        assertEquals("Are you there?", conversation.getLastIMItem().getMessage());

        // The row clicked is the conversation's index in the wall manager's list, which assumes
        // the wall list view shows items in that same order.
        int row = OtcApplication.getWallMgr().getAllWallItems().indexOf(conversation);
        ((AbsListView) activity.findViewById(R.id.wall_entry_list)).performItemClick(null, row, row);
        send(conversation(activity), "Yes");
        TestHost.runUntil(() -> peer("bob", "inbox").equals("bob's inbox:\n  im1 from claire: Yes"));

        assertEquals("bob closes im1", peer("bob", "imclose", "claire"));
        // The peer's close must both remove the conversation from the wall and bring the history's
        // IM list to 4.
        TestHost.runUntil(() -> conversations().isEmpty() && OtcApplication.getHistoryMgr().getAllIMList().size() == 4);
        assertTrue(OtcApplication.getHistoryMgr().getAllIMList().stream()
                .anyMatch(item -> item.getContacts().get(0).getDisplayName().equals("Durand Bob")));
    }

    @Test
    public void aMessageToSeveralFavouritesSelectedReachesEachOfThem() {
        MainActivity activity = TestHost.signIn();
        AbsListView favourites = activity.findViewById(R.id.favouritesList);
        // The long press selects row 3 and the plain click then adds row 1, so the IM action
        // applies to two favourites.
        favourites.getOnItemLongClickListener().onItemLongClick(favourites, null, 3, 3);
        favourites.performItemClick(null, 1, 1);
        activity.getWindow().getDecorView().findViewById(R.id.contact_action_im).performClick();
        send(conversation(activity), "Hello both");
        // Both inboxes are checked in one condition, so the wait ends only once each selected peer
        // has the message.
        TestHost.runUntil(() -> peer("ann", "inbox").endsWith("im1 from claire: Hello both")
                && peer("bob", "inbox").endsWith("im1 from claire: Hello both"));
    }

    @Test
    public void aMessageToAPersonOfTheDirectoryWhoIsOfflineSaysSoInTheConversation() {
        MainActivity activity = TestHost.signIn();
        Shadows.shadowOf(activity).clickMenuItem(R.id.action_search);
        TestHost.runUntil(() -> activity.findViewById(R.id.directory_search_view) != null);
        ((SearchView) activity.findViewById(R.id.directory_search_view)).setQuery("david", false);
        AbsListView results = activity.findViewById(R.id.directory_search_list);
        // FavouritesTest.names reads the display names of the rows; the wait needs exactly one
        // result.
        TestHost.runUntil(() -> results.isShown() && FavouritesTest.names(results).equals(Arrays.asList("Moreau David")));
        results.performItemClick(null, 0, 0);
        TestHost.runUntil(() -> TestHost.state() instanceof StageDisplayed);
        activity.findViewById(R.id.imageMessaging).performClick();
        View conversation = conversation(activity);

        send(conversation, "Call me back");
        // The offline notice is a log entry, not a message: the display name, a space, then the
        // is_off_line string.
        TestHost.runUntil(() -> logs(conversation).contains("Moreau David " + activity.getString(R.string.is_off_line)));
    }

    @Test
    public void aMessageToTheUserSignedOutIsKeptAndShownOnTheWallAtTheSignIn() {
        // The app is started without signing in, so the peer's IM is sent while the user is signed
        // out, and its acknowledgement differs from the "(im1)" form.
        MainActivity activity = TestHost.start();
        assertEquals("ann sent claire an instant message", peer("ann", "im", "claire", "Call", "me"));
        TestHost.connect(activity, FileServer.url(), TestHost.LOGIN, TestHost.PASSWORD);
        // The kept message is stored as a history item flagged as missed, and its first history
        // log holds the message text; the cast assumes that item is an IMWallItem.
        TestHost.runUntil(() -> OtcApplication.getHistoryMgr().getAllIMList().stream()
                .anyMatch(item -> item.isMissedCall() && ((IMWallItem) item).getHistoryLogs().get(0).getLog().equals("Call me")));
    }

    // ---------------------------------------------------------------------------------------------

    /** Ann from the favourites, on the stage, then the stage's IM button: the conversation. */
    private static View openImWithAnn(MainActivity activity) {
        ((AbsListView) activity.findViewById(R.id.favouritesList)).performItemClick(null, 3, 3);
        // The IM button belongs to the stage, so the click waits until the stage state is reached.
        TestHost.runUntil(() -> TestHost.state() instanceof StageDisplayed);
        activity.findViewById(R.id.imageMessaging).performClick();
        return conversation(activity);
    }

    /** The conversation shown, once one can write in it. */
    private static View conversation(MainActivity activity) {
        // State, fragment and a shown input are all required, so the view returned is ready for
        // send().
        TestHost.runUntil(() -> TestHost.state() instanceof ConversationDisplayed && conversationFragment(activity) != null
                && conversationFragment(activity).getView().findViewById(R.id.editTextIM).isShown());
        return conversationFragment(activity).getView();
    }

    private static Fragment conversationFragment(Activity activity) {
        // The tag is ConversationFragment.class.toString(), the "class " plus full name form, so
        // only a fragment added under that exact tag is found; null when none is.
        return activity.getFragmentManager().findFragmentByTag(ConversationFragment.class.toString());
    }

    /** Ann from the favourites, her details on the stage, then her newest log: the IM history log. */
    private static HistoryLogListFragment openNewestLogWithAnn(MainActivity activity) {
        ((AbsListView) activity.findViewById(R.id.favouritesList)).performItemClick(null, 3, 3);
        TestHost.runUntil(() -> TestHost.state() instanceof StageDisplayed);
        activity.findViewById(R.id.avatar).performClick();
        // The details list is looked up only once it exists and is shown, since it is created
        // after the avatar click.
        TestHost.runUntil(() -> activity.findViewById(R.id.detail_contact) != null && activity.findViewById(R.id.detail_contact).isShown());
        ((AbsListView) activity.findViewById(R.id.detail_contact)).performItemClick(null, 1, 1);
        // The fragment must be resumed and its copy button shown before the test clicks that
        // button.
        TestHost.runUntil(() -> log(activity) != null && log(activity).isResumed() && activity.findViewById(R.id.btnCopyImClipboard).isShown());
        return log(activity);
    }

    /** The conversations on the wall. */
    private static List<Conversation> conversations() {
        // Wall items keep their order; anything that is not a Conversation is skipped.
        List<Conversation> conversations = new ArrayList<Conversation>();
        for (Object item : OtcApplication.getWallMgr().getAllWallItems()) {
            if (item instanceof Conversation) {
                conversations.add((Conversation) item);
            }
        }
        return conversations;
    }

    private static void send(View conversation, String text) {
        ((TextView) conversation.findViewById(R.id.editTextIM)).setText(text);
        // The text is set first so the send button sends it.
        conversation.findViewById(R.id.btnSendIM).performClick();
    }

    private static String peer(String... words) {
        // The words go to Peer.act as one list, and its textual answer is returned for assertions.
        return Peer.act(Arrays.asList(words));
    }

    private static HistoryLogListFragment log(Activity activity) {
        return (HistoryLogListFragment) activity.getFragmentManager().findFragmentByTag(HistoryLogListFragment.class.toString());
    }

    private static EmoticonFragment emoticons(Activity activity) {
        return (EmoticonFragment) activity.getFragmentManager().findFragmentByTag(EmoticonFragment.class.toString());
    }

    /** The messages the log shows, in order. */
    private static List<String> messages(View root) {
        List<String> texts = new ArrayList<String>();
        // Messages are TextViews with id im; other log entries use id log, which logs() collects.
        collect(root, R.id.im, texts);
        return texts;
    }

    /** The other entries the log shows (not messages), in order. */
    private static List<String> logs(View root) {
        List<String> texts = new ArrayList<String>();
        collect(root, R.id.log, texts);
        return texts;
    }

    private static TextView message(View root, String text) {
        List<TextView> found = new ArrayList<TextView>();
        find(root, R.id.im, found);
        // get() throws NoSuchElementException when no shown message has that text, failing the
        // test.
        return found.stream().filter(view -> view.getText().toString().equals(text)).findFirst().get();
    }

    private static void collect(View view, int id, List<String> texts) {
        List<TextView> found = new ArrayList<TextView>();
        find(view, id, found);
        found.forEach(textView -> texts.add(textView.getText().toString()));
    }

    private static void find(View view, int id, List<TextView> found) {
        // isShown is true only when the view and all its ancestors are visible, so hidden parts of
        // the tree are skipped.
        if (view.getId() == id && view instanceof TextView && view.isShown()) {
            found.add((TextView) view);
        }
        // The instanceof check runs on each pass, so a leaf view ends the loop at once; children
        // are visited in order, giving a pre-order walk.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            find(((ViewGroup) view).getChildAt(i), id, found);
        }
    }
}
