/*
 * Builds a plugin tool on a scene target whose every call returns null, registers two modules and
 * opens them so that the second is current and the first is previous. The tests then check how
 * events are handed out, how queued actions wait for the action queue to start, how the undo
 * history moves transforms back and forth, and how texts change with the language. Listeners
 * record what they see in the shared static list, which is cleared before each test. The language
 * is set back to dev after each test because the texts are static and read by later tests.
 */
package ixledex.tool.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ixledex.tool.plugin.action.AsyncAction;
import ixledex.tool.plugin.event.IBroadcastEvent;
import ixledex.tool.plugin.event.IEvent;
import ixledex.tool.plugin.event.OnLangChangedEvent;
import ixledex.tool.plugin.i18n.Lang;
import ixledex.tool.plugin.i18n.LangCode;
import ixledex.tool.plugin.i18n.TTxt;
import ixledex.tool.plugin.inject.EventListener;
import ixledex.tool.plugin.inject.Inject;
import ixledex.tool.plugin.module.AboutConfiguration;
import ixledex.tool.plugin.module.IModule;
import ixledex.tool.plugin.module.ModuleConfiguration;
import ixledex.tool.plugin.renderer.PluginScene;
import ixledex.tool.plugin.service.history.ActionHistoryService;
import ixledex.tool.plugin.service.history.event.ActionHistoryStateEvent;
import ixledex.tool.plugin.service.history.event.ActionRedoEvent;
import ixledex.tool.plugin.service.history.event.ActionUndoEvent;
import ixledex.tool.plugin.ui.Dialog;
import ixledex.tool.plugin.ui.component.transform.event.TransformHistoryEvent;

import com.ixledex.math.ITransformable;
import com.ixledex.math.Transform;
import com.ixledex.opengl.IGLApi;
import com.ixledex.scene.ISceneTarget;
import com.ixledex.scene.SceneView;
import com.ixledex.threading.Task;
import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.Widget;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The plugin shell without Android: a tool on a scene target with nothing behind it, two modules
 * opened one over the other, and the event bus, the action queue, the undo history and the
 * languages that the tool joins.
 */
public class PluginShellTest {
   /**
    * Static so that listeners built by the injector can reach it, and copy-on-write because undo
    * and redo run as loading tasks on another thread while the test thread polls the list in
    * waitFor.
    */
   static final List<String> calls = new CopyOnWriteArrayList<>();

   /**
    * Ping and Pong are plain events, Wave is a broadcast that also reaches the module below, and
    * Lonely has no listener anywhere.
    */
   static class Ping implements IEvent {}
   static class Pong implements IEvent {}
   static class Wave implements IBroadcastEvent {}
   static class Lonely implements IEvent {}

   /**
    * The least an IModule needs here: its name is the simple class name, it has an empty menu and
    * no contents, and it declines escape.
    */
   static abstract class TestModule implements IModule {
      final PluginTool tool;
      TestModule(PluginTool tool) { this.tool = tool; }
      public PluginTool getTool() { return tool; }
      public String getName() { return getClass().getSimpleName(); }
      public boolean onEscape() { return false; }
      public void render(IGLApi gl, SceneView sceneView) {}
      public Menu getMenu() { return new Menu(); }
      public Widget getContents() { return null; }
   }

   /** Opened first; stays under the other. */
   @ModuleConfiguration(about = @AboutConfiguration)
   public static class LowerModule extends TestModule {
      /**
       * Filled when the module is opened, which is how the listener's methods come to receive
       * events.
       */
      @Inject
      LowerListener listener;
      public LowerModule(PluginTool tool) { super(tool); }
   }

   /** The current module; its texts come from the test bundle ixledex/tool/plugin/Shell_en. */
   @ModuleConfiguration(about = @AboutConfiguration, resources = "ixledex.tool.plugin.Shell")
   public static class UpperModule extends TestModule {
      @Inject
      UpperListener listener;
      @Inject
      ActionHistoryService history;
      public UpperModule(PluginTool tool) { super(tool); }
   }

   /**
    * A plain object that a listener hands to tool.inject, to check which module the injection
    * resolves.
    */
   static class NeedsLower {
      @Inject
      LowerModule module;
   }

