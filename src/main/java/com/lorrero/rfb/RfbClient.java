package com.lorrero.rfb;

import com.lorrero.rfb.encoding.EncodingRegistry;

import java.io.IOException;
import java.net.SocketException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * RFB session manager. Supports interactions between the VNC server and the
 * viewer, which is connected to it. The client shall manage the displayer to
 * ensure consistency between what is represented (display) and what ir ready to
 * be seen on the screen (buffer). Display setup, to be run only once ?
 *
 */

public class RfbClient extends RfbConnection {
    /**
     * Server-to-client message types. Type 16 (RfbRecorder.WAIT_MESSAGE_TYPE) appears only in
     * recordings.
     */
    private static final int FRAMEBUFFER_UPDATE = 0;
    private static final int SET_COLOUR_MAP_ENTRIES = 1;
    private static final int BELL = 2;
    private static final int SERVER_CUT_TEXT = 3;
    private static final Logger LOGGER = Logger.getLogger(RfbClient.class.getName());

    /** VNC player related applet instance */
    private RfbDisplay board;

    /** Reference to the instance storing the user preference options */
    private RfbOptions options;

    /**
     * Opens a new instance of RFB client, connected to the server, listening at
     * the specified host and port. Must have passed an instance of messages
     * CloseListener, which will take in charge the notifications related to the
     * saving and display of the session in progress.
     *
     * @param host
     *            the server's host name
     * @param port
     *            port on which the server is listening
     * @param hostFilter
     *            the host name to which the displayer is connected
     * @param applet
     *            the <code> RemoteDesktop </code> which controls graphical
     *            layouts (buttons, menus, keyboard, mouse, etc.)
     * @param closeListener
     *            Object in charge of the message during a closing event
     * @param password
     *            password of the session
     * @throws IOException
     *             Exception occurs when socket is used and closed
     */

    public RfbClient(String host, int port, String hostFilter,
            RfbViewer applet, RfbCloseListener closeListener,
            String password) throws IOException {

        // A live connection reads from the server. The player constructor passes a null host and
        // port 0 instead.
        super(applet.getBoard().getBitMap(), host, port, hostFilter,
                RfbRole.READER, password, closeListener);

        board = applet.getBoard();
        options = applet.getOptions();
    }

    // --------------------------------------------------------------------
    public RfbClient(String hostFilter, RfbViewer applet,
            RfbCloseListener closeListener, String password) throws IOException {
        // null host means that recording file will be used
        super(applet.getBoard().getBitMap(), null, 0, hostFilter,
                RfbRole.PLAYER, password, closeListener);

        board = applet.getBoard();
        options = applet.getOptions();
    }

    // --------------------------------------------------------------------

    /**
     * Initializes the parameters associated with the viewing of image by the
     * player. This method coordinates the necessary exchanges and setting
     * between the server and client applet RFB. It serves the consensus
     * starting phase of the "handshake" server. To perform, should not be
     * invoked again, even if an event 'abnormal' occurs during a session.
     */

    @Override
    public void init() throws Exception {
        // The handshake order is fixed by the RFB protocol: version, security, ClientInit,
        // ServerInit. Encodings and pixel format are sent before any update request.
        readVersion();
        writeVersion();
        readAuthScheme();
        writeClientInit();
        readServerInit();
        sendEncodings();

        applyPixelFormat(frameBuffer.getBitsPerPixel());
        // Created after applyPixelFormat, so the decoders see the final bits per pixel.
        updater = new EncodingRegistry(this, board);
        updater.setBitsPerPixel(frameBuffer.getBitsPerPixel());

        LOGGER.info("[RFB]Bit per pixel is " + frameBuffer.getBitsPerPixel());
    }

