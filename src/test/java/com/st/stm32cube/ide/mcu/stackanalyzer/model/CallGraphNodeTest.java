/*
 * Checks the call-graph node's worst-case stack cost, call depth and uncertainty on small
 * hand-built graphs, and how the call-graph tree provider cuts cycles. Each test builds nodes with
 * node(), which also records their stack usage, and links them with call(). The usage and mappings
 * maps are instance fields, so with JUnit's default of a new instance per test method, each test
 * starts from empty maps.
 */
package com.st.stm32cube.ide.mcu.stackanalyzer.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.st.stm32cube.ide.mcu.stackanalyzer.model.StackUsageParser.FunctionStackUsage;
import com.st.stm32cube.ide.mcu.stackanalyzer.model.StackUsageParser.StackType;
import com.st.stm32cube.ide.mcu.stackanalyzer.model.StackUsageParser.SymbolFileMapping;
import com.st.stm32cube.ide.mcu.stackanalyzer.ui.CallGraphContentProvider;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.eclipse.jface.viewers.TreePath;
import org.junit.jupiter.api.Test;

class CallGraphNodeTest {

	final Map<String, FunctionStackUsage> usage = new HashMap<>();
	final Map<String, SymbolFileMapping> mappings = new HashMap<>();

	/**
	 * Records an .su entry of that size and type under the name, and returns a node that uses the
	 * name as both of its names, with the name's hash code as its id.
	 */
	CallGraphNode node(String name, int size, StackType type) {
		usage.put(name, new FunctionStackUsage("x.su", "x.c", 1, name, size, type));
		return new CallGraphNode(name.hashCode(), name, name);
	}

	/**
	 * Sets the edge on both ends, the caller's callees and the callee's callers.
	 */
	static void call(CallGraphNode caller, CallGraphNode callee) {
		caller.addCalls(callee);
		callee.addCalledBy(caller);
	}

	boolean uncertain(CallGraphNode node) {
		return node.isMaxCostUncertain(new HashSet<>(), mappings, usage);
	}

	@Test
	void maxCostAndDepthFollowTheWorstChain() {
		// The chain a→b→c costs 8 + 16 + 24 = 48, more than a→c at 8 + 24 = 32, and it makes two
		// calls, so the depth is 2. A bounded dynamic frame leaves the result certain.
		CallGraphNode a = node("a", 8, StackType.STATIC);
		CallGraphNode b = node("b", 16, StackType.DYNAMIC_BOUNDED);
		CallGraphNode c = node("c", 24, StackType.STATIC);
		call(a, b);
		call(b, c);
		call(a, c);
		assertEquals(48, a.calculateMaxCostForNode(null, usage));
		assertEquals(2, a.calculateMaxDepthForNode());
		assertEquals(0, c.calculateMaxDepthForNode());
		assertFalse(uncertain(a));
	}

	@Test
	void unknownCallsDynamicFramesMissingUsageAndCyclesMakeTheMaxCostUncertain() {
		// a C++ function's usage is found through its symbol's mapping, as for its local cost
		usage.put("int add(int, int)", new FunctionStackUsage("x.su", "x.cpp", 1, "int add(int, int)", 24, StackType.STATIC));
		// The node's symbol is the mangled name, and only this mapping leads from it to the usage
		// entry that makes the cost certain.
		mappings.put("_ZL3addii", new SymbolFileMapping("int add(int, int)", "x.cpp", 1));
		assertFalse(uncertain(new CallGraphNode(2, "_ZL3addii", "add(int, int)")));

		CallGraphNode unknown = node("unknown", 8, StackType.STATIC);
		// The flag on the callee is enough to make its caller uncertain.
		unknown.setUnknownCalls(true);
		CallGraphNode callsUnknown = node("callsUnknown", 8, StackType.STATIC);
		call(callsUnknown, unknown);
		assertTrue(uncertain(callsUnknown));
		// An unbounded dynamic frame, and below it a node with no usage entry, each make a node
		// uncertain with no calls at all.
		assertTrue(uncertain(node("dynamic", 8, StackType.DYNAMIC)));
		assertTrue(uncertain(new CallGraphNode(1, "none", "none")));

		CallGraphNode x = node("x", 8, StackType.STATIC);
		CallGraphNode y = node("y", 16, StackType.STATIC);
		call(x, y);
		call(y, x);
		assertTrue(uncertain(x));
		// the cycle is counted once
		assertEquals(24, x.calculateMaxCostForNode(new HashMap<>(), usage));
		assertEquals(2, x.calculateMaxDepthForNode());
	}

	@Test
	void treeCutsACallBackIntoItsPathWithARecursiveLeaf() {
		CallGraphNode x = node("x", 8, StackType.STATIC);
		CallGraphNode y = node("y", 16, StackType.STATIC);
		call(x, y);
		call(y, x);
		// The provider builds children from the tree path, so one node can expand differently
		// depending on the path above it.
		CallGraphContentProvider tree = new CallGraphContentProvider();
		TreePath path = new TreePath(new Object[] { x, y });
		// Under the path x→y, y's callee x is already on the path, so the child is a copy of x
		// marked recursive, and the original x is marked as well.
		CallGraphNode copy = (CallGraphNode) tree.getChildren(path)[0];
		assertEquals("x", copy.function);
		assertTrue(copy.isRecursive() && x.isRecursive());
		assertFalse(tree.hasChildren(path.createChildPath(copy)));
		// y shown at the root still calls the real x, which has children
		CallGraphNode fromRoot = (CallGraphNode) tree.getChildren(new TreePath(new Object[] { y }))[0];
		// Only the path decides the cut: from root y, the child x is not yet on the path, so it
		// keeps its children.
		assertTrue(tree.hasChildren(new TreePath(new Object[] { y, fromRoot })));

		CallGraphNode self = node("self", 8, StackType.STATIC);
		call(self, self);
		assertTrue(((CallGraphNode) tree.getChildren(new TreePath(new Object[] { self }))[0]).isRecursive());
		// The recursive copy shown for self is not added as an edge, so self still has only its
		// call to itself.
		assertEquals(1, self.calls.size());
	}
}
