/*
 * Upgrades a project stored in an older format by replaying its whole version history. convert
 * copies the project to a user-chosen backup directory and empties the project directory. It then
 * walks the backup repository's version tree. For each version it checks that version out, syncs
 * its files into the project, runs upgrade, and commits with the original author and date,
 * re-creating tags. ConvertVersion nodes link each version to its parent, so every child is
 * rebuilt on top of its parent's converted commit. On failure the backup is copied back.
 */
package ixledex.editor;

import ixledex.editor.version.Repository;
import ixledex.editor.version.Version;
import ixledex.tool.io.DirectorySync;
import ixledex.tool.io.FileUtils;
import ixledex.tool.plugin.PluginTool;

import com.ixledex.io.log.Log;
import com.ixledex.util.Array;
import com.ixledex.util.Tree;
import com.ixledex.util.Trees;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.eclipse.jgit.lib.PersonIdent;

public final class Converter {
	private final PluginTool tool;
	private final WorldEditorModule worldEditorModule;
	
	public Converter(PluginTool t, WorldEditorModule d) {
		tool=t;
		worldEditorModule=d;
	}
	
	public final boolean updateProject(Project d) {
		int v;
		
		v=d.getVersioning().getVersion();
		
		// Only version 17 has an upgrade path; any other version throws IllegalStateException.
		switch(v) {
		case Project.PROJECT_VERSION_17:
			return updateFromVersion17(d);
		}
		
		throw new IllegalStateException();
	}
	
	private boolean updateRevisionTo17(Project d) throws Throwable {
		throw new RuntimeException();
	}
	
	static class ConvertVersion<T> {
		final ConvertVersion<T> parent;
		final Version backupVersion;
		/**
		 * Set after conversion to the commit made in the new repository; children check it out as
		 * their base.
		 */
		Version version;
		/**
		 * Value from upgradeData after this version's upgrade, passed to each child's upgrade
		 * call.
		 */
		T upgradeData;
		
		ConvertVersion(ConvertVersion<T> parent, Version backupVersion) {
			this.parent=parent;
			this.backupVersion=backupVersion;
		}
	}
	
	abstract class ProjectUpgrader<T> {
		private final Project project;
		private Project backupProject;
		private Repository backupRepository;
		private Repository repository;
		
		public ProjectUpgrader(Project p) {
			project=p;
		}
		
		protected abstract boolean upgrade(Project d, T upgradeData) throws Throwable;
		/**
		 * Default returns null, so children receive no data unless a subclass overrides this.
		 */
		public T upgradeData(Project p) {
			return null;
		}
		
		final boolean convert() {
			final File dir=project.getDir();
			final int oldVersion=project.getVersioning().getVersion();
			File backupDir;
			{
				project.initProject();
				// Re-applies the version read before initProject, so the old version number stays
				// recorded.
				project.getVersioning().setVersion(oldVersion);
				try {
					backupDir=createBackup(project);
				}
				catch (IOException e) {
					Log.printStack(e);
					return false;
				}
				backupProject=new Project(worldEditorModule, new ProjectBundle(backupDir));
				backupProject.openRepo();
				backupRepository=backupProject.getRepository();
			}
			final Tree<Version> lastVersionTreeBackup;
			final Version headVersionBackup;
			{
				lastVersionTreeBackup=backupRepository.getVersions();
				headVersionBackup=backupRepository.getVersionOnHead();
				// From here the original files exist only in the backup directory.
				FileUtils.deleteDir(dir);
				FileUtils.mkdirs(dir);
				backupRepository.checkout(lastVersionTreeBackup.get());
				try {
					// Copies the backup's user stream into the emptied project, dest first as in
					// createBackup.
					FileUtils.copy(project.getBundle().getUserStream(), backupProject.getBundle().getUserStream());
				}
				catch (IOException e) {
					Log.printStack(e);
					return false;
				}
				project.openUser();
				project.openRepo(false);
				repository=project.getRepository();
			}
			final Array<ConvertVersion<T>> convertVersions=new Array<ConvertVersion<T>>();
			{
				// Each node receives the entry built for its parent (null at the root). Convert
				// requires a parent to be processed before its children, because it reads the
				// parent's version.
				Trees.visit(lastVersionTreeBackup, (ConvertVersion<T>) null, (t, p) -> {
					ConvertVersion<T> u=new ConvertVersion<>(p, t.get());
					convertVersions.add(u);
					return u;
				});
			}
			
			boolean success=false;
			try {
				boolean r=true;
				for (ConvertVersion<T> u : convertVersions) {
					// A failure in any version makes the overall result false.
					r&=convert(u, oldVersion);
				}
				success=r;
			} catch(Throwable e) {
				Log.printStack(e);
			}
			
			repository.close();
			// Returns the backup repository to its original head before closing, leaving the
			// backup as found.
			backupRepository.checkout(headVersionBackup);
			backupRepository.close();
			
			if(!success) {
				restoreBackup(project, backupDir);
			}
			
			return success;
		}
		
