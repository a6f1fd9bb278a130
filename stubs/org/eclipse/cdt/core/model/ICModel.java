/*
 * Stand-in for CDT's C model (CDT is not served as runnable bundles): the C model of the workspace.
 */
package org.eclipse.cdt.core.model;

public interface ICModel {

	/**
	 * The C project of the open workspace project of that name, else null.
	 */
	ICProject getCProject(String name);
}
