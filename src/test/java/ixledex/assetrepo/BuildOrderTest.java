/*
 * Checks two builds whose order the workers don't fix: a motion retarget built before the motion
 * model it reads, and a Task that a second thread enters while a first is still inside it. The
 * first test prepares the repository through AssetRepositoryJobsTest's helpers and then runs two
 * partial builds one after another. The second uses two latches to hold the worker inside the task
 * while the main thread calls run.
 */
package ixledex.assetrepo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ixledex.assetrepo.retarget.RetargetInfo;

import com.ixledex.threading.Task;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Builds that the workers may run in either order: a retarget built before its motion's model,
 * and a task that a worker and a waiting thread both reach.
 */
public class BuildOrderTest {

   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   @Test(timeout = 60_000)
   public void aRetargetCleanedByItsModelsLaterBuildIsBuiltAgain() throws IOException {
      File hero = tmp.newFile("hero.dae");
      Files.writeString(hero.toPath(), AssetRepositoryJobsTest.HERO_DAE);
      File walk = tmp.newFile("walk.bvh");
      Files.writeString(walk.toPath(), AssetRepositoryJobsTest.WALK_BVH);
      AssetRepository repo = AssetRepositoryJobsTest.newRepository(tmp.newFolder("repo"), "tex");
      repo.open(false, "game", true);
      ModelInRepo model = AssetRepositoryJobsTest.importModel(repo, hero, "chars").getModelInRepo();
      ModelInRepo walkModel = AssetRepositoryJobsTest.importModel(repo, walk, "anims").getModelInRepo();
      // Builds both imported models before the retarget exists.
      repo.buildAllAsync("mobile");
      repo.waitForTasks();
      RetargetInfo biped = new RetargetInfo();
      biped.getModelToMotion().put("Hips", "Hips");
      repo.commitOrUpdateRetargetInfo("biped", biped);
      MotionRetargetInRepo herowalk = repo.commitMotionRetarget("herowalk", model, repo.findMotion("/anims/walk"), "biped", repo.newMotionOptions());

      // the retarget is built first, then the walk, whose source has changed meanwhile
      repo.buildAllAsync("mobile", false, false, true);
      repo.waitForTasks();
      // Moving the walk's settings file ten seconds into the future makes it look changed, so the
      // next build redoes the walk after the retarget was already built.
      assertTrue(new File(walkModel.getSettingsInRepo().stream.getPath()).setLastModified(System.currentTimeMillis() + 10_000));
      repo.buildAllAsync("mobile", false, true, false);
      repo.waitForTasks();
      // Holds only if the build that redid the walk also built again the retarget it cleaned.
      assertTrue(herowalk.isBuilded("mobile"));
   }

   @Test(timeout = 20_000)
   public void aTaskComputingInOneThreadIsNotRunAgainByAnother() throws InterruptedException {
      // as a worker and AsyncAsset.getSync, which runs a queued load in place
      CountDownLatch started = new CountDownLatch(1);
      CountDownLatch release = new CountDownLatch(1);
      AtomicInteger runs = new AtomicInteger();
      Task<Integer> task = new Task<>(self -> {
         // Only the first call blocks; a second call would return at once and lift runs to 2.
         if (runs.incrementAndGet() == 1) {
            started.countDown();
            release.await();
         }
         return 1;
      });
      Thread worker = new Thread(task);
      worker.start();
      started.await();
      // The worker is now blocked inside the task, and release is counted down only after this
      // call, so run must return without running the callable and without waiting; otherwise the
      // test hangs until its timeout.
      task.run();
      release.countDown();
      worker.join();
      assertEquals(1, runs.get());
      assertTrue(task.isReady());
   }
}
