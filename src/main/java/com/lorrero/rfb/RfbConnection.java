package com.lorrero.rfb;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.Deflater;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ServerHandshake;

import com.lorrero.rfb.encoding.EncodingRegistry;

/**
 * Remote Frame Buffer
 */
public abstract class RfbConnection implements RfbListener {
    /** version handshake messages */
    static final String VERSION_STRING = "RFB 003.003\n";

    /**
     * These are the security types of the 3.3 handshake, sent as the U32 that readAuthScheme
     * reads.
     */
    static final int SECURITY_INVALID = 0;

    static final int SECURITY_NONE = 1;

    static final int SECURITY_VNC_AUTH = 2;

    /**
     * These are the results of VNC authentication, as read by authenticateVnc.
     */
    static final int VNC_RESULT_OK = 0;

    static final int VNC_RESULT_FAILED = 1;

    static final int VNC_RESULT_TOO_MANY = 2;

    public static final int RAW_ENCODING = 0;

    public static final int COPY_RECT_ENCODING = 1;

    public static final int RRE_ENCODING = 2;

    public static final int CORRE_ENCODING = 4;

    public static final int HEXTILE_ENCODING = 5;

    public static final int ZLIB_ENCODING = 6;

    public static final int TIGHT_ENCODING = 7;

    static final int COMPRESS_LEVEL_MIN = 0xFFFFFF00;

    /** Custom quality levels. */
    static final int QUALITY_LEVEL_MIN = 0xFFFFFFE0;

    /** Preudo-encoding used to pass X-style cursors. */
    static final int XCURSOR_ENCODING = 0xFFFFFF10;

    /** Preudo-encoding used to pass cursors. */
    static final int CURSOR_ENCODING = 0xFFFFFF11;

    /** Last preudo-encoding in tight encoding. */
    static final int PSEUDO_ENCODING_LAST = 0xFFFFFF18;

    /** Re direction encoding. */
    static final int PSEUDO_ENCODING_REDIRECT = 0xFFFFFF20;

    /** DesktopSize ExtendedDesktopSize encoding. */
    public static final int DESKTOP_SIZE_ENCODING = 0xFFFFFF21;

    /** Constant that states the maximum of handled encoding types. */
    static final int MAX_ENCODING_TYPE = 7;

    /**
     * These are the bits of the pointer event button mask; buttons 2 and 3 trade places when
     * mouseButtonsSwapped is set.
     */
    static final int BUTTON1_MASK = 0x1;

    static final int BUTTON2_MASK = 0x2;

    static final int BUTTON3_MASK = 0x4;

    static final int BUTTON4_MASK = 0x8;

    static final int BUTTON5_MASK = 0x10;

    static final int BITS_PER_PIXEL_SMALL = 4;

    static final int BITS_PER_PIXEL_BYTE = 8;

    static final int DEPTH_LARGE = 9;

    static final int DEPTH_LARGE_ALT = 9;

    static final int STATE_OFF = 0;

    static final int STATE_ON = 0x1;

    static final int STATE_MAX = 0x2;

    static final int MAX_SHIFT = 12;

    static final int SHIFT_TWO = 2;

    static final int SHIFT_ONE = 1;

    static final int SHIFT_FOUR = 4;

    static final int SHIFT_EIGHT = 8;

    /** Class logger. */
    private static final Logger LOGGER = Logger.getLogger(RfbConnection.class.getName());

    private int majorVersion;

    private int minorVersion;

    private byte[] messageBuffer;

    private int messageLength;

    private int buttonMask;

    private int lastModifiers;

    private boolean sharedFlag;

    private boolean mouseButtonsSwapped;

    private boolean viewOnly;

    private boolean writable;

    private int bytesRead;

    private RfbRecorder recorder;

    protected EncodingRegistry updater;

    private boolean altGrPending;

    private boolean closed;

    private String desktopName = "To be defined";

    private FrameRectangle rectangle = new FrameRectangle();

    protected PixelBitMap frameBuffer;

    /** host RFB server to connect.*/
    private String host;

    /** host port RFB server to connect.*/
    private int port;

    /** RFB role in the communication.*/
    private RfbRole role;

    /** Listener for connexion events.*/
    protected RfbCloseListener listener;

    private Socket socket;

    /** WebSocket to communicate with RFB server. */
    WebSocketClient webSocket;

    /** Stream through which the received web socket bytes are forwarded to the RFB client. */
    private PipedOutputStream pipeOut;

    /** Stream for the RFB client. */
    private PipedInputStream pipeIn;

    /** RFB protocol writer. */
    protected MessageWriter rfbOutput;

    /** RFB protocol reader. */
    private MessageReader rfbInput;

    /** WS url. */
    private String url;

