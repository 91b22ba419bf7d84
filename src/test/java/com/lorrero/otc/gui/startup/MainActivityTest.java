/*
 * Checks MainActivity under Robolectric on a 1280 by 800 landscape screen. The connection screen's
 * fields must be visible at start. A rotation to portrait and back must rebuild the activity each
 * time, while the one application-wide display state context follows each new instance and swaps
 * its pane handler to suit the orientation.
 */
package com.lorrero.otc.gui.startup;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lorrero.otc.R;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.gui.animation.ThreePanesDisplayHandler;
import com.lorrero.otc.gui.animation.ViewFlipperDisplayHandler;
import com.lorrero.otc.gui.state_machine.OnScreenDisplayStateContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class MainActivityTest {

    @Test
    public void startsOnTheConnectionScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // Each view must be shown, not merely present: isShown also requires every ancestor to be
        // visible, so a field inside a hidden pane fails here.
        for (int id : new int[] { R.id.private_server_uri, R.id.public_server_uri, R.id.otc_login, R.id.otc_password,
            R.id.remember_password, R.id.connect_button, R.id.qr_code_button }) {
            assertTrue(activity.findViewById(id).isShown());
        }
    }

    @Test
    public void rotatingRebindsThePanes() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Read once before any rotation, because the same application-wide object is expected to
        // be repointed at each recreated activity; it outlives the activity it describes.
        OnScreenDisplayStateContext context = OtcApplication.getOnScreenDisplayStateContext();
        MainActivity landscape = controller.get();
        assertTrue(context.getDisplayHandler() instanceof ThreePanesDisplayHandler);

        // The leading plus adds the qualifier to those already set, so only the orientation
        // changes. configurationChange then tears down and recreates the activity, which is why
        // the instances are compared just below.
        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange().visible();
        ShadowLooper.idleMainLooper();
        MainActivity portrait = controller.get();
        assertNotSame(landscape, portrait);
        assertSame(portrait, context.getActivity());
        assertTrue(context.isPortraitMode());
        // Portrait swaps in the view-flipper handler, and the return to landscape below restores
        // the three-pane one.
        assertTrue(context.getDisplayHandler() instanceof ViewFlipperDisplayHandler);
        assertTrue(portrait.findViewById(R.id.otc_login).isShown());

        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange().visible();
        ShadowLooper.idleMainLooper();
        assertSame(controller.get(), context.getActivity());
        assertTrue(context.getDisplayHandler() instanceof ThreePanesDisplayHandler);
        assertTrue(controller.get().findViewById(R.id.otc_login).isShown());
    }
}
