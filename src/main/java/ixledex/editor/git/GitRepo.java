package ixledex.editor.git;

import ixledex.tool.io.FileUtils;

import com.ixledex.io.log.Log;
import com.ixledex.util.Array;
import com.ixledex.util.Tree;
import com.ixledex.util.Trees;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.Function;

import org.eclipse.jgit.api.AddCommand;
import org.eclipse.jgit.api.CheckoutCommand;
import org.eclipse.jgit.api.CommitCommand;
import org.eclipse.jgit.api.CreateBranchCommand;
import org.eclipse.jgit.api.DeleteBranchCommand;
import org.eclipse.jgit.api.DeleteTagCommand;
import org.eclipse.jgit.api.GarbageCollectCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.InitCommand;
import org.eclipse.jgit.api.ListBranchCommand;
import org.eclipse.jgit.api.LogCommand;
import org.eclipse.jgit.api.MergeCommand;
import org.eclipse.jgit.api.ResetCommand;
import org.eclipse.jgit.api.RmCommand;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.api.TagCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.errors.RepositoryNotFoundException;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.ProgressMonitor;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevTag;
import org.eclipse.jgit.revwalk.RevWalk;

/** Wrapper class, to interact with JGit. Reduces the API to add, commit, branch/tag-create/delete/list/checkout, status and access to user/date. */
public final class GitRepo
{
    private static final String BRANCH_SQUASHED = "squashed";
    private static final String BRANCH_SQUASHING = "squashing";
    private static final String DEFAULT_INITIAL_COMMIT = "Initial commit";
    private static final String HEAD = "HEAD";
    public static final String MASTER = "master";
    private static final String REF_BRANCH = "refs/heads/";
    private static final String REF_REMOTE = "refs/remotes/";
    private static final String REF_TAG = "refs/tags/";
    private Git git;
    private PersonIdent id;
    private boolean initialized;
    private Repository repo;
    private final File dir;

	/**
	 * @return a GitInit that creates a README.txt placeholder with an initial commit.
	 */
	public static IGitInit defaultGitInit() {

		return new IGitInit() {
            @Override
			public String onGitInit(File dir) throws IOException {
                Files.createFile(new File(dir, "README.txt").toPath());
                return DEFAULT_INITIAL_COMMIT;
            }

            @Override
			public boolean initialCommit() {
                return true;
            }
        };
    }

    public GitRepo(File dir)
    {
        this.dir = dir;
        // Starts in the closed state; no repository is touched until open is called.
        close();
    }

    public final void close()
    {
        git = null;
        try
        {
            repo.close();
        }
        catch (Throwable ignored)
        {
        }
        repo = null;
        id = null;
        initialized = false;
    }

    /** @param context Implemented in order to initialize a new git repository. */
    public final void open(IGitInit context) throws GitException
    {
        // Calling open again while already open does nothing and ignores the given context.
        if (this.git != null)
        {
            return;
        }
        try
        {
            Git git;
            boolean createdNew = false;
            // An existing repository in dir is reused; only when none is found is a new non-bare
            // one initialized there.
            try
            {
                git = Git.open(dir);
            }
            catch (RepositoryNotFoundException e)
            {
                InitCommand command = Git.init();
                command.setDirectory(dir);
                command.setBare(false);
                // The history lives on master, whatever first branch the git configuration names.
                command.setInitialBranch(MASTER);
                git = command.call();
                createdNew = true;
            }
            // The fields must be set before the initial commit, because stageAll and commit work
            // through git and repo.
            this.git = git;
            this.repo = git.getRepository();
            // Only a freshly created repository receives the initial commit, and only if the
            // context asks for it; an existing repository never calls onGitInit.
            if (createdNew && context.initialCommit())
            {
                final String message = context.onGitInit(dir);
                stageAll();
                // commit(msg, false) needs an identity set with setUser before open, otherwise it
                // throws and the repository stays half open: git is set but initialized stays
                // false.
                commit(message, false);
            }
            // Reached only when init and the optional initial commit succeed, so
            // isOpenedAndInitialized stays false after a failure.
            this.initialized = true;
        }
        catch (Exception e)
        {
            throw newGitException(e);
        }
    }

    public final boolean isOpenedAndInitialized()
    {
        return git != null && initialized;
    }

    public final File getDir()
    {
        return dir;
    }

    /** Sets the name and email used for commits and tags when no other identity is given. */
    public final void setUser(String name, String email)
    {
        id = new PersonIdent(name, email);
    }

