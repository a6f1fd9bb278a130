package com.st.stm32cube.ide.mcu.stackanalyzer.ui;

import static com.st.stm32cube.ide.mcu.stackanalyzer.TestWorkbench.DISPLAY;
import static com.st.stm32cube.ide.mcu.stackanalyzer.TestWorkbench.ROOT;
import static com.st.stm32cube.ide.mcu.stackanalyzer.TestWorkbench.analyse;
import static com.st.stm32cube.ide.mcu.stackanalyzer.TestWorkbench.find;
import static com.st.stm32cube.ide.mcu.stackanalyzer.TestWorkbench.processEvents;
import static com.st.stm32cube.ide.mcu.stackanalyzer.TestWorkbench.project;
import static com.st.stm32cube.ide.mcu.stackanalyzer.TestWorkbench.rows;
import static com.st.stm32cube.ide.mcu.stackanalyzer.TestWorkbench.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.st.stm32cube.ide.mcu.stackanalyzer.TestWorkbench;
import com.st.stm32cube.ide.mcu.stackanalyzer.example.StackAnalyzerExample;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The view's jobs, with the view opened by the example in the embedded runtime.
 */
class StackAnalyzerViewTest {

	/**
	 * Each function sets up one case: fact calls itself, vla has a dynamic frame, ping and pong
	 * call each other, and callfp calls through a volatile pointer the compiler cannot resolve.
	 * dead is never called, and cpp_entry lives in the C++ file.
	 */
	static final String MAIN = """
			int cpp_entry(int a);
			int fact(int n) { return n <= 1 ? 1 : n * fact(n - 1); }
			int leaf(int a) { volatile int x[4]; x[0] = a; return x[0] + 1; }
			int vla(int n) { volatile char buf[n]; buf[0] = 1; return buf[0] + leaf(n); }
			int pong(int n);
			int ping(int n) { return n ? pong(n - 1) : 0; }
			int pong(int n) { return n ? ping(n - 1) : 1; }
			int (*volatile fp)(int) = ping;
			int callfp(int a) { return fp(a) + 2; }
			int dead(int a) { return a * 3; }
			int tiny(void) { return 1; }
			int main(void) { return fact(5) + vla(3) + callfp(4) + cpp_entry(1) + tiny(); }
			""";
	/**
	 * extern "C" keeps cpp_entry's symbol plain for the C caller, while calc::twice gets a mangled
	 * symbol that has to be mapped to its .su entry.
	 */
	static final String CALC = """
			namespace calc { int twice(int a) { volatile int b[2]; b[0] = a; return b[0] * 2; } }
			extern "C" int cpp_entry(int a) { return calc::twice(a) + 1; }
			""";
	static final String OTHER = "int other(void) { return 2; }\nint main(void) { return other(); }\n";
	/**
	 * Each row reads function|local cost|type|location|info, sorted by local cost descending. dead
	 * is absent, as when dead code is hidden.
	 */
	static final List<String> LIVE_ROWS = List.of("vla|48|DYNAMIC|main.c:4|Local cost uncertain: dynamic stack allocation",
			"leaf|32|STATIC|main.c:3|", "int calc::twice(int)|24|STATIC|calc.cpp:1|", "int cpp_entry(int)|16|STATIC|calc.cpp:2|",
			"fact|16|STATIC|main.c:2|", "ping|16|STATIC|main.c:6|", "pong|16|STATIC|main.c:7|", "callfp|16|STATIC|main.c:9|",
			"main|16|STATIC|main.c:12|", "tiny|4|STATIC|main.c:11|");

	/**
	 * gone, moved and rebuilt are each changed by one test and used by no other, and plain is the
	 * only one written without a .cproject.
	 */
	static IProject demo, other, noDebug, near, gone, plain, moved, rebuilt;
	StackAnalyzerExample example;
	Shell shell;

	@BeforeAll
	static void buildProjects() throws Exception {
		demo = project("demo", true, "-g", "main.c", MAIN, "calc.cpp", CALC);
		other = project("other", true, "-g", "main.c", OTHER);
		// The empty flags string builds without -g, so nodebug's ELF carries no debug information.
		noDebug = project("nodebug", true, "", "main.c", MAIN, "calc.cpp", CALC);
		near = project("near", true, "-g", "main.c", "\n\n\n\nint low(void) { return 1; }\n\n\n\nint high(void) { return 2; }\n"
				+ "int main(void) { return low() + high(); }\n");
		gone = project("gone", true, "-g", "main.c", OTHER);
		plain = project("plain", false, "-g", "main.c", OTHER);
		moved = project("moved", true, "-g", "main.c", OTHER);
		rebuilt = project("rebuilt", true, "-g", "main.c", OTHER);
	}

