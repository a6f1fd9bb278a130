/*
 * Shows per-function stack usage for an ELF build artifact in an Eclipse view, as a sortable flat
 * table and as a searchable call-graph tree. Workbench selections, editor changes and post-build
 * resource events are turned into an ELF file through doRefresh and the getFile overloads.
 * inputChanged then runs the analysis on a background thread: it parses every .su file under the
 * ELF's folder, maps nm symbols to those entries by source line, and disassembles the ELF into a
 * CallGraph. The results reach the viewers through UI-thread updates, and the analysis state
 * fields are shared between those runs and the UI thread, with runs serialized on
 * fInputChangedSyncObj. A static instance, set in createPartControl and cleared on dispose, lets
 * selectionChanged pass the open view to doRefresh.
 */
package com.st.stm32cube.ide.mcu.stackanalyzer.ui;

import com.st.stm32cube.common.utils.files.FileUtils;
import com.st.stm32cube.ide.common.ui.exposed.StructuredViewerItemClipboardCopier;
import com.st.stm32cube.ide.common.ui.exposed.UiHelper;
import com.st.stm32cube.ide.common.ui.oss.resources.SWTResourceManager;
import com.st.stm32cube.ide.common.utils.ProjectHelper;
import com.st.stm32cube.ide.common.utils.ThreadHelper;
import com.st.stm32cube.ide.common.utils.strings.NaturalOrderComparator;
import com.st.stm32cube.ide.mcu.analytics.core.MCUAnalytics;
import com.st.stm32cube.ide.mcu.build.setup.BuildSetupUtilities;
import com.st.stm32cube.ide.mcu.externaltools.oss.exposed.NMRunner;
import com.st.stm32cube.ide.mcu.externaltools.oss.exposed.NMRunner.NMRecord;
import com.st.stm32cube.ide.mcu.stackanalyzer.Activator;
import com.st.stm32cube.ide.mcu.stackanalyzer.model.CallGraph;
import com.st.stm32cube.ide.mcu.stackanalyzer.model.CallGraphNode;
import com.st.stm32cube.ide.mcu.stackanalyzer.model.StackUsageParser;
import com.st.stm32cube.ide.mcu.stackanalyzer.model.StackUsageParser.FunctionStackUsage;
import com.st.stm32cube.ide.mcu.stackanalyzer.model.StackUsageParser.SymbolFileMapping;
import com.st.stm32cube.ide.mcu.toolchain.ToolChainHelper;
import com.st.stm32cube.ide.mcu.utils.assembly.Disassembler;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.eclipse.cdt.core.model.CModelException;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.model.IArchive;
import org.eclipse.cdt.core.model.IArchiveContainer;
import org.eclipse.cdt.core.model.IBinary;
import org.eclipse.cdt.core.model.IBinaryContainer;
import org.eclipse.cdt.core.model.ICElement;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.core.model.ITranslationUnit;
import org.eclipse.cdt.core.model.ITranslationUnitHolder;
import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.macros.BuildMacroException;
import org.eclipse.cdt.managedbuilder.macros.IBuildMacroProvider;
import org.eclipse.cdt.utils.Addr2line;
import org.eclipse.cdt.utils.Addr32;
import org.eclipse.cdt.utils.elf.Elf;
import org.eclipse.cdt.utils.elf.Elf.ELFhdr;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

/**
 * Listens to post-selections from the Project Explorer and the C editor only, and to POST_BUILD
 * resource changes; createPartControl registers these listeners and dispose removes them again.
 */
public class StackAnalyzerView extends ViewPart implements ISelectionListener, IResourceChangeListener {

    /**
     * Stack usage records parsed from the .su files of the current ELF; each analysis replaces the
     * whole list, and it is handed to the flat table as an array.
     */
    private List<FunctionStackUsage> fPerFunctionStackUsage = new ArrayList<>();
    /**
     * Lookup from function name to its first parsed record; when several .su entries share a name,
     * the one parsed first wins because of putIfAbsent.
     */
    private Map<String, FunctionStackUsage> fMapUsage = new HashMap<>();
    /**
     * Maps a symbol name reported by nm to the .su entry whose line is the nearest at or before
     * the symbol's source line; call-graph node names are looked up here to find their stack
     * record.
     */
    private Map<String, SymbolFileMapping> fSymbolMappings = new HashMap<>();

    /**
     * Names of functions present in the disassembled call graph, translated to .su names where a
     * mapping exists; it is handed to the flat table's content provider.
     */
    private Set<String> fSymbolSet = new HashSet<>();
    /**
     * ELF currently analyzed; clearView sets it to null, which resourceChanged and doRefresh read
     * as no ELF being shown.
     */
    private IFile fCurrentElf = null;
    /**
     * Local timestamp of fCurrentElf at its last analysis; together with the file identity it lets
     * inputChanged skip re-analyzing an unchanged binary.
     */
    private long fLastTimestamp = 0;
    private TableViewer fSimpleList;
    private TreeViewer fGraphViewer;
    private Button fSimpleToggleDeadCode;
    /**
     * Lock held for a whole inputChanged run and by the clearing task in doRefresh, so an analysis
     * and such a clear never overlap.
     */
    private Object fInputChangedSyncObj = new Object();
    /**
     * When false, inputChanged returns at once and the view keeps its current content.
     */
    private boolean fHandleSelectionChanged = true;
    private CallGraph fCallGraph;
    private CallGraphLabelProvider fGraphLabelProvider;
    private CallGraphContentProvider fGraphContentProvider;
    private LabelProviderBasedViewComparator fViewComparator;
    private StackAnalyzerSimpleContentProvider fSimpleContentProvider;
    /**
     * View registered by createPartControl, used by selectionChanged through getInstance; dispose
     * resets it only while it still points at the disposed view.
     */
    private static StackAnalyzerView statInstance;
    private Label fPathLabel;

    public static final boolean PROFILE = false;
    public static final String PROJECT_EXPLORER_ID = "org.eclipse.ui.navigator.ProjectExplorer";

    /**
     * Returns null before any view has run createPartControl and after the registered view is
     * disposed.
     */
    public static StackAnalyzerView getInstance() {
        return statInstance;
    }

    /**
     * Sorts rows by the text the label provider shows for the chosen column, so the order follows
     * what the user sees, comparing labels with the shared NaturalOrderComparator.
     */
    private class LabelProviderBasedViewComparator extends ViewerComparator {
        private int fColumn;

        /**
         * The other direction is 0, so 1 - fDirection flips between the two values.
         */
        private static final int DESCENDING  = 1;

        private int fDirection = DESCENDING;
        private final ITableLabelProvider fLabelProvider;

        public LabelProviderBasedViewComparator(ITableLabelProvider labelProvider) {
            fColumn = 0;
            fDirection = DESCENDING;
            fLabelProvider = labelProvider;
        }

        /**
         * Maps the internal direction onto the SWT constant that the header's sort arrow needs.
         */
        public int getDirection() {
            return fDirection == DESCENDING ? SWT.DOWN : SWT.UP;
        }

        /**
         * Clicking the current column reverses the order. A different column always starts
         * descending. fColumn starts at 0, so the initial calls below, on the max cost and local
         * cost columns, start descending, while setColumn(0) would start ascending.
         */
        public void setColumn(int column) {
            if(column == this.fColumn) {
                fDirection = 1 - fDirection;
            } else {
                fColumn = column;
                fDirection = DESCENDING;
            }
        }

        @Override
        public int compare(Viewer viewer, Object e1, Object e2) {
            // Labels are fetched again on each comparison, so every comparison costs two label
            // lookups.
            String label1 = fLabelProvider.getColumnText(e1, fColumn);
            String label2 = fLabelProvider.getColumnText(e2, fColumn);

            int rc = 0;

            // In ascending order null labels go after non-null ones; the negation below moves them
            // to the front when descending.
            if(label1 == null && label2 == null) {
                rc = 0;
            } else if(label1 == null && label2 != null) {
                rc = 1;
            } else if(label1 != null && label2 == null) {
                rc = -1;
            } else {
                rc = NaturalOrderComparator.getInstance().compare(label1, label2);
            }

            // Descending just negates the ascending result: if label1 sorts before label2
            // (negative rc), descending returns a positive value and places label2 first.
            if (fDirection == DESCENDING) {
                rc = -rc;
            }

            return rc;
        }
    }

