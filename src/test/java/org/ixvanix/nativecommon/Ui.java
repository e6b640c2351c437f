/*
 * Supports UI tests: makes numbered workspace projects, writes files with any missing folders, and
 * pumps the SWT event loop so queued work runs. It also screenshots part of a control, finds
 * widgets by type, fakes mouse and key events through notifyListeners, and answers a dialog by
 * polling the open shells. Display.getCurrent is used throughout, so these helpers must run on the
 * UI thread.
 */
package org.ixvanix.nativecommon;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;

/** Test helpers: projects on disk, widget look-ups, and the events that a user's clicks send. */
final class Ui {

	/**
	 * Static counter shared by every test in the run, so project names p1, p2 and so on never
	 * repeat.
	 */
	private static int projects;

	static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	/** A new project with the given files: path, content, path, content, ... */
	static IProject project(String... files) throws CoreException {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("p" + ++projects);
		project.create(null);
		project.open(null);
		// Arguments come in pairs, so project("a.txt", "x") writes one file; an odd count makes
		// files[i + 1] throw.
		for (int i = 0; i < files.length; i += 2) {
			write(project.getFile(files[i]), files[i + 1]);
		}
		return project;
	}

	static void write(IFile file, String content) throws CoreException {
		// Parent folders must exist before IFile.create, so they are made first.
		mkdirs(file.getParent());
		ByteArrayInputStream in = new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
		if (file.exists()) {
			file.setContents(in, true, false, null);
		} else {
			file.create(in, true, null);
		}
	}

	static void mkdirs(IContainer container) throws CoreException {
		if (!container.exists()) {
			// Recurses up to the first existing ancestor, then creates folders on the way back
			// down, parents before children.
			mkdirs(container.getParent());
			((IFolder) container).create(true, true, null);
		}
	}

	/** Runs the UI events that are waiting, for a while, so that asynchronous work lands. */
	static void flush() {
		Display display = Display.getCurrent();
		long end = System.currentTimeMillis() + 300;
		while (System.currentTimeMillis() < end) {
			if (!display.readAndDispatch()) {
				// The empty timer wakes sleep within 20 ms, so the loop rechecks the 300 ms
				// deadline even when no events arrive.
				display.timerExec(20, () -> { });
				display.sleep();
			}
		}
	}

	/** What the screen shows in that area of the control. */
	static ImageData pixels(Control control, Rectangle area) {
		// The GC copies from the screen, so control-relative coordinates are converted to display
		// coordinates first.
		Point at = control.toDisplay(area.x, area.y);
		Image shot = new Image(control.getDisplay(), area.width, area.height);
		GC gc = new GC(control.getDisplay());
		gc.copyArea(shot, at.x, at.y);
		gc.dispose();
		ImageData data = shot.getImageData();
		// Only ImageData is returned, since it holds no OS resource; the GC and image are disposed
		// here.
		shot.dispose();
		return data;
	}

	/** Whether the screen shows anything but one color in that area of the control. */
	static boolean drawn(Control control, Rectangle area) {
		ImageData data = pixels(control, area);
		for (int x = 0; x < data.width; x++) {
			for (int y = 0; y < data.height; y++) {
				// Each pixel is compared with the top-left one, so a single-color area gives
				// false.
				if (data.getPixel(x, y) != data.getPixel(0, 0)) {
					return true;
				}
			}
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	static <T extends Control> List<T> find(Control root, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(root)) {
			found.add((T) root);
		}
		if (root instanceof Composite) {
			for (Control child : ((Composite) root).getChildren()) {
				found.addAll(find(child, type));
			}
		}
		return found;
	}

	/** A left click at (x, y). */
	static void click(Control control, int x, int y) {
		// MouseDown is sent before MouseUp with button 1; notifyListeners runs only the Java
		// listeners, and the OS sees no click.
		for (int type : new int[] { SWT.MouseDown, SWT.MouseUp }) {
			Event e = new Event();
			e.button = 1;
			e.count = 1;
			e.x = x;
			e.y = y;
			control.notifyListeners(type, e);
		}
	}

	static void send(Control control, int type, int keyCode, int stateMask, int detail) {
		Event e = new Event();
		e.keyCode = keyCode;
		// Only SWT.CR gets a character, '\r', for listeners that test character instead of
		// keyCode; every other key sends 0.
		e.character = keyCode == SWT.CR ? '\r' : 0;
		e.stateMask = stateMask;
		e.detail = detail;
		e.doit = true;
		control.notifyListeners(type, e);
	}

	/** Answers the dialog with this title, once it is open. */
	static void onShell(String title, Consumer<Shell> answer) {
		Display display = Display.getCurrent();
		long end = System.currentTimeMillis() + 10000;
		// Reschedules itself every 100 ms until a visible shell with this title appears, answers
		// it once, and gives up silently after 10 seconds. It runs only while some event loop is
		// dispatching, such as a modal dialog's loop.
		display.timerExec(100, new Runnable() {
			@Override
			public void run() {
				for (Shell shell : display.getShells()) {
					if (shell.isVisible() && title.equals(shell.getText())) {
						answer.accept(shell);
						return;
					}
				}
				if (System.currentTimeMillis() < end) {
					display.timerExec(100, this);
				}
			}
		});
	}
}
