package com.lorrero.otc.gui.conversation.app_desk_sharing;

import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;

import com.lorrero.host.Peer;
import com.lorrero.otc.R;
import com.lorrero.otc.TestHost;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.gui.conversation.data_sharing.PresentationTest;
import com.lorrero.otc.infra.data_model.Conversation;

import java.io.InputStream;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** A peer's shared screen in a meeting conversation. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the pages, their annotations and the shared screen are drawn
public class AppSharingTest {

    private static final Logger RFB_LOG = Logger.getLogger("com.lorrero.rfb");

    @BeforeClass
    public static void quietViewer() {
        RFB_LOG.setLevel(Level.OFF); // its log of each read slows the viewer down
    }

    /** The pixel of the board at (x, y), as its window shows it. */
    private static int shown(View board, int x, int y) {
        Bitmap screen = Bitmap.createBitmap(board.getWidth(), board.getHeight(), Bitmap.Config.ARGB_8888);
        board.draw(new Canvas(screen));
        return screen.getPixel(x, y);
    }

    @Test
    public void aPeersSharedScreenIsShownThenClosedWhenTheSharingStops() throws Exception {
        Bitmap desktop;
        try (InputStream in = AppSharingTest.class.getResourceAsStream("/desktop.png")) {
            desktop = BitmapFactory.decodeStream(in);
        }
        PresentationTest.signIn("m1");
        Peer.act(Arrays.asList("ann", "share", "m1"));
        Conversation conference = PresentationTest.join("m1");
        View board = OtcApplication.getOnScreenDisplayStateContext().getActivity().findViewById(R.id.appSharingBoardView);
        // the desktop fills the board's width: its red bar at (262, 250) shows at 262 and 250 times width / 640
        TestHost.runUntil(() -> board.getWidth() > 0 && shown(board, 262 * board.getWidth() / 640, 250 * board.getWidth() / 640)
                == desktop.getPixel(262, 250));

        Peer.act(Arrays.asList("ann", "unshare"));
        View viewer = OtcApplication.getOnScreenDisplayStateContext().getActivity().findViewById(R.id.conversation_app_sharing_view);
        TestHost.runUntil(() -> viewer.getVisibility() == View.GONE);
        assertFalse(conference.getMediaStatus().isAppSharing());
        assertFalse(conference.getAppSharing().isViewerStarted());
    }
}
