package org.priritec;

final class PageListHandler extends RequestHandler {

	/**
	 * The debug server whose sessions are listed.
	 */
	private org.priritec.DebugServer debugServer;

	/**
	 * Constructor
	 */
	PageListHandler(org.priritec.DebugServer debugServer, String urlPrefix) {
		super(urlPrefix);
		this.debugServer = debugServer;
	}

	/* (non-Javadoc)
	 * @see org.priritec.RequestHandler#serve(org.priritec.RequestMessage)
	 */
	@Override
	public ResponseMessage serve(RequestMessage request) {
		// DO NOT CACHE
		FullResponse response = new FullResponse(ProtocolVersion.HTTP_1_1, ResponseStatus.OK);
		response.headers.add("Cache-Control", "no-store, no-cache, must-revalidate, max-age=0");

		try {
			// Get the host
			String host = request.headers().get("Host");

			// Show an icon next to the tab for the device connection
			String faviconLink = "http://www.priritec.com/adb" + (LicenseManager.isLicensed()?"":"-nl") + ".ico";

			// Add links for each of the currently active sessions
			JsonOutput pages = new JsonStringBuilder().array();
			for(DebugSession session : debugServer.sessions.values()) {
				// Can only show pages for sessions with associated URLs
				if(session.getUrl() != null) {
					pages.object()
						.key("faviconUrl").value(faviconLink)
						.key("thumbnailUrl").value(faviconLink)
						.key("devtoolsFrontendUrl")
							.value(String.format(
								"http://chrome-devtools-frontend.appspot.com/serve_rev/@161986/devtools.html?ws=%s/devtools/page/%s",
									(host != null) ? host : "//", session.getId()));

					// The description is only added for clients other than the ChromeDevTools Java SDK
					if(!"ChromeDevTools for Java SDK".equals(request.headers().get("User-Agent"))) {
						String description = session.getDescription();
						if(description != null) {
							pages.key("description").value(description);
						}
					}

					// Limited version
					if (DebugSession.isTimeLimitReached()) {
						pages.key("title").value("No license found, pririTec sessions are limited to 2 minutes. Restart pririTec and/or your app.");
					} else if (DebugSession.isSessionLimitReached()) {
						pages.key("title").value("No license found, the number of pririTec sessions is limited to 3 within 12 hours.");
					} else if (DebugSession.isOffline()) {
						pages.key("title").value("No internet connection available, pririTec will terminate.");
					} else {
						pages.key("title").value(session.getTitle());

						if(!session.isDebuggerConnected()) {
							pages.key("webSocketDebuggerUrl")
									.value("ws://" + ((host != null) ? host : "") + "/devtools/page/" + session.getId());
						}
					}

					pages.key("url").value(session.getUrl())
						.endObject();
				}
			}
			pages.endArray();

			// Send the list of pages to the client
			response.headers.set("Content-type",  "application/json");
			response.content().writeBytes(pages.toString().getBytes());
		} catch (JsonException e) {
			e.printStackTrace();
			response.headers.set("Content-type",  "text/plain");
			response.content().writeBytes(e.toString().getBytes());
		}

		return response;
	}
}
