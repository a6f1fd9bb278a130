package com.st.stm32cube.ide.mcu.stackanalyzer.model;

import com.st.stm32cube.ide.mcu.utils.assembly.AssemblyCodeRunner;
import com.st.stm32cube.ide.mcu.utils.assembly.InstructionRecord;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CallGraph {
	/**
	 * Entry nodes of the graph, from which all functions found in the given
	 * instructions are reachable. Given that there can be function pointers,
	 * indirect jumps, inline assembly, the calls might not be complete.
	 */
	private final List<CallGraphNode> fNodes;
	private final Set<String> fSymbolSet;

	private CallGraph(final List<CallGraphNode> nodes, final Set<String> symbolSet) {
		this.fNodes = nodes;
		this.fSymbolSet = symbolSet;
	}

	public List<CallGraphNode> getGraph() {
		return this.fNodes;
	}

	/**
	 * Parse and build the call graph.
	 */
	public static CallGraph fromInstructions(final List<InstructionRecord> instructions) {

		// Nodes are keyed by label alone, so every instruction carrying the same label folds into
		// one node whose address is that of the first instruction seen with it.
		final Map<String, CallGraphNode> haystack = new HashMap<>();
		for (final InstructionRecord insn : instructions) {
			final String function = insn.getLabel().getLabel();
			final CallGraphNode node = findOrCreateNode(haystack, insn.getAddress(), function,
					insn.getLabel().getDemangledName());
			// A return is also an indirect jump but leaves the callee set complete, so only
			// non-return indirect jumps mark the node as having unknown calls.
			if (insn.isJumpInstructionIndirect() && !insn.isReturnInstruction()) {
				// indirect jumps, might dispatch to unknown node, this
				// function does not have a calculated max cost
				node.setUnknownCalls(true);
			} else {
				// first determine if the node of this call is recursive
				// if not add as child to calls of current node
				if (insn.isJumpInstructionDirect() != -1) {
					// Directly recursive calls set a flag instead of adding a self edge, so the
					// graph holds no self loops from this pass.
					if (InstructionRecord.isRecursive(insn, instructions)) {
						// this is a directly recursive call
						node.setDirectlyRecursive(true);
					} else {
						if (InstructionRecord.isJumpThatStaysInSameFunction(insn)) {
							/*
							 * This is a direct call that does not exit from
							 * current function, so don't care about it
							 */
						} else {
							/*
							 * This is a direct call that exits from current
							 * function, so we have to add a call from the
							 * current function to the one we've just
							 * jumped:
							 */
							final long targetAddress = insn.isJumpInstructionDirect();
							// A return of -1 means the target address lies outside the given
							// instructions; the call is then counted as unknown, not dropped
							// silently.
							final int targetInsnIndex = AssemblyCodeRunner.binarySearch(instructions,
									targetAddress);
							if (targetInsnIndex == -1) {
								// no possibility to determine target
								// address
								node.setUnknownCalls(true);
							} else {
								final InstructionRecord targetInsn = instructions.get(targetInsnIndex);
								final String functionName = targetInsn.getLabel().getLabel();
								final String demangledName = targetInsn.getLabel().getDemangledName();
								final CallGraphNode targetNode = findOrCreateNode(haystack,
										targetInsn.getAddress(), functionName,
										demangledName);
								// Both directions are recorded so that entry detection below can
								// rely on calledBy being empty exactly for functions nobody calls.
								targetNode.addCalledBy(node);
								node.addCalls(targetNode);
							}
						}
					}
				}
			}
		}

		final List<CallGraphNode> entries = new ArrayList<>();

		// Functions that nobody calls are entry points of the graph
		for (final CallGraphNode node : haystack.values()) {
			if (node.calledBy.isEmpty()) {
				entries.add(node);
			}
		}

		// A copy of the nodes is passed because the helper removes from it; the map values
		// themselves stay untouched.
		addRemainingFreestandingEntryPoints(entries, new HashSet<>(haystack.values()));
		// The symbol set is the map's live key view, so it holds one entry per distinct label.
		return new CallGraph(entries, haystack.keySet());
	}

	/**
	 * Adds entries until every node is reachable from some entry; terminates because each added
	 * node is itself removed from remaining on the next pass.
	 */
	private static void addRemainingFreestandingEntryPoints(final List<CallGraphNode> entries,
			final Set<CallGraphNode> remaining) {

		final Set<CallGraphNode> included = new HashSet<>();

		/*
		 * It could happen that there are cyclic graphs with no "called_by"'s,
		 * in which case they will be missing from the call graph, so fix that
		 */
		while (true) {
			// Recomputes reachability from all entries on every pass, including older ones;
			// included only grows, so nodes already reached are skipped in the walk.
			updateIncludedFromEntryPoints(included, entries);
			remaining.removeAll(included);
			if (remaining.isEmpty()) {
				break;
			} else {
				// take the remaining node with the lowest name as a new entry point
				final CallGraphNode node = remaining.stream()
						.sorted((a, b) -> {
							// When a is non-null and b is null this calls compareTo with null,
							// which String rejects with an exception.
							if (a.function != null) {
								return a.function.compareTo(b.function);
							} else if (b.function == null) {
								return 0;
							} else {
								return 1;
							}
						})
						.findFirst().get();
				entries.add(node);
			}
		}
	}

	/**
	 * Iterative depth-first walk over calls; the included check stops it on cycles.
	 */
	private static void updateIncludedFromEntryPoints(final Set<CallGraphNode> included,
			final List<CallGraphNode> entries) {
		final Deque<CallGraphNode> toVisit = new ArrayDeque<>();
		toVisit.addAll(entries);
		while (!toVisit.isEmpty()) {
			final CallGraphNode node = toVisit.pop();
			if (!included.contains(node)) {
				included.add(node);
				toVisit.addAll(node.calls);
			}
		}
	}

	/**
	 * Only the first address and demangled name seen for a label are kept; later ones are ignored.
	 */
	private static CallGraphNode findOrCreateNode(final Map<String, CallGraphNode> haystack, final long address,
			final String function, final String demangledName) {
		CallGraphNode node = haystack.get(function);
		if (node == null) {
			node = new CallGraphNode(address, function, demangledName);
			haystack.put(function, node);
		}
		return node;
	}

	public Set<String> getSymbolSet() {
		return this.fSymbolSet;
	}

	public static CallGraph emptyGraph() {
		return new CallGraph(Collections.emptyList(), Collections.emptySet());
	}
}
