package com.st.stm32cube.ide.mcu.stackanalyzer.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.osgi.util.NLS;

public class CallGraphNode {

	/**
	 * Set of nodes representing the children of this node in the call graph.
	 */
	public final Set<CallGraphNode> calls;
	/**
	 * Set of nodes representing the parents of this node in the call graph.
	 */
	public final Set<CallGraphNode> calledBy;

	private boolean isDirectlyRecursive = false;
	private boolean isIndirectlyRecursive = false;
	/**
	 * If there are some indirect calls to unknown nodes, the sizes of these could not be accounted for, and the
	 * calculated stack usage may be too low.
	 * <br />
	 * In other words, if XXX_Handler has indirect unknown calls, the sizes of these could not be summed up to the total size
	 */
	private boolean hasUnknownCalls = false;

	public final Long address;

	/**
	 * Function name, as found in objdump mapped to {@link CallGraphNode}.
	 */
	public final String function;
	/**
	 * Function name in C++, demangled, when available.
	 */
	public final String functionDemangled;

	/**
	 * Cached max cost for this {@link CallGraphNode}.
	 */
	private Integer calculatedMaxCost = null;
	/**
	 * Cached max depth for this {@link CallGraphNode}.
	 */
	private Integer calculatedMaxDepth = null;
	/**
	 * Cached boolean whether the current max cost for this {@link CallGraphNode} is certain or not.
	 */
	private Boolean calculatedMaxCostUncertain = null;

	public CallGraphNode(final long address, final String function, final String demangledName) {
		this.calls = new HashSet<>();
		this.calledBy = new HashSet<>();
		this.address = Long.valueOf(address);
		this.function = function;
		this.functionDemangled = demangledName;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Identity is the function name alone, matching equals; address and demangled name play no
		// part, so a looping copy equals the node it replaces.
		result = prime * result + ((this.function == null) ? 0 : this.function.hashCode());
		return result;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final CallGraphNode other = (CallGraphNode)obj;
		if (this.function == null) {
			if (other.function != null) {
				return false;
			}
		} else if (!this.function.equals(other.function)) {
			return false;
		}
		return true;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "CallGraphNode [function=" + this.function + ", functionDemangled=" + this.functionDemangled + "]";
	}

	/**
	 * True if this {@link CallGraphNode} is recursive, false otherwise.
	 */
	public boolean isRecursive() {
		if (this.isDirectlyRecursive || this.isIndirectlyRecursive) {
			return true;
		}
		return false;
	}

	public boolean hasUnknownCalls() {
		return this.hasUnknownCalls;
	}

	public void setDirectlyRecursive(final boolean recursive) {
		this.isDirectlyRecursive = recursive;
	}

	public void setIndirectlyRecursive(final boolean recursive) {
		this.isIndirectlyRecursive = recursive;
	}

	public void setUnknownCalls(final boolean hasUnknownCalls) {
		this.hasUnknownCalls = hasUnknownCalls;
	}

	/**
	 * Since equality is by name, a copy replacing a node with the same name is not added while
	 * that node is still present.
	 */
	public void addCalls(final CallGraphNode target) {
		if (!this.calls.contains(target)) {
			this.calls.add(target);
		}
	}

	public void addCalledBy(final CallGraphNode parent) {
		if (!this.calledBy.contains(parent)) {
			this.calledBy.add(parent);
		}
	}

	/**
	 * The cached depth counts call edges on the longest acyclic chain, e.g. A calls B calls C
	 * gives 2 for A and 0 for C.
	 */
	public int calculateMaxDepthForNode() {
		if (this.calculatedMaxDepth == null) {
			return this.calculateMaxDepthForNode(new HashSet<>());
		} else {
			return this.calculatedMaxDepth.intValue();
		}
	}

	private synchronized int calculateMaxDepthForNode(final Set<CallGraphNode> path) {

		if (this.calculatedMaxDepth != null) {
			return this.calculatedMaxDepth.intValue();
		} else {
			// Returning 0 on a revisit cuts cycles; results computed while a cycle was cut are
			// still cached, so depth can depend on which node was asked first.
			if (path.contains(this)) {
				return 0;
			}

			path.add(this);

			// Leaves return early without caching and without removing themselves from path, so a
			// leaf stays in path for the rest of this walk.
			if (this.calls.isEmpty()) {
				return 0;
			}

			Integer max = Integer.valueOf(-1);
			for (final CallGraphNode child : this.calls) {
				final int childMax = child.calculateMaxDepthForNode(path);
				if (childMax > max.intValue()) {
					max = Integer.valueOf(childMax);
				}
			}
			path.remove(this);
			this.calculatedMaxDepth = Integer.valueOf(max.intValue() + 1);

			return this.calculatedMaxDepth.intValue();
		}
	}

