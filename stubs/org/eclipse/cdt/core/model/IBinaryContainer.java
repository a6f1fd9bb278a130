/*
 * Stand-in for CDT's C model (CDT is not served as runnable bundles): the executables of a C project.
 */
package org.eclipse.cdt.core.model;

public interface IBinaryContainer extends ICElement {

	IBinary[] getBinaries() throws CModelException;
}
