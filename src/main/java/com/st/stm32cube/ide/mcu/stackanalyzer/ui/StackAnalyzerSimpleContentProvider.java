/*
 * Feeds a flat list of function stack-usage records to a viewer. The input array becomes the
 * top-level elements, optionally narrowed to the functions named in a symbol set. There is no
 * hierarchy: no element has children or a parent.
 */
package com.st.stm32cube.ide.mcu.stackanalyzer.ui;

import com.st.stm32cube.ide.mcu.stackanalyzer.model.StackUsageParser.FunctionStackUsage;

import java.util.Arrays;
import java.util.Set;

import org.eclipse.jface.viewers.ITreeContentProvider;

public class StackAnalyzerSimpleContentProvider implements ITreeContentProvider
{

	private Set<String> fSymbolSet = null;
	/**
	 * Filtering applies only when this flag is true and a symbol set has been given; the flag
	 * alone shows everything.
	 */
	private boolean fShowOnlySymbolSet = false;

	public void setSymbolSet(Set<String> symbolSet)
	{
		this.fSymbolSet = symbolSet;
	}

	public void setShowOnlySymbolSet(boolean showOnlySymbolSet)
	{
		this.fShowOnlySymbolSet = showOnlySymbolSet;
	}

	@Override
	public Object[] getElements(Object inputElement)
	{
		if (inputElement instanceof FunctionStackUsage[])
		{
			if (fShowOnlySymbolSet && fSymbolSet != null)
			{
				// Keeps records whose `function` is exactly a member of the set, collected into a
				// new array.
				return Arrays.stream((FunctionStackUsage[]) inputElement)
						.filter(fsu -> fSymbolSet.contains(fsu.function))
						.toArray(i -> new FunctionStackUsage[i]);
			}
			else
			{
				// The unfiltered case hands back the input array itself.
				return (FunctionStackUsage[]) inputElement;
			}
		}
		else
		{
			// Any other input yields no rows.
			return new FunctionStackUsage[0];
		}
	}

	@Override
	public Object[] getChildren(Object parentElement)
	{
		return null;
	}

	@Override
	public Object getParent(Object element)
	{
		return null;
	}

	@Override
	public boolean hasChildren(Object element)
	{
		return false;
	}

}
