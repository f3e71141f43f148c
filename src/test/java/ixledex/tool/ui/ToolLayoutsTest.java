/*
 * Checks every panel layout that the tool, the viewer and the shader editor name with @WidgetXml.
 * Classes are found by walking the class folders on the classpath. Each layout is read from the
 * assets, bound to itself, and its bound fields are checked by reflection. Each layout is also
 * laid out at the window's size, and widgets that land off screen, or 3D views that are too small,
 * are flagged. The static outside() runs a narrower horizontal check on one live panel, and the
 * viewer tests call it after opening their editors.
 */
package ixledex.tool.ui;

import static ixledex.tool.StartTest.startedTool;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ixledex.tool.StartTest;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.ui.widget.Panel3D;
import ixledex.tool.ui.importer.ModelImport;
import ixledex.tool.ui.importer.ModelReaderSettingsPanel;
import ixledex.tool.ui.modeleditor.ModelPreviewPanel;

import com.ixledex.camera.Viewport;
import com.ixledex.io.Stream;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.serialize.UiIO;
import com.ixledex.ui.UI;
import com.ixledex.ui.layout.GridLayout;
import com.ixledex.ui.widget.MenuPopup;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.ScrollPane;
import com.ixledex.ui.widget.ScrollPaneContainer;
import com.ixledex.ui.widget.TabPanel;
import com.ixledex.ui.widget.Widget;
import com.ixledex.ui.widget.WidgetTraversal;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.util.Reflection;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Every panel of the tool, the viewer and the shader editor that names its layout with
 * {@code @WidgetXml} is built from that file in the assets and finds all the widgets it binds by
 * name.
 */
@RunWith(RobolectricTestRunner.class)
public class ToolLayoutsTest {

   @Test
   public void everyLayoutLoadsAndBinds() throws Exception {
      // startedTool() supplies the UI whose assets every layout is read against.
      PluginTool tool = startedTool();
      // Faults are collected rather than asserted one at a time, so a single run reports every
      // broken layout.
      List<String> faults = new ArrayList<>();
      int count = 0;
      for (Class<?> type : classesUnder("ixledex/tool", "ixledex/viewer", "ixledex/shader")) {
         WidgetXml xml = type.getAnnotation(WidgetXml.class);
         if (xml == null) {
            continue;
         }
         // Counted before reading, so the count > 50 check below fails if the class scan finds
         // almost nothing, rather than passing with no layouts checked.
         count++;
         try {
            Widget widget = UiIO.read(new Stream(xml.value()), tool.getUI().getAssets());
            // The root element of the XML must build the annotated class itself, or its fields
            // cannot be bound.
            if (!type.isInstance(widget)) {
               faults.add(type.getName() + " is built as " + widget.getClass().getName());
               continue;
            }
            // The widget binds to itself, so its @BindToName fields are filled from widgets of its
            // own tree.
            widget.bindTo(widget);
            for (Field field : Reflection.getAllFields(type)) {
               // A field left null after bindTo means the layout has no widget under the name that
               // field asks for.
               if (field.isAnnotationPresent(BindToName.class) && field.get(widget) == null) {
                  faults.add(type.getName() + "." + field.getName() + " is not bound");
               }
            }
         } catch (Throwable t) {
            faults.add(type.getName() + ": " + t);
         }
      }
      assertTrue(count > 50);
      // Comparing against the empty string makes a failure print every fault, one per line.
      assertEquals("", faults.stream().collect(Collectors.joining("\n")));
   }

   /** Settings given to a new model import keep their animation: the slots follow their model's format. */
   @Test
   public void aNewModelImportKeepsTheAnimationOfItsSettings() throws Exception {
      ModelImport modelImport = new ModelImport(startedTool());
      ModelReaderSettingsPanel panel = modelImport.getContents().find("modelimport-lod0");
      ModelReaderSettings settings = new ModelReaderSettings();
      settings.stream = new Stream("models/walk.md5mesh");
      settings.animationStream = new Stream("models/walk.md5anim");
      modelImport.set(settings, null, null);
      assertSame(settings.animationStream, panel.toSettings().animationStream);
   }

