package org.ixvanix.common;

import java.util.concurrent.Executor;

import org.eclipse.core.runtime.Status;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * The activator of the bundle: holds the plug-in's command executor.
 */
public class CommonPlugin extends AbstractUIPlugin {

	private static CommonPlugin plugin;

	// runs a command at once; a failure goes to the Eclipse log
	private final Executor executor = command -> {
		try {
			command.run();
		} catch (RuntimeException e) {
			getLog().log(Status.error(e.toString(), e));
		}
	};

	public CommonPlugin() {
		plugin = this;
	}

	public static CommonPlugin getDefault() {
		return plugin;
	}

	public Executor getExecutor() {
		return executor;
	}
}
