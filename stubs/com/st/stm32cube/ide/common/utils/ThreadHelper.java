/*
 * Stand-in for the maker's thread helper (not served by any registry): hands work to the SWT UI
 * thread or to a background thread.
 */
package com.st.stm32cube.ide.common.utils;

import org.eclipse.swt.widgets.Display;

public class ThreadHelper {

	public static void runInUiThreadAsync(final Runnable runnable) {
		Display.getDefault().asyncExec(runnable);
	}

	/**
	 * Runs at once when called on the UI thread, else waits until the UI thread has run it.
	 */
	public static void runInUiThreadSync(final Runnable runnable) {
		if (Display.getCurrent() != null) {
			runnable.run();
		} else {
			Display.getDefault().syncExec(runnable);
		}
	}

	public static void runInBackground(final Runnable runnable) {
		final Thread thread = new Thread(runnable, "Background task");
		thread.setDaemon(true);
		thread.start();
	}
}
