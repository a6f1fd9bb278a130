/*
 * Stand-in for CDT's C model (CDT is not served as runnable bundles): a part, such as the C editor, that shows a source file.
 */
package org.eclipse.cdt.core.model;

public interface ITranslationUnitHolder {

	ITranslationUnit getTranslationUnit();
}
