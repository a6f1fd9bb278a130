/*
 * Stand-in for CDT's C model (CDT is not served as runnable bundles): an archive (static library) of a C project.
 */
package org.eclipse.cdt.core.model;

public interface IArchive extends ICElement {
}
