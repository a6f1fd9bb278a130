/*
 * Stand-in for the maker's build setup utilities (not served by any registry). The include paths
 * of a configuration are options of its compiler tools; the CDT stand-in's configurations hold no
 * tool options, so they have none.
 */
package com.st.stm32cube.ide.mcu.build.setup;

import java.util.Collections;
import java.util.List;

import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.runtime.CoreException;

public class BuildSetupUtilities {

	public static List<String> getCIncludePaths(final IConfiguration configuration)
			throws CoreException, BuildException {
		return Collections.emptyList();
	}

	public static List<String> getASMIncludePaths(final IConfiguration configuration)
			throws CoreException, BuildException {
		return Collections.emptyList();
	}
}
