/*
 * Stand-in for the maker's workspace file helper (not served by any registry).
 */
package com.st.stm32cube.ide.common.utils.files;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;

public class FileHelper {

	/**
	 * The lines of the workspace file at that workspace path, e.g. "/P/Debug/main.su".
	 *
	 * @throws IOException when there is no such file
	 */
	public static List<String> readLinesWorkspaceFile(final String path) throws IOException {
		final IResource file = ResourcesPlugin.getWorkspace().getRoot().findMember(path);
		if (!(file instanceof IFile) || !file.exists()) {
			throw new FileNotFoundException(path);
		}
		return Files.readAllLines(file.getLocation().toFile().toPath());
	}
}
