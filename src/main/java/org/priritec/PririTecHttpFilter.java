/*
 * Handles one proxied HTTP exchange so a debug session can watch and alter it. preprocessRequest
 * records the host, may point the Host header at a configured forward site, sends /priritec/ URLs
 * to the owning DebugProxy, and sets conditional headers from ScriptStore. proxyRequest answers
 * OPTIONS preflights on /priritec/ paths and emits requestWillBeSent. captureResponse emits
 * responseReceived, dataReceived and loadingFinished under the same requestId. rewriteResponse
 * maps redirects back to the original host, injects the debugger script into HTML, and replaces
 * JavaScript bodies and 304 replies with the stored source. Flags such as isDirectGet, isInternal,
 * hostRewritten and cacheHit carry state from one callback to the next, so each instance serves
 * one request.
 */
package org.priritec;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Per-request proxy filter. It reports traffic to the debug session as Network events, answers
 * preflights for /priritec/ paths, injects the debugger script into HTML, and replaces
 * JavaScript bodies with the source held in ScriptStore.
 */
final class PririTecHttpFilter extends ProxyFiltersAdapter {

    /**
     * Set by rewriteResponse when the Content-Type contains "html"; selects script injection.
     */
    private boolean isHtml = false;

    /**
     * Set when the Content-Type contains "javascript" or "x-js"; selects replacement of the body
     * with the stored source.
     */
    private boolean isJs = false;

    /**
     * True when the request carried an X-PririTec-GET header.
     */
    private boolean isDirectGet = false;

    /**
     * Set when HttpObjectChecks flags a message; preprocessRequest then returns null for that
     * message without further handling.
     */
    private boolean isFiltered = false;

    /**
     * Value of the forwardHttpSite setting, or null when it is unset; when present, requests whose
     * URI has no host get their Host header replaced by it.
     */
    private String forwardHost;

    /**
     * Tells rewriteResponse that the Host header was replaced, so Location headers must be mapped
     * back to originalHost.
     */
    private boolean hostRewritten = false;

    /**
     * Host header value before the replacement; used to rebuild redirect locations.
     */
    private String originalHost;

    /**
     * True for XMLHttpRequest calls and for requests to the debugger's own host; these produce no
     * Network events.
     */
    private boolean isInternal = false;

    /**
     * Host header as the client sent it, used by getRequestUri to make relative URIs absolute.
     */
    private String requestHost;


    /**
     * Proxy that created this filter; it supplies settings, answers /priritec/ requests and finds
     * injection markers.
     */
    private DebugProxy owner;

    /**
     * Shared by every filter; AtomicLong keeps ids distinct across threads. The first id is one
     * more than the clock value at class load, e.g. a clock of 1000 gives "1001".
     */
    private static final AtomicLong requestCounter = new AtomicLong(System.currentTimeMillis());

    /**
     * A unique counter value, seeded from the millisecond timestamp, serves as the requestId that
     * ties this request's requestWillBeSent, responseReceived, dataReceived and loadingFinished
     * events together.
     */
    private String requestId = String.valueOf(requestCounter.incrementAndGet());

    /**
     * Validator taken from ScriptStore when a stored copy exists; sent as If-None-Match and put
     * back on the reply to a 304.
     */
    private String etag;

    /**
     * Same role as etag, for If-Modified-Since and the Last-Modified header.
     */
    private String lastModified;

    /**
     * forwardHost is read once here, so changing the setting later does not affect a filter that
     * already exists.
     */
    PririTecHttpFilter(DebugProxy owner, HttpRequestMessage originalRequest, ChannelContext channelContext) {
        super(originalRequest, channelContext);
        this.owner = owner;
        // the owner has to be set before the forward site setting can be read
        forwardHost = ProxyUtils.getSetting(owner.context, "forwardHttpSite", null);
    }

