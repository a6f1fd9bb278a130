/*
 * Stand-in for CDT's C model (CDT is not served as runnable bundles): the archives of a C project.
 */
package org.eclipse.cdt.core.model;

public interface IArchiveContainer extends ICElement {

	IArchive[] getArchives() throws CModelException;
}
