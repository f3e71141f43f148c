/*
 * Keeps the project's history in a git repository inside the project folder, as commits on master
 * and as snapshot commits on branches whose names start with the snapshot prefix. Save methods
 * export the project, write the ignore file, then stage and commit, switching between master and a
 * snapshot branch depending on the current revision; restore and checkout move HEAD to a stored
 * version. A RepositoryTree caches commits, branches, HEAD and tags, so each method that changes
 * git marks the matching cache parts stale through discard. Git failures are caught and shown on
 * the tool's HUD instead of thrown, so getters yield null or false after an error.
 */
package ixledex.editor.version;

import ixledex.editor.EditorWaitDialog;
import ixledex.editor.Notifier;
import ixledex.editor.Project;
import ixledex.editor.User;
import ixledex.editor.WorldEditorModule;
import ixledex.editor.WorldEditorTxt;
import ixledex.editor.git.GitException;
import ixledex.editor.git.GitRepo;
import ixledex.editor.git.IGitInit;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.inject.Inject;

import com.ixledex.io.log.Log;
import com.ixledex.util.Array;
import com.ixledex.util.Tree;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.Collection;
import java.util.Date;

import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevTag;

public final class Repository {

	private static final String OLD_REPOSITORY_FOLDER = "repository";
	/**
	 * Prefix that marks a branch as a snapshot branch; RepositoryTree builds free names from it
	 * such as snapshot-0, snapshot-1.
	 */
	static final String SNAPSHOT_ = "snapshot-";
	public static final String GIT_IGNORE_FILE = ".gitignore";

	@Inject
	private PluginTool tool;
	@Inject
	private WorldEditorModule worldEditorModule;
	private final Project project;
	private final GitRepo git;
	private final RepositoryTree tree;
	/**
	 * Set after a successful write; together with the existence check it lets writeGitIgnore skip
	 * rewriting on later saves, and a failed write clears it so the next save tries again.
	 */
	private boolean gitignoreWritten;

	public Repository(Project project) {
		// Injection runs first so worldEditorModule is set before syncUser reads the user below.
		project.getWorldEditorModule().getTool().inject(this);
		this.project = project;
		git = new GitRepo(project.getDir());
		tree = new RepositoryTree(git);
		syncUser();
	}

	public final void syncUser() {
		// Falls back to fixed placeholder name and email when there is no user or either field is
		// null, so git always receives a non-null identity.
		User ifNull_ = worldEditorModule.getUser();
		String userName = ifNull_ == null ? null : ifNull_.getUserName();
		userName = userName == null ? "user" : userName;
		String userEmail = ifNull_ == null ? null : ifNull_.getUserEmail();
		userEmail = userEmail == null ? "user@unknown.com" : userEmail;
		git.setUser(userName, userEmail);
	}

	public final synchronized boolean open(final boolean initialCommit) {
		try {
			// onGitInit returns the current revision name and only afterwards advances the
			// revision to the next snapshot, so the returned name describes the state before the
			// advance.
			git.open(new IGitInit() {
				@Override
				public boolean initialCommit() {
					return initialCommit;
				}

				@Override
				public String onGitInit(File gitFolder) {
					Project project = Repository.this.project;
					// Migrate v1.7 data
					if (project.getVersioning().getVersion() == Project.PROJECT_VERSION_17 && !project.getBundle().exists())
					{
						saveProject();
						saveProjectSettings();
					}
					writeGitIgnore();
					if (!project.getUser().isValid()) {
						worldEditorModule.getActions().requestUser_T(true);
					}
					String initialCommitMsg = project.getVersioning().getRevision().toName();
					project.getVersioning().setRevisionToNextSnapshot();
					return initialCommitMsg;
				}
			});
		} catch (GitException e) {
			// A failure to open is shown on the HUD and turned into a false result rather than
			// thrown.
			handleGitException(e);
			return false;
		}
		return true;
	}

	public final synchronized boolean isOpened() {
		return git.isOpenedAndInitialized();
	}

	public final synchronized void close() {
		git.close();
	}

	public final GitRepo getGit() {
		return git;
	}

	/**
	 * A git failure is reported and also yields false, the same result as a tree with changes.
	 */
	public final boolean isClean() {
		try {
			return git.isClean();
		} catch (GitException e) {
			handleGitException(e);
		}
		return false;
	}