    @Override
    public final HttpResponseMessage proxyRequest(HttpMessagePart httpObject) {

        // Only full requests are inspected; other message parts go straight to the superclass.
        if (httpObject instanceof FullHttpRequestMessage) {
            FullHttpRequestMessage httpRequest = (FullHttpRequestMessage)httpObject;

            // /priritec/ URLs are the debugger's own endpoints. Only preflights are answered here;
            // other methods fall through to the superclass.
            if (httpRequest.uri().contains("/priritec/")) {
                SimpleHttpResponse localResponse = new SimpleHttpResponse(HttpProtocolVersion.HTTP_1_1, HttpStatus.OK);

                HttpHeaderFields localHeaders = localResponse.headers;

                if (httpRequest.method().equals(HttpRequestMethod.OPTIONS)) {
                    localHeaders.set("Access-Control-Allow-Origin", "*");
                    localHeaders.set("Allow", "GET, DELETE, POST, PUT, OPTIONS");
                    localHeaders.set("Access-Control-Allow-Methods", "GET, DELETE, POST, PUT, OPTIONS");

                    // The requested headers are echoed back with "Allow" appended: "Content-Type"
                    // becomes "Content-Type, Allow", a list that already holds "Allow" is kept as
                    // is, and a missing header yields just "Allow".
                    String accessControlRequestHeaders =
                        httpRequest.headers().get("Access-Control-Request-Headers");
                    if (accessControlRequestHeaders == null) {
                        accessControlRequestHeaders = "Allow";
                    } else if (!accessControlRequestHeaders.contains("Allow")) {
                        accessControlRequestHeaders = accessControlRequestHeaders + ", Allow";
                    }

                    localHeaders.set("Access-Control-Allow-Headers", accessControlRequestHeaders);
                    // Exposing the same list lets browser scripts read those headers, Allow
                    // included, from the reply.
                    localHeaders.set("Access-Control-Expose-Headers", accessControlRequestHeaders);
                    localHeaders.set("Connection", "Keep-Alive");

                    // The body is empty, and a Content-Length of 0 marks the end of the reply on
                    // the kept-alive connection.
                    HttpHeaderFields.setContentLength(localResponse, 0);
                    return localResponse;
                }

            } else {
                // Requests from the debugger page itself, recognised by X-Requested-With or by
                // host, are kept out of the Network log.
                isInternal = "XMLHttpRequest".equals(httpRequest.headers().get("X-Requested-With"))
                     || "www.script-debugger.example".equals(HttpHeaderFields.getHost(httpRequest));

                if (!isDirectGet  && !isInternal) {
                    // Only POST bodies are decoded, as UTF-8, into the event; other methods pass
                    // null in their place.
                    JsonMessage params = NetworkEvents.createRequestParams(requestId, getRequestUri().toString(), httpRequest.method().name(), httpRequest.headers(),
                        httpRequest.method().equals(HttpRequestMethod.POST) ? httpRequest.content().toString(Charset.forName("utf-8")) : null);
                    DebugServer.getInstance().getSession().sendEvent("Network", "requestWillBeSent", params);
                }
            }
        }

        return super.proxyRequest(httpObject);
    }

