package org.ixvanix.common.core.command;

/**
 * A piece of work that the plug-in's executor runs.
 */
public interface Command extends Runnable {
}