	/**
	 * Turns the current revision into a commit on master. A read-only revision that is not a
	 * snapshot is already committed, so nothing happens; a read-only snapshot is first advanced to
	 * the next snapshot revision before storeCommit.
	 */
	public final synchronized void saveCommit() {
		Revision version = project.getVersioning().getRevision();
		boolean snapshot = version.isSnapshot(), committed = version.isReadOnly();
		if (!snapshot && committed) {
			return;
		}
		// The project is exported before any git call so the staged files hold the current editor
		// state; if export fails no commit is attempted.
		if (!saveProject()) {
			tool.getHud().showError(WorldEditorTxt.failToCommit);
			return;
		}
		writeGitIgnore();
		saveProjectSettings();
		// The variable is true when the working tree is clean; it triggers the warning below and
		// is passed on as commit's second argument.
		boolean changed = isClean();
		if (snapshot && committed) {
			project.getVersioning().setRevisionToNextSnapshot();
		}
		project.getVersioning().storeCommit();

		// Name and date are read after storeCommit and the possible snapshot advance, so the
		// commit describes the updated revision.
		String commit = project.getVersioning().getRevision().toName();
		Date date = project.getVersioning().getRevision().getDateId().toDate();
		try {
			String head = git.getHeadBranch();
			if (git.isMaster(head)) {
				if (changed) {
					emptyCommit();
				}
				git.stageAll();
				git.commit(commit, changed, date);
			} else {
				// Whether we are on a snapshot branch we should move HEAD to master
				git.stageAll();
				// The returned commit is needed below as the point where master is recreated.
				RevCommit commitRev = git.commit(commit, changed, date);
				// Recreate master to our current commit
				git.branchCreate("master", commitRev, true, true);
				// Discard no longer needed branch
				git.branchDelete(head, false);
			}
		} catch (GitException e) {
			handleGitException(e);
		}
		// Commits, branches and HEAD changed while tags did not, so only those cache parts are
		// marked stale.
		tree.discard(true, true, true, false);
		// Optional clean-up from project settings; the cache is discarded again because branches
		// were removed.
		if (project.getSettings().isDeleteSnapshotBranchOnSave()) {
			deleteSnapshotBranches();
			tree.discard(true, true, true, false);
		}
		project.getNotifier().notifyProjectStateChanged(Notifier.ProjectState.HistoryGraph);
	}

	/**
	 * Deletes every snapshot branch except the one HEAD is on. HEAD is read from the cache, so
	 * callers must discard it after moving HEAD, as saveCommit does just before.
	 */
	private synchronized void deleteSnapshotBranches() {
		try {
			String head = tree.getHeadBranch();
			for (String snapshotBranch : git.branchList()) {
				if (isSnapshot(snapshotBranch) && !snapshotBranch.equals(head)) {
					git.branchDelete(snapshotBranch, true);
				}
			}
		} catch (GitException e) {
			handleGitException(e);
		}
	}

	/**
	 * A plain prefix test: snapshot-3 matches, master does not.
	 */
	static boolean isSnapshot(String branchName) {
		return branchName.startsWith(Repository.SNAPSHOT_);
	}

	/**
	 * Records the editable current revision as a snapshot commit. Returns false for a read-only
	 * revision, a failed export, a clean working tree or a failed commit; from master it first
	 * creates a branch with the first free snapshot name.
	 */
	public final synchronized boolean saveSnapshot() {
		Revision version = project.getVersioning().getRevision();
		if (version.isReadOnly()) {
			return false;
		}
		if (!saveProject()) {
			tool.getHud().showError(WorldEditorTxt.failToCommit);
			return false;
		}
		writeGitIgnore();
		// Unlike saveCommit, a clean tree ends here, so no empty snapshot commit is made and
		// settings are not exported.
		boolean changed = isClean();
		if (changed) {
			return false;
		}
		saveProjectSettings();
		project.getVersioning().storeSnapshot();

		String commit = project.getVersioning().getRevision().toName();
		Date date = project.getVersioning().getRevision().getDateId().toDate();
		boolean result;
		try {
			if (git.isOnMaster()) {// Then we should create a new branch
				git.branchCreate(tree.getAvailableSnapshot(), null, true, false);
				// Do not delete master
			}
			git.stageAll();
			RevCommit commitRev = git.commit(commit, changed, date);
			// A null commit counts as failure.
			result = commitRev != null;
		} catch (GitException e) {
			handleGitException(e);
			result = false;
		}
		tree.discard(true, true, true, false);
		project.getNotifier().notifyProjectStateChanged(Notifier.ProjectState.HistoryGraph);
		return result;
	}

