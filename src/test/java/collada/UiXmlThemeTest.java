/*
 * Reads widget trees through UiIO, from a layout resource and from inline XML or JSON, parses
 * single values with WidgetTagParser.parseValue, and reads themes through ThemeIO. Form and Part
 * are tied to their layout files by @WidgetXml. Their @BindAutoInit methods call bindTo(this),
 * which fills each @BindToName field with the widget of that name. A field stays null when no
 * widget has its name. Tests that change the static UI.SCALE restore it in a finally block.
 */
package collada;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixledex.font.Anchor;
import com.ixledex.io.Stream;
import com.ixledex.math.Color4;
import com.ixledex.math.Size;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.serialize.ThemeIO;
import com.ixledex.serialize.UiIO;
import com.ixledex.ui.Sprite;
import com.ixledex.ui.Theme;
import com.ixledex.ui.UI;
import com.ixledex.ui.UiTestHost;
import com.ixledex.ui.layout.GridLayout;
import com.ixledex.ui.layout.Insets;
import com.ixledex.ui.layout.LinearLayout;
import com.ixledex.ui.widget.CheckBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.MenuPopup;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.Widget;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.ui.widget.Orientation;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * Panels built from .ui.xml layouts with their named widgets bound into fields, and themes read
 * from .theme.xml, through UiIO and ThemeIO as the tools call them.
 */
public class UiXmlThemeTest {

   @WidgetXml("/uitest/form.ui.xml")
   public static class Form extends Panel {
      @BindToName("title") Label title;
      @BindToName("value") TextField value;
      @BindToName("check") CheckBox check;
      @BindToName("part") Part part;
      @BindToName("m-a") Menu menuA;
      @BindToName("tip") Label tip;
      /**
       * No widget carries this name, so the field stays null, as the first test checks.
       */
      @BindToName("no-such-name") Label missing;
      /**
       * This field has no binding annotation, yet the first test expects 3 after reading.
       */
      public int rows;
      @BindAutoInit public void init() { bindTo(this); }
   }

   @WidgetXml("/uitest/part.ui.xml")
   public static class Part extends Panel {
      @BindToName("part-label") Label label;
      /**
       * Counts init calls; the first test expects 1 for the Part nested in Form.
       */
      int inits;
      @BindAutoInit public void init() { bindTo(this); inits++; }
   }

