/*
 * Checks the icons and info texts of the two label providers. The List tab's provider works from
 * the stack type of an .su entry, and the call graph's from a node's usage, mapping and recursion.
 * Icons are compared by identity with the images the resource manager gives for the started
 * plug-in's bundle, so the tests need TestWorkbench's runtime and display.
 */
package com.st.stm32cube.ide.mcu.stackanalyzer.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.st.stm32cube.ide.common.ui.oss.resources.SWTResourceManager;
import com.st.stm32cube.ide.mcu.stackanalyzer.Activator;
import com.st.stm32cube.ide.mcu.stackanalyzer.TestWorkbench;
import com.st.stm32cube.ide.mcu.stackanalyzer.model.CallGraphNode;
import com.st.stm32cube.ide.mcu.stackanalyzer.model.StackUsageParser.FunctionStackUsage;
import com.st.stm32cube.ide.mcu.stackanalyzer.model.StackUsageParser.StackType;
import com.st.stm32cube.ide.mcu.stackanalyzer.model.StackUsageParser.SymbolFileMapping;

import java.util.Map;

import org.eclipse.swt.graphics.Image;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LabelProvidersTest {

	@BeforeAll
	static void runtime() {
		// icons come from the started plug-in's bundle, on the display's thread
		assertSame(TestWorkbench.DISPLAY, org.eclipse.swt.widgets.Display.getCurrent());
	}

	/**
	 * The tests compare with assertSame, so they expect the manager to give one image per bundle
	 * and file.
	 */
	static Image icon(String file) {
		return SWTResourceManager.getImage(Activator.getDefault().getBundle(), file);
	}

	/**
	 * Every entry has a null source line and size 8; only the function and the type vary.
	 */
	static FunctionStackUsage usage(String function, StackType type) {
		return new FunctionStackUsage("x.su", "x.c", null, function, 8, type);
	}

	@Test
	void listRowsTakeTheirNoteAndIconFromTheStackType() {
		StackAnalyzerSimpleLabelProvider labels = new StackAnalyzerSimpleLabelProvider();
		String asm = Messages.CallGraphLabelProvider_localCostUncertainDueToInlineASM;
		// Each value holds the expected icon file and info text, separated by a bar. The bounded,
		// unknown and plain static types get no note.
		Map<StackType, String> expected = Map.of(
				StackType.STATIC, "static.gif|",
				StackType.DYNAMIC, "dynamic.gif|" + Messages.CallGraphLabelProvider_localCostUncertainDueToDynamic,
				StackType.DYNAMIC_BOUNDED, "dynamic.gif|",
				StackType.UNKNOWN, "dynamic.gif|",
				StackType.IGNORING_INLINE_ASSEMBLER, "asm_icon.gif|" + asm,
				StackType.STATIC_IGNORING_INLINE_ASSEMBLER, "asm_icon.gif|" + asm,
				StackType.DYNAMIC_BOUNDED_IGNORING_INLINE_ASSEMBLER, "asm_icon.gif|" + asm,
				StackType.DYNAMIC_IGNORING_INLINE_ASSEMBLER,
				"asm_icon.gif|" + Messages.CallGraphLabelProvider_localCostUncertainDueToInlineASMandDynamic);
		expected.forEach((type, iconAndNote) -> {
			FunctionStackUsage row = usage("f", type);
			// The limit of -1 keeps a trailing empty note as an empty string; the default split
			// would drop it and leave no parts[1].
			String[] parts = iconAndNote.split("\\|", -1);
			assertSame(icon(parts[0]), labels.getColumnImage(row, StackAnalyzerSimpleLabelProvider.COLUMN_FUNCTION), type.name());
			assertEquals(parts[1], labels.getColumnText(row, StackAnalyzerSimpleLabelProvider.COLUMN_INFO));
			assertEquals("x.c", labels.getColumnText(row, StackAnalyzerSimpleLabelProvider.COLUMN_SOURCE));
		});
	}

	@Test
	void graphRowsJoinTheirNotesAndMarkRecursionAndMissingUsage() {
		CallGraphLabelProvider labels = new CallGraphLabelProvider();
		// Entries are keyed by function name, and h is reached only through the mapping of _Z1hv
		// set below.
		labels.setStackUsage(Map.of("asm", usage("asm", StackType.DYNAMIC_IGNORING_INLINE_ASSEMBLER), "r",
				usage("r", StackType.STATIC), "h", usage("h", StackType.STATIC)));
		labels.setSymbolMappings(Map.of("_Z1hv", new SymbolFileMapping("h", "x.c", 1)));
		// In the info column each node's own note follows the max-cost note, joined by the
		// delimiter.
		String uncertain = Messages.CallGraphLabelProvider_maxCostUncertain + Messages.CallGraphLabelProvider_delimiter;

		CallGraphNode asm = new CallGraphNode(1, "asm", "asm");
		// A type with both inline assembly and dynamic allocation gives the assembly icon and the
		// combined note.
		assertSame(icon("asm_icon.gif"), labels.getImage(asm));
		assertEquals(uncertain + Messages.CallGraphLabelProvider_localCostUncertainDueToInlineASMandDynamic,
				labels.getColumnText(asm, CallGraphLabelProvider.COLUMN_INFO));

		CallGraphNode none = new CallGraphNode(2, "none", "none");
		// A node whose function has no entry gets its own icon and note, after the uncertain max
		// cost.
		assertSame(icon("nostackusage.gif"), labels.getImage(none));
		assertEquals(uncertain + Messages.CallGraphLabelProvider_noStackUsageInformationAvailable,
				labels.getColumnText(none, CallGraphLabelProvider.COLUMN_INFO));

		CallGraphNode recursive = new CallGraphNode(3, "r", "r");
		recursive.setDirectlyRecursive(true);
		assertSame(icon("circulationarrows.gif"), labels.getImage(recursive));
		// A node marked directly recursive shows "?" for its max cost even though its local entry
		// is static.
		assertEquals("?", labels.getColumnText(recursive, CallGraphLabelProvider.COLUMN_MAX_COST));
		assertEquals(uncertain + Messages.CallGraphLabelProvider_recursive,
				labels.getColumnText(recursive, CallGraphLabelProvider.COLUMN_INFO));

		CallGraphNode mapped = new CallGraphNode(4, "_Z1hv", "h()");
		// The label takes the mapping's function name h instead of the node's h(), and the icon
		// comes from h's STATIC entry.
		assertEquals("h", labels.getText(mapped));
		assertSame(icon("static.gif"), labels.getImage(mapped));
	}
}
