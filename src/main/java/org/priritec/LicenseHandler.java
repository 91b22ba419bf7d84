/*
 * Serves the "/license" pages of the debug server. A POST to "/license/upload/<timestamp>" reads a
 * license out of the request body, stores and verifies it through LicenseManager, then redirects
 * to "/". Any other request gets an HTML page with the current license status and an upload form.
 * The licenseStatus field carries an upload's outcome over to later page renderings, and
 * verifyLicense fills it whenever it is null. The form's action URL embeds the browser's current
 * time in milliseconds, which the upload branch checks against the server clock.
 */
package org.priritec;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Calendar;

final class LicenseHandler extends RequestHandler {

	/**
	 * The debug server that provides the session id.
	 */
	private DebugServer debugServer;

	/**
	 * Status of the license
	 */
	private String licenseStatus;

	/**
	 * Constructor
	 */
	LicenseHandler(DebugServer debugServer) {
		super();
		this.debugServer = debugServer;
	}

	/* (non-Javadoc)
	 * @see org.priritec.RequestHandler#matches(java.lang.Object)
	 */
	@Override
	public boolean matches(Object message) {
		// Only RequestMessage instances can match. The path comes from QueryDecoder, so a query
		// string does not affect the "/license" prefix test.
		if(message instanceof RequestMessage) {
			QueryDecoder decoder = new QueryDecoder(((RequestMessage) message).uri());
			String uri = decoder.path();
			return uri.startsWith("/license");
		}
		return false;
	}

	/* (non-Javadoc)
	 * @see org.priritec.RequestHandler#serve(org.priritec.RequestMessage)
	 */
	@Override
	public ResponseMessage serve(RequestMessage request) {
		// DO NOT CACHE
		FullResponse response = new FullResponse(ProtocolVersion.HTTP_1_1, ResponseStatus.OK);
		response.headers.set("Cache-Control", "no-store, no-cache, must-revalidate, max-age=0");

		// Handle POST
		if(RequestMethod.POST.equals(request.method()) && request.uri().startsWith("/license/upload")) {
			try {
				// The whole body, multipart encoding included, is decoded with the platform
				// default charset and searched for the license element as plain text.
				String content = request.content().toString(Charset.defaultCharset());
				int licenseStart = content.indexOf("<license");
				int licenseEnd = content.indexOf("</license>");

				// Assume that it will be successful
				licenseStatus = null;

				// indexOf gives -1 when a tag is absent. Because the test is <= 0, a body that
				// begins exactly with "<license" is also refused here.
				if(licenseStart <= 0 || licenseEnd <= 0) {
					licenseStatus = "File does not contain a valid license (1)";
					response.setStatus(ResponseStatus.REDIRECT).headers().set("Location", "/");
				} else {
					// Get the unix timestamp
					int lastSlash = request.uri().lastIndexOf("/");
					if(lastSlash <= 0) {
						licenseStatus = "License expired (1)";
						response.setStatus(ResponseStatus.REDIRECT).headers().set("Location", "/");
					} else {
						// The text after the final slash is taken as the timestamp; for
						// "/license/upload/12345" it is "12345".
						String strTimestamp = request.uri().substring(lastSlash + 1);

						// Ensure the timestamp is expected (within 4 hours)
						Calendar calendar = Calendar.getInstance();
						// If parsing fails, the value stays 0, which falls outside the window
						// below and is reported as expired.
						long timestamp = 0;
						try {
							timestamp = Long.parseLong(strTimestamp);
						} catch(NumberFormatException e) { /* Ignore */ }
						// The accepted window is the server time plus or minus 4 * 60 * 60 * 1000
						// = 14,400,000 ms, so a form loaded more than four hours earlier, or a
						// clock that far off, is refused.
						if(timestamp < calendar.getTime().getTime() - (4 * 60 * 60 * 1000) ||
								timestamp > calendar.getTime().getTime() + (4 * 60 * 60 * 1000)) {
							// The timestamp is passed through escapeHtml because the status text
							// is later inserted into the page as HTML.
							licenseStatus = "License expired (2) : " + escapeHtml(strTimestamp);
							response.setStatus(ResponseStatus.REDIRECT).headers().set("Location", "/");
						} else {
							// licenseEnd + 10 steps past the ten characters of "</license>", so
							// the stored text runs from "<license" through the closing tag
							// inclusive.
							LicenseManager.storeLicense(content.substring(licenseStart, licenseEnd + 10));
							try {
								// If verification throws, licenseStatus stays null and the next
								// page rendering calls verifyLicense again.
								licenseStatus = LicenseManager.verifyLicense("pririTec", "4.5.4");
							} catch(LicenseException e) { /* Ignore */ }
							response.setStatus(ResponseStatus.REDIRECT).headers().set("Location", "/");
						}
					}
				}
			} catch (IOException e) {
				// A read failure gets its own "(2)" message, distinct from the missing-tag "(1)"
				// case.
				licenseStatus = "File does not contain a valid license (2)";
				response.setStatus(ResponseStatus.REDIRECT).headers().set("Location", "/");
			}
		} else {
			// Display the license upload dialog
			StringBuilder itemsFound = new StringBuilder();
			itemsFound.append("<!DOCTYPE html><html><body style='font-family:verdana'>");
			try {
				// Query the license status
				if(null == licenseStatus) {
					// A status already held is reused; only a null status triggers a fresh
					// verification.
					licenseStatus = LicenseManager.verifyLicense("pririTec", "4.5.4");
				}
				// The logo file name gains "-nl" when isLicensed() is false.
				itemsFound.append("<img src=\"https://www.priritec.com/assets/img/logo-315" + (LicenseManager.isLicensed()?"":"-nl") + ".png\"><br /><h1>pririTec" + " 4.5.4</h1>");
				itemsFound.append("<p>" + licenseStatus + "</p>");
			} catch(LicenseException e) {
				itemsFound.append("<img src=\"https://www.priritec.com/assets/img/logo-315-nl.png\"><br /><h1>pririTec" + " 4.5.4</h1>");
				itemsFound.append("<p style='color:red'>" + e.getMessage() + "</p>");
				LogUtil.error("DebugServer", e.getMessage());
			}

			// Prompt for license upload
			itemsFound.append("<script>document.write(\"<form enctype='multipart/form-data' action='/license/upload/\" + new Date().getTime() + \"' method='post'>\");</script>");
			// generateSessionId runs before sessionId is read, so the "start a limited session"
			// link carries the newly generated id.
			if(!LicenseManager.isLicensed()) {
				// Add a link to start a session
				debugServer.generateSessionId();
				itemsFound.append("<p>If you have a license, please use the dialog below to upload it.<br />Otherwise, " +
						"<a target='_blank' href='https://www.priritec.com/#!/buy'>visit our store</a> to purchase a license or " +
						"<a href='/?id=" + debugServer.sessionId + "'>start a limited session</a> without a license.</p>");
			}
			itemsFound.append("Upload license: <input style='background-color:grey' name='upload' type='file'/>&nbsp;");
			itemsFound.append("<input type='submit' value='Upload'/></form>");
			itemsFound.append("</body></html>");
			// Encoded with the platform default charset; Content-Length is set from the byte
			// count, not the character count.
			byte[] byteArray = itemsFound.toString().getBytes();
			HttpHeaderUtil.setContentLength(response, byteArray.length);
			response.content().writeBytes(byteArray);
		}

		return response;
	}

	/**
	 * Escapes text taken from the request before it is shown in the page.
	 */
	private static String escapeHtml(String text) {
		// "&" is replaced first so the ampersands introduced by the later entities are not escaped
		// a second time.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}
}
