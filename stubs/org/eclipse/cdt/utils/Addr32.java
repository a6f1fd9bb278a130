/*
 * Stand-in for CDT's 32-bit address (CDT is not served as runnable bundles).
 */
package org.eclipse.cdt.utils;

public class Addr32 {

	private final long fValue;

	/**
	 * @param address a number as Java writes it, e.g. "0x8000010"
	 */
	public Addr32(final String address) {
		fValue = Long.decode(address).longValue();
	}

	@Override
	public String toString() {
		return "0x" + Long.toHexString(fValue);
	}
}
