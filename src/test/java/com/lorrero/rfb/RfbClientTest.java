/*
 * Tests RfbClient against an RfbDesktop served on this machine, which each test opens with a
 * picture and a pixel size. A Screen connects, runs the handshake and the message loop on its own
 * thread, takes the server's pixel format through its RfbOptions setters, turns pixel bytes into
 * 0xAARRGGBB values, and wakes await on each drawArea. The tests compare the drawn pixels with the
 * picture, check that closing either end ends the loop and calls onClose, and check that a path
 * with no session fails the handshake. The desktop field is shared by open and the @After method,
 * so each test opens its desktop through open().
 */
package com.lorrero.rfb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lorrero.host.RfbDesktop;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the shared screen viewer rests on (the job itself: AppSharingTest): RfbClient against the desktop
 * stand-in, drawing into a display that keeps its pixels.
 */
public class RfbClientTest {

    /**
     * Held in a static field because java.util.logging keeps loggers only weakly, so a logger
     * nothing refers to could be collected and lose the level set below.
     */
    private static final Logger RFB_LOG = Logger.getLogger("com.lorrero.rfb");

    private RfbDesktop desktop;

    @BeforeClass
    public static void trustTheDesktop() throws Exception {
        // Turns off everything logged under the com.lorrero.rfb name while these tests run.
        RFB_LOG.setLevel(Level.OFF);
        // The viewer's TLS socket comes from the default factory, which the app sets to its trust.
        HttpsURLConnection.setDefaultSSLSocketFactory(RfbDesktop.clientSocketFactory());
    }

    @After
    public void stopTheDesktop() throws Exception {
        // Runs after every test, including one that fails or times out, so the last desktop opened
        // does not stay open.
        desktop.stop();
    }

    /**
     * Replaces desktop and returns what open() gives, which the tests use as the port to connect
     * to.
     */
    private int open(int bitsPerPixel, int width, int height, int[] picture) throws Exception {
        desktop = new RfbDesktop(0, "/share/1", bitsPerPixel, width, height, picture);
        return desktop.open();
    }

    /** 40x20 with a plain block, runs, stripes and noise; colours whose channels are 0 or 255. */
    private static int[] eightColours() {
        int[] picture = new int[40 * 20];
        for (int y = 0; y < 20; y++) {
            for (int x = 0; x < 40; x++) {
                // The left block is colour 1 above row 10 and colour 6 below it, the middle has
                // runs, and the right is noise. For example, x=16, y=0 gives (5+0)%8=5, which is
                // red plus blue, and x=32, y=1 gives 163%8=3, which is green plus blue.
                int k = x < 16 ? (y < 10 ? 1 : 6) : x < 32 ? (x / 3 + y / 5) % 8 : (x * 5 + y * 3) % 8;
                // Bits 4, 2 and 1 of k switch red, green and blue fully on. A channel of 0 or its
                // max scales back exactly in getPixelColor at any depth, e.g. 7*255/7=255.
                picture[y * 40 + x] = 0xFF000000 | ((k & 4) != 0 ? 0xFF0000 : 0) | ((k & 2) != 0 ? 0xFF00 : 0)
                        | ((k & 1) != 0 ? 0xFF : 0);
            }
        }
        return picture;
    }

    @Test(timeout = 30000)
    public void eachEncodingShowsThePictureAtEachPixelSize() throws Exception {
        int[] picture = eightColours();
        // Each pair is bits per pixel and the one encoding the Screen offers. In RFB's numbering 0
        // is Raw, 2 RRE, 5 Hextile and 7 Tight.
        int[][] cases = { { 8, 0 }, { 8, 2 }, { 8, 5 }, { 16, 0 }, { 16, 2 }, { 16, 5 }, { 16, 7 }, { 32, 0 },
                { 32, 2 }, { 32, 5 }, { 32, 7 } };
        for (int[] c : cases) {
            int port = open(c[0], 40, 20, picture);
            Screen screen = new Screen(c[1]);
            RfbClient client = screen.watch(port, "/share/1");
            screen.await(40, 20, picture);
            // Closes the client and stops the desktop before the next round, because open replaces
            // the desktop and the @After method stops only the last one.
            client.close();
            desktop.stop();
        }
    }

