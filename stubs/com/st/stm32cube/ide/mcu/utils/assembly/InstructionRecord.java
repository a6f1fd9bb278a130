/*
 * Stand-in for the maker's assembly utilities (not served by any registry): one instruction of the
 * toolchain's objdump -d listing of ARM Thumb code, classified as a branch, call or return.
 */
package com.st.stm32cube.ide.mcu.utils.assembly;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InstructionRecord {

	/**
	 * The function that instructions belong to: its raw and demangled names and the addresses of
	 * its first and last instructions.
	 */
	public static class FunctionLabel {
		private final String fLabel;
		private String fDemangledName;
		private final long fStart;
		private long fEnd;

		FunctionLabel(final String label, final long start) {
			fLabel = label;
			fDemangledName = label;
			fStart = start;
			fEnd = start;
		}

		public String getLabel() {
			return fLabel;
		}

		public String getDemangledName() {
			return fDemangledName;
		}

		void setDemangledName(final String demangledName) {
			fDemangledName = demangledName;
		}

		void extendTo(final long address) {
			fEnd = Math.max(fEnd, address);
		}
	}

	/**
	 * An optional condition code, then an optional width qualifier.
	 */
	private static final String SUFFIX = "(?:eq|ne|cs|hs|cc|lo|mi|pl|vs|vc|hi|ls|ge|lt|gt|le|al)?(?:\\.n|\\.w)?";
	private static final String REGISTER = "(?:r[0-9]+|sb|sl|fp|ip|sp|lr)";
	private static final String LOADS_PC = "(?:pop|ldm[a-z]*)" + SUFFIX + " .*\\bpc\\}";
	private static final Pattern DIRECT = Pattern.compile("(?:b|bl|blx)" + SUFFIX + "|cbn?z");
	private static final Pattern TARGET = Pattern.compile("(?:^|[\\s,])([0-9a-f]+)(?: <[^>]*>)?$");
	private static final Pattern INDIRECT = Pattern.compile("(?:bx|blx)" + SUFFIX + " " + REGISTER + "|" + LOADS_PC
			+ "|(?:ldr|mov)" + SUFFIX + " pc,.*|tb[bh]" + SUFFIX + " .*");
	private static final Pattern RETURN = Pattern.compile("bx" + SUFFIX + " lr|" + LOADS_PC);

	private final long fAddress;
	private final FunctionLabel fLabel;
	private final String fMnemonic;
	private final String fOperands;

	InstructionRecord(final long address, final FunctionLabel label, final String mnemonic, final String operands) {
		fAddress = address;
		fLabel = label;
		fMnemonic = mnemonic;
		fOperands = operands;
	}

	public long getAddress() {
		return fAddress;
	}

	public FunctionLabel getLabel() {
		return fLabel;
	}

	/**
	 * @return the target address of a direct branch or call, else -1
	 */
	public long isJumpInstructionDirect() {
		if (DIRECT.matcher(fMnemonic).matches()) {
			final Matcher target = TARGET.matcher(fOperands);
			if (target.find()) {
				return Long.parseLong(target.group(1), 16);
			}
		}
		return -1;
	}

	/**
	 * True for a branch through a register or memory: bx/blx rN, a load of pc, mov pc, tbb/tbh.
	 */
	public boolean isJumpInstructionIndirect() {
		return INDIRECT.matcher(fMnemonic + ' ' + fOperands).matches();
	}

	public boolean isReturnInstruction() {
		return RETURN.matcher(fMnemonic + ' ' + fOperands).matches();
	}

	/**
	 * True for a direct jump to the first instruction of its own function.
	 */
	public static boolean isRecursive(final InstructionRecord insn, final List<InstructionRecord> instructions) {
		return insn.isJumpInstructionDirect() == insn.fLabel.fStart;
	}

	/**
	 * True for a direct jump whose target lies inside its own function.
	 */
	public static boolean isJumpThatStaysInSameFunction(final InstructionRecord insn) {
		final long target = insn.isJumpInstructionDirect();
		return target >= insn.fLabel.fStart && target <= insn.fLabel.fEnd;
	}
}
