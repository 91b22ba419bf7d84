/*
 * Signs in and checks two dialogs: the About dialog opened from the options menu, with its licence
 * screen and back navigation, and the network information fragment opened by a long press on the
 * Me area. The shared text helper reads a TextView's text by id.
 */
package com.lorrero.otc.gui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.lorrero.otc.R;
import com.lorrero.otc.TestHost;
import com.lorrero.otc.gui.startup.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The About dialog from the menu, and the network information dialog of the Me area. */
@RunWith(RobolectricTestRunner.class)
public class AboutAndNetworkInfoTest {

    private static String text(View parent, int id) {
        // Throws if the id is missing or the view is not a TextView, failing the test.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void theAboutDialogShowsTheReleaseAndTheEula() {
        MainActivity activity = TestHost.signIn();
        shadowOf(activity).clickMenuItem(R.id.action_about);
        Dialog about = ShadowDialog.getLatestDialog();
        assertEquals("Release 1.0", text(about.getWindow().getDecorView(), R.id.about_release));
        // The acceptance part is hidden when About is opened from the menu.
        assertEquals(View.INVISIBLE, about.findViewById(R.id.about_acceptance).getVisibility());

        about.findViewById(R.id.ButtonEula).performClick();
        assertTrue(text(about.getWindow().getDecorView(), R.id.about_second_text).startsWith("End User Licence Agreement"));
        // The first back press leaves the licence screen for the first screen; only the second
        // closes the dialog.
        about.onBackPressed();
        assertEquals(View.VISIBLE, about.findViewById(R.id.firstScreen).getVisibility());
        about.onBackPressed();
        assertFalse(about.isShowing());
    }

    @Test
    public void aLongPressOnTheMeAreaShowsTheNetworkInformation() {
        MainActivity activity = TestHost.signIn();
        activity.findViewById(R.id.meArea).performLongClick();
        // The long press shows the fragment through a transaction that runs on the main looper, so
        // it must be idled before the lookup.
        ShadowLooper.idleMainLooper();
        NetworkInfoFragment info = (NetworkInfoFragment) activity.getFragmentManager().findFragmentByTag(NetworkInfoFragment.class.toString());
        assertEquals(activity.getString(R.string.connection_OK), text(info.getView(), R.id.status_value));
    }
}
