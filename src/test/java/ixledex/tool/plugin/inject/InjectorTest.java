/*
 * Tests the Injector on its own, without a tool. One test builds a component graph through a child
 * injector and a parent one, checks that each class is made only once, that PostConstruct methods
 * run after the components they take, that a cycle between PostConstruct methods fails without
 * leaving the injector locked, and that modules and the tool are never built on demand. Another
 * hands over an instance made outside the injector. The event test checks which arguments a
 * listener receives, that a throwing listener is logged while the other listeners still run, and
 * how a callback event stops dispatch.
 */
package ixledex.tool.plugin.inject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.event.ICallbackEvent;
import ixledex.tool.plugin.event.IEvent;
import ixledex.tool.plugin.module.IModule;

import com.ixledex.io.log.Log;
import com.ixledex.opengl.IGLApi;
import com.ixledex.scene.SceneView;
import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.Widget;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * The plugin shell's dependency injection: components built by constructor, fields and
 * {@code @LoadComponent}, post-construction in dependency order, and event listeners with their
 * arguments taken from the event.
 */
public class InjectorTest {
   /**
    * A plain ArrayList is enough because everything here runs on the test thread; it is cleared
    * before each test.
    */
   static final List<String> calls = new ArrayList<>();

   @Before
   public void clear() {
      calls.clear();
   }

   // ---- components ----

   static class Store {
      boolean ready;

      @PostConstruct
      void init() {
         ready = true;
         calls.add("store");
      }
   }

   static class Audit {
      @PostConstruct
      void init() {
         calls.add("audit");
      }
   }

   /** Its constructor argument is not there yet: the final field is filled afterwards. */
   @LoadComponent(Audit.class)
   static class Repo {
      /**
       * Final, yet the test expects it to hold the parent's Store, so the injector sets it after
       * construction.
       */
      final Store store;
      @Inject
      Audit audit;
      boolean sawStoreReady;

      Repo(Store store) {
         this.store = store;
      }

      @PostConstruct
      void init(Store s) {
         sawStoreReady = s.ready;
         calls.add("repo");
      }
   }

   static class Service {
      @Inject
      Repo repo;
      @Inject
      Store store;
   }

   /**
    * A's PostConstruct needs B and B's needs A, so no order can satisfy both; getting B must fail
    * with "cyclic".
    */
   static class A {
      @PostConstruct
      void init(B b) {
      }
   }

   static class B {
      @Inject
      A a;

      @PostConstruct
      void init(A a) {
      }
   }

   /**
    * A bare module used only to check that asking for a module throws.
    */
   static class SomeModule implements IModule {
      public String getName() { return "m"; }
      public PluginTool getTool() { return null; }
      public boolean onEscape() { return false; }
      public void render(IGLApi gl, SceneView sceneView) {}
      public Menu getMenu() { return null; }
      public Widget getContents() { return null; }
   }

   @Test
   public void componentsAreWiredOncePerClassAndPostConstructedAfterTheirArguments() {
      Injector parent = new Injector(null);
      Store shared = new Store();
      parent.register(shared);
      // The child has no Store of its own, so every Store request is answered by the parent's
      // registered instance.
      Injector injector = new Injector(parent);

      Service service = injector.get(Service.class);
      Repo repo = service.repo;
      assertNotNull(repo);
      // the parent's component is handed out, to fields and to the constructor's final field
      assertSame(shared, service.store);
      assertSame(shared, repo.store);
      // Asking again returns the Repo built for the Service, so the injector makes each class only
      // once.
      assertSame(repo, injector.get(Repo.class));
      assertNotNull(repo.audit);
      assertTrue(calls.contains("audit"));
      assertTrue(repo.sawStoreReady);

      // without a parent: the Store is made in the same pass and its PostConstruct runs first
      calls.clear();
      Repo alone = new Injector(null).get(Repo.class);
      assertNotNull(alone.store);
      assertTrue(alone.sawStoreReady);
      // Without a parent the Store is built in the same pass, and its PostConstruct is recorded
      // before Repo's.
      assertTrue(calls.indexOf("store") < calls.indexOf("repo"));

      // PostConstructs waiting on each other
      try {
         new Injector(null).get(B.class);
         fail();
      } catch (IllegalStateException e) {
         assertTrue(e.getMessage().contains("cyclic"));
      }
      // The failed pass must release the shared lock, or later injections would be blocked.
      assertFalse(Injector.isLocked());

      // modules and the tool are never made on demand once components exist
      Injector withComponents = new Injector(null);
      withComponents.register(new Store());
      try {
         withComponents.get(SomeModule.class);
         fail();
      } catch (IllegalArgumentException e) {
         // expected
      }
      try {
         withComponents.get(PluginTool.class);
         fail();
      } catch (IllegalArgumentException e) {
         // expected
      }
   }

   /** Not a component: the program builds it and hands it over to be injected. */
   @Injectable
   static class Handed {
      @Inject
      Store store;
      boolean sawStore;

      @PostConstruct
      void init() {
         sawStore = store != null;
      }
   }

   @Test
   public void anInstanceHandedOverIsPostConstructedAfterItsFields() {
      Injector injector = new Injector(null);
      injector.register(new Store());
      Handed handed = new Handed();
      // The instance was built with new, so the injector only fills its fields and then runs init,
      // which must already see the Store.
      injector.initExternal(handed);
      assertTrue(handed.sawStore);
   }

   // ---- events ----

   static class Ping implements IEvent {
      final String text;
      final Integer count;

      Ping(String text, Integer count) {
         this.text = text;
         this.count = count;
      }
   }

   static class Ask implements ICallbackEvent {
   }

   static class Listeners {
      @EventListener(Ping.class)
      void onPing(String text, Integer count, Ping ping, IEvent asEvent, Store store) {
         calls.add("ping " + text + " " + count + " " + (ping == asEvent) + " " + (store != null));
      }

      @EventListener(IEvent.class)
      void onAny(IEvent e) {
         calls.add("any " + e.getClass().getSimpleName());
      }

      @EventListener(Ping.class)
      void broken() {
         throw new IllegalStateException("broken listener");
      }

      @EventListener(Ask.class)
      void onAsk() {
         calls.add("ask");
      }
   }

   @Test
   public void listenersGetTheEventAndItsFieldsAndOneFailureStopsNoOther() {
      Injector injector = new Injector(null);
      injector.register(new Store());
      injector.get(Listeners.class);
      calls.clear();

      OutputStream old = Log.getOutput();
      ByteArrayOutputStream log = new ByteArrayOutputStream();
      // The output is swapped to capture the broken listener's message and is restored in the
      // finally block, even if the dispatch throws.
      Log.attachOutput(log);
      try {
         // Returns false here for a plain event sent without a callback; the callback event below
         // returns true.
         assertFalse(injector.dispatchEvent(new Ping("hi", 3), null));
      } finally {
         Log.attachOutput(old);
      }
      assertTrue(calls.toString(), calls.contains("ping hi 3 true true"));
      assertTrue(calls.contains("any Ping"));
      assertEquals(2, calls.size());
      assertTrue(log.toString().contains("broken listener"));

      // an event with a callback stops at the first listener that runs, and the callback is run
      calls.clear();
      int[] callbacks = new int[1];
      // The callback runs exactly once, and only one listener leaves a record.
      assertTrue(injector.dispatchEvent(new Ask(), () -> callbacks[0]++));
      assertEquals(1, calls.size());
      assertEquals(1, callbacks[0]);
   }
}