    @Test(timeout = 30000)
    public void closingEitherEndEndsTheSession() throws Exception {
        int port = open(32, 40, 20, eightColours());
        Screen leaving = new Screen(0);
        RfbClient client = leaving.watch(port, "/share/1");
        Screen staying = new Screen(0);
        staying.watch(port, "/share/1");
        // Both screens must have drawn the picture first, so the closed counts below come from the
        // closing and not from a failed connection.
        leaving.await(40, 20, eightColours());
        staying.await(40, 20, eightColours());

        // The viewer leaves, then the sharer stops.
        client.close();
        leaving.thread.join(10000);
        assertFalse(leaving.thread.isAlive());
        assertTrue(leaving.closed > 0);
        // Closing one client leaves the other viewer's session running.
        assertEquals(0, staying.closed);
        desktop.stop();
        staying.thread.join(10000);
        assertFalse(staying.thread.isAlive());
        assertTrue(staying.closed > 0);
    }

    @Test(timeout = 30000)
    public void aViewerOfAnotherSessionIsRefused() throws Exception {
        int port = open(32, 40, 20, eightColours());
        Screen screen = new Screen(0);
        // The handshake runs on the test thread, so its exception reaches the catch below.
        RfbClient client = new RfbClient("127.0.0.1", port, "/share/2", screen, screen, "");
        try {
            client.init();
            fail("handshake accepted");
        } catch (Exception e) {
            assertEquals("No sharing session at /share/2", e.getMessage());
        }
        client.close();
    }

    /** The smallest viewer and display: keeps the pixels it is given, as the app's BitMapImpl. */
    static class Screen implements RfbViewer, RfbDisplay, RfbOptions, RfbCloseListener, PixelBitMap {
        /**
         * Returned by getEncodings, so the server may use only these.
         */
        final int[] encodings;
        /**
         * Set by RfbClient through the setters, from the format the server announces, and read by
         * getPixelColor.
         */
        int width, height, bitsPerPixel, depth, redMax, greenMax, blueMax, redShift, greenShift, blueShift;
        boolean bigEndian, trueColour;
        /**
         * Starts empty, so await keeps waiting until resize gives it the frame size.
         */
        int[] pixels = new int[0];
        /**
         * Counted in onClose and read by the test after join.
         */
        volatile int closed;
        Thread thread;

        Screen(int... encodings) {
            this.encodings = encodings;
        }

