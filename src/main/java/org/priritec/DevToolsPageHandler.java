/*
 * Serves the /devtools/page endpoint by upgrading an HTTP GET there to a WebSocket, then answering
 * incoming frames or passing their text to overridable hooks. The upgrade request sets the
 * handshaker and session fields that later frame handling relies on, so it must arrive before any
 * frame on this handler. The handle, accepts and lifecycle methods are final, so subclasses react
 * only through onSessionOpen, onMessage and onSessionClose.
 */
package org.priritec;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DevToolsPageHandler extends PathHandler {

    private static final Logger logger = Logger.getLogger(DevToolsPageHandler.class.getName());

    private WebSocketHandshaker frameHandler;
    private PageSession session;


    public DevToolsPageHandler() {
        super("/devtools/page");
    }

    @Override
    public final boolean accepts(Object message) {
        // Frames carry no URI, so every WebSocket frame is accepted along with the upgrade
        // request.
        return (message instanceof FullHttpRequest && ((FullHttpRequest) message).getUri().startsWith("/devtools/page"))
                || message instanceof WebSocketFrame;
    }

    @Override
    public final void handle(ChannelContext ctx, Object message) {
        if (message instanceof FullHttpRequest) {

            FullHttpRequest request = (FullHttpRequest) message;
            if (!request.getDecoderResult().isSuccess()) {

                // A request that failed to decode gets 400 before any upgrade is tried.
                sendHttpResponse(ctx, request, new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.BAD_REQUEST));
            } else {

                // Only GET may upgrade; any other method gets 403.
                if (request.getMethod() != HttpMethod.GET) {
                    sendHttpResponse(ctx, request, new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.FORBIDDEN));
                } else {
                    WebSocketHandshaker h = null;

                    HandshakerSettings spec = new HandshakerSettings(
                            "ws://" + request.headers().get("Host") + request.getUri(), null, false);
                    request.headers().getAll("Sec-WebSocket-Protocol");
                    String v = request.headers().get("Sec-WebSocket-Version");
                    // A missing version header selects Handshaker00, and versions 13, 8 and 7 each
                    // get their own handshaker. Any other value leaves h null.
                    if (v != null) {
                        if (v.equals(WebSocketVersion.V13.toHeaderValue()))
                            h = new Handshaker13(spec.webSocketUrl, spec.subprotocols, spec.allowExtensions, spec.maxFramePayloadLength);
                        else if (v.equals(WebSocketVersion.V08.toHeaderValue()))
                            h = new Handshaker08(spec.webSocketUrl, spec.subprotocols, spec.allowExtensions, spec.maxFramePayloadLength);
                        else if (v.equals(WebSocketVersion.V07.toHeaderValue()))
                            h = new Handshaker07(spec.webSocketUrl, spec.subprotocols, spec.allowExtensions, spec.maxFramePayloadLength);
                    } else
                        h = new Handshaker00(spec.webSocketUrl, spec.subprotocols, spec.maxFramePayloadLength);

                    frameHandler = h;

                    // For an unknown version, reply 426 advertising version 13 and open no
                    // session.
                    if (frameHandler == null) {
                        Channel chan = ctx.channel();
                        HttpResponse out = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.UPGRADE_REQUIRED);
                        out.headers().set("Sec-WebSocket-Version", WebSocketVersion.V13.toHeaderValue());
                        chan.writeAndFlush(out);

                    } else {
                        ChannelFuture hand = frameHandler.handshake(ctx.channel(), request);
                        // Waits on the handshake future, so onSessionOpen runs only after the
                        // handshake completes.
                        hand.sync();

                        session = new PageSession(request, ctx.channel());
                        onSessionOpen(session);
                    }
                }
            }

        } else if (message instanceof WebSocketFrame) {
            WebSocketFrame frame = (WebSocketFrame) message;

            if (frame instanceof CloseWebSocketFrame) { // CLOSE

                frameHandler.close(ctx.channel(), (CloseWebSocketFrame) frame.retain());

            } else if (frame instanceof PingWebSocketFrame) { // PING

                // Answers a ping with a pong that carries the same payload.
                ctx.channel().writeAndFlush(new PongWebSocketFrame(frame.content().retain()));

            } else if (frame instanceof TextWebSocketFrame) { // TEXT

                String text = ((TextWebSocketFrame) frame).content().toString(CharsetUtil.UTF_8);

                // The guard skips building the log string when FINE is off.
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine(String.format("%s received %s", ctx.channel(), text));
                }

                // Text is dropped once the session is marked closed.
                if (!session.closed) {

                    onMessage(session, text);
                }

            } else {
                throw new UnsupportedOperationException(
                        String.format("%s frame types not supported", frame.getClass().getName()));
            }
        }
    }

    @Override
    public final void onStart(ChannelContext ctx) {
        ctx.flush();
    }

    @Override
    public final void onError(ChannelContext ctx, Throwable t) {
        t.printStackTrace();
        ctx.close();
    }

    @Override
    public final void onClose(ChannelContext ctx) {
        if (session != null) {

            // onSessionClose runs at most once per session: it runs only if the session is not
            // already closed, and the session is cleared afterwards.
            if (!session.closed) {

                onSessionClose(session);
            }

            session = null;
        }

        super.onClose(ctx);
    }


    /**
     * Hook called after each successful upgrade with the new session.
     */
    public void onSessionOpen(PageSession sess) {
    }


    public void onSessionClose(PageSession sess) {
    }

    /**
     * Hook for each text frame that arrives while the session is open, with the text already
     * decoded as UTF-8.
     */
    public void onMessage(PageSession sess, String text) {
    }

}
