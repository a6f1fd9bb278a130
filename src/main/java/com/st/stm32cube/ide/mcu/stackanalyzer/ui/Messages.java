/*
 * Holds the localized UI text for the call-graph and stack analyzer views. When the class loads,
 * NLS fills each public static String field from the bundle named by BUNDLE_NAME, matching field
 * names to keys. Callers read the fields directly, for example the info-column notes built by the
 * two label providers.
 */
package com.st.stm32cube.ide.mcu.stackanalyzer.ui;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS
{
	/**
	 * Base name of a properties file in this package; NLS resolves locale-specific variants from
	 * it.
	 */
	private static final String BUNDLE_NAME = "com.st.stm32cube.ide.mcu.stackanalyzer.ui.messages"; //$NON-NLS-1$

	// CallGraphLabelProvider.java

	public static String CallGraphLabelProvider_delimiter;

	/**
	 * Shared by both label providers for their info columns.
	 */
	public static String CallGraphLabelProvider_localCostUncertainDueToDynamic;
	public static String CallGraphLabelProvider_localCostUncertainDueToInlineASM;
	public static String CallGraphLabelProvider_localCostUncertainDueToInlineASMandDynamic;
	public static String CallGraphLabelProvider_maxCostUncertain;
	public static String CallGraphLabelProvider_noStackUsageInformationAvailable;
	public static String CallGraphLabelProvider_recursive;
	public static String CallGraphLabelProvider_search;
	public static String CallGraphLabelProvider_caseSensitive;

	// StackAnalyzerView.java

	public static String StackAnalyzerView_callGraph;

	public static String StackAnalyzerView_depth;
	public static String StackAnalyzerView_function;
	public static String StackAnalyzerView_hideDeadCode;
	public static String StackAnalyzerView_info;
	public static String StackAnalyzerView_list;
	public static String StackAnalyzerView_localCost;
	public static String StackAnalyzerView_location;
	public static String StackAnalyzerView_maxCost;
	public static String StackAnalyzerView_noDebugInformationFound;
	public static String StackAnalyzerView_noStackUsageInformationFound;
	public static String StackAnalyzerView_type;
	public static String StackAnalyzerView_onlyForArm;
	public static String StackAnalyzerView_progressAnalyzingSources;
	public static String StackAnalyzerView_progressAnalyzingElfFile;
	public static String StackAnalyzerView_progressConstructingCallGraph;
	public static String StackAnalyzerView_progressPresenting;
	public static String StackAnalyzerView_UnableToFindSymbol;
	public static String StackAnalyzerView_TheSymbolXXXWasNotFoundInYourWorkspace;
	public static String StackAnalyzerView_IGNORE_SELECTION_CHANGED;
	public static String StackAnalyzerView_REFRESH;

	/**
	 * Runs when the class is initialized, so every field is filled before any caller can read it.
	 */
	static
	{
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Private so the class is only a holder of static fields.
	 */
	private Messages()
	{
	}
}