    /**
     * After initialization, the server and client are in a mode of real
     * interaction, in which the server is to respond the clients messages
     * (either player or viewer).
     *
     * <p>
     * Processing messages sent by the server. Several types of messages may be
     * sent. Each message is associated with an integer, values as
     * follows :
     *
     * <table>
     * <tr>
     * <td>FramebufferUpdate</td>
     * <td align="center">0</td>
     * </tr>
     * <tr>
     * <td>SetColourMapEntries</td>
     * <td align="center">1</td>
     * </tr>
     * <tr>
     * <td>Bell</td>
     * <td align="center">2</td>
     * </tr>
     * <tr>
     * <td>ServerCutText</td>
     * <td align="center">3</td>
     * </tr>
     * </table>
     * </p>
     *
     * <p>
     * Upon receipt of a FramebufferUpdate message, it is processed
     * asynchronously. That is, the read operations are made on the socket but
     * display is not done immediately. It modifies the cells of the variables
     * storing the pixel data to be displayed. This allows you to display
     * everything at once when the protocol indicates new data is to be created.
     * </p>
     * <p>
     * During a FrameBufferUpdate message, we may receive several rectangles to
     * draw. After the analys of those holding up the pixel data, we briefly
     * check two pseudo encodings, which are associated with notification
     * CursorShapeUpdate and PointerPosition coding associated with notification
     * that one is now sent. Each of these notifications causes a major change
     * to display in the player.
     *
     * </p>
     *
     * The loop breaks when the session attempt to read in a socket already
     * closed.
     *
     */
    @Override
    public void processMessages() throws Exception {

        // The first whole-framebuffer request passes false. Every later one, sent after each
        // FramebufferUpdate, passes true.
        updateRect(0, 0, frameBuffer.getWidth(), frameBuffer.getHeight(), false);

        try {
            while (true) {
                int updateNeeded = readMessageType();

                switch (updateNeeded) {

                case FRAMEBUFFER_UPDATE:
                    readRectangles();
                    updateRect(0, 0, frameBuffer.getWidth(),
                            frameBuffer.getHeight(), true);
                    break;
                case SET_COLOUR_MAP_ENTRIES:
                    if (LOGGER.isLoggable(Level.INFO))
                        LOGGER.log(Level.INFO, "[RFB]SetColourMapEntries");

                    // This ends the session through the catch below, which calls onClose.
                    throw new Exception("Can't handle SetColourMapEntries message");
                case BELL:
                    if (LOGGER.isLoggable(Level.INFO))
                        LOGGER.log(Level.INFO, "[RFB]Bell");

                    board.beep();
                    break;
                case SERVER_CUT_TEXT:
                    readServerCutText();
                    break;

                // Only replayed recordings contain this type. It is followed by a 4-byte delay.
                case RfbRecorder.WAIT_MESSAGE_TYPE: // Player wait for a bit
                    waitDelay();
                    break;
                default:
                    LOGGER.log(Level.SEVERE, "Unknown RFB message type "
                            + updateNeeded);
                    throw new Exception("Can't treat RFB message type "
                            + updateNeeded);
                }
            }
        } catch (SocketException se) {
            LOGGER.log(Level.WARNING, "[RFB]End of dialog..." + se.toString());
            if (listener != null) {
                listener.onClose();
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "[RFB] end of RFB ..."
                    + ex.toString());
            if (listener != null) {
                listener.onClose();
            }
        }
    }

    /**
     * Reads the updates, which are sent by the server. This method has two main
     * cases: the first, in which we are faced with a tear seen one or
     * pseudo-tear which encapsulates an event concerning the displayer. Data
     * sent by the server are processed in this method but it remains to intersep
     * displayer.
     *
     * <p>
     * Incoming messages FramebufferUpdate are processed asynchronously, it
     * means that the read operations are made on the socket but display are not
     * done. Synchronously represent computer data in the Graphics buffer of the
     * image. A FramebufferUpdate message causes drawRect () or another method
     * of drawing to be performed in the buffer, but RemoteDesktop display
     * remains unmodified. drawImage () with a Graphics parameter is carried out
     * by RemoteDesktop later in readMessages ().
     * </p>
     *
     * @return true if the pointer position has changed
     */
    public boolean readRectangles() throws Exception {
        int x, y, width, height;

        int updateRectangleCount = readUpdateRectCount();
        boolean somethingChanged = false;

        for (int i = 0; i < updateRectangleCount; i++) {
            FrameRectangle rect = readRectangleHeader();
            x = rect.getX();
            y = rect.getY();
            width = rect.getWidth();
            height = rect.getHeight();
            int rectEncoding = rect.getEncoding();
            switch (rectEncoding) {
            // RFB pseudo-encodings: -240 X cursor shape, -239 rich cursor, -232 pointer position,
            // -224 last rect, -223 desktop size.
            case -240:
                readCursorShape(x, y, width, height);
                break;
            case -239:
                readRichCursor(x, y, width, height);
                break;
            case -232:
                    board.softCursorMove(x, y);
                somethingChanged = true;
                break;
            // The last-rect marker carries no payload, so nothing is read.
            case -224:
                return somethingChanged;
            case -223:
                setFrameBufferSize(width, height);
                // Update everything after screen resolution change
                board.updateFrameBufferSize(width, height);

                break;
            // Raw, CopyRect, RRE, CoRRE, Hextile, Zlib, Tight. Encoding 3 and any other value fall
            // to the exception below.
            case 0:
            case 1:
            case 2:
            case 4:
            case 5:
            case 6:
            case 7:
                // Store the pixels in the backup buffer
                updater.getHandler(rectEncoding).decodeRect(x, y,
                        width, height, true);
                break;
            default:
                throw new Exception("Unknown RFB rectangle encoding "
                        + rectEncoding);
            }
        }
        return somethingChanged;
    }