	public int calculateMaxCostForNode(final Map<String, StackUsageParser.SymbolFileMapping> symbolMappings,
			final Map<String, StackUsageParser.FunctionStackUsage> usage) {
		final Set<CallGraphNode> path = new HashSet<>();
		return calculateMaxCostForNode(this, path, symbolMappings, usage);
	}

	/**
	 * Cost is the node's own frame size plus the largest child cost, e.g. A=8 calling B=16 and
	 * C=24 gives 32.
	 */
	private static int calculateMaxCostForNode(final CallGraphNode node, final Set<CallGraphNode> path,
			final Map<String, StackUsageParser.SymbolFileMapping> symbolMappings,
			final Map<String, StackUsageParser.FunctionStackUsage> usage) {
		// A node already on the current path contributes 0, so cycles are counted once rather than
		// looping.
		if (path.contains(node)) {
			return 0;
		}

		path.add(node);
		
		if (node.calculatedMaxCost != null) {
			path.remove(node);
			return node.calculatedMaxCost.intValue();
		}

		if (node.calls.isEmpty()) {
			path.remove(node);
			return node.calculateLocalCost(symbolMappings, usage);
		} else {

			// Starting at -1 is safe because there is at least one child and every cost is 0 or
			// more.
			int maxChildCost = -1;
			for (final CallGraphNode child : node.calls) {
				final int cost = calculateMaxCostForNode(child, path, symbolMappings, usage);
				if (cost > maxChildCost) {
					maxChildCost = cost;
				}
			}

			final int myCost = node.calculateLocalCost(symbolMappings, usage);
			node.calculatedMaxCost = Integer.valueOf(maxChildCost + myCost);

			path.remove(node);
			return node.calculatedMaxCost.intValue();
		}
	}

	/**
	 * Looks up the size by the mapped su name when a symbol mapping exists, else by demangled
	 * name; an unmatched function costs 0.
	 */
	public int calculateLocalCost(final Map<String, StackUsageParser.SymbolFileMapping> symbolMappings,
			final Map<String, StackUsageParser.FunctionStackUsage> usage) {
		final StackUsageParser.FunctionStackUsage fsu = findStackUsage(symbolMappings, usage);
		if (fsu != null) {
			return fsu.size;
		}
		return 0;
	}

	private StackUsageParser.FunctionStackUsage findStackUsage(
			final Map<String, StackUsageParser.SymbolFileMapping> symbolMappings,
			final Map<String, StackUsageParser.FunctionStackUsage> usage) {
		final StackUsageParser.SymbolFileMapping sm;
		if (symbolMappings != null) {
			sm = symbolMappings.get(this.function);
		} else {
			sm = null;
		}
		
		final StackUsageParser.FunctionStackUsage fsu;
		if (sm != null) {
			fsu = usage.get(sm.suFunctionName);
		} else {
			fsu = usage.get(this.functionDemangled);
		}
		return fsu;
	}

	/**
	 * A cost is certain only if no node reachable from here has unknown calls, lacks stack data,
	 * has a type other than static or bounded dynamic, or is recursive.
	 */
	public boolean isMaxCostUncertain(final Set<CallGraphNode> path,
			final Map<String, StackUsageParser.SymbolFileMapping> symbolMappings,
			final Map<String, StackUsageParser.FunctionStackUsage> usage) {
		// Reaching a node already on the path means a cycle, which is treated as uncertain and is
		// not cached.
		if (path.contains(this)) {
			return true;
		}

		if (this.calculatedMaxCostUncertain != null) {
			return this.calculatedMaxCostUncertain.booleanValue();
		}

		if (hasUnknownCalls()) {
			this.calculatedMaxCostUncertain = Boolean.TRUE;
			return true;
		}

		// Looked up as for the local cost: through the symbol mapping, else by demangled name.
		final StackUsageParser.FunctionStackUsage fsu = findStackUsage(symbolMappings, usage);
		if (fsu == null) {
			this.calculatedMaxCostUncertain = Boolean.TRUE;
			return true;
		}

		if (fsu.type != StackUsageParser.StackType.STATIC && fsu.type != StackUsageParser.StackType.DYNAMIC_BOUNDED) {
			this.calculatedMaxCostUncertain = Boolean.TRUE;
			return true;
		}

		if (isRecursive()) {
			this.calculatedMaxCostUncertain = Boolean.TRUE;
			return true;
		}

		path.add(this);
		for (final CallGraphNode child : this.calls) {
			if (child.isMaxCostUncertain(path, symbolMappings, usage)) {
				this.calculatedMaxCostUncertain = Boolean.TRUE;
				path.remove(this);
				return true;
			}
		}
		path.remove(this);

		this.calculatedMaxCostUncertain = Boolean.FALSE;
		return false;
	}
	
