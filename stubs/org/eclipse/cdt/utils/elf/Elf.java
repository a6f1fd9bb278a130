/*
 * Stand-in for CDT's ELF reader (CDT is not served as runnable bundles): reads the type and machine
 * fields of an ELF file's header.
 */
package org.eclipse.cdt.utils.elf;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;

public class Elf implements AutoCloseable {

	private static final int HEADER_START = 20;
	private static final int EI_DATA = 5;
	private static final int ELFDATA2MSB = 2;

	public static class ELFhdr {
		public static final int ET_EXEC = 2;
		public static final int EM_ARM = 40;

		public short e_type;
		public short e_machine;
	}

	private final ELFhdr fHeader = new ELFhdr();

	/**
	 * @throws IOException when the file cannot be read or is no ELF file
	 */
	public Elf(final String file) throws IOException {
		final byte[] start;
		try (InputStream in = Files.newInputStream(Paths.get(file))) {
			start = in.readNBytes(HEADER_START);
		}
		if (start.length < HEADER_START || start[0] != 0x7f || start[1] != 'E' || start[2] != 'L' || start[3] != 'F') {
			throw new IOException("Not an ELF file: " + file);
		}
		final ByteBuffer header = ByteBuffer.wrap(start)
				.order(start[EI_DATA] == ELFDATA2MSB ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
		fHeader.e_type = header.getShort(16);
		fHeader.e_machine = header.getShort(18);
	}

	public ELFhdr getELFhdr() {
		return fHeader;
	}

	/**
	 * Does nothing: the constructor has already closed the file, unlike CDT's Elf, which keeps it
	 * open.
	 */
	@Override
	public void close() {
	}
}
