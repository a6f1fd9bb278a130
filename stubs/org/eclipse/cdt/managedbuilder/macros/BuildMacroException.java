/*
 * Stand-in for CDT's build macro exception (CDT is not served as runnable bundles).
 */
package org.eclipse.cdt.managedbuilder.macros;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;

public class BuildMacroException extends CoreException {

	private static final long serialVersionUID = 1L;

	public BuildMacroException(final IStatus status) {
		super(status);
	}
}