	/**
	 * Breaks cycles by swapping each back edge for a childless copy flagged recursive, so later
	 * depth-first walks end there; returns the count of nodes visited including copies.
	 */
	public int pruneLoops(final Set<CallGraphNode> seen, final Set<CallGraphNode> path) {
		int visited = 1;

		path.add(this);
		seen.add(this);

		// iterate over a copy, since calls is modified in the loop
		for (final CallGraphNode child : new ArrayList<>(this.calls)) {
			// seen is filled but never consulted, so a node reachable along several paths is
			// walked and counted once per path.
			if (path.contains(child)) {
				// replace the looping child by a recursive leaf copy
				final CallGraphNode loopingCopy = new CallGraphNode(child.address.longValue(), child.function,
						child.functionDemangled);
				loopingCopy.calledBy.addAll(child.calledBy);
				if (child.equals(this)) {
					loopingCopy.setDirectlyRecursive(true);
					child.setDirectlyRecursive(true);
				} else {
					loopingCopy.setIndirectlyRecursive(true);
					child.setIndirectlyRecursive(true);
				}
				this.calls.remove(child);
				this.calls.add(loopingCopy);
				// drop the back edge from the looping child to this node
				child.calledBy.remove(this);
				visited++;
			} else {
				final int c = child.pruneLoops(seen, path);
				visited += c;
			}
		}
		path.remove(this);
		return visited;
	}

	/**
	 * Single-level version of pruneLoops: returns the children with those equal to this node or
	 * already on path replaced, without recursing or touching calls or calledBy.
	 */
	public Set<CallGraphNode> pruneDirectChildren(final Set<CallGraphNode> path) {
		final Set<CallGraphNode> children = new HashSet<>(this.calls);
		for (final CallGraphNode child : this.calls) {
			if (child.equals(this) || path.contains(child)) {
				final CallGraphNode loopingCopy = new CallGraphNode(child.address.longValue(), child.function,
						child.functionDemangled);
				loopingCopy.calledBy.addAll(child.calledBy);
				if (child.equals(this)) {
					loopingCopy.setDirectlyRecursive(true);
					child.setDirectlyRecursive(true);
				} else {
					loopingCopy.setIndirectlyRecursive(true);
					child.setIndirectlyRecursive(true);
				}
				children.remove(child);
				children.add(loopingCopy);
			}
		}
		return children;
	}
	
	/**
	 * Returns true as soon as the visitor does; the visitor sees the path before this node is
	 * added.
	 */
	public boolean traverse(final List<CallGraphNode> path, 
			final boolean stopTraversingOnRecursiveNode, 
			final Comparator<CallGraphNode> sortFunction,
			final BiFunction<List<CallGraphNode>, CallGraphNode, Boolean> visitor) {
		if (visitor.apply(path, this).booleanValue()) {
			return true;
		}

		// With the flag false, a cycle would recurse without end unless loops were pruned
		// beforehand.
		if (path.contains(this) && stopTraversingOnRecursiveNode) {
			return false;
		}

		path.add(this);

		final List<CallGraphNode> sortedCalls = new ArrayList<>(this.calls);
		if (sortFunction != null) {
			sortedCalls.sort(sortFunction);
		}
		for (final CallGraphNode child : sortedCalls) {
			if (child.traverse(path, stopTraversingOnRecursiveNode, sortFunction, visitor)) {
				return true;
			}
		}

		// On success the path is left in place, so callers read the found chain from it.
		if (!path.isEmpty()) {
			path.remove(path.size() - 1);
		}
		return false;
	}

	public Optional<List<CallGraphNode>> search(final String searchString, final boolean caseSensitive,
			final List<CallGraphNode> initialLocation, final Comparator<CallGraphNode> sortFunction, 
			final IProgressMonitor pm, final AtomicInteger visited) {

		final List<CallGraphNode> foundPath = new ArrayList<>();

		if (initialLocation != null) {
			foundPath.addAll(initialLocation);
		}

		traverse(foundPath, true, sortFunction, (path, node) -> {
			// Progress is reported every 25000 visited nodes, e.g. at 25000 and 50000.
			if (visited != null && visited.incrementAndGet() % 25000 == 0) {
				if (pm != null) {
					pm.setTaskName(NLS.bind("Searched {0} paths", Integer.valueOf(visited.get())));
				}
			}
			if (pm != null && pm.isCanceled()) {
				// Cancelling clears the path so the caller sees an empty result and returns no
				// match.
				path.clear();
				return true;
			}
			if (node.matches(searchString, caseSensitive)) {
				path.add(node);
				return true;
			}
			return false;
		});

		// Finding nothing new beyond the starting location also counts as no result.
		if (foundPath.isEmpty() || foundPath.equals(initialLocation)) {
			return Optional.empty();
		}

		return Optional.of(foundPath);
	}

	public boolean matches(final String searchString, final boolean caseSensitive) {
		if (caseSensitive) {
			// Matches by substring on the mangled function name only, never the demangled one.
			return this.function.contains(searchString);
		} else {
			/*
			 * IgnoreCase mode:
			 * If this is a C++ project with zillions of functions, then we might see some
			 * slowdowns
			 */
			return this.function.toLowerCase().contains(searchString.toLowerCase());
		}
	}
}
