/*
 * Answers version requests with a JSON object. It holds the product version plus
 * LicenseManager.systemInfo() under "Browser", and "1.0" under "Protocol-Version".
 */
package org.priritec;

final class VersionHandler extends RequestHandler {

	/**
	 * Constructor
	 */
	VersionHandler(DebugServer debugServer, String urlPrefix) {
		super(urlPrefix);
	}

	/* (non-Javadoc)
	 * @see org.priritec.RequestHandler#serve(org.priritec.RequestMessage)
	 */
	@Override
	public ResponseMessage serve(RequestMessage request) {
		FullResponse response = new FullResponse(ProtocolVersion.HTTP_1_1, ResponseStatus.OK);

		try {
			String versionInfo = new JsonStringBuilder().object()
				.key("Browser").value("pririTec 4.5.4, " + LicenseManager.systemInfo())
				.key("Protocol-Version").value("1.0")
				.endObject().toString();

			// Send the version info
			response.headers.set("Content-type",  "application/json");
			response.content().writeBytes(versionInfo.toString().getBytes());
		} catch(JsonException e) {
			// If building the JSON fails, the stack trace is printed and the 200 response is
			// returned with no body and no content type set.
			e.printStackTrace();
		}

		return response;
	}
}
