/*
 * Single-method callback; buildController returns one from ProxyServer.start.
 */
package org.priritec;

public interface LicenseRefresher {

	void refresh();
}
