/*
 * Stand-in for CDT's C model (CDT is not served as runnable bundles): the failure of a C model query.
 */
package org.eclipse.cdt.core.model;

import org.eclipse.core.runtime.CoreException;

public class CModelException extends CoreException {

	private static final long serialVersionUID = 1L;

	public CModelException(final CoreException exception) {
		super(exception.getStatus());
	}
}