		private boolean convert(ConvertVersion<T> u, int oldVersion) {
			final File dir=project.getDir();
			final File backupDir=backupProject.getDir();
			
			final Version backupVersion=u.backupVersion;
			// Root entries start with no checkout and no upgrade data; the others start from their
			// parent's converted commit and data.
			final Version version=u.parent==null?null:u.parent.version;
			final T upgradeData=u.parent==null?null:u.parent.upgradeData;
			if(u.parent!=null&&version==null) throw new IllegalStateException();
			
			backupRepository.checkout(backupVersion);
			project.getVersioning().setVersion(oldVersion);
			if(version!=null) repository.checkout(version);
			project.getVersioning().setRevision(backupProject.getVersioning().getRevision());
			{final DirectorySync s=new DirectorySync(dir, backupDir);
			s.ignore(".git");
			s.ignore(".gitignore");
			s.ignore("tmp");
			s.ignore("assets-build");
			s.run();
			}
			boolean success=false;
			T newUpgradeData=null;
			try {
				success=upgrade(project, upgradeData);
				if(success) newUpgradeData=upgradeData(project);
			} catch(Throwable e) {
				// Errors are shown to the user and count as failure.
				convertException(e);
			}
			if(!success) return false;
			
			// The upgrade must leave the revision equal to this backup version's; otherwise the
			// exception aborts the whole run.
			if(!project.getVersioning().getRevision().equals(backupVersion.toRevision())) throw new IllegalStateException();
			
			final Version convertedVersion;
			final T convertedUpgradeData;
			{
				final PersonIdent user=backupVersion.getPersonIdent();
				final Date date=backupVersion.getDateId().toDate();
				// If nothing was committed but the tree is clean, the parent's commit and data are
				// reused, so children still have a base.
				if(repository.saveForce(user, date)) {
					convertedVersion=repository.getVersionOnHead();
					convertedUpgradeData=newUpgradeData;
				} else if(!repository.isClean())
					return false;
				else {
					convertedVersion=version;
					convertedUpgradeData=upgradeData;
				}
			}
			
			// save tags
			{final String tag=backupRepository.getTagAtVersion(backupVersion);
			if(tag!=null) {
				final String message=backupRepository.getTagMessage(tag);
				final PersonIdent user=backupRepository.getTagId(tag);
				repository.tagCreateOrEdit(convertedVersion, tag, message, user);
			}}
			u.version=convertedVersion;
			u.upgradeData=convertedUpgradeData;
			return true;
		}
	}
	
	private boolean updateFromVersion17(final Project d) {
		return new ProjectUpgrader<Void>(d) {
			@Override
			protected boolean upgrade(Project p, Void u) throws Throwable {
				return updateRevisionTo17(p);
			}
		}.convert();
	}
	
	private File createBackup(Project p) throws IOException {
		final File dir=p.getDir();
		// Blocks on a prompt, then asks for a backup directory; cancelling exits the JVM with
		// status 1.
		tool.getHud().showBlocking(WorldEditorTxt.backupDirForConvertQ);
		final File backupDir=worldEditorModule.getActions().openProjectDir_T(true);
		if(backupDir==null) {
			System.exit(1);
			return null;
		}
		// Copies the project directory into the chosen backup directory.
		FileUtils.copyDir(backupDir, dir, true);
		return backupDir;
	}
	
	/**Returns if the backup has been restored*/
	private boolean restoreBackup(Project p, File backupDir) {
		try {
			final File dir=p.getDir();
			// Empties the project directory, then copies the backup into it; any error is logged
			// and gives false.
			FileUtils.deleteDir(dir);
			FileUtils.mkdirs(dir);
			FileUtils.copyDir(dir, backupDir, true);
			return true;
		} catch(Throwable e) {
			Log.printStack(e);
		}
		return false;
	}
	
	private void convertException(Throwable e) {
		tool.getHud().showError(WorldEditorTxt.projectConvError, e);
	}
}
