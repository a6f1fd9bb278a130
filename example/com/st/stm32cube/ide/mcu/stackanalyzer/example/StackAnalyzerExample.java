/*
 * Example host: does the part of the IDE that cannot run here, and no more. It starts the Eclipse
 * core runtime embedded (workspace, preferences, log) with this plug-in's bundle, makes a workspace
 * project of each folder it is given, and opens the Static Stack Analyzer view in an SWT window
 * beside a list of those projects and their .elf files, which stands in for the Project Explorer.
 *
 * Usage: StackAnalyzerExample <workspace folder> <project folder>...
 */
package com.st.stm32cube.ide.mcu.stackanalyzer.example;

import com.st.stm32cube.ide.mcu.stackanalyzer.Activator;
import com.st.stm32cube.ide.mcu.stackanalyzer.ui.StackAnalyzerView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.jar.Manifest;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.actions.ActionFactory;

/**
 * Hosts one view at a time: the shell, the list of resources beside it, and the selection service
 * and action bars that the view's site hands out.
 */
public class StackAnalyzerExample {

	private static final String VIEW_ID = "com.st.stm32cube.ide.mcu.stackanalyzer.ui.StackAnalyzerView"; //$NON-NLS-1$
	/**
	 * A class of each core bundle, to find its jar; org.eclipse.equinox.common comes first.
	 */
	private static final String[] CORE_BUNDLE_CLASSES = { "org.eclipse.core.runtime.IProgressMonitor", //$NON-NLS-1$
			"org.eclipse.core.runtime.IExtensionRegistry", "org.eclipse.core.runtime.preferences.InstanceScope", //$NON-NLS-1$ //$NON-NLS-2$
			"org.eclipse.equinox.app.IApplication", "org.eclipse.core.runtime.Plugin", //$NON-NLS-1$ //$NON-NLS-2$
			"org.eclipse.core.runtime.jobs.Job", "org.eclipse.core.runtime.content.IContentTypeManager", //$NON-NLS-1$ //$NON-NLS-2$
			"org.eclipse.core.resources.ResourcesPlugin", "org.eclipse.core.filesystem.EFS", //$NON-NLS-1$ //$NON-NLS-2$
			"org.eclipse.core.expressions.Expression" }; //$NON-NLS-1$

	private final Shell fShell;
	/**
	 * Row i of the explorer list shows element i. Each project comes first, followed by its .elf
	 * files.
	 */
	private final List<Object> fExplorerElements = new ArrayList<>();
	/**
	 * Keyed by the part id given to addPostSelectionListener. select posts only to the Project
	 * Explorer's listeners.
	 */
	private final Map<String, List<ISelectionListener>> fSelectionListeners = new HashMap<>();
	/**
	 * Filled by the view through setGlobalActionHandler. The key filter runs the copy handler from
	 * here.
	 */
	private final Map<String, IAction> fGlobalActionHandlers = new HashMap<>();
	/**
	 * What getSelection answers. It stays empty when no project is given.
	 */
	private ISelection fSelection = TreeSelection.EMPTY;

