package ixledex.tool.ui;

import static ixledex.tool.StartTest.startedTool;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ixledex.tool.plugin.PluginTool;

import com.ixledex.io.Stream;
import com.ixledex.serialize.UiIO;
import com.ixledex.ui.widget.Widget;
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
import java.util.List;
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
      PluginTool tool = startedTool();
      List<String> faults = new ArrayList<>();
      int count = 0;
      for (Class<?> type : classesUnder("ixledex/tool", "ixledex/viewer", "ixledex/shader")) {
         WidgetXml xml = type.getAnnotation(WidgetXml.class);
         if (xml == null) {
            continue;
         }
         count++;
         try {
            Widget widget = UiIO.read(new Stream(xml.value()), tool.getUI().getAssets());
            if (!type.isInstance(widget)) {
               faults.add(type.getName() + " is built as " + widget.getClass().getName());
               continue;
            }
            widget.bindTo(widget);
            for (Field field : Reflection.getAllFields(type)) {
               if (field.isAnnotationPresent(BindToName.class) && field.get(widget) == null) {
                  faults.add(type.getName() + "." + field.getName() + " is not bound");
               }
            }
         } catch (Throwable t) {
            faults.add(type.getName() + ": " + t);
         }
      }
      assertTrue(count > 50);
      assertEquals("", faults.stream().collect(Collectors.joining("\n")));
   }

   /** The classes of the packages, from every class folder (main and test). */
   private static List<Class<?>> classesUnder(String... packages) throws Exception {
      ClassLoader loader = ToolLayoutsTest.class.getClassLoader();
      List<Class<?>> classes = new ArrayList<>();
      for (String pkg : packages) {
         for (URL url : Collections.list(loader.getResources(pkg))) {
            Path dir = Path.of(url.toURI());
            Path root = dir.getRoot().resolve(dir.subpath(0, dir.getNameCount() - pkg.split("/").length));
            try (java.util.stream.Stream<Path> walk = Files.walk(dir)) {
               for (Path file : walk.filter(p -> p.toString().endsWith(".class")).collect(Collectors.toList())) {
                  String name = root.relativize(file).toString().replace(File.separatorChar, '.');
                  classes.add(Class.forName(name.substring(0, name.length() - ".class".length()), false, loader));
               }
            }
         }
      }
      return classes;
   }
}