	/**
	 * Stages and commits all changes of the current revision with the given committer identity and date.
	 * 
	 * @param committer
	 *            The committer ID
	 * @param committerDate
	 *            The committer date
	 * @return false if there was nothing to commit or the commit failed, true otherwise
	 */
	public final synchronized boolean saveForce(PersonIdent committer, Date committerDate) {
		// Unlike the other saves it exports neither project nor settings, so it commits the files
		// already on disk, and it sends no notification. A snapshot revision goes to a snapshot
		// branch, branching off master when needed; any other revision goes to master, folding a
		// snapshot branch into it as saveCommit does.
		writeGitIgnore();
		boolean changed = isClean();
		if (changed) {
			return false;
		}
		Revision version = project.getVersioning().getRevision();
		String commit = version.toName();
		boolean result;
		try {
			if (version.isSnapshot()) {
				if (git.isOnMaster()) {// Then we should create a new branch
					git.branchCreate(tree.getAvailableSnapshot(), null, true, false);
					// Do not delete master
				}
				git.stageAll();
				git.commit(commit, changed, committer, committerDate);
			} else {
				String head = git.getHeadBranch();
				if (git.isMaster(head)) {
					git.stageAll();
					git.commit(commit, changed, committer, committerDate);
				} else {
					// Whether we are on a snapshot branch we should move HEAD to master
					git.stageAll();
					RevCommit commitRev = git.commit(commit, changed, committer, committerDate);
					// Recreate master to our current commit
					git.branchCreate("master", commitRev, true, true);
					// Discard no longer needed branch
					git.branchDelete(head, false);
				}
			}
			// Reached only when no git call threw.
			result = true;
		} catch (GitException e) {
			handleGitException(e);
			result = false;
		}
		tree.discard(true, true, true, false);
		return result;
	}

	/**
	 * Rewrites the current commit with the latest project state, passing true as commit's second
	 * argument. An editable snapshot revision is left alone, and so is a working tree that is
	 * clean after export.
	 */
	public final synchronized void saveAmend() {
		Revision version = project.getVersioning().getRevision();
		if (!version.isReadOnly() && version.isSnapshot()) {
			return;
		}
		if (!saveProject()) {
			tool.getHud().showError(WorldEditorTxt.failToCommit);
			return;
		}
		writeGitIgnore();
		if (isClean()) {
			return;
		}
		saveProjectSettings();

		// The revision is not advanced here, so name and date are those read at entry.
		String commit = version.toName();
		Date date = version.getDateId().toDate();
		try {
			git.stageAll();
			git.commit(commit, true, date);
		} catch (GitException e) {
			handleGitException(e);
		}
		tree.discard(true, true, true, false);
		project.getNotifier().notifyProjectStateChanged(Notifier.ProjectState.HistoryGraph);
	}

	/**
	 * Any Throwable from export is shown with the commit failure text and becomes false, so
	 * callers abort the save.
	 */
	private boolean saveProject() {
		try {
			worldEditorModule.getExporter().exportProject(project);
			return true;
		} catch (Throwable t) {
			tool.getHud().showError(WorldEditorTxt.failToCommit, t);
		}
		return false;
	}

	/**
	 * Settings export failures are only logged; the save continues without them.
	 */
	private void saveProjectSettings() {
		try {
			worldEditorModule.getExporter().exportProjectSettings(project);
		} catch (Throwable t) {
			Log.printStack(t);
		}
	}

