package org.priritec;

final class PostRequestChecker implements Runnable {

	private org.priritec.DebugServer debugServer;

	PostRequestChecker(org.priritec.DebugServer debugServer) {
		this.debugServer = debugServer;
	}
	@Override
	public final void run() {
		try {
			// Send the statistics request
			int responseCode = debugServer.sendStat("POST");
			if (responseCode == 403) {
				// The license was rejected
				LicenseManager.revokeLicense();
				DebugSession.terminateAll();
			} else if (responseCode == 429) {
				// Call these if the user has exceeded the number of sessions allowed with a free license.
				LogUtil.warn("DebugServer", "No license found, the number of pririTec sessions is limited to 3 within 12 hours.");
				DebugSession.terminateAll();
			}
		} catch (Exception e) {
			// Ignore
			return;
		}
	}
}