   /**
    * Every layout, in a root that the window's 1280x800 fill, lies inside the window, and gives
    * each 3D view or preview a real size. Panels holding a model preview are left to their
    * screens, whose init they need before their first update.
    */
   @Test
   public void everyLayoutFitsTheWindow() throws Exception {
      PluginTool tool = startedTool();
      UI ui = tool.getUI();
      // A LinkedHashSet keeps these three first and drops an annotated class whose layout path
      // repeats one of them.
      Set<String> layouts = new LinkedHashSet<>(List.of("/ixledex/viewer/ui/viewer.ui.xml", "/ixledex/shader/ui/shader.ui.xml",
            "/ixledex/tool/ui/importer/model-import.ui.xml"));
      for (Class<?> type : classesUnder("ixledex")) {
         WidgetXml xml = type.getAnnotation(WidgetXml.class);
         // Only widget classes are laid out here, and menu popups are left out.
         if (xml != null && Widget.class.isAssignableFrom(type) && !MenuPopup.class.isAssignableFrom(type)) {
            layouts.add(xml.value());
         }
      }
      List<String> faults = new ArrayList<>();
      int count = 0;
      for (String layout : layouts) {
         Widget widget = UiIO.read(new Stream(layout), ui.getAssets());
         // Such a layout is skipped before it is counted, so count > 80 counts only the layouts
         // really checked.
         if (widget.find(w -> w instanceof ModelPreviewPanel) != null) {
            continue;
         }
         count++;
         Panel root = new Panel();
         // With weight 1,1 and fill on in a GridLayout, the widget takes the whole root, which
         // forceSize sets to the window's size.
         root.setLayout(new GridLayout());
         widget.getConstraint().setWeight(1, 1).setFill(true, true);
         root.add(widget);
         root.forceSize(StartTest.WIDTH, StartTest.HEIGHT);
         ui.setContents(root);
         // Several updates are run before any position is read, so the checks see the layout after
         // repeated passes rather than after the first one.
         for (int i = 0; i < 8; i++) {
            ui.update(StartTest.sceneTarget(), new Viewport(0, 0, StartTest.WIDTH, StartTest.HEIGHT), 16);
         }
         widget.traverse(w -> {
            // a tab that is not shown, or a scrolled part, is out of the layout's reach
            boolean scrolled = false;
            // Any ScrollPane among the ancestors marks the widget as scrolled, however deep it is.
            for (Widget p = w.getParent(); p != null; p = p.getParent()) {
               scrolled |= p instanceof ScrollPane;
            }
            int x = w.getLocationXOnScreen(), y = w.getLocationYOnScreen();
            // Hidden widgets, scrolled ones, and widgets under another root return TRAVERSAL and
            // are not checked, while checked widgets return DEEP_TRAVERSAL.
            if (!w.isVisibleHerited() || scrolled || w.getRoot() != root) {
               return WidgetTraversal.Status.TRAVERSAL;
            }
            // For example, with a width of 1280, a widget at x 1200 that is 100 wide ends at 1300
            // and is reported.
            if (x < 0 || y < 0 || x + w.getWidthOnScreen() > StartTest.WIDTH || y + w.getHeightOnScreen() > StartTest.HEIGHT) {
               faults.add(layout + ": " + w + " lies outside the window");
            }
            // Any Panel3D under 100 in either dimension is reported with its size.
            if (w instanceof Panel3D && (w.getWidthOnScreen() < 100 || w.getHeightOnScreen() < 100)) {
               faults.add(layout + ": " + w + " is " + w.getWidthOnScreen() + "x" + w.getHeightOnScreen());
            }
            return WidgetTraversal.Status.DEEP_TRAVERSAL;
         });
      }
      assertTrue(count > 80);
      assertEquals("", faults.stream().collect(Collectors.joining("\n")));
   }

