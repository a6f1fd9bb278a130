/*
 * Writes one .su file by hand under a Debug folder, parses it, and checks which lines become usage
 * entries and under which project-relative source path each symbol mapping is filed.
 */
package com.st.stm32cube.ide.mcu.stackanalyzer.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.st.stm32cube.ide.mcu.stackanalyzer.TestWorkbench;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.Path;
import org.junit.jupiter.api.Test;

class StackUsageParserTest {

	@Test
	void suLinesGiveUsagesAndMappingsBySourceBesideTheSuFile() throws Exception {
		// the parser logs a dropped line through the started plug-in
		File su = new File(TestWorkbench.ROOT, "parser/Debug/Core/a.su");
		su.getParentFile().mkdirs();
		// Of these six lines the test expects four entries. The oversized size and the line with
		// no function name are dropped, and the type written as bounded,dynamic becomes UNKNOWN.
		Files.writeString(su.toPath(), String.join("\n",
				"../Core/a.c:3:5:f\t8\tstatic",
				"C:/work/p/Src/hal.c:87:27:g\t16\tdynamic,bounded",
				"../Core/a.c:9:5:bad_size\t99999999999\tstatic",
				"../Core/a.c:12:5:k\t4\tbounded,dynamic",
				"../Core/a.c:14:5:m\t4\tdynamic,bounded,ignoring_inline_asm",
				"startup.s:18\t72\tstatic"));
		StackUsageParser parser = new StackUsageParser();
		parser.parseFile(Path.fromOSString(new File(TestWorkbench.ROOT, "parser/Debug").getPath()), su.getPath());

		assertEquals(List.of("a.c:3 f 8 STATIC", "hal.c:87 g 16 DYNAMIC_BOUNDED", "a.c:12 k 4 UNKNOWN",
				"a.c:14 m 4 DYNAMIC_BOUNDED_IGNORING_INLINE_ASSEMBLER"),
				parser.getParsedUsage().stream().map(u -> u.source + ":" + u.sourceLine + " " + u.function + " " + u.size
						+ " " + u.type).collect(Collectors.toList()));
		// Sources are keyed relative to the Debug folder's parent, so ../Core/a.c seen from Debug
		// gives Core/a.c. The absolute hal.c path keeps only its file name, placed in the .su
		// file's own folder, Core.
		assertEquals(Set.of("Core/a.c", "Core/hal.c"), parser.getSymbolFileMappings().keySet());
		assertEquals(87, parser.getSymbolFileMappings().get("Core/hal.c").get(0).lineNumber);
	}
}