   public static class LowerListener {
      final PluginTool tool;
      public LowerListener(PluginTool tool) { this.tool = tool; }

      @EventListener(Pong.class)
      void pong() { calls.add("pong lower"); }

      @EventListener(Wave.class)
      void wave() {
         NeedsLower needs = new NeedsLower();
         tool.inject(needs);
         // The broadcast test expects true, so injecting from the lower module's listener yields a
         // LowerModule even though the upper module is current.
         calls.add("wave lower " + (needs.module instanceof LowerModule));
      }
   }

   public static class UpperListener {
      final PluginTool tool;
      public UpperListener(PluginTool tool) { this.tool = tool; }

      @EventListener(Ping.class)
      void ping() {
         calls.add("ping start");
         // Sent while Ping is still being handled; the test expects "ping end" before "pong
         // upper", so this Pong is queued and runs only after ping returns.
         tool.dispatchEvent(new Pong());
         calls.add("ping end");
      }

      @EventListener(Pong.class)
      void pong() { calls.add("pong upper"); }

      @EventListener(Wave.class)
      void wave() { calls.add("wave upper"); }

      /**
       * Each change of the undo or redo stack adds one entry, and the history test counts these to
       * know when a step has finished.
       */
      @EventListener(ActionHistoryStateEvent.class)
      void historyChanged() { calls.add("history"); }

      @EventListener(OnLangChangedEvent.class)
      void langChanged() { calls.add("lang"); }
   }

   /**
    * Volatile because undo and redo set the transform on a task thread while the test reads it.
    */
   static class Placed implements ITransformable {
      volatile Transform transform;
      /**
       * Copies the current transform into the caller's object rather than handing out the stored
       * one.
       */
      public Transform getTransform(Transform out) { return out.set(transform); }
      public void setTransform(Transform t) { transform = t; }
   }

   private PluginTool tool;
   private UpperModule upper;

   @Before
   public void openTwoModules() {
      calls.clear();
      // The handler answers every call with null, so the tool runs with nothing behind the scene.
      ISceneTarget target = (ISceneTarget) Proxy.newProxyInstance(getClass().getClassLoader(),
         new Class<?>[] { ISceneTarget.class }, (p, m, a) -> null);
      tool = new PluginScene(target).getTool();
      tool.registerModule(LowerModule.class);
      tool.registerModule(UpperModule.class);
      // Lower is opened first so that opening Upper makes Upper current and Lower previous.
      tool.getInjectorManager().openModule(LowerModule.class);
      upper = tool.getInjectorManager().openModule(UpperModule.class);
   }

   @After
   public void stop() {
      tool.getLang().setLang(LangCode.dev);
   }

   static void waitFor(BooleanSupplier condition) throws InterruptedException {
      // Polls every 25 ms for at most 1200 tries, about 30 seconds, and then asserts the condition
      // once more so that a timeout fails the test.
      for (int i = 0; i < 1200 && !condition.getAsBoolean(); i++) {
         Thread.sleep(25);
      }
      assertTrue(condition.getAsBoolean());
   }

   @Test
   public void eventsGoOneAtATimeToTheToolAndTheCurrentModuleAndBroadcastsToAll() {
      assertSame(upper, tool.getCurrentModule());
      assertTrue(tool.getPreviousModule() instanceof LowerModule);

      // an event sent by a listener waits until the one being handled is done
      tool.dispatchEvent(new Ping());
      // The nested Pong reaches only the tool and the current module, so the lower module's pong
      // listener never records anything.
      assertEquals(List.of("ping start", "ping end", "pong upper"), calls);

      // a broadcast reaches the module below too, and what that module injects is its own
      calls.clear();
      tool.dispatchEvent(new Wave());
      assertTrue(calls.toString(), calls.contains("wave upper"));
      assertTrue(calls.toString(), calls.contains("wave lower true"));
      // Exactly two: one Wave in each module, and nothing from the listener calls themselves.
      assertEquals(2, calls.size());

      // the sender of an event nobody takes is told once
      int[] told = new int[1];
      tool.dispatchEvent(new Lonely(), () -> told[0]++);
      assertEquals(1, told[0]);
   }

