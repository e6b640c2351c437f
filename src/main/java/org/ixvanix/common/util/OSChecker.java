/*
 * Tells whether the running platform reports its OS as Windows.
 */
package org.ixvanix.common.util;

import org.eclipse.core.runtime.Platform;

public class OSChecker {

	public static boolean isWindows() {
		return Platform.OS_WIN32.equals(Platform.getOS());
	}
}
