/*
 * Renders call-graph nodes as rows in a multi-column tree. The function column gets an icon chosen
 * by recursion and stack type. The other columns come from the node's own calculations and from
 * per-function stack usage. Both getColumnImage and getColumnText resolve a name the same way:
 * they look up the node's `function` in fSymbolMappings, use suFunctionName on a hit, and fall
 * back to functionDemangled. That name is then the key into fUsage. Both maps start null and are
 * dereferenced without checks, so setStackUsage and setSymbolMappings must be called before the
 * viewer asks for any label.
 */
package com.st.stm32cube.ide.mcu.stackanalyzer.ui;

import com.st.stm32cube.ide.common.ui.oss.resources.SWTResourceManager;
import com.st.stm32cube.ide.mcu.stackanalyzer.Activator;
import com.st.stm32cube.ide.mcu.stackanalyzer.model.CallGraphNode;
import com.st.stm32cube.ide.mcu.stackanalyzer.model.StackUsageParser.FunctionStackUsage;
import com.st.stm32cube.ide.mcu.stackanalyzer.model.StackUsageParser.StackType;
import com.st.stm32cube.ide.mcu.stackanalyzer.model.StackUsageParser.SymbolFileMapping;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.swt.graphics.Image;

public class CallGraphLabelProvider implements ITableLabelProvider, ILabelProvider
{
	/**
	 * Column indexes as passed in by the viewer; the switch in getColumnText and the image check
	 * depend on these exact values.
	 */
	public static final int COLUMN_FUNCTION = 0;
	public static final int COLUMN_MAX_DEPTH = 1;
	public static final int COLUMN_MAX_COST = 2;
	public static final int COLUMN_LOCAL_COST = 3;
	public static final int COLUMN_LOCAL_TYPE = 4;
	public static final int COLUMN_SOURCE = 5;
	public static final int COLUMN_INFO = 6;

	/**
	 * Keyed by resolved function name; a missing entry is what the "no stack usage" icon and note
	 * report.
	 */
	private Map<String, FunctionStackUsage> fUsage = null;
	/**
	 * Keyed by the node's `function` field; supplies the name used to look up fUsage.
	 */
	private Map<String, SymbolFileMapping> fSymbolMappings = null;

	public CallGraphLabelProvider()
	{
		super();
	}

	public void setStackUsage(Map<String, FunctionStackUsage> usage)
	{
		fUsage = usage;
	}

	@Override
	public void addListener(ILabelProviderListener listener)
	{
	}

	@Override
	public void dispose()
	{

	}

	@Override
	public boolean isLabelProperty(Object element, String property)
	{
		return false;
	}

	@Override
	public void removeListener(ILabelProviderListener listener)
	{
	}

	@Override
	public Image getColumnImage(Object element, int columnIndex)
	{
		if (columnIndex == COLUMN_FUNCTION && element instanceof CallGraphNode)
		{
			CallGraphNode cgn = (CallGraphNode) element;
			SymbolFileMapping symbolMapping = fSymbolMappings.get(cgn.function);
			String realName = cgn.functionDemangled;
			if (symbolMapping != null)
			{
				realName = symbolMapping.suFunctionName;
			}
			FunctionStackUsage fsu = fUsage.get(realName);
			// Recursion is checked first, so a recursive node shows the arrows icon even when its
			// stack type is known.
			if (cgn.isRecursive())
			{
				return SWTResourceManager.getImage(Activator.getDefault().getBundle(), "circulationarrows.gif"); //$NON-NLS-1$
			}
			else if (fsu != null)
			{
				// The four inline-assembler variants share one icon. Any type other than these and
				// STATIC, including DYNAMIC, falls through to the dynamic icon.
				if (fsu.type == StackType.IGNORING_INLINE_ASSEMBLER
						|| fsu.type == StackType.STATIC_IGNORING_INLINE_ASSEMBLER
						|| fsu.type == StackType.DYNAMIC_IGNORING_INLINE_ASSEMBLER
						|| fsu.type == StackType.DYNAMIC_BOUNDED_IGNORING_INLINE_ASSEMBLER)
				{
					return SWTResourceManager.getImage(Activator.getDefault().getBundle(), "asm_icon.gif"); //$NON-NLS-1$
				}
				else if (fsu.type == StackType.STATIC)
				{
					return SWTResourceManager.getImage(Activator.getDefault().getBundle(), "static.gif"); //$NON-NLS-1$
				}
				else
				{
					return SWTResourceManager.getImage(Activator.getDefault().getBundle(), "dynamic.gif"); //$NON-NLS-1$
				}
			}
			else
			{
				return SWTResourceManager.getImage(Activator.getDefault().getBundle(), "nostackusage.gif"); //$NON-NLS-1$
			}
		}
		return null;
	}

