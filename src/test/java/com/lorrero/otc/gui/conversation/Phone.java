package com.lorrero.otc.gui.conversation;

import android.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.lorrero.host.Calls;
import com.lorrero.host.MiddlewarePage;
import com.lorrero.host.Peer;
import com.lorrero.host.Server;
import com.lorrero.otc.R;
import com.lorrero.otc.TestHost;
import com.lorrero.otc.gui.dialer.OutgoingCallDialpadFragment;
import com.lorrero.otc.gui.startup.MainActivity;
import com.lorrero.otc.gui.state_machine.states.ConversationDisplayed;
import com.lorrero.otc.infra.data_model.Conversation;

import java.util.Arrays;
import java.util.List;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/** The calls of the tests: the tablet user's screens and the peers' phones. */
public final class Phone {

    private static final String REGISTERED =
            "window.OTCGap.getRoot().nativeInterface.dispatch('onNativeInterface_SIPRegisterChange',[\"connect\",\"success\"]);";

    private Phone() {
    }

    /** Signs in up to the soft phone's registration, which the middleware hears. */
    public static MainActivity signInWithVoip() {
        MainActivity activity = TestHost.signIn();
        TestHost.runUntil(() -> MiddlewarePage.WIRE.contains(REGISTERED));
        return activity;
    }

    /** Opens the dialpad from the action bar and presses the digits; returns the dialpad. */
    public static View dialpad(MainActivity activity, String digits) {
        Shadows.shadowOf(activity).clickMenuItem(R.id.action_dialer);
        ShadowLooper.idleMainLooper();
        View dialpad = dialog(activity, OutgoingCallDialpadFragment.class);
        int[] buttons = { R.id.dialbutton0, R.id.dialbutton1, R.id.dialbutton2, R.id.dialbutton3, R.id.dialbutton4, R.id.dialbutton5,
                R.id.dialbutton6, R.id.dialbutton7, R.id.dialbutton8, R.id.dialbutton9 };
        for (char digit : digits.toCharArray()) {
            dialpad.findViewById(buttons[digit - '0']).performClick();
        }
        return dialpad;
    }

    /** Dials the number and calls it, up to the screen of the call. */
    public static void call(MainActivity activity, String digits) {
        dialpad(activity, digits).findViewById(R.id.audioCallButton).performClick();
        TestHost.runUntil(() -> TestHost.state() instanceof ConversationDisplayed);
    }

    /** The view of a dialog fragment shown by its class's tag. */
    public static View dialog(MainActivity activity, Class<? extends DialogFragment> fragment) {
        return ((DialogFragment) activity.getFragmentManager().findFragmentByTag(fragment.toString())).getView();
    }

    /** A peer acts: ACCOUNT ACTION ARGS... */
    public static String peer(String... words) {
        return Peer.act(Arrays.asList(words));
    }

    /** The first call of the account that has not ended, once there is one. */
    public static Calls.Call callOf(String login) {
        TestHost.runUntil(() -> !Server.get().calls.of(login).isEmpty());
        return Server.get().calls.of(login).get(0);
    }

    /** The conversation on the screen. */
    public static Conversation shown() {
        return ((ConversationDisplayed) TestHost.state()).getConversation();
    }

    /** Runs until the screen shows the call in that state (the state's text). */
    public static void waitForState(MainActivity activity, String text) {
        TestHost.runUntil(() -> text.equals(state(activity)));
    }

    public static String state(MainActivity activity) {
        TextView state = (TextView) view(activity, R.id.onGoingCallState);
        return state != null ? state.getText().toString() : null;
    }

    /** Clicks a button of the screen and lets the app work. */
    public static void click(MainActivity activity, int id) {
        View button = view(activity, id);
        if (button == null) {
            throw new AssertionError(activity.getResources().getResourceEntryName(id) + " is not shown");
        }
        button.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The shown view with that id, or null (the screen holds hidden ones of former conversations). */
    public static View view(MainActivity activity, int id) {
        return find(activity.getWindow().getDecorView(), id);
    }

    /** The shown window that holds a call's toast, over the activity, or null. */
    public static View callToast() {
        for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (window.isShown() && window.findViewById(R.id.answer) != null) {
                return window;
            }
        }
        return null;
    }

    private static View find(View view, int id) {
        if (!view.isShown()) {
            return null;
        }
        if (view.getId() == id) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The names of the conversation's participants. */
    public static List<String> names(Conversation conversation) {
        return conversation.getContacts().stream().map(contact -> contact.getDisplayName()).toList();
    }
}
