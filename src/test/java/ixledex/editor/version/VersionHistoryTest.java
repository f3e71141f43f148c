/*
 * Tests the editor's version model in three steps. The first covers how Revision ids and names
 * move through snapshots and commits and read back with fromName. The second covers how DateID
 * orders, prints and converts to a Date. The third covers how RepositoryTree rebuilds versions,
 * their history tree and their tags from real commits in a temporary git repository.
 * IsolatedGitConfig keeps the machine's git settings out of that repository. The store helper
 * commits one fresh file per call, so every commit has a change to stage.
 */
package ixledex.editor.version;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ixledex.editor.git.GitRepo;
import ixledex.editor.git.IsolatedGitConfig;

import com.ixledex.util.Tree;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VersionHistoryTest {

   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();
   @Rule
   public IsolatedGitConfig gitConfig = new IsolatedGitConfig();

   /**
    * Counts the files written by store, so each call writes a new name (f0, f1, ...) and stageAll
    * always finds something to commit.
    */
   private int files;

   /** Commits a change named by the revision, dated as the revision, as Repository does. */
   private RevCommit store(GitRepo git, Revision revision) throws Exception {
      Files.write(new File(git.getDir(), "f" + (files++)).toPath(), new byte[] {1});
      git.stageAll();
      // The commit message is the revision's name and its date is the revision's DateID; this is
      // what RepositoryTree parses back into a Version.
      return git.commit(revision.toName(), false, revision.getDateId().toDate());
   }

   @Test
   public void revisionNamesFollowSnapshotsAndCommits() {
      Revision first = new Revision();
      assertEquals("1.0", first.getRevisionId());
      assertTrue(first.isCommit());
      assertFalse(first.isReadOnly());
      try {
         // A revision that is a commit refuses to be marked as a snapshot.
         first.snapshot();
         fail("a commit stored as snapshot");
      } catch (IllegalStateException expected) {
      }

      // A snapshot adds a third number to its commit's id, counting from 1; snapshot() then makes
      // it read-only, and the next one from it counts on to 1.0.2.
      Revision snapshot = first.createNextSnapshot();
      assertEquals("1.0.1", snapshot.getRevisionId());
      assertTrue(snapshot.isSnapshot());
      snapshot.snapshot();
      assertTrue(snapshot.isReadOnly());
      Revision next = snapshot.createNextSnapshot();
      assertEquals("1.0.2", next.getRevisionId());
      assertFalse(next.isReadOnly());
      assertTrue(next.toName().matches("1\\.0\\.2 snapshot \\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d \\d{3}"));

      // Committing 1.0.2 drops the snapshot number and raises the second one, giving 1.1. The
      // object named first is left at 1.0, so createNextSnapshot returns a new Revision each time.
      next.commit();
      assertEquals("1.1", next.getRevisionId());
      assertTrue(next.isCommit() && next.isReadOnly());
      assertEquals("1.1.1", next.createNextSnapshot().getRevisionId());
      assertEquals("1.0", first.getRevisionId());

      // names read back; other texts are no revision
      Revision read = Revision.fromName(next.toName());
      assertEquals(next, read);
      assertEquals(snapshot, Revision.fromName(snapshot.toName()));
      assertNull(Revision.fromName("Initial commit"));
      // fromName accepts only matching forms: three numbers need the word "snapshot" and two
      // numbers must lack it, so both texts here give null.
      assertNull(Revision.fromName("1.2.3 2000/01/02 03:04:05 006"));
      assertNull(Revision.fromName("1.2 snapshot 2000/01/02 03:04:05 006"));
   }

   @Test
   public void dateIdsOrderAndConvert() {
      // The array holds year, month counted from 1, day, hour, minute, second and millisecond.
      // Here a lies only about four hours after b but on the next calendar day, so
      // a.isPreviousDay(b) holds while isSameDay does not.
      DateID a = new DateID(new int[] {2001, 2, 3, 4, 5, 6, 7});
      DateID b = new DateID(new int[] {2001, 2, 2, 23, 59, 59, 999});
      assertTrue(a.compareTo(b) > 0 && b.compareTo(a) < 0);
      assertEquals("2001/02/03 04:05:06 007", a.toString());
      assertTrue(a.isPreviousDay(b) && !b.isPreviousDay(a) && a.isSameMonth(b) && !a.isSameDay(b));
      Calendar c = Calendar.getInstance();
      c.setTime(a.toDate());
      assertEquals(2001, c.get(Calendar.YEAR));
      // Calendar counts months from 0, so DateID month 2 reads back as 1.
      assertEquals(1, c.get(Calendar.MONTH));
      assertEquals(3, c.get(Calendar.DAY_OF_MONTH));
      assertEquals(4, c.get(Calendar.HOUR_OF_DAY));
      assertEquals(7, c.get(Calendar.MILLISECOND));
   }

   @Test
   public void versionsAreReadBackFromCommits() throws Exception {
      GitRepo git = new GitRepo(tmp.newFolder("p"));
      git.setUser("Ann", "ann@example.com");
      git.open(GitRepo.defaultGitInit());
      RepositoryTree tree = new RepositoryTree(git);
      // No snapshot branch exists yet, so there is no version for snapshot-0.
      assertNull(tree.getVersionAtBranch("snapshot-0"));

      // a commit not made by the editor: revision 0.0 dated by the commit
      Version initial = tree.getVersionAtBranch(GitRepo.MASTER);
      assertEquals("0.0", initial.getRevisionId().getRevisionId());
      assertTrue(initial.getRevisionId().isReadOnly());
      Calendar c = Calendar.getInstance();
      c.setTime(initial.getDateId().toDate());
      // Git keeps commit times in whole seconds, so the milliseconds are cleared before comparing
      // with getCommitTime() * 1000.
      c.set(Calendar.MILLISECOND, 0);
      assertEquals(initial.getRevCommit().getCommitTime() * 1000L, c.getTimeInMillis());

      // 1.0, two snapshots on snapshot-0, then 1.1 on master
      Revision r10 = new Revision();
      r10.commit();
      store(git, r10);
      Revision s1 = r10.createNextSnapshot();
      s1.snapshot();
      // The commits that follow land on the new snapshot branch; the later checkout of master and
      // the two children of 1.0 below show it.
      git.branchCreate(tree.getAvailableSnapshot(), null, true, false);
      store(git, s1);
      Revision s2 = s1.createNextSnapshot();
      s2.snapshot();
      RevCommit s2Commit = store(git, s2);
      git.checkout(GitRepo.MASTER);
      // A few milliseconds pass so that r11, created next, gets a later DateID than s2; the tag
      // order checked below relies on it.
      Thread.sleep(5);
      // s2 is 1.0.2, so its next snapshot is 1.0.3, which commit() turns into 1.1.
      Revision r11 = s2.createNextSnapshot();
      r11.commit();
      store(git, r11);
      git.tagCreate(s2Commit, "b-tag", "on the snapshot");
      git.tagCreate(git.getBranchCommit(GitRepo.MASTER), "a-tag", "on master");
      // Drops what the tree has read so far, so the queries below see the new commits, branches
      // and tags.
      tree.discard(true, true, true, true);

      Version master = tree.getVersionAtBranch(GitRepo.MASTER);
      assertTrue(r11.isIdentical(master));
      assertEquals("Ann", master.getPersonIdent().getName());
      assertEquals(r11, master.toRevision());
      Version snapshot = tree.getVersionsOnSnapshots().get("snapshot-0");
      assertTrue(s2.isIdentical(snapshot));
      // snapshot-0 is now taken, so the next free branch name is snapshot-1.
      assertEquals("snapshot-1", tree.getAvailableSnapshot());

      // the history: 0.0 - 1.0 - {1.0.1 - 1.0.2, 1.1}
      Tree<Version> node = tree.findNode(r10);
      assertEquals(initial, tree.getParent(node));
      assertEquals(2, node.getNumChilds());
      assertEquals(master, tree.getNewestChild(node));
      assertTrue(tree.isAParent(initial, snapshot));
      assertFalse(tree.isAParent(master, snapshot));
      assertFalse(tree.isLeaf(tree.getParent(node)));
      assertTrue(tree.isLeaf(snapshot));
      // A revision that was never committed has no node in the tree.
      assertNull(tree.findNode(r11.createNextSnapshot()));

      // tags, ordered by the date of their version
      List<String> tags = new ArrayList<>();
      List<VersionTag> sorted = new ArrayList<>(tree.getTags());
      // A null comparator sorts by VersionTag's own order, the date of the tagged version. That
      // puts b-tag on 1.0.2 before a-tag on 1.1, against the alphabet.
      sorted.sort(null);
      for (VersionTag t : sorted) {
         tags.add(t + "@" + t.version.getRevisionId().getRevisionId());
      }
      assertEquals(List.of("b-tag@1.0.2", "a-tag@1.1"), tags);
      assertEquals("a-tag", tree.getTagAtVersion(master));
      assertEquals(snapshot, tree.getVersionAtTag("b-tag").version);
   }
}
