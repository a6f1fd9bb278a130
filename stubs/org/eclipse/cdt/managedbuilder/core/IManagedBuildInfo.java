/*
 * Stand-in for CDT's managed build information of a project (CDT is not served as runnable bundles).
 */
package org.eclipse.cdt.managedbuilder.core;

public interface IManagedBuildInfo {

	IConfiguration getDefaultConfiguration();
}
