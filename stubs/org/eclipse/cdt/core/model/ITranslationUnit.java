/*
 * Stand-in for CDT's C model (CDT is not served as runnable bundles): a source file.
 */
package org.eclipse.cdt.core.model;

import org.eclipse.core.resources.IFile;

public interface ITranslationUnit {

	IFile getFile();
}