   @Test
   public void anEventSentBeforeAnyModuleIsOpenIsToldAndHoldsUpNoLaterOne() {
      // A second tool built the same way, with no module registered or opened.
      ISceneTarget target = (ISceneTarget) Proxy.newProxyInstance(getClass().getClassLoader(),
         new Class<?>[] { ISceneTarget.class }, (p, m, a) -> null);
      PluginTool bare = new PluginScene(target).getTool();
      int[] told = new int[1];
      bare.dispatchEvent(new Lonely(), () -> told[0]++);
      // The second event is answered as well, so the first one did not stay pending and block the
      // queue.
      bare.dispatchEvent(new Lonely(), () -> told[0]++);
      assertEquals(2, told[0]);
   }

   @Test
   public void actionsWaitForTheStartAndTheHistoryUndoesAndRedoes() throws Exception {
      Actions actions = tool.getActions();
      // Queued before the action queue is started, so it may not run yet.
      Task<Boolean> task = new Task<>(t -> true);
      actions.queueAction(task);
      boolean[] ran = new boolean[1];
      new AsyncAction<IModule>() {
         protected boolean runAsync(IModule module) {
            ran[0] = module == upper;
            return true;
         }
      }.run(upper);
      // Gives both actions 200 ms in which they would have run if the queue were not holding them.
      Thread.sleep(200);
      assertFalse(task.isReady());
      assertFalse(ran[0]);
      actions.start();
      waitFor(() -> task.isReady() && ran[0]);

      ActionHistoryService history = upper.history;
      Placed placed = new Placed();
      Transform from = new Transform(), to = new Transform();
      placed.transform = to;
      // Records a step from "from" to "to"; placed already holds "to", so only undo moves it.
      tool.dispatchEvent(new TransformHistoryEvent(placed, from, to));
      assertSame(TTxt.transform, history.getCancelActionName());
      assertNull(history.getRestoreActionName());

      // undo and redo run as loading tasks; each change of the stacks is announced
      tool.dispatchEvent(new ActionUndoEvent());
      // Two entries: one for the recorded step and one for the undo.
      waitFor(() -> calls.size() == 2);
      assertSame(from, placed.transform);
      assertNull(history.getCancelActionName());
      assertSame(TTxt.transform, history.getRestoreActionName());
      tool.dispatchEvent(new ActionRedoEvent());
      waitFor(() -> calls.size() == 3);
      assertSame(to, placed.transform);
      tool.dispatchEvent(new ActionUndoEvent());
      waitFor(() -> calls.size() == 4);

      // a new step drops what could be redone, and a redo then does nothing
      tool.dispatchEvent(new TransformHistoryEvent(placed, to, from));
      assertNull(history.getRestoreActionName());
      tool.dispatchEvent(new ActionRedoEvent());
      Thread.sleep(200);
      assertSame(from, placed.transform);
      // Five changes: step, undo, redo, undo, step. The redo that had nothing to redo announced
      // none.
      assertEquals(List.of("history", "history", "history", "history", "history"), calls);
   }

   @Test
   public void textsWithoutATranslationShowTheirKey() {
      Lang lang = tool.getLang();
      // True because the language actually changed; setting the same language again returns false
      // and sends no event.
      assertTrue(lang.setLang(LangCode.en));
      assertEquals(LangCode.en, tool.getSettings().getLangCode());
      assertEquals("File", TTxt.file.get());
      // Shows its key because the English pack has no text for it.
      assertEquals("help", TTxt.help.get());
      assertEquals("Fail to create out", TTxt.failToCreateX.get("out"));
      // The extra argument changes nothing, because the text has no place to put it.
      assertEquals("help", TTxt.help.get("extra"));
      // English has its packs: nobody is asked for a translation
      assertEquals(0, tool.getUI().getNumDialogs());
      assertEquals(List.of("lang"), calls);
      assertFalse(lang.setLang(LangCode.en));
      assertEquals(1, calls.size());

      assertTrue(lang.setLang(LangCode.dev));
      // The dev language shows every text as its key.
      assertEquals("file", TTxt.file.get());

      // a language without a pack takes the English one (the translation prompt is turned off)
      tool.getSettings().setShowDialog(Dialog.askForTrad, false);
      assertTrue(lang.setLang(LangCode.fr));
      assertEquals("File", TTxt.file.get());
   }
}
