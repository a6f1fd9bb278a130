/*
 * Stand-in for CDT's managed build configuration (CDT is not served as runnable bundles): a named
 * build configuration of a project, holding no tool options.
 */
package org.eclipse.cdt.managedbuilder.core;

import org.eclipse.core.resources.IResource;

public interface IConfiguration {

	String getName();

	IResource getOwner();
}