    /** Implemented using git.status. */
    Status status() throws GitException
    {
        try
        {
            return git.status().call();
        }
        catch (Throwable t)
        {
            throw newGitException(t);
        }
    }

    /** false if untracked, modified or missing files/folders exist compared with the git repo. */
    public final boolean isClean() throws GitException
    {
        return status().isClean();
    }

    /** Implemented using git.add, rm and status. */
    public final void stageAll() throws GitException
    {
        try
        {
            Status status = status();
            // A clean status means there are no untracked, modified or missing paths, so there is
            // nothing to add or remove.
            if (status.isClean())
            {
                return;
            }
            Set<String> untracked = status.getUntracked();
            Set<String> modified = status.getModified();
            // Untracked and modified paths are staged in one add call, with each path used as an
            // exact pattern.
            if (!untracked.isEmpty() || !modified.isEmpty())
            {
                AddCommand add = git.add();
                for (String str : untracked)
                {
                    add.addFilepattern(str);
                }
                for (String str : modified)
                {
                    add.addFilepattern(str);
                }
                add.call();
            }
            // Files deleted in the working tree show up as missing and are removed from the index
            // with rm, so that the deletion itself is committed.
            Set<String> missing = status.getMissing();
            if (!missing.isEmpty())
            {
                RmCommand rm = git.rm();
                for (String str : missing)
                {
                    rm.addFilepattern(str);
                }
                rm.call();
            }
        }
        catch (Throwable e)
        {
            throw newGitException(e);
        }
    }

    /** Implemented using git.commit and uses the users name, email and the current time. If amend is false and nothing has changed, no commit happens. */
    RevCommit commit(String msg, boolean amend) throws GitException
    {
        return commit(msg, amend, new Date());
    }

    /** Implemented using git.commit and uses the users name and email. If amend is false and nothing has changed, no commit happens. */
    public final RevCommit commit(String msg, boolean amend, Date date) throws GitException
    {
        return commit(msg, amend, id, date);
    }

    /** Implemented using git.commit. If amend is false and nothing has changed, no commit happens and null is returned. If amend is true, the commit is done anyway. */
    public final RevCommit commit(String msg, boolean amend, PersonIdent user, Date date) throws GitException
    {
        try
        {
            // Only a plain commit is skipped on a clean tree; an amend always runs, so its message
            // or identity can be replaced without any changes.
            if (!amend && status().isClean())
            {
                return null;
            }
            // An explicit identity overrides the one from setUser; with neither of them set, the
            // commit is refused.
            if (user == null)
            {
                user = id;
            }
            if (user == null)
            {
                throw new IllegalArgumentException();
            }
            // Keeps the name and email but replaces the timestamp with the given date; the
            // resulting identity is set only as committer.
            user = new PersonIdent(user, date);
            CommitCommand commit = git.commit();
            commit.setAmend(amend);
            commit.setCommitter(user);
            commit.setMessage(msg);
            return commit.call();
        }
        catch (Throwable e)
        {
            throw newGitException(e);
        }
    }

    /** Create a new tag in the repository. The tagger is the user set before.
     * The message can be any string.
     * The rev is any valid commit of this repository, it does not need to be the head commit.
     * An exception is thrown if tag already exists. */
    public final boolean tagCreate(RevCommit rev, String tag, String msg) throws GitException
    {
        return tagCreate(rev, tag, msg, id);
    }

    private boolean tagCreate(RevCommit rev, String tag, String msg, PersonIdent personIdent) throws GitException
    {
        return tag(rev, tag, msg, false, personIdent);
    }

    /** Edit or create a new tag in the repository. The tagger is the user set before.
     * The message can be any string.
     * The rev is any valid commit of this repository, it does not need to be the head commit.
     * If the tag already exists, the tag reference to the rev commit is changed instead of creating a new tag.
     *
     * @see #tagCreate(RevCommit, String, String) */
    public final boolean tagEdit(RevCommit rev, String tag, String msg) throws GitException
    {
        return tagEdit(rev, tag, msg, id);
    }

    /** Edit or create a new tag in the repository. The tagger is the given
     * identity, or the user set before if it is null.
     * The message can be any string.
     * The rev is any valid commit of this repository, it does not
     * need to be the head commit.
     * If the tag already exists, the tag is changed to the given commit
     * instead.
     * @see #tagCreate(RevCommit, String, String)
     */
    public final boolean tagEdit(RevCommit rev, String tag, String msg, PersonIdent personIdent) throws GitException
    {
        return tag(rev, tag, msg, true, personIdent);
    }

