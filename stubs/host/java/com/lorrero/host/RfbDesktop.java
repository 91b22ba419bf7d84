package com.lorrero.host;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CountDownLatch;
import java.util.zip.Deflater;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.java_websocket.WebSocket;
import org.java_websocket.WebSocketImpl;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * Stand-in for a sharer's desktop as the communication server relays it to the app's screen
 * sharing viewer: an RFB 3.3 server over a TLS WebSocket on 127.0.0.1. It holds one picture
 * (ARGB ints), serves it at one session path (wss://127.0.0.1:PORT/SESSION) with security type
 * None, and refuses viewers that ask for another path. It answers FramebufferUpdateRequests in the
 * first encoding of the viewer's SetEncodings it knows (Raw, RRE, Hextile, Tight; else Raw), in the
 * viewer's pixel format, and sends the new picture, with a DesktopSize rectangle when its size
 * changed, as soon as setPicture is called. Its TLS certificate is one made as the server stand-in's (FileServer).
 */
public class RfbDesktop extends WebSocketServer {

    private static KeyStore keys;

    private final String session;
    private final int bitsPerPixel;
    private final CountDownLatch started = new CountDownLatch(1);
    private final ServerSocket tls;
    private int width;
    private int height;
    private int[] picture;
    /** Counts the pictures set, so that an incremental request is answered only after a change. */
    private int version;

    /** What the desktop knows of one viewer. */
    private static class Viewer {
        final String path;
        int stage; // 0: version, 1: ClientInit, 2: messages, -1: refused
        byte[] pending = new byte[0];
        int bitsPerPixel, depth;
        boolean bigEndian;
        int[] max, shift;
        int[] encodings = new int[0];
        int width, height, version = -1;
        boolean waiting;
        final Deflater tight = new Deflater();

        Viewer(String path) {
            this.path = path;
        }
    }

    /**
     * A desktop serving argb (width * height, row by row) at the session path, whose own pixel
     * format has 8, 16 or 32 bits a pixel. Port 0 takes a free port; open() tells which.
     */
    public RfbDesktop(int port, String session, int bitsPerPixel, int width, int height, int[] argb) throws Exception {
        this(port, session, bitsPerPixel, width, height, argb, context());
    }

    /** The same desktop, its TLS side holding the key of that context (e.g. the relaying server's). */
    public RfbDesktop(int port, String session, int bitsPerPixel, int width, int height, int[] argb, SSLContext context)
            throws Exception {
        // The WebSocket server itself listens in plain on a free loopback port; viewers reach it
        // through the TLS socket on port, relayed by the threads of open(). (The library's own TLS
        // channels stall now and then on this JDK.)
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        this.session = session;
        this.bitsPerPixel = bitsPerPixel;
        setPicture(width, height, argb);
        tls = context.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    /** A TLS context with the desktop's own key. */
    private static SSLContext context() throws Exception {
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys(), FileServer.PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    /** Starts listening and returns the port. */
    public int open() throws InterruptedException {
        start();
        started.await();
        daemon(() -> {
            while (!tls.isClosed()) {
                Socket outside = tls.accept();
                Socket inside = new Socket(InetAddress.getLoopbackAddress(), getPort());
                daemon(() -> relay(outside, inside));
                daemon(() -> relay(inside, outside));
            }
        });
        return tls.getLocalPort();
    }

    /** The viewers get the WebSocket's close first, then the TLS side closes; the server's thread is waited for 2 s at most. */
    @Override
    public void stop() throws IOException, InterruptedException {
        super.stop(2000);
        tls.close();
    }

    private interface Job {
        void run() throws IOException;
    }

    private static void daemon(Job job) {
        Thread thread = new Thread(() -> {
            try {
                job.run();
            } catch (IOException e) {
                // A socket was closed.
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /** Copies from one socket to the other until either ends, then closes both. */
    private static void relay(Socket from, Socket to) throws IOException {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
        } finally {
            from.close();
            to.close();
        }
    }

    /** Sockets from this factory trust the desktop's certificate (the viewer's default, in tests). */
    public static SSLSocketFactory clientSocketFactory() throws Exception {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(keys());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, factory.getTrustManagers(), null);
        return tls.getSocketFactory();
    }

    private static synchronized KeyStore keys() throws Exception {
        if (keys == null) {
            keys = FileServer.certificate();
        }
        return keys;
    }

    /** Shows another picture; viewers waiting for a change get it at once. */
    public synchronized void setPicture(int width, int height, int[] argb) {
        this.width = width;
        this.height = height;
        this.picture = argb.clone();
        version++;
        for (WebSocket conn : getConnections()) {
            Viewer viewer = conn.getAttachment();
            if (viewer != null && viewer.waiting) {
                sendUpdate(conn, viewer);
            }
        }
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public synchronized void onOpen(WebSocket conn, ClientHandshake handshake) {
        conn.setAttachment(new Viewer(handshake.getResourceDescriptor()));
        send(conn, "RFB 003.003\n".getBytes());
    }

    @Override
    public synchronized void onMessage(WebSocket conn, ByteBuffer message) {
        Viewer viewer = conn.getAttachment();
        byte[] bytes = new byte[viewer.pending.length + message.remaining()];
        System.arraycopy(viewer.pending, 0, bytes, 0, viewer.pending.length);
        message.get(bytes, viewer.pending.length, message.remaining());
        int used = 0;
        for (int n; (n = take(conn, viewer, Arrays.copyOfRange(bytes, used, bytes.length))) > 0; ) {
            used += n;
        }
        viewer.pending = Arrays.copyOfRange(bytes, used, bytes.length);
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        conn.close();
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        ex.printStackTrace();
    }

    /** Handles the first whole client message in b and returns its length, or 0 if b holds none. */
    private int take(WebSocket conn, Viewer viewer, byte[] b) {
        if (viewer.stage < 0) {
            return b.length; // refused: whatever follows is dropped
        }
        if (viewer.stage == 0) {
            if (b.length < 12) {
                return 0;
            }
            if (!session.equals(viewer.path)) {
                byte[] reason = ("No sharing session at " + viewer.path).getBytes();
                // The viewer reads the reason and leaves; closing here could drop it unread.
                send(conn, concat(u32(0), u32(reason.length), reason));
                viewer.stage = -1;
                return 12;
            }
            send(conn, u32(1));
            viewer.stage = 1;
            return 12;
        }
        if (viewer.stage == 1) {
            if (b.length < 1) {
                return 0;
            }
            serverInit(conn, viewer);
            viewer.stage = 2;
            return 1;
        }
        if (b.length < 1) {
            return 0;
        }
        switch (b[0]) {
        case 0: // SetPixelFormat
            if (b.length < 20) {
                return 0;
            }
            format(viewer, b[4] & 0xFF, b[5] & 0xFF, b[6] != 0, new int[] { u16(b, 8), u16(b, 10), u16(b, 12) },
                    new int[] { b[14], b[15], b[16] });
            return 20;
        case 2: // SetEncodings
            if (b.length < 4 || b.length < 4 + 4 * u16(b, 2)) {
                return 0;
            }
            viewer.encodings = new int[u16(b, 2)];
            for (int i = 0; i < viewer.encodings.length; i++) {
                viewer.encodings[i] = ByteBuffer.wrap(b, 4 + 4 * i, 4).getInt();
            }
            return 4 + 4 * viewer.encodings.length;
        case 3: // FramebufferUpdateRequest: the whole picture is sent, at once or after a change.
            if (b.length < 10) {
                return 0;
            }
            if (b[1] == 0 || viewer.version != version) {
                sendUpdate(conn, viewer);
            } else {
                viewer.waiting = true;
            }
            return 10;
        case 4: // KeyEvent, ignored: the desktop is only shown.
            return b.length < 8 ? 0 : 8;
        case 5: // PointerEvent, ignored
            return b.length < 6 ? 0 : 6;
        case 6: // ClientCutText, ignored
            int length = b.length < 8 ? Integer.MAX_VALUE : 8 + ByteBuffer.wrap(b, 4, 4).getInt();
            return b.length < length ? 0 : length;
        default:
            conn.close();
            return 0;
        }
    }

    private void serverInit(WebSocket conn, Viewer viewer) {
        // The desktop's own format is the one RfbClient asks for at the same bits a pixel.
        if (bitsPerPixel == 8) {
            format(viewer, 8, 8, false, new int[] { 7, 7, 3 }, new int[] { 0, 3, 6 });
        } else if (bitsPerPixel == 16) {
            format(viewer, 16, 16, false, new int[] { 31, 63, 31 }, new int[] { 11, 5, 0 });
        } else {
            format(viewer, 32, 24, false, new int[] { 255, 255, 255 }, new int[] { 16, 8, 0 });
        }
        viewer.width = width;
        viewer.height = height;
        ByteBuffer init = ByteBuffer.allocate(24 + session.length());
        init.putShort((short) width).putShort((short) height).put((byte) viewer.bitsPerPixel).put((byte) viewer.depth)
                .put((byte) 0).put((byte) 1);
        for (int max : viewer.max) {
            init.putShort((short) max);
        }
        for (int shift : viewer.shift) {
            init.put((byte) shift);
        }
        init.put(new byte[3]).putInt(session.length()).put(session.getBytes());
        send(conn, init.array());
    }

    private static void format(Viewer viewer, int bitsPerPixel, int depth, boolean bigEndian, int[] max, int[] shift) {
        viewer.bitsPerPixel = bitsPerPixel;
        viewer.depth = depth;
        viewer.bigEndian = bigEndian;
        viewer.max = max;
        viewer.shift = shift;
    }

    /** One FramebufferUpdate of the whole picture, preceded by DesktopSize when its size changed. */
    private void sendUpdate(WebSocket conn, Viewer viewer) {
        boolean resized = viewer.width != width || viewer.height != height;
        int encoding = 0;
        for (int i = viewer.encodings.length - 1; i >= 0; i--) {
            int e = viewer.encodings[i];
            if (e == 0 || e == 2 || e == 5 || e == 7) {
                encoding = e;
            }
        }
        if (resized && Arrays.stream(viewer.encodings).noneMatch(e -> e == -223)) {
            conn.close();
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeShort(0);
            out.writeShort(resized ? 2 : 1);
            if (resized) {
                header(out, width, height, -223);
                viewer.width = width;
                viewer.height = height;
            }
            header(out, width, height, encoding);
            if (encoding == 0) {
                raw(out, viewer, 0, 0, width, height);
            } else if (encoding == 2) {
                rre(out, viewer);
            } else if (encoding == 5) {
                hextile(out, viewer);
            } else {
                tight(out, viewer);
            }
            send(conn, bytes.toByteArray());
            viewer.version = version;
            viewer.waiting = false;
        } catch (IOException e) {
            conn.close();
        }
    }

    /**
     * Sends to the viewer. The library's selector loses the write demand of a send made while it
     * ends the former writes (it sets the connection back to reads only), which leaves the bytes
     * queued; the demand is made again until they are written.
     */
    private void send(WebSocket conn, byte[] bytes) {
        conn.send(bytes);
        Queue<ByteBuffer> queued = ((WebSocketImpl) conn).outQueue;
        while (!queued.isEmpty() && conn.isOpen()) {
            onWriteDemand(conn);
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private static void header(DataOutputStream out, int w, int h, int encoding) throws IOException {
        out.writeShort(0);
        out.writeShort(0);
        out.writeShort(w);
        out.writeShort(h);
        out.writeInt(encoding);
    }

    /** Writes the colour as a pixel in the viewer's format. */
    private static void pixel(DataOutputStream out, Viewer viewer, int argb) throws IOException {
        int value = 0;
        for (int c = 0; c < 3; c++) {
            value |= (((argb >> (16 - 8 * c)) & 0xFF) * viewer.max[c] + 127) / 255 << viewer.shift[c];
        }
        int size = viewer.bitsPerPixel / 8;
        for (int b = 0; b < size; b++) {
            out.write(value >> 8 * (viewer.bigEndian ? size - 1 - b : b));
        }
    }

    private void raw(DataOutputStream out, Viewer viewer, int x, int y, int w, int h) throws IOException {
        for (int j = y; j < y + h; j++) {
            for (int i = x; i < x + w; i++) {
                pixel(out, viewer, picture[j * width + i]);
            }
        }
    }

    /** Runs of one colour other than background in the area, by rows: {x, y, length, colour}. */
    private List<int[]> runs(int x, int y, int w, int h, int background) {
        List<int[]> runs = new ArrayList<>();
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                int colour = picture[(y + j) * width + x + i];
                if (colour != background) {
                    int length = 1;
                    while (i + length < w && picture[(y + j) * width + x + i + length] == colour) {
                        length++;
                    }
                    runs.add(new int[] { i, j, length, colour });
                    i += length - 1;
                }
            }
        }
        return runs;
    }

    private void rre(DataOutputStream out, Viewer viewer) throws IOException {
        List<int[]> runs = runs(0, 0, width, height, picture[0]);
        out.writeInt(runs.size());
        pixel(out, viewer, picture[0]);
        for (int[] run : runs) {
            pixel(out, viewer, run[3]);
            out.writeShort(run[0]);
            out.writeShort(run[1]);
            out.writeShort(run[2]);
            out.writeShort(1);
        }
    }

    /** Tiles of one colour, or a background with runs (of one foreground or coloured), or raw. */
    private void hextile(DataOutputStream out, Viewer viewer) throws IOException {
        int size = viewer.bitsPerPixel / 8;
        for (int y = 0; y < height; y += 16) {
            for (int x = 0; x < width; x += 16) {
                int w = Math.min(16, width - x);
                int h = Math.min(16, height - y);
                int background = picture[y * width + x];
                List<int[]> runs = runs(x, y, w, h, background);
                boolean oneColour = runs.stream().allMatch(run -> run[3] == runs.get(0)[3]);
                if (runs.isEmpty()) {
                    out.write(2);
                    pixel(out, viewer, background);
                } else if (runs.size() > 255 || 2 + 2 * size + runs.size() * (oneColour ? 2 : 2 + size) > w * h * size) {
                    out.write(1);
                    raw(out, viewer, x, y, w, h);
                } else {
                    out.write(2 | 8 | (oneColour ? 4 : 16));
                    pixel(out, viewer, background);
                    if (oneColour) {
                        pixel(out, viewer, runs.get(0)[3]);
                    }
                    out.write(runs.size());
                    for (int[] run : runs) {
                        if (!oneColour) {
                            pixel(out, viewer, run[3]);
                        }
                        out.write(run[0] << 4 | run[1]);
                        out.write(run[2] - 1 << 4);
                    }
                }
            }
        }
    }

    /** Tight: a fill for one colour, else the pixels through zlib stream 0 (under 12 bytes as they are). */
    private void tight(DataOutputStream out, Viewer viewer) throws IOException {
        // At 32 bits and depth 24 a pixel travels as 3 bytes, red first.
        boolean threeBytes = viewer.bitsPerPixel == 32 && viewer.depth == 24;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        DataOutputStream pixels = new DataOutputStream(data);
        boolean oneColour = runs(0, 0, width, height, picture[0]).isEmpty();
        for (int i = 0; i < (oneColour ? 1 : picture.length); i++) {
            if (threeBytes) {
                pixels.write(picture[i] >> 16);
                pixels.write(picture[i] >> 8);
                pixels.write(picture[i]);
            } else {
                pixel(pixels, viewer, picture[i]);
            }
        }
        out.write(oneColour ? 0x80 : 0);
        if (oneColour || data.size() < 12) {
            data.writeTo(out);
            return;
        }
        viewer.tight.setInput(data.toByteArray());
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        byte[] buffer = new byte[data.size() + 64];
        for (int n = buffer.length; n == buffer.length; ) {
            n = viewer.tight.deflate(buffer, 0, buffer.length, Deflater.SYNC_FLUSH);
            zipped.write(buffer, 0, n);
        }
        int length = zipped.size();
        out.write(length & 0x7F | (length > 0x7F ? 0x80 : 0));
        if (length > 0x7F) {
            out.write(length >> 7 & 0x7F | (length > 0x3FFF ? 0x80 : 0));
            if (length > 0x3FFF) {
                out.write(length >> 14);
            }
        }
        zipped.writeTo(out);
    }

    private static int u16(byte[] b, int offset) {
        return (b[offset] & 0xFF) << 8 | (b[offset + 1] & 0xFF);
    }

    private static byte[] u32(int value) {
        return ByteBuffer.allocate(4).putInt(value).array();
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
