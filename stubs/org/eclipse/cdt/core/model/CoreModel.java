/*
 * Stand-in for CDT's C model (CDT is not served as runnable bundles): the C model, whose projects
 * are the open workspace projects; a project's binaries are its ELF executables, found by their
 * header, and its archives the files that start as "!<arch>", each in path order.
 */
package org.eclipse.cdt.core.model;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import org.eclipse.cdt.utils.elf.Elf;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;

public class CoreModel {

	private static final CoreModel fDefault = new CoreModel();
	private static final byte[] ARCHIVE_MAGIC = "!<arch>\n".getBytes(StandardCharsets.US_ASCII);

	public static CoreModel getDefault() {
		return fDefault;
	}

	public ICModel getCModel() {
		return name -> {
			final IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
			return project.isOpen() ? new CProject(project) : null;
		};
	}

	private static class CElement implements ICElement {
		private final IResource fResource;
		private final ICProject fCProject;

		CElement(final IResource resource, final ICProject cProject) {
			fResource = resource;
			fCProject = cProject;
		}

		@Override
		public IResource getResource() {
			return fResource;
		}

		@Override
		public ICProject getCProject() {
			return fCProject;
		}
	}

	private static class Binary extends CElement implements IBinary {
		Binary(final IFile file, final ICProject cProject) {
			super(file, cProject);
		}
	}

	private static class Archive extends CElement implements IArchive {
		Archive(final IFile file, final ICProject cProject) {
			super(file, cProject);
		}
	}

	private static class CProject extends CElement implements ICProject {
		private final IProject fProject;

		CProject(final IProject project) {
			super(project, null);
			fProject = project;
		}

		@Override
		public ICProject getCProject() {
			return this;
		}

		@Override
		public IProject getProject() {
			return fProject;
		}

		@Override
		public IBinaryContainer getBinaryContainer() {
			class BinaryContainer extends CElement implements IBinaryContainer {
				BinaryContainer() {
					super(fProject, CProject.this);
				}

				@Override
				public IBinary[] getBinaries() throws CModelException {
					// Only ELF files whose header type is an executable are listed here, in path
					// order, which is narrower than CDT: its binary container also lists shared
					// libraries, object files and core files that the project's binary parsers
					// recognize, and CDT's IBinary reports which kind each one is.
					return findFiles(CoreModel::isElfExecutable).stream().map(file -> new Binary(file, CProject.this))
							.toArray(IBinary[]::new);
				}
			}
			return new BinaryContainer();
		}

		@Override
		public IArchiveContainer getArchiveContainer() {
			class ArchiveContainer extends CElement implements IArchiveContainer {
				ArchiveContainer() {
					super(fProject, CProject.this);
				}

				@Override
				public IArchive[] getArchives() throws CModelException {
					return findFiles(CoreModel::isArchive).stream().map(file -> new Archive(file, CProject.this))
							.toArray(IArchive[]::new);
				}
			}
			return new ArchiveContainer();
		}

		private List<IFile> findFiles(final Predicate<IFile> test) throws CModelException {
			final List<IFile> files = new ArrayList<>();
			try {
				fProject.accept(resource -> {
					if (resource instanceof IFile && test.test((IFile) resource)) {
						files.add((IFile) resource);
					}
					return true;
				});
			} catch (final CoreException e) {
				throw new CModelException(e);
			}
			files.sort(Comparator.comparing(file -> file.getFullPath().toString()));
			return files;
		}
	}

	private static boolean isElfExecutable(final IFile file) {
		try (Elf elf = new Elf(file.getLocation().toOSString())) {
			return elf.getELFhdr().e_type == Elf.ELFhdr.ET_EXEC;
		} catch (final IOException e) {
			return false;
		}
	}

	private static boolean isArchive(final IFile file) {
		try (InputStream in = Files.newInputStream(file.getLocation().toFile().toPath())) {
			return Arrays.equals(in.readNBytes(ARCHIVE_MAGIC.length), ARCHIVE_MAGIC);
		} catch (final IOException e) {
			return false;
		}
	}
}
