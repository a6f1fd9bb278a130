package com.st.stm32cube.ide.mcu.stackanalyzer;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

/**
 * The plug-in's activator: the host starts it with the bundle, and the view reaches the bundle and
 * its log through {@link #getDefault()}.
 */
public class Activator extends Plugin {

	/**
	 * Non-null only between start and stop of the bundle; null before start and after stop.
	 */
	private static Activator fPlugin;

	@Override
	public void start(final BundleContext context) throws Exception {
		super.start(context);
		fPlugin = this;
	}

	@Override
	public void stop(final BundleContext context) throws Exception {
		fPlugin = null;
		super.stop(context);
	}

	public static Activator getDefault() {
		return fPlugin;
	}
}
