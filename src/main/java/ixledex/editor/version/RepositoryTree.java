/*
 * Lazily caches a git repository's commits, branches, HEAD and tags, each rebuilt from GitRepo
 * only when its dirty flag is set and a getter needs it. Repository calls discard after each git
 * change to mark parts stale, and getters then run the matching sync method. commitToVersion hands
 * out one Version per commit, so branch, tag and tree lookups share objects until the map is
 * cleared by a commit resync. getParent and getNewestChild require the tree to be current, so
 * their node must come from findNode, which syncs first.
 */
package ixledex.editor.version;

import ixledex.editor.git.GitException;
import ixledex.editor.git.GitRepo;

import com.ixledex.util.Tree;
import com.ixledex.util.Trees;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.jgit.revwalk.RevCommit;

final class RepositoryTree {

	private final GitRepo gitRepo;
	/**
	 * Filled on demand by branch, tag and HEAD lookups, and refilled from the full commit list
	 * when commits are synced.
	 */
	private final HashMap<RevCommit, Version> commitToVersion;
	private Tree<Version> commitTree;
	/**
	 * The constructor's discard call sets them all, so the first getter of each part loads it.
	 */
	private boolean dirtyHead, dirtyBranches, dirtyCommits, dirtyTags, dirtyTree;
	private String head;
	private Version master;
	/**
	 * Snapshot branch name to the version at its tip; branches other than master and snapshot
	 * branches are not kept.
	 */
	private final HashMap<String, Version> snapshots;
	private final HashMap<String, VersionTag> tags;

	public RepositoryTree(GitRepo gitRepo) {
		this.gitRepo = gitRepo;
		commitTree = new Tree<Version>(null);
		commitToVersion = new HashMap<>();
		master = null;
		snapshots = new HashMap<>();
		tags = new HashMap<>();
		discard(true, true, true, true);
	}

	/**
	 * branches also marks HEAD, since branch changes can move it; commits also marks the tree,
	 * which is built from the commit map.
	 */
	public final void discard(boolean commits, boolean branches, boolean head, boolean tags) {
		if (commits) {
			dirtyCommits = true;
			dirtyTree = true;
		}
		if (branches) {
			dirtyBranches = true;
		}
		if (branches || head) {
			dirtyHead = true;
		}
		if (tags) {
			dirtyTags = true;
		}
	}

	private void syncTree() throws GitException {
		if (dirtyTree) {
			syncCommits();
			// Commits are synced first so the tree is built over the full commit list.
			commitTree = gitRepo.commitTree(commitToVersion::get, commitToVersion.keySet());
			dirtyTree = false;
		}
	}

	/**
	 * Throws instead of syncing, for methods whose node argument must come from the current tree.
	 */
	private void assertTree() throws GitException {
		if (dirtyTree) {
			throw new GitException(new IllegalStateException());
		}
	}


	private void syncCommits() throws GitException {
		if (dirtyCommits) {
			// Clearing drops Versions created by earlier lookups, so versions held from before are
			// different objects afterwards.
			commitToVersion.clear();
			for (RevCommit commitRev : gitRepo.commitList(null)) {
				getOrCreateVersion(commitRev);
			}
			dirtyCommits = false;
		}
	}

	private Version getOrCreateVersion(RevCommit commitRev) {
		Version version = commitToVersion.get(commitRev);
		if (version == null) {
			version = Version.fromCommit(commitRev);
			commitToVersion.put(commitRev, version);
		}
		// A null from fromCommit becomes an exception here, so callers never receive null.
		if (version == null) {
			throw new IllegalStateException("Version not created for: " + commitRev);
		}
		return version;
	}

	private void syncBranches() throws GitException {
		if (dirtyBranches) {
			// Master is reset too, so a repository without master leaves it null.
			master = null;
			snapshots.clear();
			for (String branch : gitRepo.branchList()) {
				Version version = getOrCreateVersion(gitRepo.getBranchCommit(branch));
				if (version == null) {
					throw new IllegalStateException("Branch not found: " + branch);
				}
				if (branch.equals("master")) {
					master = version;
				} else if (Repository.isSnapshot(branch)) {
					snapshots.put(branch, version);
				}
			}
			dirtyBranches = false;
		}
	}

	private void syncHead() throws GitException {
		if (dirtyHead) {
			head = gitRepo.getHeadBranch();
			dirtyHead = false;
		}
	}

	private void syncTags() throws GitException {
		if (dirtyTags) {
			tags.clear();
			for (String tagName : gitRepo.tagList()) {
				Version version = getOrCreateVersion(gitRepo.getTagCommit(tagName));
				if (version == null) {
					throw new IllegalStateException("Tag not found: " + tagName);
				}
				tags.put(tagName, new VersionTag(tagName, version));
			}
			dirtyTags = false;
		}
	}

