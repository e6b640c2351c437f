/*
 * Hands out one handler per project and creates it on the first request. The method is
 * synchronized, so concurrent callers asking for the same project get the same handler.
 */
package org.ixvanix.nativecommon.po;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IProject;

/**
 * Keeps one NativeLocaleMessageHandler for each project.
 */
public class NativeLocaleMessageManager {

	private static final Map<IProject, NativeLocaleMessageHandler> handlers = new HashMap<IProject, NativeLocaleMessageHandler>();

	public static synchronized NativeLocaleMessageHandler getLocaleMessageHandler(IProject project) {
		return handlers.computeIfAbsent(project, p -> new NativeLocaleMessageHandler());
	}
}
