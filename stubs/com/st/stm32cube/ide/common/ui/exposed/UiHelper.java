/*
 * Stand-in for the maker's UI helper (not served by any registry). No workbench editor runs here:
 * opening a source file at a line prints "Opened <absolute path>:<line>" on standard output, and
 * answers whether the file exists.
 */
package com.st.stm32cube.ide.common.ui.exposed;

import com.st.stm32cube.ide.mcu.toolchain.ToolChainHelper;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.utils.Addr2line;
import org.eclipse.cdt.utils.Addr32;
import org.eclipse.core.resources.IFile;

public class UiHelper {

	/**
	 * addr2line's answer: "path:line", perhaps followed by " (discriminator N)".
	 */
	private static final Pattern LOCATION = Pattern.compile("(.+):([0-9]+)(?: \\(.*\\))?"); //$NON-NLS-1$

	public static boolean openEditor(final IFile file, final int line) {
		return openEditor(file.getLocation().toFile(), line);
	}

	public static boolean openEditor(final File file, final int line) {
		if (!file.isFile()) {
			return false;
		}
		System.out.println("Opened " + file.toPath().toAbsolutePath().normalize() + ':' + line); //$NON-NLS-1$
		return true;
	}

	/**
	 * Opens the source line that the toolchain's addr2line gives for the address in the ELF file.
	 */
	public static boolean openEditorOnAddressInElf(final IConfiguration configuration, final String elf,
			final long address) {
		try {
			final Addr2line addr2line = new Addr2line(
					ToolChainHelper.getPrefixedCommandWithPath(configuration, "addr2line"), elf); //$NON-NLS-1$
			try {
				final String location = addr2line.getLine(new Addr32("0x" + Long.toHexString(address))); //$NON-NLS-1$
				final Matcher matcher = LOCATION.matcher(location == null ? "" : location); //$NON-NLS-1$
				return matcher.matches() && openEditor(new File(matcher.group(1)), Integer.parseInt(matcher.group(2)));
			} finally {
				addr2line.dispose();
			}
		} catch (final IOException e) {
			return false;
		}
	}
}
