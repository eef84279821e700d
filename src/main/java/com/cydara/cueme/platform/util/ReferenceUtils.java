/*
 * Identity comparison of two references that is false when either is null.
 */
package com.cydara.cueme.platform.util;

final public class ReferenceUtils {

	public final static boolean isSameReference(Object org, Object cand) {
		if (org != null && cand != null && (org == cand)) {
			return true;
		}
		return false;
	}
}