        /** As AppSharingViewer: connect, then handshake and message loop on a thread of their own. */
        RfbClient watch(int port, String path) throws Exception {
            RfbClient client = new RfbClient("127.0.0.1", port, path, this, this, "");
            // Errors are printed and the thread ends, and the tests see that through closed,
            // thread.isAlive() and await.
            thread = new Thread(() -> {
                try {
                    client.init();
                    client.processMessages();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            thread.start();
            return client;
        }

        synchronized void await(int w, int h, int[] argb) throws InterruptedException {
            // Gives up after 10 seconds, and each wait(100) also ends early when drawArea calls
            // notifyAll.
            long end = System.currentTimeMillis() + 10000;
            while (!(width == w && height == h && Arrays.equals(pixels, argb))
                    && System.currentTimeMillis() < end) {
                wait(100);
            }
            // Compares the size as "WxH" text so that a wrong size fails with both sizes shown.
            assertEquals(w + "x" + h, width + "x" + height);
            assertArrayEquals(argb, pixels);
        }

        @Override public synchronized void drawArea(int x, int y, int w, int h) { notifyAll(); }
        /**
         * Indexes by the current width and sets alpha to opaque so that values can be compared
         * with the ARGB picture.
         */
        @Override public void setPixel(int x, int y, int colour) { pixels[y * width + x] = 0xFF000000 | colour; }
        @Override public void fillRectangle(int colour, int x, int y, int w, int h) {
            for (int j = y; j < y + h; j++) {
                for (int i = x; i < x + w; i++) {
                    setPixel(i, j, colour);
                }
            }
        }
        /** Pixel bytes, low byte first as RfbClient asks, to 0xRRGGBB by the server's format. */
        @Override public int getPixelColor(byte[] bytes) {
            int v = 0;
            for (int b = 0; b < bytes.length; b++) {
                // Byte b adds bits 8*b up, so with 16 bits the bytes 0x00,0xF8 give v=0xF800.
                v |= (bytes[b] & 0xFF) << 8 * b;
            }
            // Each channel is masked at its shift and scaled to 0..255. With red max 31 at shift
            // 11, v=0xF800 gives 31*255/31=255 red and 0 green at shift 5 with max 63, so
            // 0xFF0000.
            return ((v >> redShift) & redMax) * 255 / redMax << 16 | ((v >> greenShift) & greenMax) * 255 / greenMax << 8
                    | ((v >> blueShift) & blueMax) * 255 / blueMax;
        }
        @Override public void updateFrameBufferSize(int w, int h) { resize(w, h); }
        /**
         * Allocates a fresh all-zero array, so each new size must be drawn again before await
         * matches.
         */
        @Override public synchronized void resize(int w, int h) { width = w; height = h; pixels = new int[w * h]; }
        @Override public void onClose() { closed++; }
        @Override public int[] getEncodings() { return encodings; }
        @Override public RfbDisplay getBoard() { return this; }
        @Override public RfbOptions getOptions() { return this; }
        @Override public PixelBitMap getBitMap() { return this; }
        @Override public int getWidth() { return width; }
        @Override public void setWidth(int w) { width = w; }
        @Override public int getHeight() { return height; }
        @Override public void setHeight(int h) { height = h; }
        @Override public int getBitsPerPixel() { return bitsPerPixel; }
        @Override public void setBitsPerPixel(int bits) { bitsPerPixel = bits; }
        @Override public int getBytesPerPixel() { return bitsPerPixel / 8; }
        @Override public int getDepth() { return depth; }
        @Override public void setDepth(int d) { depth = d; }
        @Override public boolean isBigEndian() { return bigEndian; }
        @Override public void setBigEndian(boolean b) { bigEndian = b; }
        @Override public boolean isTrueColour() { return trueColour; }
        @Override public void setTrueColour(boolean t) { trueColour = t; }
        @Override public int getRedMax() { return redMax; }
        @Override public void setRedMax(int m) { redMax = m; }
        @Override public int getGreenMax() { return greenMax; }
        @Override public void setGreenMax(int m) { greenMax = m; }
        @Override public int getBlueMax() { return blueMax; }
        @Override public void setBlueMax(int m) { blueMax = m; }
        @Override public int getRedShift() { return redShift; }
        @Override public void setRedShift(int s) { redShift = s; }
        @Override public int getGreenShift() { return greenShift; }
        @Override public void setGreenShift(int s) { greenShift = s; }
        @Override public int getBlueShift() { return blueShift; }
        @Override public void setBlueShift(int s) { blueShift = s; }
        @Override public int getRGB(int value) { return value & 0xFFFFFF; }
        @Override public void handleUpdatedPixels(int x, int y, int w, int h) { }
        @Override public void copyArea(int x, int y, int w, int h, int dx, int dy) { }
        @Override public void drawImage(int x, int y, int w, int h, byte[] jpeg) { }
        @Override public void handleCursorShapeUpdate(int x, int y, int w, int h, int[] cursor) { }
        @Override public void softCursorMove(int x, int y) { }
        @Override public void beep() { }
        /**
         * Being view-only, the Screen sends no input, and the cursor is ignored as well.
         */
        @Override public boolean isViewOnly() { return true; }
        @Override public boolean isCursorToBeIgnored() { return true; }
        @Override public void adjustBitsPerPixel(int depth, int bits) { }
        @Override public void moveFocusToDesktop() { }
        @Override public void resizeDesktopFrame(int w, int h) { }
        @Override public void waitIfDeferUpdateRequests() { }
        @Override public boolean checkRecordingStatus() { return false; }
    }
}
