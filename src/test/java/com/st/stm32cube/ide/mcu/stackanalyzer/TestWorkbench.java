package com.st.stm32cube.ide.mcu.stackanalyzer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.st.stm32cube.ide.mcu.stackanalyzer.example.StackAnalyzerExample;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

/**
 * The embedded runtime that the example starts, once for all tests, and ARM projects built with
 * the toolchain as the IDE lays them out.
 */
public final class TestWorkbench {

	/**
	 * Shared by every test in the JVM: the runtime, the workspace and the projects all live under
	 * this temporary folder.
	 */
	public static final File ROOT;
	public static final Display DISPLAY;

	static {
		try {
			ROOT = Files.createTempDirectory("stackanalyzer").toFile();
			// Created before the runtime on the thread that loads this class, which makes that
			// thread the UI thread for all tests.
			DISPLAY = new Display();
			StackAnalyzerExample.startRuntime(new File(ROOT, "workspace"));
		} catch (Exception e) {
			// Any failure here leaves this class unusable, so every test that touches it fails.
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * Writes the sources (name, text, name, text...) to <name>/Core/Src, builds <name>/Debug/<name>.elf
	 * from <name>/Debug, and makes a workspace project of the folder.
	 */
	public static IProject project(String name, boolean cproject, String flags, String... sources) throws Exception {
		File folder = new File(ROOT, name);
		new File(folder, "Core/Src").mkdirs();
		if (cproject) {
			Files.writeString(new File(folder, ".cproject").toPath(), "<cproject/>");
		}
		for (int i = 0; i < sources.length; i += 2) {
			Files.writeString(new File(folder, "Core/Src/" + sources[i]).toPath(), sources[i + 1]);
		}
		build(folder, flags);
		return StackAnalyzerExample.createProject(folder);
	}

	/**
	 * Compiles every source with -fstack-usage into Debug/Core/Src and links Debug/<name>.elf.
	 */
	public static void build(File folder, String flags) throws Exception {
		File debug = new File(folder, "Debug");
		new File(debug, "Core/Src").mkdirs();
		// With no start files, main is the entry point. Unused sections, including functions never
		// called, are dropped from the .elf.
		List<String> link = new ArrayList<>(List.of("arm-none-eabi-gcc", "-mcpu=cortex-m4", "-mthumb", "-nostdlib",
				"-Wl,--gc-sections", "-Wl,-e,main", "-o", folder.getName() + ".elf"));
		for (String source : new File(folder, "Core/Src").list()) {
			// Maps main.c to Core/Src/main.o and calc.cpp to Core/Src/calc.o. -fstack-usage writes
			// main.su next to main.o under Debug.
			String object = "Core/Src/" + source.replaceAll("\\.c(pp)?$", ".o");
			List<String> compile = new ArrayList<>(List.of(source.endsWith(".cpp") ? "arm-none-eabi-g++" : "arm-none-eabi-gcc",
					"-mcpu=cortex-m4", "-mthumb", "-fstack-usage", "-ffunction-sections", "-fno-exceptions", "-c",
					"../Core/Src/" + source, "-o", object));
			// An empty flags string splits into one empty argument, which run removes.
			compile.addAll(Arrays.asList(flags.split(" ")));
			run(debug, compile);
			link.add(object);
		}
		run(debug, link);
	}

	private static void run(File directory, List<String> command) throws IOException, InterruptedException {
		// Changes the caller's list in place.
		command.removeIf(String::isEmpty);
		Process process = new ProcessBuilder(command).directory(directory).redirectErrorStream(true).start();
		// Output is read before waiting, so a full pipe cannot stall the process. Any output is
		// shown when the exit code is not 0.
		String output = new String(process.getInputStream().readAllBytes());
		assertEquals(0, process.waitFor(), output);
	}

	public static void waitUntil(BooleanSupplier condition) {
		// Fails the test after 30 seconds.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			if (!DISPLAY.readAndDispatch()) {
				// Wakes the sleep within 20 ms, so a condition set by a background job is seen
				// even when no event arrives.
				DISPLAY.timerExec(20, () -> { });
				DISPLAY.sleep();
			}
		}
	}

	public static void processEvents(long millis) {
		long end = System.currentTimeMillis() + millis;
		waitUntil(() -> System.currentTimeMillis() > end);
	}

	/**
	 * The widgets of that type below the control, in creation order.
	 */
	public static <T> List<T> find(Control control, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(control)) {
			found.add(type.cast(control));
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				found.addAll(find(child, type));
			}
		}
		return found;
	}

	/**
	 * Runs the trigger and waits until the view has shown the end of an analysis in its label.
	 */
	public static String analyse(Control shell, Runnable trigger) {
		// The first Label is the view's status label. Presetting it to "-" keeps the wait from
		// ending on the previous result.
		Label label = find(shell, Label.class).get(0);
		label.setText("-");
		trigger.run();
		waitUntil(() -> !label.getText().equals("-") && !label.getText().isEmpty() && !label.getText().endsWith("..."));
		processEvents(100);
		return label.getText();
	}

	/**
	 * The rows of the List tab, each the texts of its columns joined by "|".
	 */
	public static List<String> rows(Control shell) {
		List<String> rows = new ArrayList<>();
		// The first Table is the List tab.
		Table table = find(shell, Table.class).get(0);
		for (TableItem item : table.getItems()) {
			StringBuilder row = new StringBuilder(item.getText(0));
			for (int i = 1; i < table.getColumnCount(); i++) {
				row.append('|').append(item.getText(i));
			}
			rows.add(row.toString());
		}
		return rows;
	}

	private TestWorkbench() {
	}
}