	@AfterEach
	void close() {
		// The example's dispose listener removes its key filter and disposes the view, so that
		// view follows none of the next test's selections.
		shell.dispose();
	}

	/**
	 * Opens the window with the first project selected, and waits for its analysis.
	 */
	String open(IProject... projects) throws Exception {
		example = new StackAnalyzerExample(DISPLAY, List.of(projects));
		shell = example.getShell();
		shell.open();
		Label label = find(shell, Label.class).get(0);
		// The extra 100 ms lets the view's queued updates reach the table and the tree.
		waitUntil(() -> !label.getText().isEmpty() && !label.getText().endsWith("..."));
		processEvents(100);
		return label.getText();
	}

	String select(Object element) {
		return analyse(shell, () -> example.select(element));
	}

	/**
	 * notifyListeners does not change a widget's state, so callers set a button's selection first.
	 */
	void click(Widget widget) {
		widget.notifyListeners(SWT.Selection, new Event());
		processEvents(100);
	}

	TreeItem expand(TreeItem item) {
		Event event = new Event();
		event.item = item;
		// The Expand event makes the tree viewer create the item's children, which setExpanded
		// alone does not.
		item.getParent().notifyListeners(SWT.Expand, event);
		item.setExpanded(true);
		return item;
	}

	static String row(TreeItem item) {
		StringBuilder row = new StringBuilder(item.getText(0));
		for (int i = 1; i < item.getParent().getColumnCount(); i++) {
			row.append('|').append(item.getText(i));
		}
		return row.toString();
	}

	static List<String> texts(TreeItem[] items) {
		List<String> texts = new ArrayList<>();
		for (TreeItem item : items) {
			texts.add(item.getText(0));
		}
		return texts;
	}

	@Test
	void listTabFillsFromTheSuFilesOfTheProjectSelectedWhenTheViewOpens() throws Exception {
		// The label reads as the ELF name, its folder, and a last part with no dash.
		assertTrue(open(demo).matches("demo\\.elf - /demo/Debug - [^-]+"));
		assertEquals(LIVE_ROWS, rows(shell));
	}

	@Test
	void theViewOpensOnTheSelectedProjectWhileAnotherRebuiltOneWaitsForItsBuild() throws Exception {
		// Rebuilding other before the window opens leaves an auto-build of it still to come. The
		// notice from that build must not pull the view away from demo.
		TestWorkbench.build(other.getLocation().toFile(), "-g");
		other.refreshLocal(IResource.DEPTH_INFINITE, null);
		example = new StackAnalyzerExample(DISPLAY, List.of(demo, other));
		shell = example.getShell();
		// the build notice goes out before the UI thread runs the view's first analysis
		StackAnalyzerExample.waitForWorkspace();
		shell.open();
		Label label = find(shell, Label.class).get(0);
		waitUntil(() -> label.getText().matches(".+\\.elf - [^.]+"));
		processEvents(1500);
		assertTrue(label.getText().startsWith("demo.elf"), label.getText());
	}

	@Test
	void callGraphHasUncalledFunctionsAsRootsAndSumsTheWorstChain() throws Exception {
		open(demo);
		Tree tree = find(shell, Tree.class).get(0);
		// main's max cost of 96 is its own 16 plus vla's 80 (48 plus leaf's 32), the worst of its
		// calls, and its depth of 2 is main→vla→leaf. ping's 32 is its 16 plus pong's 16.
		assertEquals(List.of("main|2|96|16|STATIC|main.c:12|Max cost uncertain", "ping|2|32|16|STATIC|main.c:6|Max cost uncertain"),
				List.of(row(tree.getItem(0)), row(tree.getItem(1))));
		TreeItem main = expand(tree.getItem(0));
		// fact is recursive and callfp's call is unknown, so both show an uncertain max cost.
		// cpp_entry's chain is all static and stays certain.
		assertEquals(List.of("fact|?|?|16|STATIC|main.c:2|Max cost uncertain, Recursive",
				"vla|1|80|48|DYNAMIC|main.c:4|Max cost uncertain, Local cost uncertain: dynamic stack allocation",
				"int cpp_entry(int)|1|40|16|STATIC|calc.cpp:2|",
				"callfp|0|16|16|STATIC|main.c:9|Max cost uncertain", "tiny|0|4|4|STATIC|main.c:11|"),
				List.of(main.getItems()).stream().map(StackAnalyzerViewTest::row).collect(Collectors.toList()));
		assertEquals("leaf|0|32|32|STATIC|main.c:3|", row(expand(main.getItem(1)).getItem(0)));
		// a cycle is cut where it comes back, with a recursive leaf
		TreeItem pingAgain = expand(expand(tree.getItem(1)).getItem(0)).getItem(0);
		assertEquals("ping|?|?|16|STATIC|main.c:6|Max cost uncertain, Recursive", row(pingAgain));
		assertEquals(0, pingAgain.getItemCount());
	}