    public void applyPixelFormat(int bitsPerPixel) throws IOException {
        // Players skip this step because the recorded stream already fixes the format.
        if (getRole() != RfbRole.PLAYER) {
        switch (bitsPerPixel) {
                // 0 keeps the server's format and only lets the options adapt to it.
                case 0:
                    options.adjustBitsPerPixel(frameBuffer.getDepth(),frameBuffer.getBitsPerPixel());
                    break;
                case 8:
                    // 8 bpp: red and green take 3 bits and blue 2 (maxima 7, 7, 3, shifts 0, 3,
                    // 6).
                    setPixelFormat(8, 8, false, true, 7, 7, 3, 0, 3, 6);
                    frameBuffer.setBitsPerPixel(bitsPerPixel);
                    break;
                case 16:
                    // 16 bpp: 5-6-5 bits (maxima 31, 63, 31, shifts 11, 5, 0).
                    setPixelFormat(16, 16, false, true, 31, 63, 31, 11, 5, 0);
                    frameBuffer.setBitsPerPixel(bitsPerPixel);
                    break;
                default:
                    // Every other value gives 32 bpp at depth 24, 8 bits per channel, with red at
                    // shift 16, green 8, blue 0.
                    setPixelFormat(32, 24, false, true, 255, 255, 255, 16, 8,0);
                    frameBuffer.setBitsPerPixel(bitsPerPixel);
                    break;
            }
            board.updateFrameBufferSize(frameBuffer.getWidth(), frameBuffer.getHeight());
        }
    }

    private void sendEncodings() throws IOException {
        if (getRole() != RfbRole.PLAYER) {
            // Live connections only; a recording already contains what was negotiated.
            setEncodings(options.getEncodings(), options.getEncodings().length);
        }
    }

    /**
     * Payload: 6 colour bytes (foreground RGB, then background RGB), a bitmap, then a mask. Bitmap
     * and mask are each bytesRow * height bytes. Example: width 10 needs 2 bytes per row; with 20
     * rows, each block is 40 bytes.
     */
    private void readCursorShape(int x, int y, int width, int height)
            throws IOException {
        // A zero-sized cursor has no payload, so nothing is read.
        if (width * height == 0) {
            return;
        }
        checkCursorSize(width, height);
        int bytesRow = (width + 7) / 8;
        int bytesMask = bytesRow * height;
        //
        // Read foreground and background colors of the cursor.
        //

        if (options.isCursorToBeIgnored()) {
            skipBytes(6 + bytesMask * 2);
        } else {
            int[] rcPixels = new int[width * height];
            byte[] buf = new byte[6];

            readFully(buf);

            int[] rgb = new int[2];
            // Bitmap bit 1 selects rgb[1], the foreground in bytes 0..2. Bit 0 selects the
            // background. Alpha is forced opaque.
            rgb[0] = 0xFF000000 | (buf[3] & 0xFF) << 16 | (buf[4] & 0xFF) << 8
                    | (buf[5] & 0xFF);
            rgb[1] = 0xFF000000 | (buf[0] & 0xFF) << 16 | (buf[1] & 0xFF) << 8
                    | (buf[2] & 0xFF);

            //
            // Read and decode cursor pixel data, depending on the
            // specified bytesPerPixel.
            //

            byte[] bitmap = new byte[bytesMask];
            readFully(bitmap);

            byte[] mask = new byte[bytesMask];
            readFully(mask);

            int byte_width = bytesRow;
            int columns_in_byte;
            int current_pixel = 0;
            for (int i = 0; i < height; i++) {
                for (int j = 0; j < width / 8; j++) {
                    byte current_bitmap_byte = bitmap[i * byte_width + j];
                    byte current_mask_byte = mask[i * byte_width + j];
                    columns_in_byte = 8;

                    for (int k = columns_in_byte - 1; k >= 0; k--) {
                        // >> binds tighter than &, so this reads bit k. Masked-out pixels become
                        // 0, which is fully transparent.
                        rcPixels[current_pixel++] = ((current_mask_byte >> k) & 1) != 0 ? rgb[current_bitmap_byte >> k & 1]
                                : 0;
                    }
                }

                // Handles the width % 8 leftover pixels of the row's last byte. Width 10 gives k =
                // 7, 6. When width is a multiple of 8 the loop does not run, so the out-of-row
                // index is never read.
                for (int k = 7; k >= 8 - width % 8; k--) {
                    rcPixels[current_pixel++] = (mask[i * byte_width + width
                            / 8] >> k & 1) != 0 ? rgb[bitmap[i * byte_width
                            + width / 8] >> k & 1] : 0;
                }
            }
            board.handleCursorShapeUpdate(x, y, width, height, rcPixels);
        }
    }

