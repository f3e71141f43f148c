/*
 * JUnit tests that drive GitRepo against a real repository in a fresh temporary folder for each
 * test. The user-level git config is supplied through IsolatedGitConfig. Each test opens the
 * repository through openNew, which sets the committer before open because open makes the initial
 * commit. The write, read and commitFile helpers act on paths relative to that folder, and
 * messages and sorted turn Array results into plain lists for comparison. The tests cover opening,
 * staging, discarding, tags, branches, the log and its tree, fast-forward merges, and squashing a
 * branch down to its tagged commits and head.
 */
package ixledex.editor.git;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixledex.util.Array;
import com.ixledex.util.Tree;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GitRepoTest {

   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   /**
    * Rule through which a test sets the user git config seen during that test, as the first test
    * does for defaultBranch.
    */
   @Rule
   public IsolatedGitConfig gitConfig = new IsolatedGitConfig();

   private File dir;

   @Before
   public void createDir() throws IOException {
      // The TemporaryFolder rule gives each test a new root, so every test starts from an empty
      // "repo" directory.
      dir = tmp.newFolder("repo");
   }

   private GitRepo openNew() throws GitException {
      GitRepo git = new GitRepo(dir);
      // The user must be set before open, because commitNeedsAUser shows that open fails without
      // one.
      git.setUser("Ann", "ann@example.com");
      git.open(GitRepo.defaultGitInit());
      return git;
   }

   private void write(String name, String text) throws IOException {
      File file = new File(dir, name);
      // Creates parent folders so nested names such as "sub/b.txt" can be written.
      file.getParentFile().mkdirs();
      Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
   }

   private String read(String name) throws IOException {
      return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
   }

   private RevCommit commitFile(GitRepo git, String name, String text) throws Exception {
      write(name, text);
      git.stageAll();
      // The message "name=text" lets the log assertions tell which commit wrote what, e.g.
      // "a.txt=4".
      return git.commit(name + "=" + text, false);
   }

   private static List<String> messages(Array<RevCommit> commits) {
      List<String> list = new ArrayList<>();
      for (RevCommit c : commits) {
         list.add(c.getFullMessage());
      }
      return list;
   }

   @Test
   public void openCommitsStagesAndDiscards() throws Exception {
      // a machine whose git makes "main" the first branch: the editor's history lives on master
      gitConfig.setUserConfig("[init]\n\tdefaultBranch = main\n");
      GitRepo git = openNew();
      assertTrue(git.isOpenedAndInitialized());
      // The config asks for "main", yet the head is MASTER.
      assertEquals(GitRepo.MASTER, git.getHeadBranch());
      assertTrue(new File(dir, "README.txt").exists());
      assertEquals(List.of("Initial commit"), messages(git.commitList(GitRepo.MASTER)));
      // nothing changed: no commit
      assertTrue(git.isClean());
      // A commit on a clean tree returns null instead of making an empty commit.
      assertNull(git.commit("empty", false));

      // new, changed and deleted files are all staged
      commitFile(git, "a.txt", "a");
      write("README.txt", "changed");
      write("sub/b.txt", "b");
      // A committed file is removed, so stageAll must record deletions as well as additions and
      // changes.
      new File(dir, "a.txt").delete();
      assertFalse(git.isClean());
      git.stageAll();
      // A fixed instant of 1,000,000,000,000 ms, passed to commit, makes the committer time
      // exactly comparable.
      Date date = new Date(1_000_000_000_000L);
      RevCommit c = git.commit("second", false, date);
      assertTrue(git.isClean());
      assertEquals("Ann", c.getCommitterIdent().getName());
      assertEquals(date, c.getCommitterIdent().getWhen());
      assertEquals(c, git.getBranchCommit(GitRepo.MASTER));

      // discard: tracked files back to HEAD, untracked ones deleted
      write("README.txt", "lost");
      write("junk/c.txt", "c");
      git.discardChanges();
      assertTrue(git.isClean());
      assertEquals("changed", read("README.txt"));
      assertFalse(new File(dir, "junk/c.txt").exists());
      // a.txt was deleted in "second", so discarding back to HEAD does not restore it.
      assertFalse(new File(dir, "a.txt").exists());

      // an existing repository is opened as it is
      git.close();
      GitRepo again = new GitRepo(dir);
      // onGitInit throws, which proves that open leaves an existing repository as it is.
      again.open(new IGitInit() {
         @Override
         public boolean initialCommit() {
            return true;
         }

         @Override
         public String onGitInit(File d) {
            throw new AssertionError("existing repository initialised again");
         }
      });
      assertTrue(again.isOpenedAndInitialized());
      assertEquals(c, again.getBranchCommit(GitRepo.MASTER));
      again.close();
   }

   @Test
   public void commitNeedsAUser() throws Exception {
      GitRepo git = new GitRepo(dir);
      try {
         git.open(GitRepo.defaultGitInit());
         fail("initial commit without a user");
      } catch (GitException expected) {
         // The missing user surfaces as an IllegalArgumentException wrapped in GitException.
         assertTrue(expected.getCause() instanceof IllegalArgumentException);
      }
      assertFalse(git.isOpenedAndInitialized());
   }

   @Test
   public void tagsBranchesAndLog() throws Exception {
      GitRepo git = openNew();
      RevCommit c0 = git.getBranchCommit(GitRepo.MASTER);
      RevCommit c1 = commitFile(git, "a.txt", "1");

      assertTrue(git.tagCreate(c0, "v0", "first release"));
      assertEquals("first release", git.tagRev("v0").getFullMessage());
      assertEquals("Ann", git.tagRev("v0").getTaggerIdent().getName());
      assertEquals(c0, git.getTagCommit("v0"));
      try {
         // Reusing a tag name throws; tagEdit is how an existing tag is moved.
         git.tagCreate(c1, "v0", "again");
         fail("tag created twice");
      } catch (GitException expected) {
      }
      git.tagEdit(c1, "v0", "moved");
      assertEquals(c1, git.getTagCommit("v0"));
      assertNull(git.tagRev("none"));

      // a branch beside master
      git.branchCreate("side", c0, true, false);
      assertEquals("side", git.getHeadBranch());
      assertFalse(git.isOnMaster());
      assertFalse(new File(dir, "a.txt").exists());
      RevCommit s1 = commitFile(git, "s.txt", "s");
      assertEquals(List.of("master", "side"), sorted(git.branchList()));
      assertEquals(List.of("side"), sorted(git.branchListAt(s1)));
      assertEquals(List.of("v0"), sorted(git.tagList()));

      // the log of all branches and tags, and its tree by first parent
      git.checkout(GitRepo.MASTER);
      git.tagCreate(c1, "v1", "on master");
      git.branchCreate("tagged", c1, false, false);
      git.branchDelete("tagged", false);
      // All refs together reach c0, c1 and s1; the "tagged" branch pointed at c1, adds no commit
      // and is already deleted.
      assertEquals(3, git.commitList(null).size());
      Tree<RevCommit> tree = git.commitTree();
      assertEquals(c0, tree.get());
      // By first parent, c0 has two children: c1 on master and s1 on side.
      assertEquals(2, tree.getNumChilds());
      assertTrue(git.isParent(c0, s1));
      // s1 was made from c0, not from c1.
      assertFalse(git.isParent(c1, s1));
      assertFalse(git.isLeaf(c0));
      assertTrue(git.isLeaf(s1));

      // a branch that is not merged is deleted only by force
      try {
         // side holds s1, which master does not contain, so a plain delete throws.
         git.branchDelete("side", false);
         fail("unmerged branch deleted");
      } catch (GitException expected) {
      }
      assertTrue(git.branchDelete("side", true));
      assertEquals(List.of("master"), sorted(git.branchList()));
      assertTrue(git.tagDelete("v0"));
      assertEquals(List.of("v1"), sorted(git.tagList()));
   }

   @Test
   public void checkoutAndMergeFastForwards() throws Exception {
      GitRepo git = openNew();
      git.branchCreate("work", null, true, false);
      RevCommit w = commitFile(git, "w.txt", "w");
      // master gained no commits after work was made, so merging moves master onto w itself.
      git.checkoutAndMerge(GitRepo.MASTER, "work");
      assertEquals(GitRepo.MASTER, git.getHeadBranch());
      assertEquals(w, git.getBranchCommit(GitRepo.MASTER));
      assertEquals("w", read("w.txt"));
   }

   @Test
   public void keepTagsAndHeadSquashesTheRest() throws Exception {
      GitRepo git = openNew();
      RevCommit c0 = git.getBranchCommit(GitRepo.MASTER);
      commitFile(git, "a.txt", "1");
      RevCommit c2 = commitFile(git, "a.txt", "2");
      git.tagCreate(c2, "v2", "release two");
      git.tagCreate(c0, "v0", "root");
      commitFile(git, "b.txt", "3");
      commitFile(git, "a.txt", "4");

      // refused unless on the branch and clean
      write("dirty.txt", "x");
      try {
         git.keepTagsAndHeadOnBranch(GitRepo.MASTER);
         fail("squashed a dirty tree");
      } catch (GitException expected) {
      }
      new File(dir, "dirty.txt").delete();

      git.keepTagsAndHeadOnBranch(GitRepo.MASTER);
      // The five commits (Initial, a=1, a=2 tagged v2, b=3, a=4) reduce to the tagged ones and the
      // head. a=1 folds into a=2 and b=3 folds into a=4, which is why b.txt still reads "3".
      assertEquals(List.of("a.txt=4", "a.txt=2", "Initial commit"), messages(git.commitList(GitRepo.MASTER)));
      assertEquals(List.of("master"), sorted(git.branchList()));
      assertTrue(git.isClean());
      RevCommit v2 = git.getTagCommit("v2");
      // v2 now points at a rewritten commit with c2's tree, and the tag keeps its message.
      assertNotEquals(c2, v2);
      assertEquals(c2.getTree(), v2.getTree());
      assertEquals("release two", git.tagRev("v2").getFullMessage());
      // The root c0 has no parent to rewrite, so it keeps its identity and its tag v0.
      assertEquals(c0, git.commitTree().get());
      assertEquals(c0, git.getTagCommit("v0"));
      assertEquals("4", read("a.txt"));
      assertEquals("3", read("b.txt"));
   }

   private static List<String> sorted(Array<String> names) {
      List<String> list = new ArrayList<>();
      for (String n : names) {
         list.add(n);
      }
      // Sorting by natural order makes the comparisons independent of the order in which
      // branchList and tagList return names.
      list.sort(null);
      return list;
   }
}