    @Override
    public final HttpResponseMessage preprocessRequest(HttpMessagePart httpObject) {

        // A flagged message gets null here, and isFiltered stays true for the rest of this
        // filter's life.
        if (HttpObjectChecks.isFiltered(httpObject)) {
            isFiltered = true;
            return null;
        }

        if (httpObject instanceof FullHttpRequestMessage) {
            HttpRequestMessage request = (HttpRequestMessage)httpObject;

            // Captured before any Host rewrite, so getRequestUri builds URIs from the host the
            // client asked for.
            requestHost = HttpHeaderFields.getHost(request);

            if (!isFiltered && forwardHost != null) {
                try {
                    URI uri = URI.create(originalRequest.uri());
                    if (uri.getHost() == null) {
                        originalHost = request.headers().get("Host");
                        request.headers().set("Host", forwardHost);
                        hostRewritten = true;
                    }
                } catch (IllegalArgumentException e) {
                    // A malformed URI leaves the Host header unchanged and only logs a warning.
                    ProxyLog.warn(
                        "HttpFiltersAdapter", "Invalid URL skipped (Host header): " + originalRequest.uri());
                }
            }

            URI uri = getRequestUri();
            // getRequestUri returns null for a malformed URI; such a request is neither routed nor
            // given cache headers.
            if (uri == null) {
                return null;
            }

            if (uri.toString().contains("/priritec/")) {
                try {
                    // Debugger endpoints are answered by the owning DebugProxy. If that throws
                    // ProxyRequestException, the error is logged and the request goes on to the
                    // superclass.
                    return DebugProxy.access$800(owner, (FullHttpRequestMessage)httpObject, channelContext);
                } catch (ProxyRequestException e) {
                    ProxyLog.error("HttpFiltersAdapter", "Request(PRE) failed: " + uri + ", " + e.getMessage());
                }
            } else {
                ProxyLog.debug("HttpFiltersAdapter", "Request(PRE): " + uri);

                // X-PririTec-GET marks a direct request. It produces no Network events, and its
                // HTML or JS body is returned unmodified.
                isDirectGet = request.headers().get("X-PririTec-GET") != null;

                // Without a stored copy, validators and Cache-Control are removed, so the origin
                // has nothing to answer 304 against and sends the full body that rewriteResponse
                // processes.
                if (!ScriptStore.getInstance().contains(uri)) {
                    request.headers().remove("Cache-Control");

                    request.headers().remove("If-None-Match");
                    request.headers().remove("If-Modified-Since");

                } else {
                    // With a stored copy, the stored validators replace the browser's, so a 304
                    // means the stored source is still current; cacheHit lets rewriteResponse
                    // serve that source.
                    cacheHit = true;

                    Map<String, String> headers = ScriptStore.getInstance().getHeaders(uri);

                    etag = headers.get("ETag");
                    if (etag != null) {
                        request.headers().set("If-None-Match", etag);
                    } else {
                        // A missing stored validator also removes the browser's own, so it cannot
                        // cause a 304 that the store has no match for.
                        request.headers().remove("If-None-Match");
                    }

                    lastModified = headers.get("Last-Modified");
                    if (lastModified != null) {
                        request.headers().set("If-Modified-Since", lastModified);
                    } else {
                        request.headers().remove("If-Modified-Since");
                    }

                    request.headers().remove("Cache-Control");
                }
            }
        } else {
            // Parts that are not full requests are logged and passed on unchanged.
            ProxyLog.debug("HttpFiltersAdapter", "Request(PRE) skipped: " + originalRequest.uri());
        }

        return super.preprocessRequest(httpObject);
    }

    @Override
    public final HttpMessagePart captureResponse(HttpMessagePart httpObject) {

        // Each response head yields three events, responseReceived, dataReceived and
        // loadingFinished, all sharing requestId.
        if (httpObject instanceof HttpResponseMessage) {
            HttpResponseMessage httpResponse = (HttpResponseMessage)httpObject;

            if (!isDirectGet  && !isInternal) {
                JsonMessage response = new JsonMessage()
                        .put("requestId", requestId);

                // Types are chosen by the first matching substring: "text/html; charset=utf-8"
                // gives Document, "application/x-javascript" gives Script, "image/png" gives
                // Image, and a missing header gives Other.
                String type = httpResponse.headers().get("Content-Type");
                if (type == null) {
                    response.put("type", "Other");
                } else {
                    if (type.contains("html")) {
                        response.put("type", "Document");
                    } else
                    if (type.contains("script") || type.contains("x-js")) {
                        response.put("type", "Script");
                    } else
                    if (type.contains("css")) {
                        response.put("type", "Stylesheet");
                    } else
                    if (type.startsWith("image")) {
                        response.put("type", "Image");
                    } else
                    if (type.contains("font")) {
                        response.put("type", "Font");
                    } else {
                        response.put("type", "Other");
                    }
                }

                // PririTec-ResponseTS, when present, overrides the timestamp and is removed
                // before the client sees it. A non-numeric value makes parseDouble throw
                // NumberFormatException.
                String responseTS = httpResponse.headers().get("PririTec-ResponseTS");
                httpResponse.headers().remove("PririTec-ResponseTS");

                // Without the override, the proxy's current time is used.
                response.putDouble("timestamp", responseTS != null ? Double.parseDouble(responseTS) : ProxyUtils.timestamp());

                JsonMessage resp1 = new JsonMessage();
                response.put("response", resp1);

                // The status is sent as a string, e.g. "200", and mimeType is the raw Content-Type
                // value, including any charset parameter.
                resp1
                    .put("url", getRequestUri())
                    .put("status", String.valueOf(httpResponse.status().code()))
                    .put("statusText", httpResponse.status().reasonPhrase())
                    .put("mimeType", type);

                JsonMessage headers = new JsonMessage();
                resp1.put("headers", headers);

                for (Map.Entry<String, String> entry : httpResponse.headers()) {
                   headers.put(entry.getKey(), entry.getValue());
                }

                DebugServer.getInstance().getSession().sendEvent("Network", "responseReceived", response);

                JsonMessage response1 = new JsonMessage()
                        .put("requestId", requestId);
                // dataLength is the Content-Length header, or -1 when it is absent, not a count of
                // the bytes received.
                response1.putLong("dataLength", HttpHeaderFields.getContentLength(httpResponse, -1));
                DebugServer.getInstance().getSession().sendEvent("Network", "dataReceived", response1);

                response1 = new JsonMessage()
                        .put("requestId", requestId);
                // loadingFinished is sent at the same point as responseReceived, from the response
                // head.
                DebugServer.getInstance().getSession().sendEvent("Network", "loadingFinished", response1);
            }
        }

        return super.captureResponse(httpObject);
    }