    /**
     * Creates a new RFB connection as a Client.
     * 
     * @param fb frame buffer
     * @throws IOException
     * 
     */
    RfbConnection(PixelBitMap fb, String host, int port, String url, RfbRole role, String name, RfbCloseListener listener) throws IOException {
        // initFields runs first so that messageBuffer exists before any key or pointer event is
        // built.
        initFields();
        this.frameBuffer = fb;
        this.host = host;
        this.port = port;
        this.url = url;
        this.role = role;
        this.listener = listener;

        try {
            // The TLS socket is opened here and handed to the web socket below through setSocket.
            this.socket = new SslSocketHelper().createSocket(this.host, this.port, null, null);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new IOException(ex.getMessage());
        }

        URI uri = null;
        try {
            // The endpoint is always wss on the same host and port; url supplies only the path.
            uri = new URI("wss://" + host + ":" + port + url);
            LOGGER.info("uri for web sockets : " + uri.toString());
        } catch (URISyntaxException ex) {
            ex.printStackTrace();
            LOGGER.info("uri for web sockets : " + ex);
            // On a malformed URI the socket is closed and the constructor fails.
            this.socket.close();
            throw new IOException(ex.getMessage());
        }

        /**
         * Create web socket connected to the RFB server.
         */
        webSocket = new WebSocketClient(uri) {
            @Override
            public void onOpen(ServerHandshake handshakedata) {
                LOGGER.info("onOpen : " + handshakedata.toString() + ". HTTP status message : " + handshakedata.getHttpStatusMessage());
            }

            @Override
            public void onMessage(String message) {
                LOGGER.info("onMessage :" + message);
            }

            @Override
            public void onError(Exception ex) {
                LOGGER.info("onError:" + ex.toString());
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                LOGGER.info("onClose(code:" + code + ",reason:" + reason + ")");
                try {
                    // Closing the pipes ends a read blocked on pipeIn; after that the listener is
                    // told the connection is gone.
                    pipeIn.close();
                    pipeOut.close();
                } catch (Exception ex) {
                    LOGGER.warning("onClose : exception : " + ex.toString());
                }
                listener.onClose();
            }

            @Override
            public void onMessage(ByteBuffer message) {
                try {
                    // This runs on the web socket thread. The RFB reader must drain pipeIn from
                    // another thread, because a piped stream blocks the writer when its buffer is
                    // full and can deadlock if one thread both writes and reads.
                    byte[] bytesFromBT = message.array();
                    /**
                     * Forward the received bytes to the RFB client.
                     */
                    pipeOut.write(bytesFromBT);
                    // Wakes the reader at once; otherwise it sees the bytes only at its next 1 s poll.
                    pipeOut.flush();
                } catch (Exception ex) {
                    LOGGER.warning("onMessage : exception : " + ex.toString());
                }
            }

            @Override
            public void onFragment(Framedata fragment) {
                LOGGER.info("onFragment" + fragment.toString());
            }
        };

        webSocket.setSocket(this.socket);

        /**
         * Create the local streams to forward to RFB client. pipeOut is the stream through which the web socket bytes are forwarded to
         * the RFB client. pipeIn is the RFB client stream.
         */
        pipeOut = new PipedOutputStream();
        pipeIn = new PipedInputStream(pipeOut);
        // Outgoing RFB messages go straight to the web socket, while incoming ones arrive through
        // the pipe.
        rfbOutput = new MessageWriter(webSocket);
        rfbInput = new MessageReader(pipeIn, null);

        try {
            writable = webSocket.connectBlocking();
        } catch (InterruptedException ex) {
            // An interrupted connect is logged, the interrupt is kept, the socket is closed and the
            // constructor fails.
            LOGGER.info("web socket connection failed : " + ex);
            Thread.currentThread().interrupt();
            this.socket.close();
            throw new IOException(ex.getMessage());
        }
    }

    /**
     * Creates a new RFB connection for as a Server.
     * 
     * @param fb frame buffer
     * @throws IOException
     * 
     */
    RfbConnection(PixelBitMap fb, String host, RfbRole role, RfbCloseListener listener) throws IOException {
        // This constructor always uses the PLAYER role, whatever role is passed, so writeVersion,
        // writeClientInit and updateRect send nothing. host is not stored.
        this.role = RfbRole.PLAYER;
        this.frameBuffer = fb;
        this.listener = listener;
    }

    public EncodingRegistry getUpdater() {
        return updater;
    }

