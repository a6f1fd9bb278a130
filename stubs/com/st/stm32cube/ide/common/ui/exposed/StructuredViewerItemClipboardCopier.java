/*
 * Stand-in for the maker's clipboard copier (not served by any registry): the Copy action of a
 * viewer, putting its selected rows on the clipboard as text, a line a row, the columns' labels
 * separated by tabs.
 */
package com.st.stm32cube.ide.common.ui.exposed;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Tree;

public class StructuredViewerItemClipboardCopier extends Action {

	private final StructuredViewer fViewer;
	private final Clipboard fClipboard;

	public StructuredViewerItemClipboardCopier(final StructuredViewer viewer, final Clipboard clipboard) {
		fViewer = viewer;
		fClipboard = clipboard;
	}

	@Override
	public void run() {
		final ITableLabelProvider labels = (ITableLabelProvider) fViewer.getLabelProvider();
		final Control control = fViewer.getControl();
		final int columns = control instanceof Table ? ((Table) control).getColumnCount()
				: ((Tree) control).getColumnCount();
		final StringBuilder text = new StringBuilder();
		for (final Object row : fViewer.getStructuredSelection().toList()) {
			for (int i = 0; i < columns; i++) {
				text.append(i == 0 ? "" : "\t").append(labels.getColumnText(row, i)); //$NON-NLS-1$ //$NON-NLS-2$
			}
			text.append(System.lineSeparator());
		}
		if (text.length() > 0) {
			fClipboard.setContents(new Object[] { text.toString() }, new Transfer[] { TextTransfer.getInstance() });
		}
	}
}
