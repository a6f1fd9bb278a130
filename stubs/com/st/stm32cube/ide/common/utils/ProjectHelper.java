/*
 * Stand-in for the maker's project helper (not served by any registry), answering from the CDT
 * stand-in's managed build information.
 */
package com.st.stm32cube.ide.common.utils;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;

public class ProjectHelper {

	/**
	 * The project's default build configuration, null for a project without managed build info.
	 */
	public static IConfiguration getConfigFromProject(final IProject project) {
		final IManagedBuildInfo buildInfo = ManagedBuildManager.getBuildInfo(project);
		return buildInfo == null ? null : buildInfo.getDefaultConfiguration();
	}

	/**
	 * True for an open workspace project of that name that has managed build info.
	 */
	public static boolean isMCUProject(final String projectName) {
		final IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
		return project.isOpen() && ManagedBuildManager.getBuildInfo(project) != null;
	}
}