	@Test
	void symbolsAreMappedToTheirSuEntriesByTheirSourceLines() throws Exception {
		open(demo);
		// main's third call is cpp_entry, and its C++ callee appears under its .su name, found by
		// source line.
		TreeItem cppEntry = expand(find(shell, Tree.class).get(0).getItem(0)).getItem(2);
		assertEquals("int calc::twice(int)|0|24|24|STATIC|calc.cpp:1|", row(expand(cppEntry).getItem(0)));

		String label = select(noDebug);
		assertTrue(label.endsWith(" - " + Messages.StackAnalyzerView_noDebugInformationFound), label);
	}

	@Test
	void symbolWithoutSuEntryOnItsLineTakesTheNearestOneAbove() throws Exception {
		Files.writeString(new File(ROOT, "near/Debug/Core/Src/main.su").toPath(),
				"../Core/Src/main.c:7:5:above\t8\tstatic\n../Core/Src/main.c:10:5:main\t16\tstatic\n");
		open(near);
		List<String> calls = texts(expand(find(shell, Tree.class).get(0).getItem(0)).getItems());
		// The calls are sorted so the check does not depend on the order the view gives them.
		calls.sort(null);
		// high (line 9) takes line 7's entry; low (line 5) lies above every entry
		assertEquals(List.of("above", "low"), calls);
	}

	@Test
	void hideDeadCodeShowsOnlyFunctionsOfTheCallGraph() throws Exception {
		open(demo);
		// The first button hides dead code, and it starts checked, since the opening rows match
		// LIVE_ROWS without dead.
		Button hideDeadCode = find(shell, Button.class).get(0);
		hideDeadCode.setSelection(false);
		click(hideDeadCode);
		assertEquals("dead|16|STATIC|main.c:10|", rows(shell).get(8));
		hideDeadCode.setSelection(true);
		click(hideDeadCode);
		assertEquals(LIVE_ROWS, rows(shell));
	}

	@Test
	void textFilterKeepsFunctionsContainingIt() throws Exception {
		open(demo);
		Text filter = find(shell, Text.class).get(0);
		// The filter runs on key-up, so the test sends one after setting the text.
		filter.setText("p");
		filter.notifyListeners(SWT.KeyUp, new Event());
		assertEquals(List.of("int cpp_entry(int)", "ping", "pong", "callfp"),
				rows(shell).stream().map(row -> row.split("\\|")[0]).collect(Collectors.toList()));
	}

	@Test
	void columnHeadersSortNaturallyAndReverseOnSecondClick() throws Exception {
		open(demo);
		// by local cost, descending: 4 is last, not between 48 and 32
		assertEquals("tiny|4|STATIC|main.c:11|", rows(shell).get(9));
		Table table = find(shell, Table.class).get(0);
		// On the name column, the first click puts vla first (names descending) and the second
		// reverses to callfp. The tree's header does the same for its roots.
		click(table.getColumn(0));
		assertEquals("vla", table.getItem(0).getText(0));
		click(table.getColumn(0));
		assertEquals("callfp", table.getItem(0).getText(0));
		Tree tree = find(shell, Tree.class).get(0);
		click(tree.getColumn(0));
		assertEquals(List.of("ping", "main"), texts(tree.getItems()));
	}

	@Test
	void graphSearchFindsTheNextMatchAndWrapsAround() throws Exception {
		open(demo);
		Tree tree = find(shell, Tree.class).get(0);
		Text search = find(shell, Text.class).get(1);
		// Button 1 finds the next match, and button 2 is a case option that starts selected.
		List<Button> buttons = find(shell, Button.class);
		List<String> found = new ArrayList<>();
		search.setText("f");
		// Searching depth-first from main, the matches of f are fact, leaf under vla, and callfp,
		// and the fourth search wraps back to fact. Each step waits for the selection to move,
		// since the search may finish later.
		for (int i = 0; i < 4; i++) {
			String before = path(tree);
			click(buttons.get(1));
			waitUntil(() -> !path(tree).equals(before));
			found.add(path(tree));
		}
		assertEquals(List.of("main/fact", "main/vla/leaf", "main/callfp", "main/fact"), found);

		tree.deselectAll();
		search.setText("FACT");
		click(buttons.get(1));
		// With the case option on, FACT matches nothing, and the second of waiting gives a late
		// selection time to appear.
		processEvents(1000);
		assertEquals(0, tree.getSelectionCount());
		buttons.get(2).setSelection(false);
		click(buttons.get(1));
		waitUntil(() -> !path(tree).isEmpty());
		assertEquals("main/fact", path(tree));
	}

