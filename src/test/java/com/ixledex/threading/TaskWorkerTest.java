package com.ixledex.threading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ixledex.threading.Task.TaskState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class TaskWorkerTest {
   private static IWorker[] workers() {
      return new IWorker[] {new WorkerQueue("test-queue"), new WorkerDispatcher(3, "test-dispatcher")};
   }

   @Test
   public void tasksRunOnWorkersThroughTheirStates() {
      for (IWorker worker : workers()) {
         List<String> order = Collections.synchronizedList(new ArrayList<>());
         Task<String> first = new Task<>(self -> {
            Thread.sleep(20);
            order.add("first");
            return "a";
         });
         Task<String> second = new Task<>(self -> {
            order.add("second");
            return "b";
         });
         Task<String> failing = new Task<>(self -> {
            throw new IllegalStateException("expected in this test");
         });
         second.addDependency(first);
         List<TaskState> states = Collections.synchronizedList(new ArrayList<>());
         second.addStateChangeListener((task, state) -> states.add(state));

         TaskQueue<String> queue = new TaskQueue<>();
         queue.queue(second, worker);
         queue.queue(failing, worker);
         queue.waitQueueEmpty();

         // the dependency was queued with its dependant and ran first
         assertEquals(List.of("first", "second"), order);
         assertEquals(List.of(TaskState.Queued, TaskState.Computing, TaskState.Ready), states);
         assertEquals("b", second.get());
         assertEquals(TaskState.Waiting, second.getState());
         assertEquals(TaskState.Failed, failing.getState());
         assertSame(IllegalStateException.class, failing.getException().getClass());
         worker.stop();
      }
   }

   /**
    * A task marked Queued only after the worker had it could be done first and then stay Queued
    * for good, so a task must be marked Queued before the worker has it.
    */
   @Test
   public void quickTasksEndReadyNotQueued() throws InterruptedException {
      for (IWorker worker : workers()) {
         List<Task<Integer>> tasks = new ArrayList<>();
         for (int i = 0; i < 30000; i++) {
            Task<Integer> task = new Task<>(self -> 1);
            tasks.add(task);
            worker.queue(task);
         }
         worker.waitQueueEmpty();
         long deadline = System.currentTimeMillis() + 5000;
         while (tasks.stream().anyMatch(Task::isComputing) && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
         }
         long notReady = tasks.stream().filter(t -> !t.isReady()).count();
         assertEquals(worker.getClass().getSimpleName(), 0, notReady);
         worker.stop();
      }
   }

   /**
    * A task runs once its dependencies have ended, failed ones too, down the chain, so that it can
    * report the failure; it used to wait for good, and so did the waitQueueEmpty of its TaskQueue.
    */
   @Test(timeout = 20000)
   public void aFailedDependencyLetsItsDependantsRun() {
      for (IWorker worker : workers()) {
         Task<String> failing = new Task<>(self -> {
            throw new IllegalStateException("expected in this test");
         });
         Task<String> report = new Task<>(self -> failing.getState().name());
         Task<String> after = new Task<>(self -> "after " + report.peek());
         report.addDependency(failing);
         after.addDependency(report);

         TaskQueue<String> queue = new TaskQueue<>();
         queue.queue(after, worker);
         queue.waitQueueEmpty();
         assertEquals("Failed", report.peek());
         assertEquals("after Failed", after.get());
         worker.stop();
      }
   }

   /**
    * A task killed before its run, and one killed during it, go back to Waiting and leave their
    * TaskQueue, whose waitQueueEmpty returns.
    */
   @Test(timeout = 20000)
   public void killedTasksLeaveTheirQueue() {
      for (IWorker worker : workers()) {
         Task<String> killedBefore = new Task<>(self -> "run");
         killedBefore.kill();
         Task<String> killedDuring = new Task<>(self -> {
            self.kill();
            return "run";
         });

         TaskQueue<String> queue = new TaskQueue<>();
         queue.queue(killedBefore, worker);
         queue.queue(killedDuring, worker);
         queue.waitQueueEmpty();
         assertEquals(TaskState.Waiting, killedBefore.getState());
         assertEquals(TaskState.Waiting, killedDuring.getState());
         worker.stop();
      }
   }
}
