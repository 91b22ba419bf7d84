/*
 * Mutable int holder, so several places can share and update one int.
 */
package org.priritec;

final class IntRef {
	int value;
}
