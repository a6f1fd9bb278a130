/*
 * Stand-in for the maker's common file utilities (not served by any registry).
 */
package com.st.stm32cube.common.utils.files;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class FileUtils {

	/**
	 * The absolute paths of the files below the directory, at any depth, whose name matches the
	 * pattern, in path order; none when the directory cannot be read.
	 */
	public static List<String> findFilesRecursively(final File directory, final Pattern pattern) {
		try (Stream<Path> paths = Files.walk(directory.toPath())) {
			return paths.filter(Files::isRegularFile)
					.filter(path -> pattern.matcher(path.getFileName().toString()).matches())
					.map(path -> path.toAbsolutePath().toString())
					.sorted()
					.collect(Collectors.toList());
		} catch (final IOException e) {
			return Collections.emptyList();
		}
	}
}
