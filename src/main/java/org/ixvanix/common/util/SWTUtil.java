/*
 * Queues a runnable to run later on the given display's UI thread.
 */
package org.ixvanix.common.util;

import org.eclipse.swt.widgets.Display;

public class SWTUtil {

	public static void asyncExec(Display display, Runnable runnable) {
		display.asyncExec(runnable);
	}
}