    private boolean tag(RevCommit rev, String tag, String msg, boolean force, PersonIdent personIdent) throws GitException
    {
        try
        {
            // Same identity fallback as in commit: the given tagger, else the one from setUser,
            // else an exception.
            if (personIdent==null)
            {
                personIdent=id;
            }
            if (personIdent==null)
            {
                throw new IllegalArgumentException();
            }
            TagCommand tagCommand = git.tag();
            tagCommand.setName(tag);
            tagCommand.setMessage(msg);
            tagCommand.setTagger(personIdent);
            tagCommand.setObjectId(rev);
            // Without force, an existing tag name makes the call fail; with force the tag is moved
            // to rev.
            tagCommand.setForceUpdate(force);
            tagCommand.call();
            return true;
        }
        catch (Throwable e)
        {
            throw newGitException(e);
        }
    }

    /** Deletes an existing tag. */
    public final boolean tagDelete(String tag) throws GitException
    {
        try
        {
            DeleteTagCommand deleteTag = git.tagDelete();
            deleteTag.setTags(tag);
            deleteTag.call();
            return true;
        }
        catch (Throwable e)
        {
            throw newGitException(e);
        }
    }

    /** @return a list of all tags in the repository, does not include branches or remotes. */
    public final Array<String> tagList() throws GitException
    {
        try
        {
            List<Ref> list = git.tagList().call();
            Array<String> tags = new Array<>();
            for (Ref str : list)
            {
                String name = str.getName();
                if (name.startsWith(REF_TAG))
                {
                    // Strips the "refs/tags/" prefix, which has 10 characters, so "refs/tags/v1"
                    // becomes "v1".
                    name = name.substring(10);
                }
                tags.add(name);
            }
            return tags;
        }
        catch (Throwable e)
        {
            throw newGitException(e);
        }
    }

    /** @return the revision object from the tag name if any otherwise returns null. */
    public final RevTag tagRev(String tag) throws GitException
    {
        try
        {
            Ref ref = getTagRef(tag);
            if (ref == null)
            {
                return null;
            }
            final RevWalk revWalk = new RevWalk(repo);
            // Only annotated tags can be parsed as a RevTag; tagRev is meant for tags created by
            // tag(), which always sets a message.
            return revWalk.parseTag(ref.getObjectId());
        }
        catch (Throwable e)
        {
            throw newGitException(e);
        }
    }

    /** Implemented with git.branchCreate. It is checked out, if desired. Creates the branch at the given commit, or at HEAD if it is null. */
    public final boolean branchCreate(String name, RevCommit startPoint, boolean checkout, boolean force) throws GitException
    {
        try
        {
            CreateBranchCommand command = git.branchCreate();
            command.setName(name);
            if (startPoint != null)
            {
                command.setStartPoint(startPoint);
            }
            command.setForce(force);
            command.call();
            if (checkout)
            {
                checkout(name);
            }
        }
        catch (Throwable e)
        {
            throw newGitException(e);
        }
        return true;
    }

    /** Deletes the branch if existing. If force is true and the branch is not merged any data in the branch may be lost. */
    public final boolean branchDelete(String name, boolean force) throws GitException
    {
        try
        {
            DeleteBranchCommand command = git.branchDelete();
            command.setBranchNames(name);
            // Without force, JGit refuses to delete a branch that is not merged.
            if (force)
            {
                command.setForce(force);
            }
            List<String> str = command.call();
            // True only if JGit reports that this branch was deleted; it reports full ref names.
            return str.contains(REF_BRANCH + name);
        }
        catch (Throwable e)
        {
            throw newGitException(e);
        }
    }

    /** Queries git.branchList, but filters the remote branches. */
    public final Array<String> branchList() throws GitException
    {
        try
        {
            ListBranchCommand command = git.branchList();
            // ALL also returns remote-tracking refs; these are skipped below so the result has
            // only local branch names.
            command.setListMode(ListBranchCommand.ListMode.ALL);
            List<Ref> list = command.call();
            Array<String> branches = new Array<>();
            for (Ref str : list)
            {
                String name = str.getName();
                if (name.startsWith(REF_REMOTE))
                {
                    continue;
                }
                if (name.startsWith(REF_BRANCH))
                {
                    // Strips the "refs/heads/" prefix, which has 11 characters, so
                    // "refs/heads/master" becomes "master".
                    name = name.substring(11);
                }
                branches.add(name);
            }
            return branches;
        }
        catch (Throwable e)
        {
            throw newGitException(e);
        }
    }

