/*
 * Stand-in for the maker's toolchain helper (not served by any registry): the GNU ARM toolchain's
 * commands, arm-none-eabi-<tool>, as found on the PATH.
 */
package com.st.stm32cube.ide.mcu.toolchain;

import java.io.File;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;

public class ToolChainHelper {

	private static final String PREFIX = "arm-none-eabi-";

	/**
	 * The tool's absolute path, or its bare name when it is not on the PATH. The configuration may
	 * be null.
	 */
	public static String getPrefixedCommandWithPath(final IConfiguration configuration, final String tool) {
		final String command = PREFIX + tool;
		final String path = System.getenv("PATH");
		if (path != null) {
			for (final String directory : path.split(File.pathSeparator)) {
				final File file = new File(directory, command);
				if (file.canExecute()) {
					return file.getAbsolutePath();
				}
			}
		}
		return command;
	}
}
