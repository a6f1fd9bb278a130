/*
 * Labels the rows of the flat stack-usage table. Each FunctionStackUsage supplies its function
 * name, frame size, stack type, source location and a note on why its local cost may be uncertain.
 * The function column also gets an icon chosen from the stack type. The icon files and message
 * texts are the same as in the call-graph label provider, but there is no recursion or
 * missing-data case, because every row carries its own usage.
 */
package com.st.stm32cube.ide.mcu.stackanalyzer.ui;

import com.st.stm32cube.ide.common.ui.oss.resources.SWTResourceManager;
import com.st.stm32cube.ide.mcu.stackanalyzer.Activator;
import com.st.stm32cube.ide.mcu.stackanalyzer.model.StackUsageParser.FunctionStackUsage;
import com.st.stm32cube.ide.mcu.stackanalyzer.model.StackUsageParser.StackType;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.swt.graphics.Image;

public class StackAnalyzerSimpleLabelProvider implements ITableLabelProvider, ILabelProvider
{
	/**
	 * Column indexes as passed in by the viewer; getColumnText switches on them.
	 */
	public static final int COLUMN_FUNCTION = 0;
	public static final int COLUMN_SIZE = 1;
	public static final int COLUMN_TYPE = 2;
	public static final int COLUMN_SOURCE = 3;
	public static final int COLUMN_INFO = 4;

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
		if (columnIndex == COLUMN_FUNCTION && element instanceof FunctionStackUsage)
		{
			FunctionStackUsage fsu = (FunctionStackUsage) element;
			// The four inline-assembler types get the assembler icon and STATIC gets the static
			// icon. Every other type, DYNAMIC included, gets the dynamic icon.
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
		// Only the function column carries an image.
		return null;
	}

	@Override
	public String getColumnText(Object element, int columnIndex)
	{
		if (element instanceof FunctionStackUsage)
		{
			FunctionStackUsage fsu = (FunctionStackUsage) element;
			switch (columnIndex)
			{
				case COLUMN_FUNCTION :
					return fsu.function;
				case COLUMN_SIZE :
					// Concatenating with "" turns the number or enum into its text.
					return fsu.size + ""; //$NON-NLS-1$
				case COLUMN_TYPE :
					return fsu.type + ""; //$NON-NLS-1$
				case COLUMN_SOURCE :
					if (fsu.sourceLine != null)
						return fsu.source + ":" + fsu.sourceLine; //$NON-NLS-1$
					else
						return fsu.source;
				case COLUMN_INFO :
					// DYNAMIC_IGNORING_INLINE_ASSEMBLER is tested before the other
					// inline-assembler types, so it gets the combined message. STATIC and any type
					// not listed give "".
					if (fsu.type == StackType.DYNAMIC)
					{
						return Messages.CallGraphLabelProvider_localCostUncertainDueToDynamic;
					}
					else if (fsu.type == StackType.DYNAMIC_IGNORING_INLINE_ASSEMBLER)
					{
						return Messages.CallGraphLabelProvider_localCostUncertainDueToInlineASMandDynamic;
					}
					else if (fsu.type == StackType.IGNORING_INLINE_ASSEMBLER
							|| fsu.type == StackType.STATIC_IGNORING_INLINE_ASSEMBLER
							|| fsu.type == StackType.DYNAMIC_BOUNDED_IGNORING_INLINE_ASSEMBLER)
					{
						return Messages.CallGraphLabelProvider_localCostUncertainDueToInlineASM;
					}
					return ""; //$NON-NLS-1$
			}
		}
		// Unlike the call-graph provider, unknown elements and columns get "" instead of null.
		return ""; //$NON-NLS-1$
	}

	@Override
	public Image getImage(Object element)
	{
		// Single-column use shows the function column's icon and name.
		return getColumnImage(element, COLUMN_FUNCTION);
	}

	@Override
	public String getText(Object element)
	{
		return getColumnText(element, COLUMN_FUNCTION);
	}
}
