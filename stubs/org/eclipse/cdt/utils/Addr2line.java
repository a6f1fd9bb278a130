/*
 * Stand-in for CDT's addr2line runner (CDT is not served as runnable bundles): keeps one addr2line
 * process on the ELF file and asks it for the source line of each address.
 */
package org.eclipse.cdt.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.ProcessBuilder.Redirect;

public class Addr2line {

	private final Process fProcess;
	private final Writer fInput;
	private final BufferedReader fOutput;

	public Addr2line(final String command, final String file) throws IOException {
		fProcess = new ProcessBuilder(command, "-e", file).redirectError(Redirect.DISCARD).start();
		fInput = new OutputStreamWriter(fProcess.getOutputStream());
		fOutput = new BufferedReader(new InputStreamReader(fProcess.getInputStream()));
	}

	/**
	 * @return "file:line", ending in ":?" where the line is unknown
	 */
	public String getLine(final Addr32 address) throws IOException {
		fInput.write(address + "\n");
		fInput.flush();
		final String line = fOutput.readLine();
		// addr2line answers line 0 where no line is known
		return line == null ? null : line.replaceFirst(":0$", ":?");
	}

	public void dispose() {
		fProcess.destroy();
	}
}