   /**
    * The widgets under the panel that lie across outside it or outside the window, or that are too
    * small to tap. What a scroll pane scrolls across is left out: the titles of a tab strip, and a
    * list of names, which may be long.
    */
   public static List<String> outside(Widget panel) {
      List<String> faults = new ArrayList<>();
      // The panel's own span on screen is the bound that each widget below is checked against.
      int left = panel.getLocationXOnScreen(), right = left + panel.getWidthOnScreen();
      // Only the horizontal extent of the panel is checked against the window.
      if (left < 0 || right > StartTest.WIDTH) {
         faults.add(panel.getName() + " at x " + left + "-" + right);
      }
      panel.traverse(w -> {
         // A panel whose first child is a TabPanel.Tab is taken to be a tab strip; it is skipped
         // because its titles scroll across.
         boolean strip = w instanceof Panel && ((Panel) w).getNumWidgets() > 0 && ((Panel) w).getWidget(0) instanceof TabPanel.Tab;
         // A List directly inside a ScrollPaneContainer is skipped for the same reason.
         boolean across = w instanceof com.ixledex.ui.widget.List && w.getParent() instanceof ScrollPaneContainer;
         if (!w.isVisibleHerited() || w.getRoot() != panel.getRoot() || strip || across) {
            return WidgetTraversal.Status.TRAVERSAL;
         }
         int x = w.getLocationXOnScreen();
         // Only x is compared, so a widget taller than the panel is not reported here.
         if (x < left || x + w.getWidthOnScreen() > right) {
            faults.add(w.getClass().getSimpleName() + " " + w.getName() + " at x " + x + "-" + (x + w.getWidthOnScreen()));
         }
         // Only named widgets that are not panels are held to the 20 by 20 minimum, so unnamed
         // spacers and containers pass.
         if (w.getName() != null && !(w instanceof Panel) && (w.getWidthOnScreen() < 20 || w.getHeightOnScreen() < 20)) {
            faults.add(w.getClass().getSimpleName() + " " + w.getName() + " is " + w.getWidthOnScreen() + "x" + w.getHeightOnScreen());
         }
         return WidgetTraversal.Status.DEEP_TRAVERSAL;
      });
      // An empty list means no fault; callers assert it equals List.of().
      return faults;
   }

   /** The classes of the packages, from every class folder (main and test). */
   private static List<Class<?>> classesUnder(String... packages) throws Exception {
      ClassLoader loader = ToolLayoutsTest.class.getClassLoader();
      List<Class<?>> classes = new ArrayList<>();
      for (String pkg : packages) {
         // getResources returns the package folder from every classpath entry, so main and test
         // classes are both found.
         for (URL url : Collections.list(loader.getResources(pkg))) {
            // The resource must be a directory on the default file system for Path.of and
            // Files.walk to work on it.
            Path dir = Path.of(url.toURI());
            // Strips the package's segments from the folder path to get the class folder, e.g.
            // /b/classes/ixledex/tool with "ixledex/tool" (2 segments, 4 names) gives /b/classes.
            Path root = dir.getRoot().resolve(dir.subpath(0, dir.getNameCount() - pkg.split("/").length));
            try (java.util.stream.Stream<Path> walk = Files.walk(dir)) {
               for (Path file : walk.filter(p -> p.toString().endsWith(".class")).collect(Collectors.toList())) {
                  // Relative to that folder, ixledex/tool/ui/X.class becomes
                  // ixledex.tool.ui.X.class, and the suffix is cut on the next line.
                  String name = root.relativize(file).toString().replace(File.separatorChar, '.');
                  // Passing false loads each class without running its static initialisers.
                  classes.add(Class.forName(name.substring(0, name.length() - ".class".length()), false, loader));
               }
            }
         }
      }
      return classes;
   }
}