	@Override
	public String getColumnText(Object element, int columnIndex)
	{
		if (element instanceof CallGraphNode)
		{
			CallGraphNode cgn = (CallGraphNode) element;
			SymbolFileMapping symbolMapping = fSymbolMappings.get(cgn.function);
			String realName = cgn.functionDemangled;
			if (symbolMapping != null)
			{
				realName = symbolMapping.suFunctionName;
			}
			FunctionStackUsage fsu = fUsage.get(realName);
			switch (columnIndex)
			{
				case COLUMN_FUNCTION :
					return realName;
				case COLUMN_MAX_DEPTH :
					// A recursive node whose calls list is empty shows "?" instead of a depth. The
					// same test guards the max cost column.
					if (cgn.isRecursive() && cgn.calls.size() == 0)
						return "?";
					else
						return cgn.calculateMaxDepthForNode() + ""; //$NON-NLS-1$
				case COLUMN_MAX_COST :
					if (cgn.isRecursive() && cgn.calls.size() == 0)
						return "?";
					else
						return cgn.calculateMaxCostForNode(fSymbolMappings, fUsage) + ""; //$NON-NLS-1$
				case COLUMN_LOCAL_COST :
					// Local cost is always computed, recursion or not, since it concerns only this
					// function's own frame.
					return cgn.calculateLocalCost(fSymbolMappings, fUsage) + ""; //$NON-NLS-1$
				case COLUMN_LOCAL_TYPE :
					if (fsu != null)
						return fsu.type + ""; //$NON-NLS-1$
					else
						return ""; //$NON-NLS-1$
				case COLUMN_SOURCE :
					if (fsu != null)
					{
						if (fsu.sourceLine != null)
							return fsu.source + ":" + fsu.sourceLine; //$NON-NLS-1$
						else
							return fsu.source;
					}
					else
						return ""; //$NON-NLS-1$
				case COLUMN_INFO :
					List<String> info = new ArrayList<>();
					// Starts the uncertainty check with a fresh empty set on every call, so no
					// state carries over between rows.
					if (cgn.isMaxCostUncertain(new HashSet<>(), fSymbolMappings, fUsage))
					{
						info.add(Messages.CallGraphLabelProvider_maxCostUncertain);
					}
					if (cgn.isRecursive())
					{
						info.add(Messages.CallGraphLabelProvider_recursive);
					}
					// Exactly one of these local-cost notes is added, or none.
					// DYNAMIC_IGNORING_INLINE_ASSEMBLER gets the combined message instead of the
					// plain inline-assembler one. STATIC and any other type add nothing.
					if (fsu == null)
					{
						info.add(Messages.CallGraphLabelProvider_noStackUsageInformationAvailable);
					}
					else if (fsu.type == StackType.IGNORING_INLINE_ASSEMBLER
							|| fsu.type == StackType.STATIC_IGNORING_INLINE_ASSEMBLER
							|| fsu.type == StackType.DYNAMIC_BOUNDED_IGNORING_INLINE_ASSEMBLER)
					{
						info.add(Messages.CallGraphLabelProvider_localCostUncertainDueToInlineASM);
					}
					else if (fsu.type == StackType.DYNAMIC_IGNORING_INLINE_ASSEMBLER)
					{
						info.add(Messages.CallGraphLabelProvider_localCostUncertainDueToInlineASMandDynamic);
					}
					else if (fsu.type == StackType.DYNAMIC)
					{
						info.add(Messages.CallGraphLabelProvider_localCostUncertainDueToDynamic);
					}
					// For example, a recursive node with no usage entry gives the recursive text,
					// the delimiter, then the no-information text. An empty list gives "".
					return String.join(Messages.CallGraphLabelProvider_delimiter, info);
				default :
					break;
			}
		}
		// Elements that are not nodes, and column indexes outside the switch, get null.
		return null;
	}

	@Override
	public Image getImage(Object element)
	{
		// Single-column use (ILabelProvider) shows the function column's icon and name.
		return getColumnImage(element, COLUMN_FUNCTION);
	}

	@Override
	public String getText(Object element)
	{
		return getColumnText(element, COLUMN_FUNCTION);
	}

	public void setSymbolMappings(Map<String, SymbolFileMapping> symbolMappings)
	{
		fSymbolMappings = symbolMappings;
	}
}
