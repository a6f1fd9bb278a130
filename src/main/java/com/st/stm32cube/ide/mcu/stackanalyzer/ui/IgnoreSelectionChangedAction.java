/*
 * A check-box action that flips whether the stack analyzer view handles selection-changed events;
 * the box is shown checked while those events are ignored.
 */
package com.st.stm32cube.ide.mcu.stackanalyzer.ui;

import org.eclipse.jface.action.Action;

public class IgnoreSelectionChangedAction extends Action
{
	public IgnoreSelectionChangedAction(String text)
	{
		super(text, AS_CHECK_BOX);
	}

	@Override
	public void run()
	{
		StackAnalyzerView view = StackAnalyzerView.getInstance();
		if (view != null)
		{
			// The flag is toggled, then read back, so the check state mirrors the view. Nothing
			// happens when no view instance exists.
			view.setHandleSelectionChangedEvents(!view.getHandleSelectionChangedEvents());
			setChecked(!view.getHandleSelectionChangedEvents());
		}
	}

	@Override
	public String getToolTipText()
	{
		return Messages.StackAnalyzerView_IGNORE_SELECTION_CHANGED;
	}
}
