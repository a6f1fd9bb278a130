/*
 * Stand-in for the maker's disassembler (not served by any registry): the instructions of an ELF
 * file as the toolchain's objdump -d lists them, each with the function it belongs to, whose name
 * the toolchain's c++filt demangles.
 */
package com.st.stm32cube.ide.mcu.utils.assembly;

import com.st.stm32cube.ide.mcu.toolchain.ToolChainHelper;
import com.st.stm32cube.ide.mcu.utils.assembly.InstructionRecord.FunctionLabel;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ProcessBuilder.Redirect;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;

public class Disassembler {

	/**
	 * "08000010 <name>:" opens a function.
	 */
	private static final Pattern LABEL = Pattern.compile("([0-9a-f]+) <(.+)>:");
	/**
	 * " 8000010:\tb580      \tpush\t{r7, lr}\t@ comment"
	 */
	private static final Pattern INSTRUCTION = Pattern
			.compile("\\s*([0-9a-f]+):\\t[0-9a-f ]+\\t(\\S+)(?:\\s+(.*?))?\\s*(?:[@;].*)?");

	private final List<InstructionRecord> fRecords = new ArrayList<>();

	/**
	 * @throws IOException when objdump or c++filt cannot run or objdump fails on the file
	 */
	public Disassembler(final IConfiguration configuration, final String elf) throws IOException, InterruptedException {
		final List<FunctionLabel> labels = new ArrayList<>();
		run(configuration, Redirect.PIPE, line -> {
			final Matcher label = LABEL.matcher(line);
			final Matcher instruction = INSTRUCTION.matcher(line);
			if (label.matches()) {
				labels.add(new FunctionLabel(label.group(2), Long.parseLong(label.group(1), 16)));
			} else if (instruction.matches() && !labels.isEmpty()) {
				final FunctionLabel function = labels.get(labels.size() - 1);
				final long address = Long.parseLong(instruction.group(1), 16);
				function.extendTo(address);
				fRecords.add(new InstructionRecord(address, function, instruction.group(2),
						instruction.group(3) == null ? "" : instruction.group(3)));
			}
		}, "objdump", "-d", elf);
		fRecords.sort(Comparator.comparingLong(InstructionRecord::getAddress));

		final File names = File.createTempFile("labels", ".txt");
		try {
			Files.write(names.toPath(), labels.stream().map(FunctionLabel::getLabel).collect(Collectors.toList()));
			final List<String> demangled = new ArrayList<>();
			run(configuration, Redirect.from(names), demangled::add, "c++filt");
			for (int i = 0; i < labels.size() && i < demangled.size(); i++) {
				labels.get(i).setDemangledName(demangled.get(i));
			}
		} finally {
			names.delete();
		}
	}

	private static void run(final IConfiguration configuration, final Redirect input, final Consumer<String> lines,
			final String tool, final String... arguments) throws IOException, InterruptedException {
		final List<String> command = new ArrayList<>(List.of(arguments));
		command.add(0, ToolChainHelper.getPrefixedCommandWithPath(configuration, tool));
		final Process process = new ProcessBuilder(command).redirectInput(input).redirectError(Redirect.DISCARD)
				.start();
		try (BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
			output.lines().forEach(lines);
		}
		if (process.waitFor() != 0) {
			throw new IOException(tool + " failed on " + String.join(" ", arguments));
		}
	}

	/**
	 * @return every instruction, in address order
	 */
	public List<InstructionRecord> getInstrRecords() {
		return fRecords;
	}
}