	/**
	 * Joins the selected item's texts from its root, such as main/vla/leaf, and gives an empty
	 * string when nothing is selected.
	 */
	static String path(Tree tree) {
		String path = "";
		for (TreeItem item = tree.getSelectionCount() == 0 ? null : tree.getSelection()[0]; item != null; item = item.getParentItem()) {
			path = item.getText(0) + (path.isEmpty() ? "" : "/") + path;
		}
		return path;
	}

	@Test
	void doubleClickOpensTheSourceAtTheLineOrTellsTheSymbolIsNotFound() throws Exception {
		open(demo);
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Each source the view opens is expected on standard output as "Opened file:line", so
		// standard output is captured and put back in the finally block.
		System.setOut(new PrintStream(printed, true));
		try {
			doubleClickRow("leaf|32|STATIC|main.c:3|");
			Tree tree = find(shell, Tree.class).get(0);
			Event event = new Event();
			event.item = tree.getItem(1);
			tree.setSelection(tree.getItem(1));
			tree.notifyListeners(SWT.DefaultSelection, event);
		} finally {
			System.setOut(out);
		}
		String main = new File(ROOT, "demo/Core/Src/main.c").getPath();
		assertEquals("Opened " + main + ":3\nOpened " + main + ":6\n", printed.toString());

		select(gone);
		// Deleting gone's source leaves its row with no file to open, and waiting for the
		// workspace lets the view see the deletion.
		gone.getFile("Core/Src/main.c").delete(true, null);
		StackAnalyzerExample.waitForWorkspace();
		List<String> dialog = new ArrayList<>();
		// The dialog runs its own event loop inside the double-click, so only a timer can read and
		// close it. The timer checks again every 200 ms until the dialog is open.
		DISPLAY.timerExec(200, new Runnable() {
			@Override
			public void run() {
				for (Shell open : DISPLAY.getShells()) {
					if (Messages.StackAnalyzerView_UnableToFindSymbol.equals(open.getText())) {
						find(open, Label.class).forEach(label -> dialog.add(label.getText()));
						open.close();
						return;
					}
				}
				DISPLAY.timerExec(200, this);
			}
		});
		doubleClickRow("other|4|STATIC|main.c:1|");
		assertTrue(dialog.contains("The symbol other was not found in your workspace."), dialog.toString());
	}

	void doubleClickRow(String row) {
		Table table = find(shell, Table.class).get(0);
		Event event = new Event();
		// Rows are found by text, since their order comes from the view's sort.
		event.item = table.getItem(rows(shell).indexOf(row));
		table.notifyListeners(SWT.DefaultSelection, event);
	}

	@Test
	void pinKeepsTheResultWhileAnotherProjectIsSelected() throws Exception {
		open(demo, other);
		// The first tool item pins the result, and the second refreshes it.
		ToolItem pin = find(shell, org.eclipse.swt.widgets.ToolBar.class).get(0).getItem(0);
		click(pin);
		example.select(other);
		processEvents(1500);
		assertTrue(find(shell, Label.class).get(0).getText().startsWith("demo.elf"));
		assertEquals(LIVE_ROWS, rows(shell));
		click(pin);
		assertTrue(select(other).startsWith("other.elf"));
	}

	@Test
	void inManualRefreshModeOnlyTheRefreshButtonAnalyses() throws Exception {
		// A value of 1 under this key puts the view in manual refresh, and the finally block
		// removes it so later tests run in automatic mode.
		String key = "com.st.stm32cube.common.preferences.refresh_manual";
		InstanceScope.INSTANCE.getNode("com.st.stm32cube.common.preferences").put(key, "1");
		try {
			example = new StackAnalyzerExample(DISPLAY, List.of(demo, other));
			shell = example.getShell();
			shell.open();
			example.select(other);
			processEvents(1500);
			// Nothing is analysed, not even demo, which was selected when the window opened.
			assertEquals(List.of(), rows(shell));
			ToolItem refresh = find(shell, org.eclipse.swt.widgets.ToolBar.class).get(0).getItem(1);
			assertTrue(refresh.getEnabled());
			assertTrue(analyse(shell, () -> click(refresh)).startsWith("other.elf"));
		} finally {
			InstanceScope.INSTANCE.getNode("com.st.stm32cube.common.preferences").remove(key);
		}
	}

