/*
 * Opens a TLS client socket to a host and port, either directly or through an HTTP proxy tunnel.
 * With a proxy host and a parsable nonzero port, it sends a CONNECT request, requires a 200 status
 * and skips the reply headers up to the blank line. It then layers TLS over the proxy socket. In
 * every case it starts the handshake before returning. On an IOException it closes any socket it
 * opened and rethrows.
 */
package com.lorrero.rfb;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class SslSocketHelper {

	private static final Logger log = Logger.getLogger(SslSocketHelper.class
			.getName());

	public final Socket createSocket(final String name, final int port,
			String aProxyHost, String aProxyPort) throws IOException {
		Socket socket = null;
		Socket aProxySocket = null;

		log.fine("Create socket");

		int proxyPort = 0;
		// A null or unparsable port leaves 0, which turns the proxy off. For example, "8080" with
		// a host uses the proxy, while "abc" connects directly.
		try {
			if (aProxyPort != null) {
				proxyPort = Integer.parseInt(aProxyPort);
			}
		} catch (NumberFormatException ignored) {
		}

		boolean useProxy = false;
		if (aProxyHost != null && proxyPort != 0) {
			useProxy = true;
		}

		try {
			SSLContext ctx;
			ctx = SSLContext.getInstance("TLS");
			ctx.init(null, new TrustManager[] { new RfbTrustManager() },
					new SecureRandom());

			SSLSocketFactory ssf = HttpsURLConnection.getDefaultSSLSocketFactory();

			if (useProxy == true) {

				// connect to the proxy
				aProxySocket = new Socket(aProxyHost, proxyPort);

				// Then tell the proxy : we want to talk to someHost:somePort...
				OutputStream os = aProxySocket.getOutputStream();
				// CONNECT asks the proxy to open a raw tunnel to name:port; the empty line ends
				// the request headers.
				String connectionString = "CONNECT " + name + ":" + port
						+ " HTTP/1.0\r\nContent-Length: 0\r\n"
						+ "Proxy-Connection: Keep-Alive\r\n" + "Pragma: no-cache\r\n\r\n";
				os.write(connectionString.getBytes());

				// read the reply from the proxy, if it's not 200 then
				// we get upset
				DataInputStream is = new DataInputStream(
						aProxySocket.getInputStream());
				String line = is.readLine();

				if (line == null || !line.startsWith("HTTP/")) {
					throw new IOException("Proxy reports \"" + line + "\"");
				}

				int firstSpace = line.indexOf(' ');
				// Example: "HTTP/1.0 200 Connection established" has its first space at index 8
				// and "200" from index 9, so it passes. Any other status code throws.
				if (firstSpace == -1 || !line.startsWith("200", firstSpace + 1)) {
					throw new IOException("Proxy reports \"" + line + "\"");
				}

				// read through the header stuff until we see the
				// blank line that we're looking for
				while ((line = is.readLine()) != null && !line.equals("")) {
				}
				// Consuming headers up to the blank line means the TLS handshake that follows
				// starts after the proxy's reply. A null here means the proxy closed before
				// sending that line.
				if (line == null) {
					throw new IOException("Proxy closed the connection");
				}

				// wrap the proxy socket that we currently have in
				// an SSLSocketFactory created Socket
				socket = ssf.createSocket(aProxySocket, name, port, true);
			} else {
				socket = ssf.createSocket(name, port);
			}

			// Add a listener to handle handshake messages
			((SSLSocket) socket)
					.addHandshakeCompletedListener(new HandshakeCompletedListener() {

						@Override
						public void handshakeCompleted(HandshakeCompletedEvent arg0) {
							log.log(Level.INFO, "handshake completed : "
									+ arg0.toString());
						}
					});

			// force handshake
			((SSLSocket) socket).startHandshake();

			// startHandshake blocks until the first handshake ends, so the caller receives a
			// socket that has already negotiated TLS, or an IOException.
			return socket;
		} catch (IOException e) {
			// socket is still null if the failure came before TLS was layered; closeQuietly skips
			// null and swallows close errors, so the original exception is the one rethrown.
			closeQuietly(socket);
			closeQuietly(aProxySocket);
			throw e;
		} catch (KeyManagementException e) {
			e.printStackTrace();
			log.log(Level.WARNING, e.toString());

			// These exceptions come only from getInstance or init, before any socket is created,
			// so socket is still null here.
			return socket;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			log.log(Level.WARNING, e.toString());

			return socket;
		}
	}

	private static void closeQuietly(Socket s) {
		if (s == null) {
			return;
		}
		try {
			s.close();
		} catch (IOException ignored) {
		}
	}
}