    /**
     * Payload: width * height pixels of getBytesPerPixel bytes each, then a mask with the same
     * layout as readCursorShape.
     */
    private void readRichCursor(int x, int y, int width, int height)
            throws IOException {
        if (width * height == 0) {
            return;
        }
        checkCursorSize(width, height);
        int bytesRow = (width + 7) / 8;
        int bytesMask = bytesRow * height;
        // Read and decode cursor pixel data, depending on the
        // specified bytesPerPixel.
        if (options.isCursorToBeIgnored()) {
            skipBytes(width * height * frameBuffer.getBytesPerPixel() + bytesMask);
        } else {
            PixelDecoder decoder = createPixelDecoder(frameBuffer
                    .getBytesPerPixel());
            int[] rcPixels = new int[width * height];
            byte[] buf = new byte[width * height
                    * frameBuffer.getBytesPerPixel()];
            readFully(buf);
            byte[] mask = new byte[bytesMask];
            readFully(mask);

            int byte_width = bytesRow;
            int columns_in_byte;
            int current_pixel = 0;
            for (int i = 0; i < height; i++) {
                for (int j = 0; j < width / 8; j++) {
                    columns_in_byte = 8;
                    byte current_mask_byte = mask[i * byte_width + j];
                    for (int k = columns_in_byte - 1; k >= 0; k--) {
                        rcPixels[current_pixel++] = ((current_mask_byte >> k) & 1) != 0 ? decoder
                                .decodePixel(buf, current_pixel - 1)
                                : 0;
                    }
                }
                for (int k = 7; k >= 8 - width % 8; k--) {
                    rcPixels[current_pixel++] = (mask[i * byte_width + width
                            / 8] >> k & 1) != 0 ? decoder.decodePixel(buf,
                            current_pixel - 1) : 0;
                }
            }

            board.handleCursorShapeUpdate(x, y, width, height, rcPixels);
        }
    }

    /**
     * Rejects negative sizes and cursors larger than the framebuffer. The long product keeps the
     * 4-byte-per-pixel size from overflowing int: 50000 x 50000 x 4 = 10^10 > 2^31 - 1.
     */
    private void checkCursorSize(int width, int height) throws IOException {
        if (width < 0 || height < 0 || width > frameBuffer.getWidth()
                || height > frameBuffer.getHeight()
                || (long) width * height * 4 > Integer.MAX_VALUE) {
            throw new IOException("Invalid cursor size " + width + "x" + height);
        }
    }

    private interface PixelDecoder {
        int decodePixel(byte[] buf, int index);
    }

    /**
     * 4 bytes per pixel: byte 0 is ignored, bytes 1 to 3 become red, green and blue, and alpha is
     * forced opaque.
     */
    private class TrueColorDecoder implements PixelDecoder {
        @Override
        public int decodePixel(byte[] buf, int index) {
            return 0xFF000000 | (buf[index * 4 + 1] & 0xFF) << 16
                    | (buf[index * 4 + 2] & 0xFF) << 8
                    | (buf[index * 4 + 3] & 0xFF);
        }
    }

    /**
     * One byte per pixel, used as a colour-map index.
     */
    private class PaletteDecoder implements PixelDecoder {
        @Override
        public int decodePixel(byte[] buf, int index) {
            return frameBuffer.getRGB(buf[index]);
        }
    }

    private PixelDecoder createPixelDecoder(int bytesPerPixel) {
        // 1 selects the palette decoder; any other value selects the 4-byte true-colour decoder.
        return bytesPerPixel == 1 ? (PixelDecoder) new PaletteDecoder()
                : new TrueColorDecoder();
    }

    private void waitDelay() throws IOException {
        // A delay in milliseconds, as written by RecordingInputStream.writeDelay.
        long delay = readInt();
        try {
            // An interrupt just ends the wait early.
            synchronized (this) {
                this.wait(delay);
            }
        } catch (InterruptedException e) {
        }
        LOGGER.fine("[Record player]Wait for delay");
    }
}