    /** Finds all branches that are using a given commit. */
    public final Array<String> branchListAt(RevCommit match) throws GitException
    {
        try
        {
            ListBranchCommand command = git.branchList();
            command.setListMode(ListBranchCommand.ListMode.ALL);
            List<Ref> list = command.call();
            Array<String> branches = new Array<>();
            for (Ref ref : list)
            {
                RevCommit commit = getCommit(ref);
                if (commit.equals(match))
                {
                    String name = ref.getName();
                    if (name.startsWith(REF_BRANCH))
                    {
                        name = name.substring(11);
                    }
                    branches.add(name);
                }
            }
            return branches;
        }
        catch (Throwable e)
        {
            throw newGitException(e);
        }
    }

    /** Implemented with git.reset and deletes all untracked files and folders. */
    public final void discardChanges() throws GitException
    {
        try
        {
            ResetCommand reset = git.reset();
            // The hard reset resets the index and tracked files to HEAD but keeps untracked files,
            // so they are deleted separately.
            reset.setRef(HEAD);
            reset.setMode(ResetCommand.ResetType.HARD);
            reset.call();
            Status status = status();
            // The status is read after the reset, so only files that are still untracked are
            // deleted.
            Set<String> removers = status.getUntracked();
            for (String name : removers)
            {
                FileUtils.delete(new File(dir, name));
            }
        }
        catch (Throwable e)
        {
            throw newGitException(e);
        }
    }

    /** Implemented with git.checkout and checks out the given branch. */
    public final void checkout(String branch) throws GitException
    {
        try
        {
            CheckoutCommand checkout = git.checkout();
            checkout.setName(branch);
            checkout.call();
        }
        catch (Throwable e)
        {
            throw newGitException(e);
        }
    }

    /** Implemented with git.checkout and git.merge. */
    @Deprecated
    public final void checkoutAndMerge(String intoBranch, String mergeIntoBranch) throws GitException
    {
        try
        {
            checkout(intoBranch);
            MergeCommand merge = git.merge();
            merge.include(getBranchRef(mergeIntoBranch));
            merge.call();
        }
        catch (Throwable e)
        {
            throw newGitException(e);
        }
    }

    /** Rewrites the history, keeping only tagged commits, commits where the history forks and the head commit; the commits between them are squashed.
     * The given branch must be checked out and clean, afterwards it points to the new head commit. */
    public final void keepTagsAndHeadOnBranch(String branch) throws GitException
    {
        // The branch must be checked out and clean, because the squash steps check out branches
        // and discard any working tree changes.
        if (!getHeadBranch().equals(branch) || !isClean())
        {
            throw newGitException(new IllegalStateException("Must be on master and clean"));
        }
        // The tree is built from all branches and tags; its root is the first commit without a
        // parent.
        Tree<RevCommit> tree = commitTree();
        if (tree.isEmpty())
        {
            return;
        }
        RevCommit head = getHeadCommit();
        Array<String> tags = tagList();
        int len = tags.size();
        // rev[i] holds the commit of tags[i], so both can be looked up with the same index.
        RevCommit[] rev = new RevCommit[len];
        for (int i = 0; i < len; i++)
        {
            rev[i] = getTagCommit(tags.get(i));
        }
        try
        {
            // Each node gets the new commit returned for its parent; checked exceptions are
            // wrapped because the visitor cannot throw them, and newGitException unwraps them
            // again.
            Trees.visit(tree, tree.get(), (from, to) -> {
                try
                {
                    return keepTagsAndHeadOnBranch(from, to, head, tags, rev);
                }
                catch (GitException | GitAPIException e1)
                {
                    throw new RuntimeException(e1);
                }
            });
            // BRANCH_SQUASHED marks the rewritten head; the branch is then recreated there with
            // force, checked out, and so replaced by the new history.
            checkout(BRANCH_SQUASHED);
            branchCreate(branch, null, true, true);
        }
        catch (Throwable t)
        {
            throw newGitException(t);
        }
        finally
        {
            // Runs on success and on failure: restores a clean tree, returns to the branch and
            // removes both helper branches.
            if (!isClean())
            {
                discardChanges();
            }
            checkout(branch);
            branchDelete(BRANCH_SQUASHED, true);
            branchDelete(BRANCH_SQUASHING, true);
        }
    }