    /**
     * Closes the RFB connection.
     * 
     */
    public synchronized void close() {
        try {
            // closed becomes true only after socket.close() returns; any exception is printed and
            // leaves it false.
            socket.close();
            this.closed = true;

            LOGGER.info("[RFB]Socket closed");

            if (recorder != null) {
                recorder.stop();
                recorder = null;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized boolean isClosed() {
        return this.closed;
    }

    /**
     * Init the new RFB connection.
     * 
     * @throws Exception
     */
    public abstract void init() throws Exception;

    protected void readVersion() throws Exception {
        LOGGER.info("[RFB]Read version msg...");

        byte[] version = new byte[12];
        rfbInput.readFully(version);

        // The message must be exactly "RFB xxx.yyy\n" with three-digit decimal fields; anything
        // else is rejected.
        if ((version[0] != 'R') || (version[1] != 'F') || (version[2] != 'B') || (version[3] != ' ') || (version[4] < '0') || (version[4] > '9')
                || (version[5] < '0') || (version[5] > '9') || (version[6] < '0') || (version[6] > '9') || (version[7] != '.') || (version[8] < '0')
                || (version[8] > '9') || (version[9] < '0') || (version[9] > '9') || (version[10] < '0') || (version[10] > '9')
                || (version[11] != '\n')) {
            throw new Exception(host + ":" + port + " is not an RFB server");
        }

        // "RFB 003.008\n" gives major 3, minor 8.
        this.majorVersion = (version[4] - '0') * 100 + (version[5] - '0') * 10 + (version[6] - '0');
        this.minorVersion = (version[8] - '0') * 100 + (version[9] - '0') * 10 + (version[10] - '0');

        LOGGER.warning("[RFB]Version = " + this.majorVersion + "." + this.minorVersion);
    }

    protected void writeVersion() throws IOException {
        // A PLAYER connection never writes the version. Otherwise the reply is always 3.3,
        // whatever the server offered.
        if (role != RfbRole.PLAYER) {
            LOGGER.info("[RFB]Write version msg...");
            rfbOutput.write(VERSION_STRING.getBytes());
        }
    }

    protected int readAuthScheme() throws Exception {
        LOGGER.info("[RFB]Read auth scheme...");
        // In the 3.3 handshake the server picks the scheme as a single U32 rather than offering a
        // list.
        int authScheme = rfbInput.readInt();

        switch (authScheme) {
        case SECURITY_INVALID:
            // Scheme 0 is followed by a length-prefixed reason, which becomes the exception
            // message.
            int length = rfbInput.readInt();
            byte[] reasonBytes = readLengthPrefixed(length);
            throw new Exception(new String(reasonBytes));
        case SECURITY_NONE:
        case SECURITY_VNC_AUTH:
            return authScheme;
        default:
            throw new Exception("Unknown authentication scheme from RFB server: " + authScheme);
        }
    }

    protected void writeAuthScheme() throws IOException {
        LOGGER.info("[RFB]Write auth scheme");
        // This always announces scheme 1, no authentication.
        rfbOutput.writeInt(1);
    }

    protected void writeClientInit() throws IOException {
        if (role != RfbRole.PLAYER) {
            LOGGER.info("[RFB]Send client init");
            // The single shared-flag byte is 1 to share the desktop with other clients and 0 for
            // exclusive access.
            rfbOutput.write(sharedFlag ? 1 : 0);
        }
    }

    protected void readClientInit() throws IOException {
        LOGGER.info("[RFB]Read client init");
        sharedFlag = (rfbInput.readUnsignedByte()) == 1;
    }

    protected void readServerInit() throws IOException {
        LOGGER.info("[RFB]Read server init");

        /*
         * +--------------+--------------+------------------------------+ | No. of bytes | Type [Value] | Description |
         * +--------------+--------------+------------------------------+ | 2 | U16 | framebuffer-width in pixels | |
         * 2 | U16 | framebuffer-height in pixels | | 16 | PIXEL_FORMAT | server-pixel-format specification | | 4 | U32 | name-length |
         * | name-length | U8 array | name-string | +--------------+--------------+------------------------------+
         */
        frameBuffer.setWidth(rfbInput.readUnsignedShort());
        frameBuffer.setHeight(rfbInput.readUnsignedShort());
        frameBuffer.setBitsPerPixel(rfbInput.readUnsignedByte());
        frameBuffer.setDepth(rfbInput.readUnsignedByte());
        frameBuffer.setBigEndian((rfbInput.readUnsignedByte()) == 0 ? false : true);
        frameBuffer.setTrueColour((rfbInput.readUnsignedByte()) == 0 ? false : true);
        frameBuffer.setRedMax(rfbInput.readUnsignedShort());
        frameBuffer.setGreenMax(rfbInput.readUnsignedShort());
        frameBuffer.setBlueMax(rfbInput.readUnsignedShort());
        frameBuffer.setRedShift(rfbInput.readUnsignedByte());
        frameBuffer.setGreenShift(rfbInput.readUnsignedByte());
        frameBuffer.setBlueShift(rfbInput.readUnsignedByte());
        // Three padding bytes end the 16-byte pixel format, and skipping them puts the stream at
        // the name length.
        rfbInput.readFully(new byte[3]);
        int length = rfbInput.readInt();
        byte[] nameBytes = readLengthPrefixed(length);
        this.desktopName = new String(nameBytes);
        LOGGER.info("[RFB]Server init done!");
    }

    protected void writeServerInit() throws IOException {
        if (LOGGER.isLoggable(Level.INFO)) {
            LOGGER.info("[RFB]Write server init");
        }
        // The field order must mirror readServerInit exactly.
        rfbOutput.writeShort(frameBuffer.getWidth());
        rfbOutput.writeShort(frameBuffer.getHeight());
        rfbOutput.writeByte(frameBuffer.getBitsPerPixel());
        rfbOutput.writeByte(frameBuffer.getDepth());
        rfbOutput.writeByte((byte) (frameBuffer.isBigEndian() ? 1 : 0));
        rfbOutput.writeByte((byte) (frameBuffer.isTrueColour() ? 1 : 0));
        rfbOutput.writeShort(frameBuffer.getRedMax());
        rfbOutput.writeShort(frameBuffer.getGreenMax());
        rfbOutput.writeShort(frameBuffer.getBlueMax());
        rfbOutput.writeByte(frameBuffer.getRedShift());
        rfbOutput.writeByte(frameBuffer.getGreenShift());
        rfbOutput.writeByte(frameBuffer.getBlueShift());
        rfbOutput.write(new byte[3]);
        rfbOutput.writeInt(desktopName.length());
        rfbOutput.write(desktopName.getBytes());
    }

    void startSessionRecorder(String host) throws IOException {
        if (LOGGER.isLoggable(Level.INFO)) {
            LOGGER.info("[RFB]Start session recorder...");
        }

        // The header takes the current desktop name and framebuffer size, so this belongs after
        // readServerInit.
        this.recorder = RecorderFactory.createRecorder();
        recorder.writeHeader(VERSION_STRING, this.desktopName, frameBuffer.getWidth(), frameBuffer.getHeight());
    }

    void stopSessionRecorder() throws IOException {
        if (null != recorder) {
            recorder.stop();
            recorder = null;
        }
    }

    protected void setFrameBufferSize(int newWidth, int newHeight) {
        LOGGER.info("[RFB]Set frame buffer size " + newWidth + "x" + newHeight);
        frameBuffer.setWidth(newWidth);
        frameBuffer.setHeight(newHeight);
    }

    protected int readMessageType() throws IOException {
        if (LOGGER.isLoggable(Level.INFO)) {
            LOGGER.info("[RFB]Read server message type...");
        }
        return rfbInput.readUnsignedByteDelayed();
    }

    protected int readUpdateRectCount() throws IOException {
        // The padding byte after the message type is skipped. The count is a U16, 0 to 65535.
        rfbInput.readByte();
        int updateRectCount = rfbInput.readUnsignedShort();
        if (LOGGER.isLoggable(Level.INFO)) {
            LOGGER.info("[RFB]Nb rectangles to update = " + updateRectCount);
        }
        return updateRectCount;
    }

    protected FrameRectangle readRectangleHeader() throws Exception {
        // The same FrameRectangle is reused for every header, so callers must take what they need
        // before the next call.
        rectangle.setX(rfbInput.readUnsignedShort());
        rectangle.setY(rfbInput.readUnsignedShort());
        rectangle.setWidth(rfbInput.readUnsignedShort());
        rectangle.setHeight(rfbInput.readUnsignedShort());
        rectangle.setEncoding(rfbInput.readInt());
        if (LOGGER.isLoggable(Level.INFO)) {
        }

        /** Ensure rectangle bounds if pertinent.*/
        if (rectangle.getEncoding() >= RAW_ENCODING && rectangle.getEncoding() <= TIGHT_ENCODING) {
            // Only encodings 0 to 7 describe pixels inside the framebuffer. Pseudo-encodings are
            // negative as signed ints (0xFFFFFF21 is -223) and fall outside this range, which
            // matters for DESKTOP_SIZE, whose width and height carry the new size.
            checkRectangleBounds();
        }

        return rectangle;
    }

    /**
     * Verify the bounds of the rectangle.
     * 
     * @throws Exception
     *             rectangle exceed its bounds
     */
    private void checkRectangleBounds() throws Exception {
        // The origin must lie inside the framebuffer. A zero-sized rectangle at a valid origin
        // passes.
        if ((rectangle.getX() >= frameBuffer.getWidth()) || (rectangle.getY() >= frameBuffer.getHeight())) {
            throw new Exception("Framebuffer update rectangle out of bounds: " + rectangle.getWidth() + "x" + rectangle.getHeight() + " at ("
                    + rectangle.getX() + "," + rectangle.getY() + ")");
        }

        // Then the extent is checked: on a 1024-wide buffer, x = 1000 with width 30 reaches 1030
        // and is rejected. A sum of two U16 values cannot overflow an int.
        if ((rectangle.getX() + rectangle.getWidth() > frameBuffer.getWidth()) || (rectangle.getY() + rectangle.getHeight() > frameBuffer.getHeight())) {
            throw new Exception("Framebuffer update rectangle too large: " + rectangle.getWidth() + "x" + rectangle.getHeight() + " at ("
                    + rectangle.getX() + "," + rectangle.getY() + ")");
        }
    }

    protected String readServerCutText() throws IOException {
        if (LOGGER.isLoggable(Level.INFO)) {
            LOGGER.info("[RFB]Read server cut text...");
        }
        // Three padding bytes follow the message type, then a U32 length. A length past 0x7FFFFFFF
        // is rejected as negative by readLengthPrefixed.
        byte[] pad = new byte[3];
        rfbInput.readFully(pad);
        int i = rfbInput.readInt();
        LOGGER.info("i=" + i);
        byte[] textBytes = readLengthPrefixed(i);
        return new String(textBytes);
    }

    /**
     * Read a block of the given length, growing the buffer as the data arrives.
     * 
     * @param length number of bytes announced by the peer
     * @return the bytes read
     * @throws IOException negative length or error during the read
     */
    private byte[] readLengthPrefixed(int length) throws IOException {
        // The length comes from a signed readInt, so a U32 above 0x7FFFFFFF arrives here as
        // negative.
        if (length < 0) {
            throw new IOException("Invalid length: " + length);
        }
        // At most 8 KiB is allocated up front, and the output grows only as data arrives, so a
        // large announced length costs memory only as bytes are read. A length of 20000 is read as
        // 8192, 8192, 3616; a length of 0 returns an empty array.
        byte[] chunk = new byte[Math.min(length, 8192)];
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);
        int remaining = length;
        while (remaining > 0) {
            int n = Math.min(remaining, chunk.length);
            rfbInput.readFully(chunk, 0, n);
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    public int readCompactLength() throws IOException {
        if (LOGGER.isLoggable(Level.INFO)) {
            LOGGER.info("[RFB]Read compact length...");
        }
        int[] c = new int[3];
        c[0] = rfbInput.readUnsignedByte();
        // Compact length uses the low 7 bits of each byte while the top bit is set, and the third
        // byte gives all 8 bits, so at most 22 bits (4194303). Bytes 0x90 0x4E give 0x10 | 78 << 7
        // = 10000.
        int l = c[0] & 0x7F;
        if ((c[0] & 0x80) != 0) {
            c[1] = rfbInput.readUnsignedByte();
            l |= (c[1] & 0x7F) << 7;
            if ((c[1] & 0x80) != 0) {
                c[2] = rfbInput.readUnsignedByte();
                l |= (c[2] & 0xFF) << 14;
            }
        }
        return l;
    }

    @Override
    public void updateRect(int x, int y, int width, int height, boolean incremental) throws IOException {
        if (role != RfbRole.PLAYER) {
            if (LOGGER.isLoggable(Level.INFO)) {
                LOGGER.info("[RFB]Write frame buffer update request...");
            }

            byte[] bytes = new byte[10];
            // FramebufferUpdateRequest is 10 bytes: type 3, the incremental flag, then x, y, width
            // and height as big-endian U16.
            bytes[0] = 3;
            bytes[1] = (byte) (incremental ? 1 : 0);
            bytes[2] = (byte) ((x >> 8) & 0xFF);
            bytes[3] = (byte) (x & 0xFF);
            bytes[4] = (byte) ((y >> 8) & 0xFF);
            bytes[5] = (byte) (y & 0xFF);
            bytes[6] = (byte) ((width >> 8) & 0xFF);
            bytes[7] = (byte) (width & 0xFF);
            bytes[8] = (byte) ((height >> 8) & 0xFF);
            bytes[9] = (byte) (height & 0xFF);
            rfbOutput.write(bytes);
        }
    }

    @Override
    public void setPixelFormat(int bitsPerPixel, int depth, boolean bigEndian, boolean trueColour, int maxRed, int maxGreen, int maxBlue, int shiftRed,
            int shiftGreen, int shiftBlue) throws IOException {
        if (LOGGER.isLoggable(Level.INFO)) {
            LOGGER.info("[RFB]Write SetPixelFormat...");
        }
        byte[] bytes = new byte[20];
        // SetPixelFormat is 20 bytes: type 0, three padding bytes, then the 16-byte pixel format,
        // whose last three bytes stay zero as padding.
        bytes[0] = 0;
        bytes[4] = (byte) bitsPerPixel;
        bytes[5] = (byte) depth;
        bytes[6] = (byte) (bigEndian ? 1 : 0);
        bytes[7] = (byte) (trueColour ? 1 : 0);
        bytes[8] = (byte) ((maxRed >> 8) & 0xFF);
        bytes[9] = (byte) (maxRed & 0xFF);
        bytes[10] = (byte) ((maxGreen >> 8) & 0xFF);
        bytes[11] = (byte) (maxGreen & 0xFF);
        bytes[12] = (byte) ((maxBlue >> 8) & 0xFF);
        bytes[13] = (byte) (maxBlue & 0xFF);
        bytes[14] = (byte) shiftRed;
        bytes[15] = (byte) shiftGreen;
        bytes[16] = (byte) shiftBlue;
        rfbOutput.write(bytes);
    }

    protected void readPixelFormat() throws IOException {
        if (LOGGER.isLoggable(Level.INFO)) {
            LOGGER.info("[RFB]Read PixelFormat...");
        }
        rfbInput.readFully(new byte[3]);
        frameBuffer.setBitsPerPixel(rfbInput.readByte());
        frameBuffer.setDepth(rfbInput.readByte());
        frameBuffer.setBigEndian((rfbInput.readByte()) != 0);
        frameBuffer.setTrueColour((rfbInput.readByte()) != 0);
        frameBuffer.setRedMax(rfbInput.readShort());
        frameBuffer.setGreenMax(rfbInput.readShort());
        frameBuffer.setBlueMax(rfbInput.readShort());
        frameBuffer.setRedShift(rfbInput.readByte());
        frameBuffer.setGreenShift(rfbInput.readByte());
        frameBuffer.setBlueShift(rfbInput.readByte());
        rfbInput.readFully(new byte[3]);
    }

    @Override
    public void setColourMap(int firstColour, int colourCount, int[] reds, int[] greens, int[] blues) throws IOException {
        if (LOGGER.isLoggable(Level.INFO)) {
            LOGGER.info("[RFB]Write FixColourMapEntries...");
        }
        byte[] bytes = new byte[6 + 6 * colourCount];
        // FixColourMapEntries is type 1, one padding byte, the first colour and the count as U16,
        // then 6 bytes per colour, so 2 colours give 18 bytes. reds, greens and blues need at
        // least colourCount entries.
        bytes[0] = 1;
        bytes[2] = (byte) ((firstColour >> 8) & 0xFF);
        bytes[3] = (byte) (firstColour & 0xFF);
        bytes[4] = (byte) ((colourCount >> 8) & 0xFF);
        bytes[5] = (byte) (colourCount & 0xFF);
        for (int i = 0; i < colourCount; i++) {
            bytes[6 + i * 6] = (byte) ((reds[i] >> 8) & 0xFF);
            bytes[6 + i * 6 + 1] = (byte) (reds[i] & 0xFF);
            bytes[6 + i * 6 + 2] = (byte) ((greens[i] >> 8) & 0xFF);
            bytes[6 + i * 6 + 3] = (byte) (greens[i] & 0xFF);
            bytes[6 + i * 6 + 4] = (byte) ((blues[i] >> 8) & 0xFF);
            bytes[6 + i * 6 + 5] = (byte) (blues[i] & 0xFF);
        }
        rfbOutput.write(bytes);
    }

    @Override
    public void setEncodings(int[] encodings, int eNum) throws IOException {
        if (LOGGER.isLoggable(Level.INFO)) {
            LOGGER.info("[RFB]Write SetEncodings...");
        }
        byte[] bytes;
        bytes = new byte[4 + 4 * eNum];
        // SetEncodings is type 2, padding, a U16 count, then each encoding as a big-endian 32-bit
        // value, so -223 (0xFFFFFF21) goes out as FF FF FF 21. Only the first eNum entries are
        // sent.
        bytes[0] = 2;
        bytes[2] = (byte) ((eNum >> 8) & 0xFF);
        bytes[3] = (byte) (eNum & 0xFF);
        for (int i = 0; i < eNum; i++) {
            bytes[4 + i * 4] = (byte) ((encodings[i] >> 24) & 0xFF);
            bytes[5 + i * 4] = (byte) ((encodings[i] >> 16) & 0xFF);
            bytes[6 + i * 4] = (byte) ((encodings[i] >> 8) & 0xFF);
            bytes[7 + i * 4] = (byte) (encodings[i] & 0xFF);
        }
        rfbOutput.write(bytes);
    }

    protected void readSetEncodings() throws IOException {
        if (LOGGER.isLoggable(Level.INFO)) {
            LOGGER.info("[RFB]Read SetEncodings...");
        }

        @SuppressWarnings("unused")
        int padding = rfbInput.readByte();
        // The encodings are read and discarded to keep the stream aligned. The count is a signed
        // short, so 0 or less reads none.
        int numberOfEncodings = rfbInput.readShort();
        if (numberOfEncodings > 0) {
            for (int i = 0; i < numberOfEncodings; i++) {
                @SuppressWarnings("unused")
                int encoding = rfbInput.readInt();
            }
        }
    }

    @Override
    public void setClipboard(String msg) throws IOException {
        if (LOGGER.isLoggable(Level.INFO)) {
            LOGGER.info("[RFB]Write ClientCutText...");
        }
        byte[] text = msg.getBytes();
        byte[] bytes = new byte[8 + text.length];
        // ClientCutText is type 6, three padding bytes, a U32 length, then the text.
        bytes[0] = 6;
        bytes[4] = (byte) ((text.length >> 24) & 0xFF);
        bytes[5] = (byte) ((text.length >> 16) & 0xFF);
        bytes[6] = (byte) ((text.length >> 8) & 0xFF);
        bytes[7] = (byte) (text.length & 0xFF);
        System.arraycopy(text, 0, bytes, 8, text.length);
        rfbOutput.write(bytes);
    }

    @Override
    public boolean canHandleEvent(RfbPointerEvent event) {
        boolean result = false;
        if (isConnected()) {
            if (LOGGER.isLoggable(Level.INFO)) {
                LOGGER.info("[RFB]Write PointEvent...");
            }
            int modifier = event.getModifiers();
            /** For those who had switched button left and right */
            int btnA = BUTTON3_MASK;
            int btnB = BUTTON2_MASK;
            if (!mouseButtonsSwapped) {
                btnA = BUTTON2_MASK;
                btnB = BUTTON3_MASK;
            }
            /** 501: button pressed, 502: button released */
            if (event.getId() == 501) {
                // Bit 8 wins over bit 4 when both are set, and with neither the press is button 1.
                // buttonMask is replaced, not or-ed, so only one button is ever reported down.
                if ((modifier & 8) != 0) {
                    buttonMask = btnA;
                    // Bits 8 and 4 stand for the middle or right button here. Clearing them keeps
                    // sendModifiers from also sending an Alt or Meta key event for the same click.
                    modifier = modifier & ~8;
                } else if ((modifier & 4) != 0) {
                    buttonMask = btnB;
                    modifier = modifier & ~4;
                } else {
                    buttonMask = BUTTON1_MASK;
                }
            } else if (event.getId() == 502) {
                buttonMask = 0;
                if ((modifier & 8) != 0) {
                    modifier = modifier & ~8;
                } else if ((modifier & 4) != 0) {
                    modifier = modifier & ~4;
                }
            }

            // Every send starts a fresh batch. sendModifiers and the pointer bytes below append to
            // messageBuffer, and the whole batch goes out in one write.
            messageLength = 0;

            sendModifiers(modifier);

            int x = event.getX();
            int y = event.getY();
            // Coordinates go out as unsigned 16-bit values, so a negative one would wrap (-1
            // becomes 0xFFFF) to the far edge; it is clamped to 0 instead. Values above 65535 are
            // not clamped and keep only their low 16 bits.
            if (x < 0) {
                x = 0;
            }
            if (y < 0) {
                y = 0;
            }
            // PointerEvent is type 5, the button mask, then x and y as big-endian U16; x = 300
            // gives 0x01 0x2C.
            messageBuffer[messageLength++] = 5;
            messageBuffer[messageLength++] = (byte) buttonMask;
            messageBuffer[messageLength++] = (byte) ((x >> 8) & 0xFF);
            messageBuffer[messageLength++] = (byte) (x & 0xFF);
            messageBuffer[messageLength++] = (byte) ((y >> 8) & 0xFF);
            messageBuffer[messageLength++] = (byte) (y & 0xFF);
            // After a release, every modifier still held is released too, so the server is not
            // left with a key down. These events follow the pointer event in the same write.
            if (buttonMask == 0) {
                sendModifiers(0);
            }
            try {
                rfbOutput.write(messageBuffer, 0, messageLength);
                result = true;
            } catch (IOException execpt) {
                LOGGER.severe("[RFB]Fails to send mouse event!");
            }
        }
        return result;
    }

    @Override
    public boolean canHandle(RfbKeyEvent event) {
        boolean keyPressed = false;

        try {
            boolean isConnected = isConnected();
            if (isConnected) {
                LOGGER.info("[RFB]Write KeyEvent...");

                char keyChar = event.getKeyChar();
                int keysym = (keyChar == '\0') ? 0 : keyChar;

                if (keysym == 0) {
                    int keyCode = event.getKeyCode();
                    /** control, shift, meta, alt */
                    if ((keyCode == 17) || (keyCode == 16) || (keyCode == 157) || (keyCode == 18)) {
                        /**
                         * Virtual modifiers keys does not carry action commands. When key code is one of them, we do not send them since we only
                         * send action events (Backspace, delete, etc).
                         */
                        return keyPressed;
                    }
                }

                // Only id 401 counts as a press; every other id is sent as a release.
                boolean pressed = ((event.getId() == 401) ? true : false);

                if (event.isActionKey()) {
                    /**
                     * pre-process "ACTION_COMMAND" keys (arrows, home/end, function keys, etc).
                     */
                    int keycode = event.getKeyCode();
                    // This table maps only the listed navigation, function and insert keys. Any
                    // other key code returns false without sending anything.
                    switch (keycode) {
                    case 33: /** page up */
                        keysym = 65365;
                        break;
                    case 34: /** page down */
                        keysym = 65366;
                        break;
                    case 35: /** end */
                        keysym = 65367;
                        break;
                    case 36: /** home */
                        keysym = 65360;
                        break;
                    case 37: /** left */
                        keysym = 65361;
                        break;
                    case 38: /** up */
                        keysym = 65362;
                        break;
                    case 39: /** right */
                        keysym = 65363;
                        break;
                    case 40: /** down */
                        keysym = 65364;
                        break;
                    case 112: /** F1 */
                        keysym = 65470;
                        break;
                    case 113: /** F2 */
                        keysym = 65471;
                        break;
                    case 114: /** F3 */
                        keysym = 65472;
                        break;
                    case 115: /** F4 */
                        keysym = 65473;
                        break;
                    case 116: /** F5 */
                        keysym = 65474;
                        break;
                    case 117: /** F6 */
                        keysym = 65475;
                        break;
                    case 118: /** F7 */
                        keysym = 65476;
                        break;
                    case 119: /** F8 */
                        keysym = 65477;
                        break;
                    case 120: /** F9 */
                        keysym = 65478;
                        break;
                    case 121: /** F10 */
                        keysym = 65479;
                        break;
                    case 122: /** F11 */
                        keysym = 65480;
                        break;
                    case 123: /** F12 */
                        keysym = 65481;
                        break;
                    case 155: /** insert */
                        keysym = 65379;
                        break;
                    default:
                        return keyPressed; // Return ignoring action keys
                    }
                } else {
                    if (keysym < 32) {
                        // For action keys the control code is shifted back to a letter, so 1 + 96
                        // = 97, 'a'.
                        if (event.isActionKey()) {
                            /** Control characters */
                            keysym = (char) (keysym + 96);
                        } else {
                            /** Map special control characters to keysyms */
                            switch (keysym) {
                            case 8: /** Back space */
                                keysym = 65288;
                                break;
                            case 9: /** Tabulation */
                                keysym = 65289;
                                break;
                            case 10: /** Line feed */
                                keysym = 65293;
                                break;
                            case 27: /** Escape */
                                keysym = 65307;
                                break;
                            default:
                                // Other control codes are sent unchanged as keysyms below 32.
                                break;
                            }
                        }
                    }

                    /**
                     * Handled DEL action
                     */
                    else if (keysym == 127) {
                        keysym = 65535;
                    }

                    /** Discard unsupported keys. */
                    else if ((keysym > 0xff) && !((keysym >= 0xFF00 && keysym <= 0xFFFF) || (keysym >= 0x20A0 && keysym <= 0x20AF))) {
                        // Keysyms above 0xFF pass only in 0xFF00–0xFFFF or 0x20A0–0x20AF. Anything
                        // else returns false unsent.
                        return keyPressed;
                    }

                }
                /** Is this the 3rd level chooser? */
                if ((keysym == 229) || (keysym == 197) || /** a with ring */
                        (keysym == 228) || (keysym == 196) || /** a with diaeresis */
                        (keysym == 246) || (keysym == 214) || /** o with diaeresis */
                        (keysym == 167) || /** section sign */
                        (keysym == 189) || /** one half */
                        (keysym == 163)) { /** pound sign */
                    /**
                     * keysym is one of the characters that can be obtained by means of the 3rd level chooser.
                     */
                    if (pressed) {
                        // A press of one of these characters is only remembered. The release that
                        // follows clears the flag again.
                        altGrPending = true;
                    }

                    /** ONLY if this is a releasing message */
                    if (!pressed && !altGrPending) {
                        // A release with no recorded press gets its own press event here. It is
                        // written and flushed before the regular release below, so the server sees
                        // down before up.
                        messageLength = 0;
                        sendModifiers(event.getModifiers());
                        writeKeyEvent(keysym, true);
                        rfbOutput.write(messageBuffer, 0, messageLength);
                    }

                    if (!pressed) {
                        altGrPending = false;
                    }
                }

                // A new batch holds the modifier changes, the key event and, on release, the
                // modifier releases, all written together.
                messageLength = 0;

                sendModifiers(event.getModifiers());
                // The key event is skipped only when both keysym and keyChar are 0xFFFF. DEL keeps
                // its event because its keyChar is 127.
                if ((keysym != 0xFFFF) || (keyChar != '\uffff')) {
                    writeKeyEvent(keysym, pressed);
                }
                /** Repair auto masking */
                if (!pressed) {
                    // Releasing a key also releases any modifiers, so lastModifiers returns to 0.
                    sendModifiers(0);
                }
                rfbOutput.write(messageBuffer, 0, messageLength);
                keyPressed = true;
            }
        } catch (IOException except) {
            LOGGER.severe("[RFB]Fails to send key event!");
        }

        return keyPressed;
    }

    private void writeKeyEvent(int keysym, boolean down) {
        // KeyEvent is 8 bytes: type 4, down flag, two padding bytes, then the keysym as big-endian
        // 32 bits (65293 gives 00 00 FF 0D). It is only appended to messageBuffer, not written.
        messageBuffer[messageLength++] = 4;
        messageBuffer[messageLength++] = (byte) (down ? 1 : 0);
        messageBuffer[messageLength++] = 0;
        messageBuffer[messageLength++] = 0;

        messageBuffer[messageLength++] = (byte) ((keysym >> 24) & 0xFF);
        messageBuffer[messageLength++] = (byte) ((keysym >> 16) & 0xFF);
        messageBuffer[messageLength++] = (byte) ((keysym >> 8) & 0xFF);
        messageBuffer[messageLength++] = (byte) (keysym & 0xFF);
    }

    /**
     * Write the key events for the modifiers that changed.
     * 
     * @param newModifiers the value of newModifiers
     */
    private void sendModifiers(int newModifiers) {
        /** left control key */
        if ((newModifiers & 2) != (lastModifiers & 2)) {
            // Only bits that differ from lastModifiers produce events, in the fixed order control,
            // shift, meta, alt. Going from 3 to 1 releases control and sends nothing for shift.
            writeKeyEvent(65507, (newModifiers & 2) != 0);
        }

        /** left shift key */
        if ((newModifiers & 1) != (lastModifiers & 1)) {
            writeKeyEvent(65505, (newModifiers & 1) != 0);
        }

        /** left meta key */
        if ((newModifiers & 4) != (lastModifiers & 4)) {
            writeKeyEvent(65511, (newModifiers & 4) != 0);
        }

        /** left alt key */
        if ((newModifiers & 8) != (lastModifiers & 8)) {
            writeKeyEvent(65513, (newModifiers & 8) != 0);
        }

        lastModifiers = newModifiers;
    }

    /**
     * Compress the data.
     * 
     * @param data the data to compress.
     * @param offset the starting index.
     * @param length the number of bytes to compress.
     * @throws IOException exception during data compression
     */
    public void writeDeflated(byte[] data, int offset, int length) throws IOException {
        Deflater deflator = new Deflater();
        deflator.setInput(data, offset, length);
        // 1000 input bytes give a 1022-byte buffer. Only the compressed size returned by deflate
        // is used.
        byte[] buffer = new byte[length / 100 + length + 12];
        deflator.finish();
        int compressedLength = deflator.deflate(buffer);
        deflator.end();
        writeCompactLength(compressedLength);
        rfbOutput.write(buffer, 0, compressedLength);
    }

    /**
     * Send compressed data.
     * 
     * @param data source array.
     * @throws IOException error during data compression
     */
    public void sendCompressed(byte[] data) throws IOException {
        writeDeflated(data, 0, data.length);
    }

    /**
     * Encode a length in the compact form.
     * 
     * @param value the length to encode
     * @throws IOException error during the write
     */
    public void writeCompactLength(int value) throws IOException {
        byte[] bytes = new byte[3];
        // This is the inverse of readCompactLength: 10000 gives 0x90, 0x4E, and values above
        // 0x3FFF need the third byte. Bits from 22 up are dropped.
        bytes[0] = (byte) (value & 0x7F);
        if (value > 0x7F) {
            bytes[0] |= (byte) 0x80;
            bytes[1] = (byte) ((value >> 7) & 0x7F);
            if (value > 0x3FFF) {
                bytes[1] |= (byte) 0x80;
                bytes[2] = (byte) ((value >> 14) & 0xFF);
            }
        }
        rfbOutput.write(bytes, 0, value > 0x3FFF ? 3 : (value > 0x7F ? 2 : 1));
    }

    /**
     * Read a byte from the input reader.
     * 
     * @return the read byte
     * @throws IOException from wrapper
     */
    public byte readByte() throws IOException {
        // These wrappers count into bytesRead. Reads made directly on rfbInput inside this class,
        // such as the handshake reads, are not counted.
        bytesRead++;
        return rfbInput.readByte();
    }

    /**
     * @param buffer data buffer to fill
     * @throws IOException from wrapper
     */
    public void readFully(byte[] buffer) throws IOException {
        rfbInput.readFully(buffer);
        bytesRead += buffer.length;
    }

    /**
     * Read data from the input reader.
     * 
     * @param buffer data buffer to fill
     * @param offset the initial index
     * @param length the length to be read
     * @throws IOException from wrapper
     */
    public void readFully(byte[] buffer, int offset, int length) throws IOException {
        bytesRead += length;
        rfbInput.readFully(buffer, offset, length);
    }

    /**
     * Read data from the input reader.
     * 
     * @return the read int.
     * @throws IOException from wrapper
     */
    public int readInt() throws IOException {
        bytesRead += 4;
        return rfbInput.readInt();
    }

    /**
     * Read data from the input reader.
     * 
     * @return the read unsigned byte.
     * @throws IOException from wrapper
     */
    public int readUnsignedByte() throws IOException {
        bytesRead++;
        return rfbInput.readUnsignedByte();
    }

    /**
     * Read data from the input reader.
     * 
     * @return the read unsigned short.
     * @throws IOException from wrapper
     */
    public int readUnsignedShort() throws IOException {
        bytesRead += 2;
        return rfbInput.readUnsignedShort();
    }

    /**
     * Skip number of bytes out of the input reader.
     * 
     * @param num number of bytes to skip
     * @throws IOException from wrapper
     * @return the real number of bytes skipped
     */
    protected int skipBytes(int num) throws IOException {
        bytesRead += num;
        return rfbInput.skipBytes(num);
    }

    protected int available() throws IOException {
        return rfbInput.available();
    }

    private final void initFields() {
        altGrPending = false;
        // Sized for the largest batch built in messageBuffer: up to four modifier key events (32
        // bytes), one key event (8), then up to four modifier releases (32), 72 in all. A pointer
        // batch needs at most 32 + 6 + 32 = 70.
        messageBuffer = new byte[72];
        buttonMask = 0;
        lastModifiers = 0;
    }

    public boolean isReady() {
        return true;
    }

    public abstract void processMessages() throws Exception;

    /**
     * Sends the server a VNC-encrypted plain text password.
     * 
     * @param pwd user password
     * @return true if the authentication succeeded
     * @throws Exception error during the action
     */
    public synchronized boolean authenticateVnc(String pwd) throws Exception {
        LOGGER.info("[RFB]Authenticate...");
        boolean result = false;
        byte[] challenge = new byte[16];
        readFully(challenge);

        /** Truncate password if longer than 8 bytes */
        String resizePwd = pwd;
        if (resizePwd.length() > 8) {
            resizePwd = resizePwd.substring(0, 8);
        }

        /**
         * Truncate password on first zero byte
         */
        int firstZero = resizePwd.indexOf(0);
        if (firstZero != -1) {
            resizePwd = resizePwd.substring(0, firstZero);
        }

        /**
         * The following code will make sure that the password is of 8 bytes
         */
        byte[] key = new byte[8];
        System.arraycopy(resizePwd.getBytes(), 0, key, 0, resizePwd.length());

        /**
         * Create the DesCipher with the provided key
         */
        DesCipher desCipher = new DesCipher(key);

        /**
         * Encrypt challenge using the new key
         */
        desCipher.encrypt(challenge, 0, challenge, 0);
        // DES works on 8-byte blocks, so the 16-byte challenge is encrypted in place as two
        // blocks.
        desCipher.encrypt(challenge, 8, challenge, 8);

        /**
         * Send the reply to the server
         */
        rfbOutput.write(challenge);

        /** Read the result from the server. */
        int authResult = readInt();
        // A result of 0 succeeds and 1 returns false; 2 and any other value throw.
        switch (authResult) {
        case VNC_RESULT_OK:
            LOGGER.info("VNC authentication succeeded");
            result = true;
            break;
        case VNC_RESULT_FAILED:
            LOGGER.info("VNC authentication failed");
            break;
        case VNC_RESULT_TOO_MANY:
            throw new Exception("VNC authentication failed - too many tries");
        default:
            throw new Exception("Unknown VNC authentication result " + authResult);
        }
        return result;
    }

    /**
     * Send keep alive message.
     * 
     * @throws IOException error during message write
     */
    protected void sendKeepAlive() throws IOException {
        LOGGER.info("[RFB]Send keep alive...");
        rfbOutput.write(4);
        rfbOutput.write(1);
        rfbOutput.write(0xFF);
        rfbOutput.write(0xFF);
    }

    /**
     * Read message about frame update request.
     * 
     * @throws IOException read frame updare request.
     */
    protected void readFrameUpdateRequest() throws IOException {
        LOGGER.info("[RFB]Read frame update request...");
        @SuppressWarnings("unused")
        int incremental = rfbInput.readByte();
        // These are read as signed shorts, so values above 32767 arrive negative. They land in the
        // shared rectangle.
        rectangle.setX(rfbInput.readShort());
        rectangle.setY(rfbInput.readShort());
        rectangle.setWidth(rfbInput.readShort());
        rectangle.setHeight(rfbInput.readShort());
        if (LOGGER.isLoggable(Level.INFO)) {
            LOGGER.info("[RFB]Update frame [" + rectangle.getX() + "," + rectangle.getY() + "],(" + rectangle.getWidth() + "x" + rectangle.getHeight() + ")");
        }
    }

    /**
     * Read key event.
     * 
     * @throws IOException read key event
     */
    protected void readKeyEvent() throws IOException {
        LOGGER.info("[RFB]Read key event...");
        @SuppressWarnings("unused")
        int state = rfbInput.readByte();
        // The body is the down flag, two padding bytes and the keysym, all discarded.
        rfbInput.readFully(new byte[2]);
        @SuppressWarnings("unused")
        int keySym = rfbInput.readInt();
    }

    /**
     * Read the pointer event.
     * 
     * @throws IOException error during the read action.
     */
    protected void readPointerEvent() throws IOException {
        LOGGER.info("[RFB]Read pointer event...");

        /**
         * Mouse button
         */
        @SuppressWarnings("unused")
        int buttons = rfbInput.readByte();
        @SuppressWarnings("unused")
        int x = rfbInput.readUnsignedShort();
        @SuppressWarnings("unused")
        int y = rfbInput.readUnsignedShort();
    }

    /**
     * Read data cut from different clients.
     * 
     * @throws IOException read client data text.
     */
    protected void readClientCutText() throws IOException {
        LOGGER.info("[RFB]Read client cut text...");
        @SuppressWarnings("unused")
        byte[] pad = new byte[3];
        rfbInput.readFully(pad);
        int i = rfbInput.readInt();
        StringBuffer data = new StringBuffer();
        for (int index = 0; index < i; index++) {
            data.append(rfbInput.readByte());
        }
    }

    /**
     * Define the view only option.
     * 
     * @param v boolean flag
     */
    protected void setViewOnly(boolean v) {
        viewOnly = v;
    }

    /**
     * Check if the view only option.
     * 
     * @return boolean flag
     */
    protected boolean isViewOnly() {
        return viewOnly;
    }

    /**
     * Check if the connexion is writable (no view only)
     * 
     * @return boolean flag
     */
    @Override
    public boolean isConnected() {
        return writable;
    }

    /**
     * 
     * @return the RFB role
     */
    protected RfbRole getRole() {
        return role;
    }

}
