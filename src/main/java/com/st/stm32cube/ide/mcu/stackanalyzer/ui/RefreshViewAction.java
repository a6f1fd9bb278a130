/*
 * A push-button action that refreshes the stack analyzer view. A listener on the instance-scope
 * preference node ties the action's enabled state to the manual-refresh preference.
 */
package com.st.stm32cube.ide.mcu.stackanalyzer.ui;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

public class RefreshViewAction extends Action
{

	/**
	 * A scoped store over the same node that `preferences` reads, kept so its listener can be
	 * registered.
	 */
	IPreferenceStore preferenceStore;

	public RefreshViewAction(String text)
	{
		super(text, IAction.AS_PUSH_BUTTON);
		IEclipsePreferences preferences = InstanceScope.INSTANCE.getNode("com.st.stm32cube.common.preferences"); //$NON-NLS-1$
		preferenceStore = new ScopedPreferenceStore(InstanceScope.INSTANCE, "com.st.stm32cube.common.preferences"); //$NON-NLS-1$

		// The new value is read from the preference node, not from the event, with a default of
		// "1". The action is enabled only for "1", so for example "0" disables it. Enablement
		// changes only when this preference changes.
		preferenceStore.addPropertyChangeListener((PropertyChangeEvent e) -> {
			if (e.getProperty().equals("com.st.stm32cube.common.preferences.refresh_manual")) //$NON-NLS-1$
			{
				String newValue = preferences.get("com.st.stm32cube.common.preferences.refresh_manual", //$NON-NLS-1$
						Integer.toString(1));
				setEnabled(newValue.equals(Integer.toString(1)));
			}
		});
	}

	@Override
	public void run()
	{
		// Passes whatever instance the view currently reports straight to the static refresh.
		StackAnalyzerView.doRefresh(StackAnalyzerView.getInstance());
	}

	@Override
	public String getToolTipText()
	{
		return Messages.StackAnalyzerView_REFRESH;
	}

}