    private RevCommit keepTagsAndHeadOnBranch(Tree<RevCommit> from, RevCommit fromNew, RevCommit head, Array<String> tags, RevCommit[] rev) throws GitException, GitAPIException
    {
        // fromNew is the rewritten commit that stands for the nearest kept ancestor, or null at
        // the root.
        RevCommit to = from.get();
        boolean isHead = to.equals(head);
        String tag = null;
        int i = 0;
        // Only the first tag found is kept for a commit; any other tags on the same commit are not
        // recreated.
        for (int len = rev.length; i < len; i++)
        {
            if (to.equals(rev[i]))
            {
                tag = tags.get(i);
                break;
            }
        }
        // A commit is kept if it is tagged, forks or ends a line (child count not equal to 1), or
        // is the head; other commits are folded into the next kept commit.
        boolean squash = tag != null || from.getNumChilds() != 1 || isHead;
        if (squash)
        {
            // When fromNew is null, the branch is created at HEAD.
            branchCreate(BRANCH_SQUASHING, fromNew, true, true);
            // Any leftover working tree changes are dropped before the replay, because the
            // checkout fails on conflicts.
            if (!isClean())
            {
                discardChanges();
            }
            SquashFastForwardCommand squashCommand = new SquashFastForwardCommand(this, git.getRepository());
            if (tag != null)
            {
                RevTag revTag = tagRev(tag);
                squashCommand.include(to, tag, revTag);
            }
            else
            {
                squashCommand.include(to);
            }
            // The result carries the tree, message and author of this commit on top of fromNew, so
            // all skipped commits before it are squashed into it.
            fromNew = squashCommand.call();
        }
        if (isHead)
        {
            // Created without checkout, so the replay is not disturbed; the outer method checks it
            // out afterwards.
            branchCreate(BRANCH_SQUASHED, fromNew, false, true);
        }
        return fromNew;
    }

    /** @return the name of the branch that is currently checked out. */
    public final String getHeadBranch() throws GitException
    {
        try
        {
            return repo.getBranch();
        }
        catch (Throwable e)
        {
            throw newGitException(e);
        }
    }

    public final boolean isOnMaster() throws GitException
    {
        return isMaster(getHeadBranch());
    }

    public final boolean isMaster(String branch)
    {
        return MASTER.equals(branch);
    }

    private Ref getBranchRef(String branch) throws GitException
    {
        try
        {
            // exactRef returns null when the branch does not exist, and getCommit then returns
            // null too.
            return repo.exactRef(REF_BRANCH + branch);
        }
        catch (Throwable e)
        {
            throw newGitException(e);
        }
    }

    private Ref getTagRef(String tag) throws GitException
    {
        try
        {
            return repo.exactRef(REF_TAG + tag);
        }
        catch (Throwable e)
        {
            throw newGitException(e);
        }
    }

    /** @return the commit that belongs to HEAD. */
    RevCommit getHeadCommit() throws GitException
    {
        return getBranchCommit(getHeadBranch());
    }

    public final RevCommit getBranchCommit(String branch) throws GitException
    {
        return getCommit(getBranchRef(branch));
    }

    public final RevCommit getTagCommit(String tag) throws GitException
    {
        return getCommit(getTagRef(tag));
    }

    private RevCommit getCommit(Ref ref) throws GitException
    {
        if (ref == null)
        {
            return null;
        }
        try
        {
            // Each call opens a new walk and closes it once the commit is parsed.
            final RevWalk revWalk = new RevWalk(repo);
            RevCommit commit = revWalk.parseCommit(ref.getObjectId());
            revWalk.close();
            return commit;
        }
        catch (Throwable e)
        {
            throw newGitException(e);
        }
    }

    /** Implemented with git.log and returns a list of all commits added to the repository. If branch is null, all branches and tags are included. */
    public final Array<RevCommit> commitList(String branch) throws GitException
    {
        try
        {
            LogCommand command = git.log();
            if (branch != null)
            {
                command.add(getBranchCommit(branch));
            }
            else
            {
                // Every local branch and every tag is a starting point, so commits reachable only
                // from a tag are listed as well.
                for (String str : branchList())
                {
                    command.add(getBranchCommit(str));
                }
                for (String str : tagList())
                {
                    command.add(getTagCommit(str));
                }
            }
            Iterable<RevCommit> iterable = command.call();
            Array<RevCommit> list = new Array();
            list.addElements(iterable);
            return list;
        }
        catch (Throwable e)
        {
            throw newGitException(e);
        }
    }

    /** Builds a tree of the revision commits reachable from all branches and tags, using git.log. Each commit is a child of its first parent. */
    Tree<RevCommit> commitTree() throws GitException
    {
        return commitTree((from) -> from);
    }

