/*
 * Stand-in for CDT's C model (CDT is not served as runnable bundles): a C project.
 */
package org.eclipse.cdt.core.model;

import org.eclipse.core.resources.IProject;

public interface ICProject extends ICElement {

	IProject getProject();

	IBinaryContainer getBinaryContainer() throws CModelException;

	IArchiveContainer getArchiveContainer() throws CModelException;
}