    /**
     * Creates a tree column whose header click re-sorts the whole tree; every column passes the
     * same comparator, so clicking a column changes the sort key for all rows.
     */
    private TreeColumn createTreeColumn(final TreeViewer viewer, int style, final int index, final LabelProviderBasedViewComparator comparator) {
        final TreeColumn column = new TreeColumn(viewer.getTree(), style, index);
        column.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // The direction is read only after setColumn, which decides whether this click
                // reverses the order or starts a new descending one.
                comparator.setColumn(index);
                int dir = comparator.getDirection();
                viewer.getTree().setSortDirection(dir);
                viewer.getTree().setSortColumn(column);
                // refresh makes the viewer re-sort with the comparator's new column and direction.
                viewer.refresh();
            }
        });

        return column;
    }

    /**
     * Table counterpart of createTreeColumn; viewer and table are passed separately because the
     * sort arrow is set on the SWT table while the re-sort goes through the viewer.
     */
    private TableColumn createTableColumn(final ColumnViewer viewer, final Table table, int style, final int index, final LabelProviderBasedViewComparator comparator) {
        final TableColumn column = new TableColumn(table, style, index);
        column.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                comparator.setColumn(index);
                int dir = comparator.getDirection();
                table.setSortDirection(dir);
                table.setSortColumn(column);
                viewer.refresh();
            }
        });

        return column;
    }

    /**
     * Builds the widgets and toolbar, loads the current selection, then starts listening; both
     * viewers must exist before the simulated selection, because the analysis it may start writes
     * into them.
     */
    public void createPartControl(Composite parent) {
        Composite base = new Composite(parent, SWT.NONE);
        base.setLayout(new GridLayout(1, false));
        base.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

        // Holds the ELF name, its folder, its timestamp and the progress or warning text written
        // by setLabelText.
        fPathLabel = new Label(base, SWT.WRAP);
        fPathLabel.setForeground(SWTResourceManager.getColor(SWT.COLOR_LINK_FOREGROUND));
        fPathLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        fPathLabel.setFont(SWTResourceManager.getFont(Activator.getDefault().getBundle(), "Segoe UI", 10, SWT.BOLD));

        CTabFolder tf = new CTabFolder(base, SWT.NONE);
        tf.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

        // The flat list tab is created first and selected; the call-graph tab follows.
        CTabItem simpleTI = new CTabItem(tf, SWT.NONE);
        simpleTI.setText(Messages.StackAnalyzerView_list);
        simpleTI.setControl(createSimpleTabItem(tf));
        tf.setSelection(simpleTI);

        CTabItem graphTI = new CTabItem(tf, SWT.NONE);
        graphTI.setText(Messages.StackAnalyzerView_callGraph);
        graphTI.setControl(createGraphTabItem(tf));

        IgnoreSelectionChangedAction actionIgnore = new IgnoreSelectionChangedAction(
                Messages.StackAnalyzerView_IGNORE_SELECTION_CHANGED);
        actionIgnore.setImageDescriptor(ImageDescriptor.createFromImage(SWTResourceManager.getOssImage("pin.gif"))); //$NON-NLS-1$

        RefreshViewAction actionRefreshView = new RefreshViewAction("Refresh");
        actionRefreshView.setImageDescriptor(ImageDescriptor.createFromImage(SWTResourceManager.getImage(Activator.getDefault().getBundle(), "refresh.gif"))); //$NON-NLS-1$
        // A preference value of 1 means manual refresh: the Refresh action is enabled only then,
        // and selectionChanged then skips the automatic analysis.
        IPreferenceStore iPreferenceStore = new ScopedPreferenceStore(InstanceScope.INSTANCE, "com.st.stm32cube.common.preferences");
        String selectedValue = iPreferenceStore.getString("com.st.stm32cube.common.preferences.refresh_manual");
        actionRefreshView.setEnabled(selectedValue.equals(Integer.toString(1)));

        IActionBars bars = getViewSite().getActionBars();
        IToolBarManager toolBarManager = bars.getToolBarManager();
        toolBarManager.add(actionIgnore);
        toolBarManager.add(actionRefreshView);

        // Assigned before the simulated selection below, whose refresh goes through getInstance().
        statInstance = this;

        // simulate selection of the current selection
        selectionChanged(null, getSite().getWorkbenchWindow().getSelectionService().getSelection());

        // Only these two parts feed selections into this view; post-selection events are used,
        // which the selection service sends once a selection settles.
        this.getSite().getWorkbenchWindow().getSelectionService().addPostSelectionListener(PROJECT_EXPLORER_ID, this);
        this.getSite().getWorkbenchWindow().getSelectionService().addPostSelectionListener(C_EDITOR_ID, this);

        // Both viewers share one listener that opens the source of the double-clicked function.
        fSimpleList.addDoubleClickListener(doubleClickToOpenFile);
        fGraphViewer.addDoubleClickListener(doubleClickToOpenFile);

        // Only POST_BUILD events are requested; resourceChanged then decides whether the change
        // concerns the shown ELF or a project to analyze.
        ResourcesPlugin.getWorkspace().addResourceChangeListener(this, IResourceChangeEvent.POST_BUILD);

        MCUAnalytics.registerEvent(null, "CubeIDE_viewStackAnalyzer");
    }

    @Override
    public void dispose() {
        // Unregisters exactly the listeners that createPartControl added.
        this.getSite().getWorkbenchWindow().getSelectionService().removePostSelectionListener(PROJECT_EXPLORER_ID, this);
        this.getSite().getWorkbenchWindow().getSelectionService().removePostSelectionListener(C_EDITOR_ID, this);
        ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
        // A newer view may already own the static reference, so it is reset only when it still
        // names this view.
        if (statInstance == this) {
            statInstance = null;
        }
        SWTResourceManager.dispose(Activator.getDefault().getBundle());
        super.dispose();
    }

    /**
     * Opens the source of a double-clicked row: tree rows may be FunctionStackUsage or
     * CallGraphNode, table rows FunctionStackUsage. When no attempt succeeds, an information
     * dialog names the symbol, and a warning is logged in every such case.
     */
    private final IDoubleClickListener doubleClickToOpenFile = new IDoubleClickListener() {
        @Override
        public void doubleClick(DoubleClickEvent event) {
            ISelection sel = event.getSelection();

            String name = null;

            if (sel != null) {
                // TreeSelection is tested before IStructuredSelection because a tree selection is
                // also a structured selection.
                if (sel instanceof TreeSelection) {
                    TreeSelection treeSel = (TreeSelection)sel;
                    Object first = treeSel.getFirstElement();
                    if (first != null) {
                        if (first instanceof FunctionStackUsage) {
                            FunctionStackUsage fsu = (FunctionStackUsage)first;
                            name = fsu.function;
                            if (openFileFromFSU(fsu)) {
                                return;
                            }
                        } else if (first instanceof CallGraphNode) {
                            CallGraphNode cgn = (CallGraphNode) first;
                            name = cgn.functionDemangled;
                            // disambiguate the name via symbol mapping; we might learn the actual demangled name that user is looking for
                            SymbolFileMapping mapping = fSymbolMappings.get(cgn.function);
                            if (mapping != null) {
                                // The .su function name is the key of fMapUsage, so a mapped graph
                                // node reaches the same record that the flat table would open.
                                FunctionStackUsage fsu = fMapUsage.get(mapping.suFunctionName);
                                if (fsu != null) {
                                    name = fsu.function;
                                    if (openFileFromFSU(fsu)) {
                                        return;
                                    }
                                }
                            }

                            // Fallback when no .su record or source file is found: the editor is
                            // opened on the node's address through the ELF.
                            if (openFileOnAddress(cgn.address)) {
                                return;
                            }
                        }
                    }
                } else if (sel instanceof IStructuredSelection) {
                    IStructuredSelection sSel = (IStructuredSelection)sel;
                    Object first = sSel.getFirstElement();
                    if (first != null && first instanceof FunctionStackUsage) {
                        FunctionStackUsage fsu = (FunctionStackUsage)first;
                        name = fsu.function;
                        if (openFileFromFSU(fsu))
                            return;
                    }
                }

                // name stays null when nothing usable was selected, and then no dialog is shown.
                if (name != null) {
                    String title = Messages.StackAnalyzerView_UnableToFindSymbol;
                    String body = NLS.bind(Messages.StackAnalyzerView_TheSymbolXXXWasNotFoundInYourWorkspace, name);

                    MessageDialog.openInformation(Display.getDefault().getActiveShell(), title, body);
                }
            }

            // Reached on every path that did not return after opening a file, including a null
            // selection.
            Activator.getDefault().getLog().log(new Status(IStatus.WARNING, "com.st.stm32cube.ide.mcu.stackanalyzer", "Failed to open file for " + name));
        }

        // Needs a current ELF inside a managed-build project with a known location; uses the
        // project's default configuration and reports whether UiHelper opened an editor.
        private boolean openFileOnAddress(long address) {
            if (fCurrentElf != null) {
                IProject proj = fCurrentElf.getProject();
                if (proj != null) {
                    IManagedBuildInfo buildInfo = ManagedBuildManager.getBuildInfo(proj);
                    if (buildInfo != null) {
                        IPath elfPath = fCurrentElf.getLocation();
                        if (elfPath != null) {
                            IConfiguration active = buildInfo.getDefaultConfiguration();
                            if (UiHelper.openEditorOnAddressInElf(active, elfPath.toOSString(), address)) {
                                return true;
                            }
                        }
                    }
                }
            }
            return false;
        }


        // Resolves the record's source path, as written in the .su data, against several candidate
        // folders and opens the first existing file at the recorded line. Records lacking source
        // or line, and calls with no current ELF, give false.
        private boolean openFileFromFSU(FunctionStackUsage fsu) {
            if (fsu != null && fsu.source != null && fsu.sourceLine != null) {

                if (fCurrentElf != null) {
                    IProject proj = fCurrentElf.getProject();
                    if (proj == null)
                        return false;

                    IPath projLoc = proj.getLocation();
                    // origin is the .su file's own location, the starting point for the relative
                    // source path.
                    IPath suPath = Path.fromOSString(fsu.origin); // location of the .su file
                    if (projLoc != null && suPath != null) {
                        IConfiguration config = ProjectHelper.getConfigFromProject(proj);
                        // The project-based search applies only when the .su path is relative or
                        // lies inside the project; otherwise only the ELF-folder search further
                        // down is tried.
                        if (!suPath.isAbsolute() || projLoc.isPrefixOf(suPath)) {
                            List<String> paths = new ArrayList<>();
                            // Example: project at /ws/app and .su at
                            // /ws/app/Debug/Core/Src/main.su give Debug/Core/Src/main.su here, and
                            // Core/Src after the two removals below.
                            IPath suFilePath = suPath.makeRelativeTo(projLoc); // path of the .su file relative to the project
                            suFilePath = suFilePath.removeFirstSegments(1); // remove Debug or Release
                            suFilePath = suFilePath.removeLastSegments(1); // remove the file name
                            // The .su folder is tried first, then the C and assembler include
                            // paths of the configuration; if reading them throws, the error is
                            // printed and the search goes on with the paths collected so far.
                            paths.add(suFilePath.toString());
                            try {
                                paths.addAll(BuildSetupUtilities.getCIncludePaths(config));
                                paths.addAll(BuildSetupUtilities.getASMIncludePaths(config));
                            } catch (CoreException | BuildException e) {
                                e.printStackTrace();
                            }
                            for (String pathitem : paths) {
                                IPath filePath = new Path(pathitem);
                                filePath = filePath.append(fsu.source);
                                // A path starting with .. or . is relative to the build folder, so
                                // it gets the first segment of the ELF's project-relative path in
                                // front; for an ELF at Debug/app.elf, ../Core/Inc/main.h is
                                // resolved from Debug.
                                if (filePath.segment(0).contentEquals("..") || filePath.segment(0).contentEquals(".")) {
                                    filePath = fCurrentElf.getProjectRelativePath().uptoSegment(1).append(filePath);
                                }
                                // proj.getFile only builds a handle, so exists() decides whether
                                // this candidate is opened.
                                IFile fileToOpen = proj.getFile(filePath);
                                if (fileToOpen.exists()) {
                                    UiHelper.openEditor(fileToOpen, fsu.sourceLine);
                                    return true;
                                }
                            }
                        }
                        // try search under elf path
                        IPath elfLoc = fCurrentElf.getLocation().removeLastSegments(1);
                        // Also reached when the project search above found no file. elfLoc is the
                        // ELF's folder, and the .su file must lie beneath it for this search.
                        if (elfLoc != null && elfLoc.isPrefixOf(suPath)) {
                            IPath suFilePath = suPath.makeRelativeTo(elfLoc);
                            // this gave us path of the .su file relative to the elf directory
                            suFilePath = suFilePath.removeLastSegments(1); // Remove file name from path
                            /* Search in the elf directory and in its parent, so we can still detect relative includes like:
                             * ../Inc, ../Lib
                             */
                            for (int i = 0; i < 2; i++) {
                                // i = 0 tries the ELF folder, i = 1 its parent. Example: ELF in
                                // /ws/app/Debug, .su in /ws/app/Debug/Core/Src and source main.c
                                // give /ws/app/Debug/Core/Src/main.c, then
                                // /ws/app/Core/Src/main.c.
                                IPath filePath = elfLoc.removeLastSegments(i);
                                filePath = filePath.append(suFilePath).append(fsu.source);
                                if (UiHelper.openEditor(filePath.toFile(), fsu.sourceLine)) {
                                    return true;
                                }
                            }
                            // we didn't find the file => no reason to search again, since it was wrong
                            return false;
                        }
                    }
                } else {
                        // Logged when a record is double-clicked before any ELF was analyzed or
                        // after the view was cleared.
                        Activator.getDefault().getLog().log(new Status(IStatus.WARNING, "com.st.stm32cube.ide.mcu.stackanalyzer",
                                "Failed to open file because we currently don't know which elf is used"));
                    }
                }
                return false;
            }
        };

        /**
         * Part id registered with the selection service, so C editor selections also drive the
         * view.
         */
        private static final String C_EDITOR_ID = "org.eclipse.cdt.ui.editor.CEditor";

        /**
         * Builds the call-graph tab: a search row of text field, Search button and
         * case-sensitivity checkbox, above a tree that spans all three grid columns.
         */
        private Control createGraphTabItem(CTabFolder tf) {
            Composite graphComp = new Composite(tf, SWT.NONE);
            graphComp.setLayout(new GridLayout(3, false));
            graphComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

            final Text graphSearch = new Text(graphComp, SWT.SEARCH);
            GridDataFactory.fillDefaults().grab(true, false).applyTo(graphSearch);


            Button graphSearchButton = new Button(graphComp, SWT.SEARCH);
            GridDataFactory.fillDefaults().grab(false, false).applyTo(graphSearchButton);
            graphSearchButton.setText(Messages.CallGraphLabelProvider_search);

            Button graphSearchCaseSensitive = new Button(graphComp, SWT.CHECK);
            GridDataFactory.fillDefaults().grab(false, false).applyTo(graphSearchCaseSensitive);
            graphSearchCaseSensitive.setText(Messages.CallGraphLabelProvider_caseSensitive);
            // Searches are case-sensitive unless the user clears this box.
            graphSearchCaseSensitive.setSelection(true);

            graphSearchButton.addSelectionListener(new SelectionListener() {

                @Override
                public void widgetSelected(SelectionEvent e) {
                    performGraphSearch(tf.getShell(), graphSearch.getText(), graphSearchCaseSensitive.getSelection());
                }

                @Override
                public void widgetDefaultSelected(SelectionEvent e) {
                }
            });
            // SWT.VIRTUAL lets the tree create items only as they become visible.
            fGraphViewer = new TreeViewer(graphComp, SWT.MULTI | SWT.FULL_SELECTION | SWT.VIRTUAL);

            fGraphLabelProvider = new CallGraphLabelProvider();
            fGraphContentProvider = new CallGraphContentProvider();
            // One comparator, bound to the graph label provider, serves all tree columns and also
            // orders the walk in performGraphSearch.
            fViewComparator = new LabelProviderBasedViewComparator(fGraphLabelProvider);

            // Pressing Enter in the search field runs the same search as the button.
            graphSearch.addTraverseListener(event -> {
                if (event.detail == SWT.TRAVERSE_RETURN) {
                    performGraphSearch(tf.getShell(), graphSearch.getText(), graphSearchCaseSensitive.getSelection());
                }
            });

            Tree tree = fGraphViewer.getTree();
            tree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));

            TreeColumn functionCol = createTreeColumn(fGraphViewer, SWT.NONE, CallGraphLabelProvider.COLUMN_FUNCTION, fViewComparator);
            functionCol.setText(Messages.StackAnalyzerView_function);
            functionCol.setWidth(350);


            TreeColumn maxDephCol = createTreeColumn(fGraphViewer, SWT.NONE, CallGraphLabelProvider.COLUMN_MAX_DEPTH, fViewComparator);
            maxDephCol.setText(Messages.StackAnalyzerView_depth);
            maxDephCol.setWidth(100);

            TreeColumn maxCostCol = createTreeColumn(fGraphViewer, SWT.NONE, CallGraphLabelProvider.COLUMN_MAX_COST, fViewComparator);
            maxCostCol.setText(Messages.StackAnalyzerView_maxCost);
            maxCostCol.setWidth(100);

            TreeColumn localCostCol = createTreeColumn(fGraphViewer, SWT.NONE, CallGraphLabelProvider.COLUMN_LOCAL_COST, fViewComparator);
            localCostCol.setText(Messages.StackAnalyzerView_localCost);
            localCostCol.setWidth(100);

            TreeColumn localTypeCol = createTreeColumn(fGraphViewer, SWT.NONE, CallGraphLabelProvider.COLUMN_LOCAL_TYPE, fViewComparator);
            localTypeCol.setText(Messages.StackAnalyzerView_type);
            localTypeCol.setWidth(80);

            TreeColumn sourceCol = createTreeColumn(fGraphViewer, SWT.NONE, CallGraphLabelProvider.COLUMN_SOURCE, fViewComparator);
            sourceCol.setText(Messages.StackAnalyzerView_location);
            sourceCol.setWidth(200);

            TreeColumn infoCol = createTreeColumn(fGraphViewer, SWT.NONE, CallGraphLabelProvider.COLUMN_INFO, fViewComparator);
            infoCol.setText(Messages.StackAnalyzerView_info);
            infoCol.setWidth(300);




            // The tree opens sorted by max cost, highest first, with the header arrow set to
            // match.
            fViewComparator.setColumn(CallGraphLabelProvider.COLUMN_MAX_COST);
            tree.setSortDirection(fViewComparator.getDirection());
            tree.setSortColumn(maxCostCol);

            tree.setLinesVisible(true);
            tree.setHeaderVisible(true);

            // The provider keeps the map instances given here; inputChanged replaces both maps and
            // hands the new ones over again before setting new input.
            fGraphLabelProvider.setStackUsage(fMapUsage);
            fGraphLabelProvider.setSymbolMappings(fSymbolMappings);

            fGraphViewer.setLabelProvider(fGraphLabelProvider);
            fGraphViewer.setContentProvider(fGraphContentProvider);
            fGraphViewer.setComparator(fViewComparator);

            // fCallGraph is still null when the tab is built, because only inputChanged assigns
            // it.
            fGraphViewer.setInput(fCallGraph);

            return graphComp;
        }

        /**
         * Finds the next function matching the text after the current selection, in the order the
         * tree displays, wrapping to the first root when the end is reached, then selects and
         * expands the match. Runs in a cancelable progress dialog on a worker thread; a null or
         * empty string does nothing.
         */
        private void performGraphSearch(final Shell shell, final String searchString, final boolean caseSensitive) {
            if (searchString == null || searchString.isEmpty())
                return;

            // The selection is read here on the UI thread, before the work moves to the dialog's
            // worker thread.
            final ISelection selection = fGraphViewer.getSelection();

            ProgressMonitorDialog pmd = new ProgressMonitorDialog(shell);
            try {
                pmd.run(true, true, (monitor) -> {
                    // One counter is passed to every node search of this run, so all of them share
                    // it.
                    AtomicInteger visited = new AtomicInteger(0);
                    List<CallGraphNode> initialPath = new ArrayList<>();
                    if (selection != null && selection instanceof ITreeSelection) {
                        ITreeSelection treeSel = (ITreeSelection)selection;
                        TreePath[] treePaths = treeSel.getPaths();
                        if (treePaths != null && treePaths.length > 0) {
                            // Only the first selected path is used; its CallGraphNode segments,
                            // from root down to the selected node, become the starting point.
                            for (int i = 0; i < treePaths[0].getSegmentCount(); i++) {
                                Object data = treePaths[0].getSegment(i);
                                if (data != null && data instanceof CallGraphNode) {
                                    initialPath.add((CallGraphNode)data);
                                }
                            }
                        }
                    }

                    List<CallGraphNode> foundPath = null;
                    // Ordering siblings with the tree's comparator makes the search walk nodes in
                    // the same order the user sees them.
                    Comparator<CallGraphNode> sortMethod = (a, b) -> fViewComparator.compare(fGraphViewer, a, b);
                    boolean initialPathModified = false;

                    while (foundPath == null) {
                        // Without a starting path every root is searched in display order; if none
                        // matches, the loop ends with no result.
                        if (initialPath.isEmpty()) {
                            // search full graph
                            for (CallGraphNode node : fCallGraph.getGraph().stream().sorted(sortMethod).collect(Collectors.toList())) {
                                foundPath = node.search(searchString, caseSensitive, initialPath, sortMethod, monitor, visited).orElse(null);
                                if (foundPath != null) {
                                    break;
                                }
                            }
                            if (foundPath == null) {
                                break; // no sense trying again
                            }
                        } else {
                            CallGraphNode topSegment = initialPath.get(initialPath.size() - 1);
                            // The selected node itself is never matched, only its descendants and
                            // later nodes; once the path has moved to a sibling, that sibling is
                            // checked directly before its children.
                            if (initialPathModified && topSegment.matches(searchString, caseSensitive)) {
                                foundPath = initialPath; // we found already, there is no need to go on
                                break;
                            }
                            // Children of the current top node are searched in display order, each
                            // with the current path as prefix.
                            for (CallGraphNode topInitialChild : topSegment.calls.stream().sorted(sortMethod).collect(Collectors.toList())) {
                                foundPath = topInitialChild.search(searchString, caseSensitive, initialPath, sortMethod, monitor, visited).orElse(null);
                                if (foundPath != null) {
                                    break;
                                }
                            }
                            // Once all later siblings up to the root are used up, the path ends
                            // empty, so the next pass searches the whole graph from the first
                            // root; that gives the wrap-around.
                            if (foundPath == null) {
                                // exit node and try again to search through its sibling
                                modifyTopToSibling(initialPath, sortMethod);
                                initialPathModified = true;
                            }
                        }
                    }

                    // The subtask text lists the found chain, e.g. " -> main -> init"; the tree
                    // update itself is posted to the UI thread.
                    if (foundPath != null) {
                        final List<CallGraphNode> finalFoundPath = foundPath;
                        StringBuilder pathString = new StringBuilder();
                        for (CallGraphNode pathElement : foundPath) {
                            pathString.append(" -> " + pathElement.function);
                        }
                        monitor.subTask(NLS.bind("Found {0}, expanding to {1}", searchString, pathString));
                        ThreadHelper.runInUiThreadAsync(() -> {
                            showGraphTreePath(finalFoundPath);
                        });
                    }
                });
            } catch (Exception e) {
                // Exceptions from the dialog run, such as an interrupted or failing search, are
                // only logged.
                Activator.getDefault().getLog().log(new Status(IStatus.ERROR, "com.st.stm32cube.ide.mcu.stackanalyzer", "Static stack analyzer search failed", e));
            }
        }

        /**
         * Replaces the last path element with its next sibling in sorted order; if it was the last
         * sibling, the parent is removed and advanced the same way. Example: [A, B2] with A's
         * calls sorted [B1, B2, B3] becomes [A, B3]; from [A, B3] the path becomes [C] if C
         * follows A among the roots, or empty if A is the last root.
         */
        private void modifyTopToSibling(List<CallGraphNode> path, Comparator<CallGraphNode> sortMethod) {
            if (path == null || path.isEmpty())
                return;

            CallGraphNode you = path.get(path.size() - 1);
            path.remove(path.size() - 1);
            List<CallGraphNode> siblings;
            if (path.isEmpty()) { // path is at top already. Get siblings from root of graph
                // The roots are copied, so sorting below leaves the graph's own collection in its
                // order.
                siblings = new ArrayList<>(fCallGraph.getGraph());
            } else {
                CallGraphNode parent = path.get(path.size() - 1);
                siblings = new ArrayList<>(parent.calls);
            }
            if (sortMethod != null) {
                Collections.sort(siblings, sortMethod);
            }

            // If the removed node is not found among the siblings, the path is simply left one
            // element shorter.
            for (int i = 0; i < siblings.size(); i++) {
                if (siblings.get(i).equals(you)) {
                    if (i + 1 != siblings.size()) {
                        path.add(siblings.get(i + 1));
                        break; // exit the cycle
                    } else {
                        modifyTopToSibling(path, sortMethod);
                    }
                }
            }
        }

        /**
         * Clearing first, then selecting with reveal set to true, expands the tree down to the
         * last node of the path and scrolls it into view.
         */
        private void showGraphTreePath(List<CallGraphNode> path) {
            if (fGraphViewer != null) {
                fGraphViewer.setSelection(null);
                TreePath treePath = new TreePath(path.toArray());
                TreeSelection sel = new TreeSelection(treePath);
                fGraphViewer.setSelection(sel, true);
            }
        }

        /**
         * Builds the flat table tab: a dead-code checkbox, a name filter and the table sorted by
         * local cost, plus the Copy handler for its rows.
         */
        private Control createSimpleTabItem(CTabFolder tf) {
            Composite simpleComp = new Composite(tf, SWT.NONE);
            simpleComp.setLayout(new GridLayout(1, false));
            simpleComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
            fSimpleToggleDeadCode = new Button(simpleComp, SWT.CHECK);
            fSimpleToggleDeadCode.setText(Messages.StackAnalyzerView_hideDeadCode);
            // Starts checked; the state goes to the content provider as its show-only-symbol-set
            // flag, and inputChanged later gives the provider fSymbolSet.
            fSimpleToggleDeadCode.setSelection(true);
            fSimpleToggleDeadCode.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    fSimpleContentProvider.setShowOnlySymbolSet(fSimpleToggleDeadCode.getSelection());
                    // The refresh is posted after the provider flag has been updated.
                    ThreadHelper.runInUiThreadAsync(() -> {
                        fSimpleList.refresh();
                    });
                }
            });
            final Text simpleFilter = new Text(simpleComp, SWT.SEARCH);
            GridDataFactory.fillDefaults().grab(true, false).applyTo(simpleFilter);

            ViewerFilter myFilter = new ViewerFilter() {

                @Override
                public boolean select(Viewer viewer, Object parentElement, Object element) {
                    // The filter is a case-sensitive substring match on the function name, read
                    // from the text field on every call; with an empty field all rows pass,
                    // otherwise elements that are not FunctionStackUsage are dropped.
                    String filter = simpleFilter.getText();
                    if (filter == null || filter.isEmpty()) {
                        return true;
                    }
                    if (element instanceof FunctionStackUsage) {
                        String func = ((FunctionStackUsage)element).function;
                        return func.contains(filter);
                    }
                    return false;

                }
            };

            simpleFilter.addKeyListener(new KeyListener() {

                @Override
                public void keyReleased(KeyEvent e) {
                    // Refreshing on each key release re-applies the filter as the user types.
                    fSimpleList.refresh();
                }

                @Override
                public void keyPressed(KeyEvent e) {
                }
            });



            fSimpleList = new TableViewer(simpleComp, SWT.MULTI | SWT.FULL_SELECTION | SWT.VIRTUAL);
            fSimpleList.setFilters(new ViewerFilter[]{myFilter});

            StackAnalyzerSimpleLabelProvider simpleLabelProvider = new StackAnalyzerSimpleLabelProvider();
            fSimpleContentProvider = new StackAnalyzerSimpleContentProvider();

            final LabelProviderBasedViewComparator viewComparator = new LabelProviderBasedViewComparator(simpleLabelProvider);

            Table table = fSimpleList.getTable();
            table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

            TableColumn functionCol = createTableColumn(fSimpleList, table, SWT.NONE, StackAnalyzerSimpleLabelProvider.COLUMN_FUNCTION, viewComparator);
            functionCol.setText(Messages.StackAnalyzerView_function);
            functionCol.setWidth(250);

            TableColumn sizeCol = createTableColumn(fSimpleList, table, SWT.NONE, StackAnalyzerSimpleLabelProvider.COLUMN_SIZE, viewComparator);
            sizeCol.setText(Messages.StackAnalyzerView_localCost);
            sizeCol.setWidth(100);

            TableColumn typeCol = createTableColumn(fSimpleList, table, SWT.NONE, StackAnalyzerSimpleLabelProvider.COLUMN_TYPE, viewComparator);
            typeCol.setText(Messages.StackAnalyzerView_type);
            typeCol.setWidth(80);

            TableColumn sourceCol = createTableColumn(fSimpleList, table, SWT.NONE, StackAnalyzerSimpleLabelProvider.COLUMN_SOURCE, viewComparator);
            sourceCol.setText(Messages.StackAnalyzerView_location);
            sourceCol.setWidth(200);

            TableColumn infoCol = createTableColumn(fSimpleList, table, SWT.NONE, StackAnalyzerSimpleLabelProvider.COLUMN_INFO, viewComparator);
            infoCol.setText(Messages.StackAnalyzerView_info);
            infoCol.setWidth(200);

            // The table opens sorted by local cost, highest first.
            viewComparator.setColumn(StackAnalyzerSimpleLabelProvider.COLUMN_SIZE);
            table.setSortDirection(viewComparator.getDirection());
            table.setSortColumn(sizeCol);

            table.setLinesVisible(true);
            table.setHeaderVisible(true);

            fSimpleContentProvider.setShowOnlySymbolSet(fSimpleToggleDeadCode.getSelection());

            fSimpleList.setContentProvider(fSimpleContentProvider);
            fSimpleList.setLabelProvider(simpleLabelProvider);
            fSimpleList.setComparator(viewComparator);
            // The first input is the still empty list; inputChanged later replaces it with the
            // parsed records.
            fSimpleList.setInput(fPerFunctionStackUsage.toArray());

            try {
                // Copy in this view copies the selected table rows; if installing the handler
                // fails, the failure is logged and the view still works.
                Clipboard clipboard = new Clipboard(getSite().getShell().getDisplay());
                getViewSite().getActionBars().setGlobalActionHandler(ActionFactory.COPY.getId(), new StructuredViewerItemClipboardCopier(fSimpleList, clipboard));
            } catch (Exception ex) {
                Activator.getDefault().getLog().log(new Status(IStatus.WARNING, "com.st.stm32cube.ide.mcu.stackanalyzer", "Could not add clipboard handler", ex));
            }
            return simpleComp;
        }



        @Override
        public void setFocus() {
        }

        public boolean getHandleSelectionChangedEvents() {
            return fHandleSelectionChanged;
        }

        /**
         * Setting false freezes the view on the ELF already shown, since later inputChanged calls
         * return without effect.
         */
        public void setHandleSelectionChangedEvents(boolean handle) {
            fHandleSelectionChanged = handle;
        }


        /**
         * Runs one full analysis of the given ELF; in this class it is always called from a
         * background thread, and it blocks on clearView and posts UI updates asynchronously. The
         * whole body, including parsing, nm, addr2line and disassembly, runs while holding
         * fInputChangedSyncObj, so a second call waits for the first to finish. A null or missing
         * file clears the view.
         */
        protected void inputChanged(final IFile file) {
            synchronized (fInputChangedSyncObj) {
                if (!fHandleSelectionChanged) {
                    return;
                }

                // Ignores switching to already analyzed binary based on timestamp
                if (file != null && file.exists()) {
                    // The same file with the same local timestamp means the binary did not change,
                    // so the current results stay.
                    if (fCurrentElf != null && file.equals(fCurrentElf) && file.getLocalTimeStamp() == fLastTimestamp) {
                        return;
                    }

                    // clearView runs synchronously and sets fCurrentElf to null, so the new file
                    // must be stored after it.
                    clearView();
                    fCurrentElf = file;
                    fLastTimestamp = file.getLocalTimeStamp();

                } else {
                    // Clearing is posted without waiting here; it resets fCurrentElf on the UI
                    // thread as well.
                    ThreadHelper.runInUiThreadAsync(() -> {
                        clearView();
                    });
                    return;
                }


            IProject project = file.getProject();
            // A project that is not an MCU project gets only a label note; the view was cleared
            // above and nothing is parsed.
            if (project != null && !ProjectHelper.isMCUProject(project.getName())) {
                setLabelText(file, " - " + Messages.StackAnalyzerView_onlyForArm);
                return;
            }
            setLabelText(file, " - " + Messages.StackAnalyzerView_progressAnalyzingSources);
            // Every .su file anywhere below the ELF's folder is parsed, with that folder passed as
            // the base.
            IPath buildDir = file.getLocation().removeLastSegments(1);
            File directory = buildDir.toFile();
            StackUsageParser p = new StackUsageParser();

            FileUtils.findFilesRecursively(directory, Pattern.compile(".*\\.su")).stream().forEach(suFile -> {
                p.parseFile(buildDir, suFile);
            });

            fPerFunctionStackUsage = p.getParsedUsage();
            Map<String, List<SymbolFileMapping>> suFileMappings = p.getSymbolFileMappings();

            fMapUsage = new HashMap<>();
            for (FunctionStackUsage fsu : fPerFunctionStackUsage) {
                // e.g. if two files each report a function named init, the lookup returns the
                // record parsed first.
                fMapUsage.putIfAbsent(fsu.function, fsu);
            }

            List<NMRecord> nmSyms = null;
            try {
                IConfiguration config = null;
                String toolPath_nm = ToolChainHelper.getPrefixedCommandWithPath(config, "nm").toString();
                String toolPath_addr2line = ToolChainHelper.getPrefixedCommandWithPath(config, "addr2line").toString();
                // A missing nm result becomes an empty list; any exception in this block is logged
                // and leaves nmSyms as assigned so far, possibly null.
                nmSyms = NMRunner.parse(toolPath_nm, fCurrentElf.getLocation().toOSString(), true).orElse(Collections.emptyList());
                // addr2line fills in source locations only for ARM executables and only for
                // records that nm left without a source file.
                if (isArmElfFile(fCurrentElf)) {
                    Addr2line addr2line = new Addr2line(toolPath_addr2line, fCurrentElf.getLocation().toOSString());
                    nmSyms = nmSyms.stream().map(rec -> {
                        if (rec.sourceFile == null && rec.address != null && !rec.address.isEmpty()) {
                            try {

                                // The address may come without the 0x prefix, so it is added
                                // before building the Addr32, e.g. 08000194 becomes 0x08000194.
                                String lineInfo = addr2line.getLine(new Addr32(rec.address.startsWith("0x") ? rec.address : "0x" + rec.address));
                                // A result ending in :? means addr2line found no line, so the
                                // record is kept unchanged.
                                if (lineInfo != null && !lineInfo.endsWith(":?")) {
                                    return new NMRecord(rec.address, rec.type, rec.function, lineInfo);
                                }
                            } catch (Exception e) {
                                Activator.getDefault().getLog().log(new Status(IStatus.WARNING, "com.st.stm32cube.ide.mcu.stackanalyzer", "Error while determining symbol addresses", e));
                            }
                        }
                        return rec;
                    }).collect(Collectors.toList());
                    // Disposed only after the stream was collected, because the mapping lambda
                    // uses it for each record.
                    addr2line.dispose();
                }
            } catch (Exception e1) {
                Activator.getDefault().getLog().log(new Status(IStatus.ERROR, "com.st.stm32cube.ide.mcu.stackanalyzer", "Error while determining symbol line information", e1));
            }

            // True when nm returned records that all lack a source file, and also when it returned
            // none, since allMatch is true on an empty stream; false only when nmSyms stayed null.
            boolean debugInformationReminder = nmSyms == null ? false : (nmSyms.stream().allMatch(rec ->  rec.sourceFile == null || rec.sourceFile.isEmpty()));

            // Needs both the nm source locations and the .su line tables; maps each code symbol to
            // its .su entry.
            fSymbolMappings = createMangledToSuSymbolMapping(file.getProject(), nmSyms, suFileMappings);

            setLabelText(file, " - " + Messages.StackAnalyzerView_progressAnalyzingElfFile);

            try {
                // The disassembler uses the project's default build configuration; any failure
                // from here up to the UI post is logged and skips the graph update, while the flat
                // table below is still filled.
                IManagedBuildInfo buildInfo = ManagedBuildManager.getBuildInfo(project);
                IConfiguration config = buildInfo.getDefaultConfiguration();
                Disassembler d = new Disassembler(config, fCurrentElf.getLocation().toOSString());
                setLabelText(file, " - " + Messages.StackAnalyzerView_progressConstructingCallGraph);


                fCallGraph = CallGraph.fromInstructions(d.getInstrRecords());

                Set<String> mangledSymbols = fCallGraph.getSymbolSet();
                // Graph symbols are the names found in the disassembly; translating them through
                // fSymbolMappings puts them in the same naming as the .su records in fMapUsage.
                fSymbolSet = mangledSymbols.stream().map(symbol -> {
                    SymbolFileMapping mapping = fSymbolMappings.get(symbol);
                    if (mapping != null) {
                        return mapping.suFunctionName;
                    } else {
                        return symbol;
                    }
                }).collect(Collectors.toSet());

                fSimpleContentProvider.setSymbolSet(fSymbolSet);

                setLabelText(file, " - " + Messages.StackAnalyzerView_progressPresenting);

                // Viewer input changes on the UI thread; disposal is checked because the view can
                // close while the analysis runs.
                ThreadHelper.runInUiThreadAsync(() -> {

                        fGraphLabelProvider.setStackUsage(fMapUsage);
                        fGraphLabelProvider.setSymbolMappings(fSymbolMappings);
                        if (!fGraphViewer.getTree().isDisposed()) {
                            fGraphViewer.setInput(fCallGraph);
                        }
                });
            } catch (Exception e) {
                Activator.getDefault().getLog().log(new Status(IStatus.ERROR, "com.st.stm32cube.ide.mcu.stackanalyzer",
                        "Stackanalyzer failed to analyze input", e));
            }

            // The flat table is filled even when building the call graph failed.
            ThreadHelper.runInUiThreadAsync(() -> {
                if (!fSimpleList.getTable().isDisposed()) {
                    fSimpleList.setInput(fPerFunctionStackUsage.toArray(new FunctionStackUsage[0]));
                }
            });

            StringBuilder sb = new StringBuilder();
            // With no warnings the suffix is empty and the label shows just file, folder and
            // timestamp.
            if (fPerFunctionStackUsage == null || fPerFunctionStackUsage.isEmpty()) {
                sb.append(" - " + Messages.StackAnalyzerView_noStackUsageInformationFound);
            }
            if (debugInformationReminder) {
                sb.append(" - " + Messages.StackAnalyzerView_noDebugInformationFound);
            }
            setLabelText(file, sb.toString());

        }
        }


        /**
         * Empties both viewers and the label and forgets the current ELF, waiting until the UI
         * thread has done so; each widget is checked for disposal first.
         */
        protected void clearView() {
            ThreadHelper.runInUiThreadSync(() -> {

                    if (!fSimpleList.getTable().isDisposed())
                        fSimpleList.setInput(new FunctionStackUsage[0]);
                    if (!fGraphViewer.getTree().isDisposed())
                        fGraphViewer.setInput(CallGraph.emptyGraph());
                    if (!fPathLabel.isDisposed())
                        fPathLabel.setText("");
                    fCurrentElf = null;

            });
        }

        /**
         * Reads the ELF header and accepts only executables (ET_EXEC) for ARM; a file that cannot
         * be read counts as not ARM. try-with-resources closes the Elf in every case.
         */
        private boolean isArmElfFile(IFile file) {
            try (Elf elf = new Elf(file.getLocation().toOSString())) {
                ELFhdr hdr = elf.getELFhdr();
                if (hdr.e_type == ELFhdr.ET_EXEC) {
                    // e_machine's related macro has preprocessor values which are intended to be of int type
                    if ((hdr.e_machine & 0xffff) == ELFhdr.EM_ARM) {
                        return true;
                    }
                }
            } catch (IOException e) {
                return false;
            }
            return false;
        }


        /**
         * Posts a label of the form name - /folder - timestamp followed by text. Example: project
         * at /ws/app and ELF /ws/app/Debug/app.elf give "app.elf - /app/Debug - " plus date and
         * time, then the text, which callers start with " - ". A null file or text does nothing.
         */
        private void setLabelText(final IFile file, final String text) {
            if (file == null || text == null)
                return;

            ThreadHelper.runInUiThreadAsync(() -> {
                    IProject project = file.getProject();
                    String binDir = "";
                    if (project != null) {
                        IPath projLoc = project.getLocation();
                        if (projLoc != null) {
                            IPath projParentLoc = projLoc.removeLastSegments(1);
                            IPath fileLoc = file.getLocation();
                            if (fileLoc != null) {
                                // Made relative to the project's parent folder, so the folder part
                                // starts with the project name.
                                binDir = '/' + fileLoc.removeLastSegments(1).makeRelativeTo(projParentLoc).toString();
                            }
                        }
                    }
                    String label = file.getName() + " - " + binDir + " - "
                            + DateFormat.getDateTimeInstance().format(new Date(file.getLocalTimeStamp()))
                            + text;

                    if (!fPathLabel.isDisposed())
                        fPathLabel.setText(label);
            });

        }


        /**
         * Links each code symbol from nm to the .su entry of the function starting at or before
         * the symbol's source line in the same file. Returns an empty map when nmSyms is null;
         * records without a parsable path:line are skipped.
         */
        private Map<String, SymbolFileMapping> createMangledToSuSymbolMapping(IProject project, List<NMRecord> nmSyms,
                Map<String, List<SymbolFileMapping>> suSymbolMappings) {
            Map<String, SymbolFileMapping> symMap = new HashMap<>();
            if (nmSyms == null)
                return symMap;

            IPath projLoc = project.getLocation();

            // sort the su file sources once before so we can use binary search later
            for (List<SymbolFileMapping> fileList : suSymbolMappings.values()) {
                // Sorts the parser's lists in place by line number, which the binary search below
                // requires.
                fileList.sort((a, b) -> Integer.compare(a.lineNumber, b.lineNumber));
            }

            for (NMRecord nr : nmSyms) {
                // Only t/T and w/W records, which nm uses for text-section and weak symbols, are
                // mapped.
                if (nr.type == null || (!nr.type.equalsIgnoreCase("t") && !nr.type.equalsIgnoreCase("w"))) {
                    continue;
                }
                String mangled = nr.function;
                if (nr.sourceFile == null || nr.sourceFile.isEmpty())
                    continue;
                // sourceFile has the form path:line; the last colon is used so a drive letter such
                // as C: stays in the path, and a colon at index 0 or none at all means no usable
                // path.
                int lastColon = nr.sourceFile.lastIndexOf(":");
                if (lastColon <= 0)
                    continue;
                String fullPath = nr.sourceFile.substring(0, lastColon);
                IPath nmPath = Path.fromOSString(fullPath);
                // The .su mappings are looked up by this project-relative path in OS string form.
                IPath relNMPath = nmPath.makeRelativeTo(projLoc);
                try {
                    Integer lineNum = Integer.parseInt(nr.sourceFile.substring(lastColon + 1, nr.sourceFile.length()));
                    List<SymbolFileMapping> suMappings = suSymbolMappings.get(relNMPath.toOSString());
                    if (suMappings != null) {
                        // Only lineNumber matters for the probe, so its names are placeholders.
                        int binSearchId = Collections.binarySearch(suMappings, new SymbolFileMapping("dummy", "dummy", lineNum),
                                (a, b) -> Integer.compare(a.lineNumber, b.lineNumber));
                        if (binSearchId < 0) {
                            binSearchId = binSearchId * (-1) - 1;
                            // The entry at an insertion point is always after the line or absent,
                            // so every miss steps back to the previous entry.
                            if (binSearchId >= suMappings.size() || suMappings.get(binSearchId).lineNumber > lineNum) {
                                binSearchId = binSearchId - 1;
                            }
                        }

                        if (binSearchId >= 0 && binSearchId < suMappings.size()) {
                        	symMap.put(mangled, suMappings.get(binSearchId));
                        }

                    }
                } catch (NumberFormatException e) {
                    Activator.getDefault().getLog().log(new Status(IStatus.ERROR, "com.st.stm32cube.ide.mcu.stackanalyzer", "Failed to parse line number on " + nr.sourceFile, e));
                }
            }
            return symMap;
        }

        /**
         * Finds a project's build artifact: first the path the default configuration's artifact
         * macros resolve to, mapped to a workspace file; then the first binary of the C project's
         * binary container; then its first archive. Each failing step falls through to the next;
         * null when none exists or the project has no managed build info.
         */
        protected IFile getFile(final IProject project) {
            if (project == null) {
                return null;
            }
            IManagedBuildInfo buildInfo = ManagedBuildManager.getBuildInfo(project);
            if (buildInfo == null) {
                return null;
            }
            IConfiguration active = buildInfo.getDefaultConfiguration();
            try {
                // Macros that cannot be resolved become empty, and list values are joined with
                // spaces.
                String realFileName = ManagedBuildManager.getBuildMacroProvider().resolveValue(
                        "${PWD}/${BuildArtifactFilePrefix}${BuildArtifactFileName}",
                        "", " ", IBuildMacroProvider.CONTEXT_CONFIGURATION, active);
                IWorkspace workspace = ResourcesPlugin.getWorkspace();
                IPath location = Path.fromOSString(realFileName);

                // getFileForLocation gives null for a location outside the workspace, and then the
                // fallbacks are tried.
                IFile file = workspace.getRoot().getFileForLocation(location);
                if (file != null && file.exists()) {
                    return file;
                }
            } catch (BuildMacroException e) {
            }
            // Without a C project there are no binary or archive containers to search.
            ICProject cProject = CoreModel.getDefault().getCModel().getCProject(project.getName());
            if (cProject == null) { return null; }
            try {
                IFile file = getFile(cProject.getBinaryContainer());
                if (file != null && file.exists()) {
                    return file;
                }
            } catch (CModelException e) {
            }
            try {
                IFile file = getFile(cProject.getArchiveContainer());
                if (file != null && file.exists()) {
                    return file;
                }
            } catch (CModelException e) {
            }
            return null;
        }

        /**
         * Used for binaries and archives too, since both are C elements; an element whose resource
         * is not a file gives null.
         */
        protected IFile getFile(final ICElement element) {
            IResource res = element.getResource();
            if (res instanceof IFile) {
                return (IFile) res;
            }
            return null;
        }

        protected IFile getFile(final IBinaryContainer container) {
            try {
                // Only the first binary is used when a project has several.
                IBinary[] binaries = container.getBinaries();
                if (binaries == null || binaries.length <= 0) {
                    return null;
                }
                return getFile(binaries[0]);
            } catch (CModelException e) {
                return null;
            }
        }

        protected IFile getFile(final IArchiveContainer container) {
            try {
                IArchive[] archives = container.getArchives();
                if (archives == null || archives.length <= 0) {
                    return null;
                }
                // Only the first archive is used, and only when no binary was found.
                return getFile(archives[0]);
            } catch (CModelException e) {
                return null;
            }
        }



    /**
     * Last selection and part received by selectionChanged; doRefresh reads them to decide what to
     * analyze.
     */
    private ISelection selection;

    private IWorkbenchPart part;


    @Override
    public void selectionChanged(IWorkbenchPart part, ISelection selection) {
        // Always stores the selection and part; the analysis starts right away only when the
        // refresh preference is not set to manual (value 1), otherwise only the stored values
        // change.
        IPreferenceStore iPreferenceStore = new ScopedPreferenceStore(InstanceScope.INSTANCE, "com.st.stm32cube.common.preferences");
        String selectedValue = iPreferenceStore.getString("com.st.stm32cube.common.preferences.refresh_manual");
        setSelection(selection);
        setPart(part);
        if (!selectedValue.equals(Integer.toString(1))) {
            // Uses the static instance, which createPartControl assigns before its first simulated
            // selection.
            doRefresh(getInstance());
        }

    }

    /**
     * Returns the selection last received from the selection service.
     *
     * @return the current selection
     */
    public ISelection getSelection() {
        return selection;
    }

    /**
     * Stores the selection last received from the selection service.
     *
     * @param sharedSelection
     *            the selection to store
     */
    public void setSelection(ISelection sharedSelection) {
        this.selection = sharedSelection;
    }

    /**
     * Returns the workbench part last received from the selection service.
     *
     * @return the current part
     */
    public IWorkbenchPart getPart() {
        return part;
    }

    /**
     * Stores the workbench part last received from the selection service.
     *
     * @param sharedPart
     *            the part to store
     */
    public void setPart(IWorkbenchPart sharedPart) {
        this.part = sharedPart;
    }

    /**
     * Called after builds. With an ELF shown, re-analyzes it when the delta contains it, and
     * inputChanged then skips the work if its timestamp did not change. With none shown, the first
     * project in the delta is resolved to its artifact and analyzed, or the view is cleared if it
     * has none; both run in the background.
     */
    @Override
    public void resourceChanged(IResourceChangeEvent event) {
        // an elf file is currently shown
        if (fCurrentElf != null) {
            IResourceDelta delta = event.getDelta();
            if (delta != null) {

                // Copied to a local so the background task analyzes this ELF even if fCurrentElf
                // changes meanwhile.
                IFile elfFile = fCurrentElf;
                IPath path = elfFile.getFullPath();
                if (path != null && delta.findMember(path) != null) {
                    ThreadHelper.runInBackground(() -> inputChanged(elfFile));
                }
            }
        } else {
            IResourceDelta delta = event.getDelta();
            if (delta != null) {
                IProject project = findProject(delta);
                if (project != null) {
                    IFile file = getFile(project);
                    ThreadHelper.runInBackground(() -> inputChanged(file));
                }
            }
        }

    }

    /**
     * Depth-first search for the first delta with a project; the root delta's resource is the
     * workspace root, whose getProject returns null, so the search descends into the changed
     * children.
     */
    private static IProject findProject(IResourceDelta delta) {

        if (delta == null) {
            return null;
        }
        IResource res = delta.getResource();
        if (res != null) {
            IProject proj = res.getProject();
            if (proj != null) {
                return proj;
            }
        }
        IResourceDelta[] children = delta.getAffectedChildren();
        if (children != null) {
            for (IResourceDelta d : children) {
                IProject proj = findProject(d);
                if (proj != null) {
                    return proj;
                }
            }
        }
        return null;
    }

    /**
     * Returns the ELF currently analyzed, or null when the view is empty.
     */
    public IFile getBuildData() {
        return fCurrentElf;
    }

    /**
     * Turns the view's stored part and selection into an ELF and analyzes it in the background. A
     * C editor part triggers analysis only when no ELF is shown or the shown ELF belongs to
     * another project; otherwise the selected tree element decides. A null view does nothing.
     */
    public static void doRefresh(StackAnalyzerView view) {
        if (view != null) {
            if (view.getPart() instanceof ITranslationUnitHolder) {
                ITranslationUnit translationUnit = ((ITranslationUnitHolder) view.getPart()).getTranslationUnit();
                if (translationUnit != null) {
                    IFile editorFile = translationUnit.getFile();
                    if (editorFile != null) {

                        IProject project = editorFile.getProject();
                        // Editing files of the project already shown does not re-run the analysis.
                        if ((view.getBuildData() == null) || (!view.getBuildData().getProject().equals(project))) {
                        IFile file = view.getFile(project);
                        ThreadHelper.runInBackground(() -> {
                                        view.inputChanged(file);
                                });
                            return;
                        }
                    }
                }
            } else if (view.getSelection() instanceof ITreeSelection) {
                final IFile file;
                // Only the first selected element is considered.
                Object element = ((ITreeSelection) view.getSelection()).getFirstElement();
                // The specific C model types are tested before the general ICElement branch,
                // because binaries, binary containers and C projects are C elements too and would
                // otherwise be handled there.
                if (element instanceof IProject) {
                    file = view.getFile((IProject) element);
                } else if (element instanceof IBinary) {
                    file = view.getFile((IBinary) element);
                } else if (element instanceof IBinaryContainer) {
                    file = view.getFile((IBinaryContainer) element);
                } else if (element instanceof IFolder) {
                    // Any folder stands for its project's build artifact.
                    IFolder folder = (IFolder) element;
                    file = view.getFile(folder.getProject());
                } else if (element instanceof ICProject) {
                    file = view.getFile(((ICProject) element).getProject());
                } else if (element instanceof ICElement) {
                    ICProject icProject = ((ICElement) element).getCProject();
                    if (icProject != null) {
                        file = view.getFile(icProject.getProject());
                    } else {
                        file = null;
                    }
                } else if (element instanceof IArchive) {
                    file = view.getFile((IArchive) element);
                } else if (element instanceof IArchiveContainer) {
                    file = view.getFile((IArchiveContainer) element);
                } else if (element instanceof IFile) {
                    String fileExt = ((IFile)element).getFileExtension();
                    // A file with the elf extension, in any case, is analyzed directly; any other
                    // file stands for its project's artifact.
                    if (fileExt != null && fileExt.equalsIgnoreCase("elf")) {
                        file = (IFile)element;
                    } else {
                        file = view.getFile(((IFile)element).getProject());
                    }
                } else {
                    file = null;
                }
                if (file != null) {
                    ThreadHelper.runInBackground(() -> {
                            view.inputChanged(file);
                        });
                    return;
                }
                // A tree selection that resolves to no ELF empties the view, after any analysis
                // that runs.
                ThreadHelper.runInBackground(() -> {
                    // This is the lock inputChanged holds for its whole run, so the clear waits
                    // until a running analysis ends.
                    synchronized (view.fInputChangedSyncObj) {
                        view.clearView();
                    }
                });
            }
        }
    }
    }