	public final String getHeadBranch() throws GitException {
		syncHead();
		return head;
	}

	public final Set<String> getSnapshotBranches() throws GitException {
		syncBranches();
		return snapshots.keySet();
	}

	public final Tree<Version> getCommitTree() throws GitException {
		syncTree();
		return commitTree;
	}

	public final Map<String, Version> getVersionsOnSnapshots() throws GitException {
		syncBranches();
		return snapshots;
	}

	public final Version getVersionAtBranch(String branchName) throws GitException {
		// While branches are stale, the branch commit is read straight from git instead of
		// resyncing every branch.
		if (dirtyBranches) {
			// A branch that does not exist has no commit; the lookup below then gives null.
			RevCommit commitRev = gitRepo.getBranchCommit(branchName);
			if (commitRev != null) {
				return getOrCreateVersion(commitRev);
			}
		}
		syncBranches();
		// Names that are neither master nor a snapshot branch give null.
		if (branchName.equals("master")) {
			return master;
		} else {
			return snapshots.get(branchName);
		}
	}

	public final String getAvailableSnapshot() throws GitException {
		syncBranches();
		// Returns the lowest free index: with snapshot-0 and snapshot-2 present the loop stops at
		// snapshot-1.
		int i = 0;
		while (true) {
			String snapshot = Repository.SNAPSHOT_ + (i++);
			if (!snapshots.containsKey(snapshot)) {
				return snapshot;
			}
		}
	}

	public final Collection<VersionTag> getTags() throws GitException {
		syncTags();
		return tags.values();
	}

	public final VersionTag getVersionAtTag(String tagName) throws GitException {
		syncTags();
		return tags.get(tagName);
	}

	public final String getTagAtVersion(Version version) throws GitException {
		syncTags();
		for (Map.Entry<String, VersionTag> tag : tags.entrySet()) {
			// Compares commits rather than Version objects, since versions can be recreated by a
			// resync.
			if (tag.getValue().version.getRevCommit().equals(version.getRevCommit())) {
				return tag.getKey();
			}
		}
		return null;
	}

	/**
	 * Finds the node whose version is identical to the given revision, using {@link Revision#isIdentical}.
	 * 
	 * @param revToFind
	 *            The revision to find inside the version tree
	 * @return the found node or null
	 * @throws GitException
	 */
	public final Tree<Version> findNode(Revision revToFind) throws GitException {
		syncTree();
		// Matching uses the revision's own identity test, not commit equality.
		return Trees.find(commitTree, (node) -> {
			return revToFind.isIdentical(node.get());
		});
	}

	/**
	 * Overload for Version arguments that matches by commit instead.
	 */
	private Tree<Version> findNode(Version version) throws GitException {
		syncTree();
		final RevCommit commit = version.getRevCommit();
		return Trees.find(commitTree, (node) -> {
			return commit.equals(node.get().getRevCommit());
		});
	}

	public final boolean isLeaf(Version version) throws GitException {
		// While the tree is stale, checks whether any commit's first parent is this commit,
		// avoiding a tree build; a commit seen only as a later parent still counts as a leaf.
		if (dirtyTree) {
			syncCommits();
			final RevCommit commit = version.getRevCommit();
			for (RevCommit child : commitToVersion.keySet()) {
				if (child.getParentCount() > 0 && commit.equals(child.getParent(0))) {
					return false;
				}
			}
			return true;
		} else {
			return !findNode(version).hasChilds();
		}
	}

	public final Version getParent(Tree<Version> node) throws GitException {
		// Fails rather than syncing, so node must come from findNode after the last discard.
		assertTree();
		Tree<Version> parent = commitTree.findParent(node);
		return parent != null ? parent.get() : null;
	}

	/** @return {@code true} if the tree distance from {@code child} to {@code other} is positive. */
	public final boolean isAParent(Version child, Version other) throws GitException {
		// Both versions are located by commit in the synced tree before measuring.
		return Trees.distance(findNode(child), findNode(other)) > 0;
	}

	/**
	 * @return the child of {@code tree} with the newest date id, or null if it has no child
	 */
	public final Version getNewestChild(Tree<Version> tree) throws GitException {
		assertTree();
		Version findNewestChild = null;
		for (Tree<Version> child : tree.getChilds()) {
			Version childVersion = child.get();
			// Only a strictly greater date replaces the pick, so among children with equal dates
			// the first listed is kept.
			if (findNewestChild == null || childVersion.getDateId().compareTo(findNewestChild.getDateId()) > 0) {
				findNewestChild = childVersion;
			}
		}
		return findNewestChild;
	}

}
