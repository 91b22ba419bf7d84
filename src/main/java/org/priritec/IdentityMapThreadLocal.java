/*
 * Gives each thread its own IdentityHashMap, created on first get.
 */
package org.priritec;

import java.util.IdentityHashMap;

final class IdentityMapThreadLocal extends ThreadLocal {
	
	protected final Object initialValue() {
		return new IdentityHashMap();
	}
}
