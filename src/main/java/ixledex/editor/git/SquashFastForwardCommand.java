/*
 * Builds new commits on top of the current HEAD, one per included source commit, each carrying
 * that source's whole file tree, message and author time, so changes from commits not included are
 * folded into the next included one. call walks the entries in include order, reading HEAD afresh
 * each time because every commit through the owning GitRepo advances it, then re-points each
 * recorded tag name at its new commit with the original tag message and tagger. The command is
 * single-use, and every include must come before call.
 */
package ixledex.editor.git;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.jgit.api.GitCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.JGitInternalException;
import org.eclipse.jgit.api.errors.NoHeadException;
import org.eclipse.jgit.dircache.DirCacheCheckout;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevTag;
import org.eclipse.jgit.revwalk.RevWalk;

/** Replays the included commits one by one on top of HEAD, committing each with its original message, author and date,
 * and re-creates their tags on the new commits. */
class SquashFastForwardCommand extends GitCommand<RevCommit>
{
    private final List<SquashEntry> commits = new LinkedList();
    /**
     * Staging, committing and tag editing go through this wrapper, so its clean-status check and
     * identity fallback apply here too.
     */
    private final GitRepo gitRepo;

    public SquashFastForwardCommand(GitRepo gitRepo, Repository repo)
    {
        super(repo);
        this.gitRepo = gitRepo;
    }

    @Override
    public RevCommit call() throws GitAPIException
    {
        checkCallable();
        // Marks the command as spent, so a later include or call fails in checkCallable.
        setCallable(false);
        try (final RevWalk rw = new RevWalk(repo))
        {
            RevCommit commit = null;
            // Tag does not override equals or hashCode, so entries are keyed by identity and two
            // tags never overwrite each other.
            Map<Tag, RevCommit> tagged = new HashMap();
            for (SquashEntry e : commits)
            {
                // Looked up on every pass because the previous iteration's commit has moved HEAD.
                Ref head = repo.findRef("HEAD");
                if (head == null)
                {
                    throw new NoHeadException("no head");
                }
                ObjectId headId = head.getObjectId();
                if (headId == null)
                {
                    throw new JGitInternalException("head object id null");
                }
                RevCommit headCommit = rw.lookupCommit(headId);
                RevCommit srcCommit = e.revCommit;

                PersonIdent author = srcCommit.getAuthorIdent();
                if (author == null)
                {
                    author = srcCommit.getCommitterIdent();
                }

                // handle already merged situation
                if (rw.isMergedInto(srcCommit, headCommit))
                {
                    // A source commit already reachable from HEAD cannot be replayed, so the whole
                    // call stops instead of skipping it.
                    throw new JGitInternalException("up to date");
                }

                // replace the working tree content of the head commit with the tree of the source commit
                DirCacheCheckout dco = new DirCacheCheckout(repo, headCommit.getTree(), repo.lockDirCache(), srcCommit.getTree());
                // The checkout throws on a conflict instead of overwriting files, and the working
                // tree then matches the source commit's tree.
                dco.setFailOnConflict(true);
                dco.checkout();
                String msg = srcCommit.getFullMessage();
                gitRepo.stageAll();
                // The source author and its own timestamp become the new committer and date, so
                // rewritten commits keep their original times.
                commit = gitRepo.commit(msg, false, author, author.getWhen());
                if (e.tag != null)
                {
                    tagged.put(e.tag, commit);
                }
            }
            // move the tags to the new commits
            for (Map.Entry<Tag, RevCommit> entry : tagged.entrySet())
            {
                Tag tag = entry.getKey();
                RevCommit src = entry.getValue();
                String msg = tag.rev.getFullMessage();
                PersonIdent tagger = tag.rev.getTaggerIdent();
                // tagEdit forces the update, so an existing tag of this name moves from the old
                // commit to the new one.
                gitRepo.tagEdit(src, tag.tag, msg, tagger);
            }
            return commit;
        }
        catch (GitException e)
        {
            // Checked wrapper errors are rethrown as an unchecked JGit exception with the original
            // as cause.
            throw new JGitInternalException(e.getMessage(), e);
        }
        catch (IOException e)
        {
            throw new JGitInternalException("exceptionCaughtDuringExecutionOfMergeCommand", e);
        }
    }

    public SquashFastForwardCommand include(RevCommit commit)
    {
        checkCallable();
        commits.add(new SquashEntry(commit, null));
        return this;
    }

    public SquashFastForwardCommand include(RevCommit commit, String tag, RevTag rev)
    {
        checkCallable();
        commits.add(new SquashEntry(commit, new Tag(rev, tag)));
        return this;
    }

    /** Tuple data type, a commit to squash with its optional tag. */
    static class SquashEntry
    {
        final RevCommit revCommit;
        /**
         * Null for an untagged commit, which call then leaves out of the tag move.
         */
        final Tag tag;

        SquashEntry(RevCommit revCommit, Tag tag)
        {
            this.revCommit = revCommit;
            this.tag = tag;
        }
    }

    /** Tuple data type, to memorize tags that needs to be handled while squashing. */
    static class Tag
    {
        final String tag;
        final RevTag rev;

        Tag(RevTag rev, String tag)
        {
            this.tag = tag;
            this.rev = rev;
        }
    }
}
