/*
 * Stand-in for CDT's C model (CDT is not served as runnable bundles): an element of the C model.
 */
package org.eclipse.cdt.core.model;

import org.eclipse.core.resources.IResource;

public interface ICElement {

	IResource getResource();

	ICProject getCProject();
}
