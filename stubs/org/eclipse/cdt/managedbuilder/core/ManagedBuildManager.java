/*
 * Stand-in for CDT's managed build manager (CDT is not served as runnable bundles). A project has
 * managed build information when it holds a .cproject file; its default configuration is "Debug",
 * built in the project's Debug folder into <project name>.elf.
 */
package org.eclipse.cdt.managedbuilder.core;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.managedbuilder.macros.BuildMacroException;
import org.eclipse.cdt.managedbuilder.macros.IBuildMacroProvider;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class ManagedBuildManager {

	private static final String DEFAULT_CONFIGURATION = "Debug";
	private static final Pattern MACRO = Pattern.compile("\\$\\{([^}]*)\\}");

	public static IManagedBuildInfo getBuildInfo(final IResource resource) {
		final IProject project = resource.getProject();
		if (project == null || !project.getFile(".cproject").exists()) {
			return null;
		}
		final IConfiguration configuration = new IConfiguration() {
			@Override
			public String getName() {
				// Always "Debug" in this stub; in CDT this is the project's chosen default
				// configuration.
				return DEFAULT_CONFIGURATION;
			}

			@Override
			public IResource getOwner() {
				return project;
			}
		};
		return () -> configuration;
	}

	/**
	 * Expands ${PWD} (the configuration's build folder), ${BuildArtifactFilePrefix} (empty) and
	 * ${BuildArtifactFileName} (<project name>.elf); any other macro becomes the nonexistent-macro
	 * value. The context data must be the configuration.
	 */
	public static IBuildMacroProvider getBuildMacroProvider() {
		return (value, nonexistentMacrosValue, listDelimiter, contextType, contextData) -> {
			if (!(contextData instanceof IConfiguration)) {
				throw new BuildMacroException(new Status(IStatus.ERROR, "org.eclipse.cdt.managedbuilder.core",
						"No configuration to resolve " + value));
			}
			final IConfiguration configuration = (IConfiguration) contextData;
			final IResource owner = configuration.getOwner();
			final Map<String, String> macros = Map.of(
					"PWD", owner.getLocation().append(configuration.getName()).toOSString(),
					"BuildArtifactFilePrefix", "",
					"BuildArtifactFileName", owner.getName() + ".elf");
			final Matcher matcher = MACRO.matcher(value);
			final StringBuilder resolved = new StringBuilder();
			while (matcher.find()) {
				matcher.appendReplacement(resolved,
						Matcher.quoteReplacement(macros.getOrDefault(matcher.group(1), nonexistentMacrosValue)));
			}
			matcher.appendTail(resolved);
			return resolved.toString();
		};
	}
}