	public static void main(final String[] args) throws Exception {
		// The thread that creates the Display is the UI thread. The view, the runtime's UI work
		// and the loop below all run on it.
		final Display display = new Display();
		// The first argument is required. With no arguments this throws
		// ArrayIndexOutOfBoundsException before any window opens.
		startRuntime(new File(args[0]));
		final List<IProject> projects = new ArrayList<>();
		for (int i = 1; i < args.length; i++) {
			projects.add(createProject(new File(args[i])));
		}
		final StackAnalyzerExample example = new StackAnalyzerExample(display, projects);
		example.fShell.open();
		while (!example.fShell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		display.dispose();
		// A full save, while the runtime is still up, so the next start finds a saved workspace.
		ResourcesPlugin.getWorkspace().save(true, null);
		EclipseStarter.shutdown();
	}

	/**
	 * Starts Equinox with the core bundles, the workspace in that folder, then this plug-in's bundle.
	 * All classes come from the class path, so the runtime, the view and this host share them.
	 */
	public static void startRuntime(final File workspace) throws Exception {
		// Makes the file system use its Java implementation, so no native fragment has to be
		// installed.
		System.setProperty("eclipse.filesystem.useNatives", "false"); //$NON-NLS-1$ //$NON-NLS-2$
		final List<String> bundles = new ArrayList<>();
		for (final String type : CORE_BUNDLE_CLASSES) {
			// reference: loads each bundle in place from its jar. The first bundle starts at level
			// 2, ahead of the rest, which take the default level.
			bundles.add(location(Class.forName(type)) + (bundles.isEmpty() ? "@2:start" : "@start")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// The plug-in must lie in a folder, not a jar, because its manifest is read as a file. For
		// example, reference:file:/p/classes/ gives /p/classes/META-INF/MANIFEST.MF.
		final String plugin = location(Activator.class);
		final Manifest manifest;
		try (InputStream in = new FileInputStream(new File(plugin.substring("reference:file:".length()), //$NON-NLS-1$
				"META-INF/MANIFEST.MF"))) { //$NON-NLS-1$
			manifest = new Manifest(in);
		}
		final Map<String, String> properties = new HashMap<>();
		properties.put("osgi.bundles", String.join(",", bundles)); //$NON-NLS-1$ //$NON-NLS-2$
		// Every package is looked up in the parent loader first, so each class exists once and is
		// shared by host and bundles.
		properties.put("org.osgi.framework.bootdelegation", "*"); //$NON-NLS-1$ //$NON-NLS-2$
		properties.put("osgi.parentClassloader", "app"); //$NON-NLS-1$ //$NON-NLS-2$
		// the UI, CDT and maker packages that the plug-in imports come from the class path
		properties.put("org.osgi.framework.system.packages.extra", //$NON-NLS-1$
				manifest.getMainAttributes().getValue("Import-Package")); //$NON-NLS-1$
		// The workspace folder becomes the instance area. The configuration area lives in its
		// .metadata.
		properties.put("osgi.instance.area", workspace.getAbsoluteFile().toURI().toString()); //$NON-NLS-1$
		properties.put("osgi.configuration.area", //$NON-NLS-1$
				new File(workspace.getAbsoluteFile(), ".metadata/configuration").toURI().toString()); //$NON-NLS-1$
		// The configuration caches are dropped at each start, so state left by an earlier run is
		// not reused.
		properties.put("osgi.clean", "true"); //$NON-NLS-1$ //$NON-NLS-2$
		// No application is launched, so startup returns to this caller, and the framework stays
		// up afterwards.
		properties.put("eclipse.ignoreApp", "true"); //$NON-NLS-1$ //$NON-NLS-2$
		properties.put("osgi.noShutdown", "true"); //$NON-NLS-1$ //$NON-NLS-2$
		EclipseStarter.setInitialProperties(properties);
		// The plug-in starts last, so its Activator sees the workspace and preferences already
		// running.
		EclipseStarter.startup(new String[0], null).installBundle(plugin).start();
	}

	private static String location(final Class<?> type) {
		// Turns a code source such as file:/x/a.jar into reference:file:/x/a.jar.
		return "reference:" + type.getProtectionDomain().getCodeSource().getLocation(); //$NON-NLS-1$
	}

	/**
	 * The workspace project of that folder, named after it, open and refreshed.
	 */
	public static IProject createProject(final File folder) throws CoreException {
		final IWorkspace workspace = ResourcesPlugin.getWorkspace();
		// Named after the folder's last segment. Two folders with the same name map to one
		// project, and the later folder's location is not used.
		final IProject project = workspace.getRoot().getProject(folder.getName());
		// A project already in the workspace, say from an earlier run, keeps its own location.
		if (!project.exists()) {
			final IProjectDescription description = workspace.newProjectDescription(project.getName());
			description.setLocation(Path.fromOSString(folder.getAbsolutePath()));
			project.create(description, null);
		}
		project.open(null);
		// Runs even for an existing project, so files built since the last run are seen.
		project.refreshLocal(IResource.DEPTH_INFINITE, null);
		return project;
	}

	/**
	 * Waits until the workspace work queued so far has run: a refresh (after an unclean end, the
	 * workspace's recovery) and the auto-build, whose build notice an empty view follows.
	 */
	public static void waitForWorkspace() throws InterruptedException {
		// The refresh is joined first, because a refresh can queue an auto-build that the second
		// join must also cover.
		Job.getJobManager().join(ResourcesPlugin.FAMILY_AUTO_REFRESH, null);
		Job.getJobManager().join(ResourcesPlugin.FAMILY_AUTO_BUILD, null);
	}

	/**
	 * Opens the window: the projects and their .elf files on the left, the view with its toolbar on
	 * the right. The first project is the selection the view finds when it opens, on a settled
	 * workspace as in the IDE.
	 */
	public StackAnalyzerExample(final Display display, final List<IProject> projects)
			throws CoreException, PartInitException, InterruptedException {
		// Settles the workspace before the view exists, so its first analysis does not meet a
		// build notice still in flight.
		waitForWorkspace();
		fShell = new Shell(display);
		fShell.setText("Static Stack Analyzer"); //$NON-NLS-1$
		fShell.setLayout(new GridLayout(2, false));
		final org.eclipse.swt.widgets.List explorer = new org.eclipse.swt.widgets.List(fShell,
				SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL);
		// Spans both rows on the right: the toolbar above and the view below.
		explorer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true, 1, 2));
		for (final IProject project : projects) {
			fExplorerElements.add(project);
			explorer.add(project.getName());
			// Visits the whole project, since the visitor always returns true. .elf files in any
			// folder are listed, matched without regard to case.
			project.accept(resource -> {
				if (resource instanceof IFile && "elf".equalsIgnoreCase(resource.getFileExtension())) { //$NON-NLS-1$
					fExplorerElements.add(resource);
					explorer.add("    " + resource.getProjectRelativePath()); //$NON-NLS-1$
				}
				return true;
			});
		}
		explorer.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				select(fExplorerElements.get(explorer.getSelectionIndex()));
			}
		});
		if (!projects.isEmpty()) {
			explorer.select(0);
			// Set before the view is created, so the view finds it through getSelection. No
			// listener is told about it.
			fSelection = selectionOf(projects.get(0));
		}

		final ToolBarManager toolBar = new ToolBarManager(SWT.FLAT);
		toolBar.createControl(fShell).setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));
		final Composite viewArea = new Composite(fShell, SWT.NONE);
		viewArea.setLayout(new FillLayout());
		viewArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		final StackAnalyzerView view = new StackAnalyzerView();
		// The order follows the workbench: the site first, then the controls. The toolbar is drawn
		// once the view has added its items.
		view.init(createSite(toolBar));
		view.createPartControl(viewArea);
		toolBar.update(true);

		// A display filter sees key presses in every widget, so MOD1+C in the view's table reaches
		// the view's copy handler.
		final Listener copy = (final Event e) -> {
			final IAction handler = fGlobalActionHandlers.get(ActionFactory.COPY.getId());
			if ((e.stateMask & SWT.MOD1) != 0 && e.keyCode == 'c' && handler != null) {
				handler.run();
			}
		};
		display.addFilter(SWT.KeyDown, copy);
		fShell.addDisposeListener(e -> {
			// The display outlives this shell in the tests, so the filter must go with the shell.
			// Nothing else disposes the view.
			display.removeFilter(SWT.KeyDown, copy);
			view.dispose();
		});
		fShell.setSize(1400, 700);
	}

	/**
	 * Selects a project or file in the stand-in Project Explorer (null selects nothing), and posts
	 * the selection to the listeners of the Project Explorer's selections.
	 */
	public void select(final Object element) {
		// Anything other than null or an IResource throws ClassCastException here.
		fSelection = element == null ? TreeSelection.EMPTY : selectionOf((IResource) element);
		for (final ISelectionListener listener : fSelectionListeners
				.getOrDefault(StackAnalyzerView.PROJECT_EXPLORER_ID, List.of())) {
			listener.selectionChanged(null, fSelection);
		}
	}

	private static ISelection selectionOf(final IResource resource) {
		final List<Object> segments = new ArrayList<>();
		// Builds the path from the project downwards, leaving out the workspace root. For example,
		// /demo/Debug/demo.elf gives [demo, Debug, demo.elf].
		for (IResource r = resource; r.getType() != IResource.ROOT; r = r.getParent()) {
			segments.add(0, r);
		}
		return new TreeSelection(new TreePath(segments.toArray()));
	}

	/**
	 * The site a workbench gives a view: its action bars, its window's selection service, its shell.
	 */
	private IViewSite createSite(final ToolBarManager toolBar) {
		// Only these methods are answered; every other method of IActionBars returns null.
		final IActionBars actionBars = proxy(IActionBars.class, Map.of(
				"getToolBarManager", args -> toolBar, //$NON-NLS-1$
				"setGlobalActionHandler", args -> fGlobalActionHandlers.put((String) args[0], (IAction) args[1]))); //$NON-NLS-1$
		final ISelectionService selectionService = proxy(ISelectionService.class, Map.of(
				"getSelection", args -> fSelection, //$NON-NLS-1$
				"addPostSelectionListener", args -> fSelectionListeners //$NON-NLS-1$
						.computeIfAbsent((String) args[0], id -> new ArrayList<>()).add((ISelectionListener) args[1]),
				"removePostSelectionListener", args -> fSelectionListeners //$NON-NLS-1$
						.getOrDefault((String) args[0], new ArrayList<>()).remove(args[1])));
		final IWorkbenchWindow window = proxy(IWorkbenchWindow.class,
				Map.of("getSelectionService", args -> selectionService)); //$NON-NLS-1$
		return proxy(IViewSite.class, Map.of(
				"getActionBars", args -> actionBars, //$NON-NLS-1$
				"getWorkbenchWindow", args -> window, //$NON-NLS-1$
				"getShell", args -> fShell, //$NON-NLS-1$
				"getId", args -> VIEW_ID)); //$NON-NLS-1$
	}

	/**
	 * An object of that interface whose methods of those names answer by their arguments; the others
	 * answer null.
	 */
	private static <T> T proxy(final Class<T> type, final Map<String, Function<Object[], Object>> answers) {
		// A method left out of the map answers null. One with a primitive result therefore throws
		// when called, so only methods with object or void results may be omitted.
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				(proxy, method, args) -> answers.getOrDefault(method.getName(), none -> null).apply(args)));
	}

	public Shell getShell() {
		return fShell;
	}
}
