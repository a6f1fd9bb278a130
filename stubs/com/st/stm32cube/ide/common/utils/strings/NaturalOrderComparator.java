/*
 * Stand-in for the maker's natural order comparator (not served by any registry): runs of digits
 * compare as numbers, so "9" sorts before "10" and "f2" before "f10".
 */
package com.st.stm32cube.ide.common.utils.strings;

import java.math.BigInteger;
import java.util.Comparator;

public class NaturalOrderComparator implements Comparator<String> {

	private static final NaturalOrderComparator fInstance = new NaturalOrderComparator();

	public static NaturalOrderComparator getInstance() {
		return fInstance;
	}

	@Override
	public int compare(final String a, final String b) {
		int i = 0;
		int j = 0;
		while (i < a.length() && j < b.length()) {
			if (isDigit(a.charAt(i)) && isDigit(b.charAt(j))) {
				final int numberStartA = i;
				final int numberStartB = j;
				while (i < a.length() && isDigit(a.charAt(i))) {
					i++;
				}
				while (j < b.length() && isDigit(b.charAt(j))) {
					j++;
				}
				final int rc = new BigInteger(a.substring(numberStartA, i))
						.compareTo(new BigInteger(b.substring(numberStartB, j)));
				if (rc != 0) {
					return rc;
				}
			} else if (a.charAt(i) != b.charAt(j)) {
				return Character.compare(a.charAt(i), b.charAt(j));
			} else {
				i++;
				j++;
			}
		}
		return Integer.compare(a.length() - i, b.length() - j);
	}

	private static boolean isDigit(final char c) {
		return c >= '0' && c <= '9';
	}
}