   private static Stream text(String name, String content) {
      // The name carries the file extension, and the tests pass JSON under a .ui.json name to the
      // same UiIO.read.
      return new Stream(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)), name);
   }

   @Test
   public void panelIsBuiltFromItsLayoutFileAndBound() throws Exception {
      // The root of form.ui.xml comes back as a Form, bound through Form.init.
      final Form form = UiIO.read(new Stream("/uitest/form.ui.xml"), AssetManager.create(false));
      assertEquals("form", form.getName());
      assertEquals("Title", form.title.getText());
      assertEquals(1, form.title.getConstraint().gridY);
      assertEquals(Anchor.Left, form.title.getConstraint().anchor);
      assertEquals("42", form.value.getText());
      // Both the read-only state and fillWidth come from the layout.
      assertTrue(!form.value.isEditable() && form.value.getConstraint().fillWidth);
      assertEquals(2, form.getInsetsLeft());
      assertEquals(3, form.rows);
      final Panel sub = form.find("sub");
      assertEquals(Orientation.verticalDown, ((LinearLayout) sub.getLayout()).getOrientation());
      assertEquals("x", form.check.getText());
      // The part is placed inside the "sub" panel, not directly in the form.
      assertSame(sub, form.part.getParent());
      assertEquals("in part", form.part.label.getText());
      assertEquals("the nested file's own init only", 1, form.part.inits);
      final MenuPopup popup = form.getMenuPopup();
      assertSame(form.menuA, popup.getItem(0));
      assertSame(form.tip, form.getTooltip());
      assertNull(form.missing);
   }

   @Test
   public void jsonLayoutsTakeTheSameTags() throws Exception {
      // The JSON uses the XML tag names as keys, with arrays for repeated tags such as widget and
      // field.
      final Panel root = UiIO.read(text("x.ui.json", "{\"widget\": {\"classId\": \".Panel\", \"name\": \"root\","
         + "\"layout\": {\"classId\": \".GridLayout\"},"
         + "\"popup\": {\"classId\": \".Panel\", \"name\": \"pop\", \"field\": [{\"name\": \"visible\", \"value\": \"false\"}]},"
         + "\"widget\": [{\"classId\": \".Label\", \"name\": \"a\", \"field\": [{\"name\": \"text\", \"value\": \"A\"}],"
         + "\"constraint\": {\"field\": [{\"name\": \"gridY\", \"value\": \"1\"}]}}, {\"classId\": \".Label\", \"name\": \"b\"}]}}"),
         AssetManager.create(false));
      assertEquals("root", root.getName());
      assertTrue(root.getLayout() instanceof GridLayout);
      final Widget pop = root.getPopup();
      assertEquals("pop", pop.getName());
      assertTrue(!pop.isVisible());
      final Label a = root.getWidget(0);
      assertEquals("A", a.getText());
      assertEquals(1, a.getConstraint().gridY);
      assertEquals("b", root.getWidget(1).getName());
   }

   @Test
   public void badLayoutFilesAreRefused() throws Exception {
      // A tooltip tag as root, a widget without classId and an unknown class must each throw a
      // RuntimeException.
      final String[] bad = {
         "<tooltip classId=\".Label\"/>",
         "<widget name=\"no-class\"/>",
         "<widget classId=\".NoSuchWidget\"/>",
      };
      final Label label = UiIO.read(text("ok.ui.xml", "<widget classId=\".Label\"><field name=\"noSuchField\" value=\"1\"/>"
         + "<field name=\"text\" value=\"kept\"/></widget>"), AssetManager.create(false));
      // The unknown field is skipped, and the field after it is still applied.
      assertEquals("an unknown field is skipped", "kept", label.getText());
      for (String xml : bad) {
         try {
            UiIO.read(text("bad.ui.xml", xml), AssetManager.create(false));
            fail(xml);
         } catch (RuntimeException expected) {
         }
      }
   }

   @Test
   public void valuesAreParsedByParameterType() {
      final float scale = UI.SCALE;
      // A scale of 2 shows which values get multiplied.
      UI.SCALE = 2f;
      try {
         assertNull(WidgetTagParser.parseValue("null", int.class, null, "x"));
         // 70000 does not fit in a short and wraps: 70000 - 65536 = 4464.
         assertEquals((short) 4464, WidgetTagParser.parseValue("70000", short.class, null, "x"));
         final Size size = (Size) WidgetTagParser.parseValue("10;-1", Size.class, null, "minSize");
         // Under the name "minSize", width 10 is scaled to 20 while -1 stays -1.
         assertEquals(20, size.width);
         assertEquals(-1, size.height);
         // The same text under the name "location" is not scaled, so scaling depends on the
         // parameter name.
         assertEquals(10, ((Size) WidgetTagParser.parseValue("10;-1", Size.class, null, "location")).width);
         final Insets insets = (Insets) WidgetTagParser.parseValue("1;2;3;4", Insets.class, null, "insets");
         // The fourth value, 4, is right, and scaling doubles it to 8.
         assertEquals(8, insets.right);
         final Color4 yellow = (Color4) WidgetTagParser.parseValue("yellow", Color4.class, null, "color");
         assertEquals(Color4.YELLOW, yellow);
         // An equal but separate object is returned, so changing it leaves the constant alone.
         assertNotSame(Color4.YELLOW, yellow);
         assertEquals(Anchor.TopLeft, WidgetTagParser.parseValue("TopLeft", Anchor.class, null, "anchor"));
      } finally {
         UI.SCALE = scale;
      }
      try {
         // No parser handles Object, so reading throws.
         WidgetTagParser.parseValue("1", Object.class, null, "x");
         fail();
      } catch (RuntimeException expected) {
      }
   }

   @Test
   public void themeGivesFontsSpritesAndStylesThatWidgetsApply() throws Exception {
      final AssetManager assets = AssetManager.create(false);
      final Theme theme = new Theme();
      // spritePath is prefixed to each sprite url: "/uitest/" + "panel.png".
      ThemeIO.read(text("t.theme.xml", "<theme spritePath=\"/uitest/\">"
         + "<font name=\"big\" classId=\"com.ixledex.ui.UiTestHost$TestFont\" value=\"/big.fnt\" size=\"20\"/>"
         + "<sprite name=\"bg\" url=\"panel.png\" size=\"32;16\" area=\"0;0.5;0.5;0.5\" scale9=\"4;3;2;1\"/>"
         + "<style name=\"base\"><field name=\"insets\" value=\"1;1;1;1\"/><field name=\"backgroundColor\" value=\"red\"/></style>"
         + "<style name=\"boxed\" with=\"base\"><field name=\"background\" sprite=\"bg\"/><field name=\"insets\" value=\"5;6;7;8\"/></style>"
         + "</theme>"), assets, theme);
      assertEquals(20, theme.getFontIfLoaded("big").getFontSize());
      final Sprite bg = theme.getSprite("bg");
      assertEquals("/uitest/panel.png", bg.texture.name);
      assertEquals(32, bg.getWidth());
      assertEquals(0.5f, bg.vStart, 0f);
      assertEquals(4, bg.getScale9Top());
      final Widget plain = new Widget();
      plain.setStyle("base");
      final Widget boxed = new Widget();
      boxed.setStyle("boxed");
      final Panel root = new Panel();
      root.add(plain);
      root.add(boxed);
      // The assertions after this line show that the styles are applied once the host is built.
      final UiTestHost host = new UiTestHost(theme, assets, root);
      assertEquals(1, plain.getInsetsTop());
      // Only the boxed style sets a background.
      assertNull(plain.getBackground());
      assertEquals(5, boxed.getInsetsTop());
      assertEquals(Color4.RED, boxed.getBackgroundColor());
      assertSame(bg, boxed.getBackground());
      // A style read again later is applied again.
      ThemeIO.read(text("u.theme.xml", "<theme><style name=\"base\"><field name=\"insets\" value=\"9;9;9;9\"/></style></theme>"),
         assets, theme);
      host.frames(1);
      assertEquals(9, plain.getInsetsTop());
      // After one frame, plain takes the new base insets of 9, while boxed keeps its own 5.
      assertEquals(5, boxed.getInsetsTop());
   }
}
