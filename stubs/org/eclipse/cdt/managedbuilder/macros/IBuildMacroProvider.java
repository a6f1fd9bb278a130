/*
 * Stand-in for CDT's build macro provider (CDT is not served as runnable bundles).
 */
package org.eclipse.cdt.managedbuilder.macros;

public interface IBuildMacroProvider {

	int CONTEXT_CONFIGURATION = 3;

	String resolveValue(String value, String nonexistentMacrosValue, String listDelimiter, int contextType,
			Object contextData) throws BuildMacroException;
}