	@Test
	void copyPutsTheSelectedRowsOnTheClipboard() throws Exception {
		open(demo);
		Table table = find(shell, Table.class).get(0);
		// Rows 0 and 1 are vla and leaf. Each copied row joins its columns with tabs and ends with
		// the line separator, so leaf's empty note leaves a trailing tab.
		table.setSelection(new int[] { 0, 1 });
		Event ctrlC = new Event();
		ctrlC.stateMask = SWT.MOD1;
		ctrlC.keyCode = 'c';
		table.notifyListeners(SWT.KeyDown, ctrlC);
		String nl = System.lineSeparator();
		assertEquals("vla\t48\tDYNAMIC\tmain.c:4\tLocal cost uncertain: dynamic stack allocation" + nl + "leaf\t32\tSTATIC\tmain.c:3\t" + nl,
				new Clipboard(DISPLAY).getContents(TextTransfer.getInstance()));
	}

	@Test
	void eachSelectionKindResolvesToTheElfOrEmptiesTheView() throws Exception {
		open(other, demo);
		IFile elf = demo.getFile("Debug/demo.elf");
		assertTrue(select(elf).startsWith("demo.elf"));
		assertTrue(select(other.getFolder("Debug")).startsWith("other.elf"));
		assertTrue(select(demo.getFile("Core/Src/main.c")).startsWith("demo.elf"));
		// plain was written without a .cproject, and it gets the only-for-ARM message.
		assertTrue(select(plain.getFile("Debug/plain.elf")).endsWith(" - " + Messages.StackAnalyzerView_onlyForArm));
		// After the ELF is renamed, selecting the project finds renamed.elf.
		moved.getFile("Debug/moved.elf").move(moved.getFile("Debug/renamed.elf").getFullPath(), true, null);
		StackAnalyzerExample.waitForWorkspace();
		assertTrue(select(moved).startsWith("renamed.elf"));
		moved.getFile("Debug/renamed.elf").delete(true, null);
		StackAnalyzerExample.waitForWorkspace();
		for (Object empties : new Object[] { null, plain, moved }) {
			// Each case first shows other's result, so an empty label proves that the case itself
			// emptied the view.
			select(other.getFile("Debug/other.elf"));
			example.select(empties);
			waitUntil(() -> find(shell, Label.class).get(0).getText().isEmpty());
			assertEquals(List.of(), rows(shell));
		}
		// while an analysis runs, a selection of no ELF empties the view after it
		Label label = find(shell, Label.class).get(0);
		select(other.getFile("Debug/other.elf"));
		// The label is expected to clear as demo's analysis starts. The null selection made during
		// it takes effect only once demo's result has shown.
		example.select(demo);
		waitUntil(() -> label.getText().isEmpty());
		example.select(null);
		waitUntil(() -> label.getText().startsWith("demo.elf") && !label.getText().endsWith("..."));
		waitUntil(() -> label.getText().isEmpty());
		assertEquals(List.of(), rows(shell));
	}

	@Test
	void aWorkspaceBuildThatRewritesTheElfBringsANewAnalysis() throws Exception {
		open(rebuilt);
		// extra is a new 4-byte function, so its row shows the analysis ran on the rebuilt ELF.
		Files.writeString(new File(ROOT, "rebuilt/Core/Src/main.c").toPath(), "int extra(void) { return 3; }\n" + OTHER.replace("other();", "other() + extra();"));
		analyse(shell, () -> {
			try {
				TestWorkbench.build(rebuilt.getLocation().toFile(), "-g");
				rebuilt.refreshLocal(IResource.DEPTH_INFINITE, null);
				// Refreshing first lets the workspace build see the new ELF, and the build sends
				// the notice the view reacts to.
				ResourcesPlugin.getWorkspace().build(IncrementalProjectBuilder.INCREMENTAL_BUILD, null);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		assertTrue(rows(shell).contains("extra|4|STATIC|main.c:1|"), rows(shell).toString());

		// a closed view follows no more selections or builds
		StackAnalyzerView closed = StackAnalyzerView.getInstance();
		shell.dispose();
		example.select(other);
		IFile elf = rebuilt.getFile("Debug/rebuilt.elf");
		elf.delete(true, null);
		StackAnalyzerExample.waitForWorkspace();
		processEvents(500);
		// Neither the selection of other nor the deletion of the ELF it analysed changed the
		// closed view.
		assertEquals(elf, closed.getBuildData());
	}
}
