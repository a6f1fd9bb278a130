/*
 * Stand-in for the maker's nm runner (not served by any registry): lists the symbols of an ELF file
 * with the toolchain's nm.
 */
package com.st.stm32cube.ide.mcu.externaltools.oss.exposed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ProcessBuilder.Redirect;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NMRunner {

	/**
	 * One symbol: address (hex, null for an undefined symbol), nm's type letter, raw (mangled)
	 * name and, where nm knows it, "path:line" of its source.
	 */
	public static class NMRecord {
		public final String address;
		public final String type;
		public final String function;
		public final String sourceFile;

		public NMRecord(final String address, final String type, final String function, final String sourceFile) {
			this.address = address;
			this.type = type;
			this.function = function;
			this.sourceFile = sourceFile;
		}
	}

	private static final Pattern SYMBOL = Pattern.compile("([0-9a-fA-F]*)\\s+(\\S)\\s+([^\\t]+)(?:\\t(.+))?");

	/**
	 * @return the symbols, or empty when nm fails on the file
	 * @throws IOException when nm cannot run
	 */
	public static Optional<List<NMRecord>> parse(final String nm, final String elf, final boolean withLines)
			throws IOException, InterruptedException {
		final ProcessBuilder builder = withLines ? new ProcessBuilder(nm, "-l", elf) : new ProcessBuilder(nm, elf);
		final Process process = builder.redirectError(Redirect.DISCARD).start();
		final List<NMRecord> records = new ArrayList<>();
		try (BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
			String line;
			while ((line = output.readLine()) != null) {
				final Matcher matcher = SYMBOL.matcher(line);
				if (matcher.matches()) {
					records.add(new NMRecord(matcher.group(1).isEmpty() ? null : matcher.group(1), matcher.group(2),
							matcher.group(3), matcher.group(4)));
				}
			}
		}
		return process.waitFor() == 0 ? Optional.of(records) : Optional.empty();
	}
}