	private void writeGitIgnore() {
		File gitIgnore = new File(project.getDir(), GIT_IGNORE_FILE);
		// Rewrites when the flag is unset, as on the first call or after a failed write, or when
		// the file was removed from disk.
		if (gitignoreWritten && gitIgnore.exists()) {
			return;
		}
		// FileWriter truncates the file, so manual edits are replaced by this fixed list.
		try (BufferedWriter writer = new BufferedWriter(new FileWriter(gitIgnore))) {
			writer.write("# This file is auto generated by Bonzai Engine Editor");
			writer.newLine();
			// Root-anchored entries keep build output, the old repository folder, temporary files
			// and per-user files out of commits.
			writer.write("/assets-build/");
			writer.newLine();
			writer.write("/" + OLD_REPOSITORY_FOLDER + "/");
			writer.newLine();
			writer.write("/tmp/");
			writer.newLine();
			writer.write("/user.json");
			writer.newLine();
			writer.write("/user.xml");
			writer.newLine();
			
			// OS specific junk
			writer.write(".DS_Store");
			writer.newLine();
			writer.write("._*");
			writer.newLine();
			writer.write(".Trashes");
			writer.newLine();
			writer.write(".Spotlight-V100");
			writer.newLine();
			writer.write("ehthumbs.db");
			writer.newLine();
			writer.write("thumbs.db");
			writer.newLine();

			gitignoreWritten = true;
		} catch (Throwable t) {
			tool.getHud().showError(t);
			gitignoreWritten = false;
		}
	}

	/**
	 * Steps one version back in the tree; a null result makes restore do nothing.
	 */
	public final synchronized Version restorePrevious() {
		Version version = getProjectPreviousVersion();
		return restore(version);
	}

	/**
	 * Steps to the newest child of the current version; a null result makes restore do nothing.
	 */
	public final synchronized Version restoreNext() {
		Version version = getProjectNextVersion();
		return restore(version);
	}

	/**
	 * Runs inside a wait dialog: saves a snapshot of current work first, since checkout drops
	 * uncommitted changes, then checks out the version and reloads the project from it. The lambda
	 * yields null when checkout fails.
	 */
	public final synchronized Version restore(final Version version) {
		if (version == null) {
			return null;
		}
		return EditorWaitDialog.forRepository(tool, version, () -> {
			project.getSaving().saveSnapshot();
			if (checkout(version) == null) {
				tool.getHud().showError(WorldEditorTxt.repoVersionNotFound.get(version.toString()));
				return null;
			}
			// checkout has already set the revision from the checked-out commit before these
			// reload steps run.
			project.getVersioning().beforeCheckoutOrClose();
			project.getVersioning().restoreOnCheckout();
			return version;
		});
	}

	/**
	 * Moves HEAD to the version's commit: the first branch listed at that commit is checked out,
	 * otherwise a new snapshot branch with a free name is created there. Returns the commit, or
	 * null after a git failure.
	 */
	public final synchronized RevCommit checkout(Version version) {
		try {
			boolean changed = false;
			// Uncommitted changes are dropped before switching; restore saves a snapshot first so
			// that work is kept.
			if (!git.isClean()) {
				git.discardChanges();
			}
			// HEAD is read before switching so the previous branch can be cleaned up below.
			final String head = tree.getHeadBranch();
			final RevCommit commitRev = version.getRevCommit();
			Array<String> branches = git.branchListAt(commitRev);
			if (!branches.isEmpty()) {
				git.checkout(branches.get(0));
			} else {
				git.branchCreate(tree.getAvailableSnapshot(), commitRev, true, false);
				changed = true;
			}
			// The previous snapshot branch is removed only when it points at another commit and
			// that commit has children; a snapshot branch on a leaf commit is kept, since it may
			// be the only reference to that commit.
			if (isSnapshot(head)) {
				Version headVersion = tree.getVersionAtBranch(head);
				if (!headVersion.getRevCommit().equals(commitRev) && !tree.isLeaf(headVersion)) {
					git.branchDelete(head, true);
					changed = true;
				}
			}
			// Commits are unchanged by a checkout; branches are marked stale only when one was
			// created or deleted.
			tree.discard(false, changed, true, false);
			project.getVersioning().setRevisionOnCheckout();
			return commitRev;
		} catch (GitException e) {
			handleGitException(e);
		}
		return null;
	}

