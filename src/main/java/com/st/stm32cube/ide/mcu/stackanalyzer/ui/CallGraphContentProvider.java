/*
 * Supplies a JFace tree viewer with call-graph nodes. A CallGraph input yields its node list as
 * the root elements. Expanding a tree path yields the last node's children, pruned against the set
 * of every node already on that path. Because hasChildren calls getChildren, each query rebuilds
 * the path set and the pruned array. Parents are never computed.
 */
package com.st.stm32cube.ide.mcu.stackanalyzer.ui;

import com.st.stm32cube.ide.mcu.stackanalyzer.model.CallGraph;
import com.st.stm32cube.ide.mcu.stackanalyzer.model.CallGraphNode;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.viewers.ITreePathContentProvider;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.Viewer;

public class CallGraphContentProvider implements ITreePathContentProvider
{

	@Override
	public void dispose()
	{
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
	{
	}

	@Override
	public Object[] getElements(Object inputElement)
	{
		if (inputElement instanceof CallGraph)
		{
			List<CallGraphNode> nodes = ((CallGraph) inputElement).getGraph();
			return nodes.toArray(new CallGraphNode[0]);
		}
		return null;
	}

	@Override
	public Object[] getChildren(TreePath parentElement)
	{
		// Paths that end in anything other than a CallGraphNode, or inputs other than a CallGraph,
		// have no children here.
		if (parentElement
				.getLastSegment() instanceof CallGraphNode)
		{
			CallGraphNode cgn = (CallGraphNode) parentElement.getLastSegment();
			/* collect the nodes already on the path so their children can be pruned */
			Set<CallGraphNode> path = new HashSet<>();
			// Every segment, the last one included, goes into the set; segments that are not
			// CallGraphNode are skipped.
			for (int i = 0; i < parentElement.getSegmentCount(); i++)
			{
				Object current = parentElement.getSegment(i);
				if (current instanceof CallGraphNode)
				{
					path.add((CallGraphNode) current);
				}
			}
			// The pruned children are a new set: the node, shared by every path that shows it,
			// keeps its calls.
			return cgn.pruneDirectChildren(path).toArray(new CallGraphNode[0]);
		}
		return new CallGraphNode[0];
	}

	@Override
	public TreePath[] getParents(Object element)
	{
		// The same empty array is returned for every element, so a parent is never reported.
		return new TreePath[] {};
	}

	@Override
	public boolean hasChildren(TreePath path)
	{
		// Decides by building the full pruned child array, so expansion markers agree with what
		// getChildren later returns.
		if (getChildren(path).length > 0)
			return true;
		else
			return false;
	}

}