    private URI getRequestUri() {
        URI uri;
        try {
            uri = URI.create(originalRequest.uri());
            if (uri.getHost() == null) {
                uri = URI.create("http://" + requestHost + originalRequest.uri());
            }
        } catch (IllegalArgumentException e) {
            ProxyLog.warn("HttpFiltersAdapter", "Invalid URL skipped: " + originalRequest.uri());
            uri = null;
        }

        return uri;
    }

    @Override
    public final HttpMessagePart rewriteResponse(HttpMessagePart httpObject) {

        if (hostRewritten && httpObject instanceof HttpResponseMessage) {
            String location = ((HttpResponseMessage)httpObject).headers().get("Location");
            if (location != null) {
                String forwardUrl = "http://" + forwardHost;
                if (location.contains(forwardUrl)) {
                    ((HttpResponseMessage)httpObject).headers().set("Location", "http://" + originalHost + location.substring(forwardUrl.length()));
                }
            }
        }

        URI uri = getRequestUri();
        if (uri == null) {
            return null;
        }

        // Only buffered responses carry a complete body; anything else is returned unchanged.
        if (!(httpObject instanceof BufferedHttpResponse)) {
            ProxyLog.debug("HttpFiltersAdapter", "Response(POST) skipped type: " + uri + ": " + httpObject.getClass().getName());
            return httpObject;
        }

        BufferedHttpResponse bufferedResponse = (BufferedHttpResponse)httpObject;

        String contentType = bufferedResponse.headers.get("Content-Type");

        isHtml = contentType == null ? false : contentType.contains("html");
        isJs = contentType == null ? false : (contentType.contains("javascript") || contentType.contains("x-js"));

        if (bufferedResponse.status().equals(HttpStatus.OK)) {
            ProxyLog.debug("HttpFiltersAdapter", "Response(POST): " + uri + ", isHTML: " + isHtml + ", isJS: " + isJs);

            if (isHtml || isJs) {
                // HTML and JS responses, direct ones included, are marked must-revalidate, so the
                // browser revalidates them before reuse.
                bufferedResponse.headers.set("Cache-Control", "must-revalidate");

                // Direct GETs keep the origin body; only the cache header above is added.
                if (isDirectGet) {
                    return httpObject;
                }

                DataBuffer body = bufferedResponse.content();

                if (isHtml) {

                    // Excluded URLs are passed on to the superclass unchanged.
                    if (!ScriptStore.getInstance().isExcluded(uri.toString())) {

                        // The primary marker is tried first, then the fallback; a negative
                        // position means neither was found and the page is passed on unmodified.
                        int pos = DebugProxy.access$600(owner, body, DebugProxy.injectionMarker);
                        if (pos < 0) {
                            pos = DebugProxy.access$600(owner, body, DebugProxy.fallbackInjectionMarker);
                        }

                        if (pos >= 0) {
                            // The new buffer holds the body plus the script. Bytes 0 through pos
                            // are copied, then the script, then the rest, so with pos 10 it holds
                            // 11 body bytes, the script, and the body from index 11 on.
                            DataBuffer content = DataBuffers.allocate(body.readableBytes() + DebugProxy.injectionScript.length);
                            body.getBytes(0, content, pos + 1);
                            content.writeBytes(DebugProxy.injectionScript);
                            body.getBytes(pos + 1, content);

                            // The full response's content is replaced by the merged bytes and its
                            // length updated; the temporary buffer is released once its bytes are
                            // copied.
                            FullHttpResponseMessage fullResponse = bufferedResponse.asFullResponse();
                            HttpHeaderFields.setContentLength(fullResponse, content.readableBytes());
                            fullResponse.content().clear();
                            fullResponse.content().writeBytes(content);

                            content.release();

                            // X-PririTec-Processed marks replies whose body the proxy produced.
                            fullResponse.headers().set("X-PririTec-Processed", "true");

                            ProxyLog.debug("HttpFiltersAdapter", "injecting pririTec script into '" +  uri + "' at pos: " + pos);
                            return fullResponse;
                        }
                    }
                } else
                if (isJs) {
                    // The origin's validators and type are stored with the script;
                    // preprocessRequest later sends them as If-None-Match and If-Modified-Since.
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Last-Modified", bufferedResponse.headers.get("Last-Modified"));
                    headers.put("ETag", bufferedResponse.headers.get("ETag"));
                    headers.put("Content-Type", bufferedResponse.headers.get("Content-Type"));

                    // The body is decoded as UTF-8. The response then carries the
                    // stored "scriptSource" text, not the origin's bytes.
                    URI sourceUrl = ScriptStore.getInstance().store(uri, body.toString(Charset.forName("utf-8")), headers);

                    InputStream in = ScriptStore.getInstance().openStream(sourceUrl, new String[] {"scriptSource"}, null);

                    String text;
                    try {
                        // A read failure is logged and null is returned instead of the origin
                        // body.
                        text = ProxyUtils.readString(in);
                    } catch (IOException e) {
                        ProxyLog.error("HttpFiltersAdapter", "Response(POST) getting script source failed: " + e.getLocalizedMessage());
                        return null;
                    }

                    // Content-Length is the UTF-8 byte count, not the character count; "é" counts
                    // as 2.
                    byte[] data = text.getBytes(Charset.forName("utf-8"));
                    int length = data.length;
                    FullHttpResponseMessage fullResponse = bufferedResponse.asFullResponse();
                    HttpHeaderFields.setContentLength(fullResponse, length);
                    fullResponse.content().clear();
                    fullResponse.content().ensureWritable(length);
                    fullResponse.content().writeBytes(data);

                    fullResponse.headers().set("X-PririTec-Processed", "true");

                    return fullResponse;
                }

                // Reached only for HTML that got no injection, because it was excluded or had no
                // marker.
                return super.rewriteResponse(httpObject);
            }
        } else
        if (bufferedResponse.status().equals(HttpStatus.NOT_MODIFIED)) {
            // When the request carried the stored validators, the empty 304 becomes a 200 carrying
            // the stored source and those validators.
            if (cacheHit) {
                ProxyLog.debug("HttpFiltersAdapter", "Response(POST) send cached content: " + uri);

                InputStream in = ScriptStore.getInstance().openStream(uri, new String[] {"scriptSource"}, null);

                String text;
                try {
                    text = ProxyUtils.readString(in);
                } catch (IOException e) {
                    ProxyLog.error("HttpFiltersAdapter", "Response(POST) getting script source failed: " + e.getLocalizedMessage());
                    return null;
                }

                byte[] data = text.getBytes(Charset.forName("utf-8"));
                int length = data.length;
                FullHttpResponseMessage fullResponse = bufferedResponse.asFullResponse();
                fullResponse.setStatus(HttpStatus.OK);
                HttpHeaderFields.setContentLength(fullResponse, length);
                fullResponse.content().clear();
                fullResponse.content().ensureWritable(length);
                fullResponse.content().writeBytes(data);

                fullResponse.headers().set("X-PririTec-Processed", "true");

                fullResponse.headers().set("ETag", etag);
                fullResponse.headers().set("Last-Modified", lastModified);

                return fullResponse;

            } else {
                // A 304 for a request without a stored copy goes through unchanged.
                ProxyLog.debug("HttpFiltersAdapter", "Response(POST) skipped status: " + uri + ": " + ((FullHttpResponseMessage)httpObject).status());
            }
        } else {
            // Other statuses, such as 404, go through unchanged.
            ProxyLog.debug("HttpFiltersAdapter", "Response(POST) skipped status: " + uri + ": " + ((FullHttpResponseMessage)httpObject).status());
        }

        return httpObject;
    }

    /**
     * Set in preprocessRequest when ScriptStore holds the URI; false otherwise.
     */
    private boolean cacheHit;
}
