/*
 * Stand-in for the maker's assembly utilities (not served by any registry): look-ups in a listing.
 */
package com.st.stm32cube.ide.mcu.utils.assembly;

import java.util.List;

public class AssemblyCodeRunner {

	/**
	 * @param instructions in address order
	 * @return the index of the instruction at that address, -1 where there is none
	 */
	public static int binarySearch(final List<InstructionRecord> instructions, final long address) {
		int low = 0;
		int high = instructions.size() - 1;
		while (low <= high) {
			final int middle = (low + high) >>> 1;
			final long found = instructions.get(middle).getAddress();
			if (found < address) {
				low = middle + 1;
			} else if (found > address) {
				high = middle - 1;
			} else {
				return middle;
			}
		}
		return -1;
	}
}