    /** Works just like commitTree, but the tree is not filled with commits but with other data. */
    private <T> Tree<T> commitTree(Function<RevCommit, T> converter) throws GitException
    {
        Iterable<RevCommit> iter = commitList(null);
        return commitTree(converter, iter);
    }

    public final <T> Tree<T> commitTree(Function<RevCommit, T> converter, Iterable<RevCommit> iter)
    {
        HashMap<RevCommit, Tree<T>> map = new HashMap();
        Tree<T> root = null;
        for (RevCommit rev : iter)
        {
            // First pass: one node for each commit, so that parents can be found in the second
            // pass whatever the log order is.
            Tree<T> tree = new Tree(converter.apply(rev));
            map.put(rev, tree);
        }
        for (Map.Entry<RevCommit, Tree<T>> entry : map.entrySet())
        {
            RevCommit rev = entry.getKey();
            Tree<T> tree = entry.getValue();
            // Only the first parent links a commit into the tree, so merge commits hang under
            // their first parent only.
            if (rev.getParentCount() > 0)
            {
                RevCommit par = rev.getParent(0);
                Tree<T> parTree = map.get(par);
                // If the first parent is not among the listed commits, map.get returns null and
                // this line fails.
                parTree.addChild(tree);
            }
            else
            {
                // If there are several commits without a parent, the one seen last in the map
                // order becomes the root and the others are lost.
                root = tree;
            }
        }
        return root;
    }

    /** @return true if start is head or one of its ancestors. */
    public final boolean isParent(RevCommit start, RevCommit head) throws GitException
    {
        try
        {
            LogCommand command = git.log();
            command.add(head);
            // Integer.MAX_VALUE removes the limit on the number of commits, so all of head's
            // history is searched.
            command.setMaxCount(Integer.MAX_VALUE);
            Iterable<RevCommit> iterable = command.call();
            for (RevCommit rev : iterable)
            {
                if (rev.equals(start))
                {
                    return true;
                }
            }
            return false;
        }
        catch (Throwable e)
        {
            throw newGitException(e);
        }
    }

    /** A leaf is a commit where no child exist. */
    public final boolean isLeaf(RevCommit rev) throws GitException
    {
        try
        {
            Array<RevCommit> commits = commitList(null);
            for (RevCommit revision : commits)
            {
                // Only first-parent links count here, the same way commitTree builds its tree.
                if (revision.getParentCount() > 0 && rev.equals(revision.getParent(0)))
                {
                    return false;
                }
            }
            return true;
        }
        catch (Throwable e)
        {
            throw newGitException(e);
        }
    }

    /** Runs git garbage collection and logs the statistics before and after. */
    public final void gc() throws GitException
    {
        try
        {
            GarbageCollectCommand command = git.gc();
            command.setProgressMonitor(new ProgressMonitor()
            {
                @Override
                public void beginTask(String title, int totalWork)
                {
                    Log.printf("GC:%s(%d)\n", title, totalWork);
                }

                @Override
                public void update(int completed)
                {

                }

                @Override
                public void start(int totalTasks)
                {

                }

                @Override
                public boolean isCancelled()
                {
                    return false;
                }

                @Override
                public void endTask()
                {

                }

                @Override
                public void showDuration(boolean enabled)
                {

                }
            });
            // Called before and after the run, so the log shows the effect of the collection.
            gcStats(command);

            command.call();
            gcStats(command);
        }
        catch (Throwable e)
        {
            throw newGitException(e);
        }
    }

    private void gcStats(GarbageCollectCommand command)
    {
        try
        {
            Properties props = command.getStatistics();
            // The values are printed with %d, so a missing or non-integer statistic throws;
            // gcStats logs that error and does not fail the collection.
            Log.printf("GC:Stats(%d %d %d)\n", props.get("numberOfLooseObjects"),
                    props.get("numberOfPackedObjects"), props.get("numberOfPackFiles"));
        }
        catch (Throwable e)
        {
            Log.printStack(e);
        }
    }

    private GitException newGitException(Throwable t)
    {
        // Existing GitExceptions, also when wrapped once (for example in the RuntimeException from
        // the visitor), are passed on unchanged instead of being wrapped again.
        if (t instanceof GitException)
        {
            return (GitException) t;
        }
        if (t.getCause() instanceof GitException)
        {
            return (GitException) t.getCause();
        }
        return new GitException(t);
    }
}