	/**
	 * Resets the revision as after a checkout when an editable snapshot is dropped; a read-only
	 * revision is rejected with IllegalStateException.
	 */
	public final synchronized void snapshotDiscarded() {
		if (project.getVersioning().getRevision().isReadOnly()) {
			throw new IllegalStateException("Not a snapshot");
		}
		project.getVersioning().setRevisionOnCheckout();
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// Archive information
	////////////////////////////////////////////////////////////////////////////////////////////////

	/** @return the graph representing all commits inside repository */
	public final synchronized Tree<Version> getVersions() {
		try {
			return tree.getCommitTree();
		} catch (GitException e) {
			handleGitException(e);
		}
		return null;
	}

	/** @return previous version of current project version in repository */
	public final synchronized Version getProjectPreviousVersion() {
		try {
			Revision version = project.getVersioning().getRevision();
			Tree<Version> currentNode = tree.findNode(version);
			if (currentNode != null) {
				// The parent node's version, or null at the root.
				return tree.getParent(currentNode);
			} else if (version.isSnapshot() && !version.isReadOnly()) {
				// The current snapshot is not in the versions tree, so HEAD is assumed to be its previous version
				return getVersionOnHead();
			}
		} catch (GitException e) {
			handleGitException(e);
		}
		return null;
	}

	/** @return the next version of current project version in repository */
	public final synchronized Version getProjectNextVersion() {
		try {
			Revision version = project.getVersioning().getRevision();
			Tree<Version> currentNode = tree.findNode(version);
			if (currentNode != null) {
				// Among several children the one with the newest date wins; a revision not found
				// in the tree has no next version.
				return tree.getNewestChild(currentNode);
			}
		} catch (GitException e) {
			handleGitException(e);
		}
		return null;
	}

	/** @return the version stored at current HEAD branch */
	public final synchronized Version getVersionOnHead() {
		try {
			return tree.getVersionAtBranch(tree.getHeadBranch());
		} catch (GitException e) {
			handleGitException(e);
		}
		return null;
	}

	/** @return the version stored at current master branch */
	public final synchronized Version getVersionOnMaster() {
		try {
			// A missing master is only reported as a message; callers still receive null.
			Version master = tree.getVersionAtBranch("master");
			if (master == null) {
				tool.getHud().show(WorldEditorTxt.missingMaster);
			}
			return master;
		} catch (GitException e) {
			handleGitException(e);
		}
		return null;
	}

	/**
	 * @return the latest snapshot with the specified revision {@code as_parent} that is ahead in time (i.e. was the
	 *         last 'saved' 'snapshot' associated to the specified revision)
	 */
	public final synchronized Version getVersionOnLastSnapshot(Version as_parent) {
		Version result = null;
		try {
			// Linear scan over all snapshot branch tips, keeping the newest by date id among those
			// for which isAParent holds.
			for (Version snapshot : tree.getVersionsOnSnapshots().values()) {
				if (tree.isAParent(as_parent, snapshot)) {
					if (result == null || snapshot.getDateId().compareTo(result.getDateId()) > 0) {
						result = snapshot;
					}
				}
			}
		} catch (GitException e) {
			handleGitException(e);
		}
		return result;
	}

	public final Collection<VersionTag> getTags() {
		try {
			// A git failure yields null rather than an empty collection.
			return tree.getTags();
		} catch (GitException e) {
			handleGitException(e);
			return null;
		}
	}

	public final String getTagAtVersion(Version version) {
		try {
			// With several tags on one commit, the name returned depends on map iteration order.
			return tree.getTagAtVersion(version);
		} catch (GitException e) {
			handleGitException(e);
			return null;
		}
	}

	public final String getTagMessage(String tagName) {
		try {
			RevTag tag = git.tagRev(tagName);
			// Null when the lookup finds no tag under that name.
			return tag != null ? tag.getFullMessage() : null;
		} catch (GitException e) {
			handleGitException(e);
			return null;
		}
	}

	public final VersionTag getTagVersion(String tagName) {
		try {
			return tree.getVersionAtTag(tagName);
		} catch (GitException e) {
			handleGitException(e);
			return null;
		}
	}

	public final PersonIdent getTagId(String tagName) {
		try {
			RevTag tag = git.tagRev(tagName);
			return tag != null ? tag.getTaggerIdent() : null;
		} catch (GitException e) {
			handleGitException(e);
			return null;
		}
	}

	public final void tagDelete(String tagName) {
		try {
			git.tagDelete(tagName);
		} catch (GitException e) {
			handleGitException(e);
		}
	}

	/**
	 * Creates or edit an established tag at a specified version
	 * 
	 * @param version
	 *            The version
	 * @param tagName
	 *            The tag name
	 * @param tagMessage
	 *            The tag commit message
	 */
	public final void tagCreateOrEdit(Version version, String tagName, String tagMessage) {
		tagCreateOrEdit(version, tagName, tagMessage, null);
	}

	/**
	 * @see #tagCreateOrEdit(Version, String, String)
	 */
	public final void tagCreateOrEdit(Version version, String tagName, String tagMessage, PersonIdent aliasId) {
		try {
			// The name is sanitized first, so the stored tag may differ from the one passed;
			// afterwards only the tag cache is marked stale.
			tagName = fixTagName(tagName);
			git.tagEdit(version.getRevCommit(), tagName, tagMessage, aliasId);
			tree.discard(false, false, false, true);
			project.getNotifier().notifyProjectStateChanged(Notifier.ProjectState.HistoryTags);
		} catch (GitException e) {
			handleGitException(e);
		}
	}

	/**
	 * Replaces characters git does not allow in ref names (space, ~, ^, :, ?, *, [ and control
	 * whitespace) with underscores, then turns a trailing slash or dot into one. Example: "v1.0
	 * beta." becomes "v1.0_beta." and then "v1.0_beta_". Only the last character is changed, so
	 * "a//" becomes "a/_".
	 */
	public static String fixTagName(String tagName)
	{
		char[] escapeChars = new char[] { ' ', '~', '^', ':', '?', '*', '[', '\n', '\r', '\f', '\b', '\t', };
		for (int i = 0; i < escapeChars.length; i++) {
			tagName = tagName.replace(escapeChars[i], '_');
		}
		char[] badEnds = new char[] { '/', '.' };
		for (int i = 0; i < badEnds.length; i++) {
			if (tagName.endsWith("" + badEnds[i])) {
				tagName = tagName.substring(0, tagName.length() - 1) + "_";
			}
		}
		return tagName;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// Deletion
	////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * This applies only to 'committed' versions (thus not to snapshots): this deletes all git 'snapshot' branches and
	 * keeps only the tags and HEAD on master.
	 * 
	 * @return true if history was deleted, false otherwise
	 */
	public final synchronized boolean deleteHistory() {
		Revision revision = project.getVersioning().getRevision();
		// Only a committed, read-only revision qualifies; anything else returns false with nothing
		// deleted.
		if (!revision.isReadOnly() || !revision.isCommit()) {
			return false;
		}
		try
		{
			deleteSnapshotBranches();
			// All four cache parts are marked stale afterwards, since commits, branches, HEAD and
			// tags may all have changed.
			git.keepTagsAndHeadOnBranch("master");
			tree.discard(true, true, true, true);
		} catch (GitException e)
		{
			handleGitException(e);
		}
		project.getNotifier().notifyProjectStateChanged(Notifier.ProjectState.HistoryGraph);
		project.getNotifier().notifyProjectStateChanged(Notifier.ProjectState.HistoryTags);
		project.getNotifier().notifyProjectStateChanged(Notifier.ProjectState.HistoryCurrentVersion);
		// Once the revision check passed, true is returned even if a git call failed.
		return true;
	}

	/**
	 * Delete all 'snapshots' except HEAD location
	 */
	public final synchronized void deleteSnapshots() {
		// Same clean-up as the optional step in saveCommit, without any revision check.
		deleteSnapshotBranches();
		tree.discard(true, true, true, false);
		project.getNotifier().notifyProjectStateChanged(Notifier.ProjectState.HistoryGraph);
	}

	/**
	 * saveCommit calls this when the tree was already clean before committing.
	 */
	private void emptyCommit() {
		tool.getHud().showError(WorldEditorTxt.warningEmptyCommit);
	}

	/**
	 * Every caught GitException ends up here and is shown on the HUD.
	 */
	private void handleGitException(GitException e) {
		tool.getHud().showError(e);
	}

}
