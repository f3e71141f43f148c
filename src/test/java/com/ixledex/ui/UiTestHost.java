/*
 * Stands up a real UI with a test font and stubbed scene objects, then feeds it mouse and key
 * events and timed update frames. Each input helper turns UI coordinates into screen ones and
 * sends the events. It then runs a frame or two so the UI acts on them before the test checks
 * anything. A private clock moves 16 ms per frame and is stamped on every event, so the spacing
 * between presses decides what pairs as a double click. Widgets are aimed at through their
 * viewports, read after layout.
 */
package com.ixledex.ui;

import com.ixledex.camera.Viewport;
import com.ixledex.font.FontPacket;
import com.ixledex.font.IFont;
import com.ixledex.font.TextSize;
import com.ixledex.io.event.KeyEvent;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.math.Size;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.opengl.IGLApi;
import com.ixledex.scene.IComponent;
import com.ixledex.scene.ISceneTarget;
import com.ixledex.ui.widget.Widget;
import com.ixledex.util.Array;

import java.lang.reflect.Proxy;

/**
 * Test-only host: drives a UI by updates and input events, with no GL and nothing drawn. The
 * screen is 800x600; positions are given in UI coordinates (y up from the bottom) and turned into
 * the screen coordinates the UI expects. Its font (also usable as a theme font class) is 8 pixels
 * a character and 16 a line.
 */
public final class UiTestHost {
   public static final int W = 800, H = 600;

   public static final class TestFont implements IFont {
      private int size = 16;
      public TestFont() {}
      public TestFont(String path) {}
      public int getFontSize() { return size; }
      public void setFontSize(int s) { size = s; }
      public float getHeightOverBaseLine(int s) { return 12; }
      public float getHeightUnderBaseLine(int s) { return 4; }
      public float getLineHeight(int s) { return 16; }
      /**
       * Width is 8 per character, and the other values match the fixed heights above, so "Press"
       * measures 40 by 16 at any font size.
       */
      public TextSize getTextSize(TextSize d, FontPacket p) { return d.set(p.text.length() * 8, 16, 4, 12, 4, 12); }
      public boolean isBold() { return false; }
      public boolean isFailed() { return false; }
      public boolean isItalic() { return false; }
      public boolean isLoaded() { return true; }
      public boolean isLoadedOrLoad() { return true; }
      public void render(IGLApi gl, FontPacket p, boolean b) {}
      public void render(IGLApi gl, Array<FontPacket> p, boolean b) {}
      public void render(IGLApi gl, FontPacket[] p, boolean b) {}
      /**
       * Gives how many characters fit in target pixels, as a float clamped to the text length; for
       * "hello" it gives 2.5 at 20 pixels and 5 at 100.
       */
      public float trim(String text, int s, int target) { return Math.max(0, Math.min(text.length(), target / 8f)); }
   }

   public final Theme theme;
   public final UI ui;
   private final Viewport viewport = new Viewport(0, 0, W, H);
   private final ISceneTarget target;
   /**
    * Only grows; every event carries it as its time.
    */
   private long time = 10_000;

   public UiTestHost(Widget contents) {
      this(new Theme(), AssetManager.create(false), contents);
   }

   public UiTestHost(Theme theme, AssetManager assets, Widget contents) {
      this.theme = theme;
      // The font is registered on the theme before the UI is built from that theme.
      theme.addFont("default", new TestFont());
      ui = new UI(theme, assets);
      // Only getSize is answered, with the full 800x600; every other method of these proxies
      // returns null.
      final IComponent component = (IComponent) Proxy.newProxyInstance(getClass().getClassLoader(),
         new Class<?>[] { IComponent.class }, (p, m, a) -> m.getName().equals("getSize") ? new Size(W, H) : null);
      target = (ISceneTarget) Proxy.newProxyInstance(getClass().getClassLoader(),
         new Class<?>[] { ISceneTarget.class }, (p, m, a) -> m.getName().equals("getComponent") ? component : null);
      if (contents != null) {
         // The contents fill the whole screen, whatever their own minimum size.
         contents.forceSize(W, H);
         ui.setContents(contents);
      }
      // Four updates let layout settle, so tests can read viewports right after construction.
      frames(4);
   }

   public void frames(int n) {
      for (int i = 0; i < n; i++) {
         time += 16;
         ui.update(target, viewport, 16);
      }
   }

   private MouseEvent mouse(int id, int x, int y, int clicks, int button, int modifiers) {
      // Flips y, so a point at UI y 10 becomes screen y 590; the event source is null.
      return new MouseEvent(null, id, time, modifiers, x, H - y, clicks, button);
   }

   public void move(int x, int y) {
      ui.mouseMoved(mouse(503, x, y, 0, 0, 0));
      frames(1);
   }

   /** Moves onto the point, presses and releases the button there; a click that follows at
    * once (doubleClick) counts as its second click. */
   public void click(int x, int y, int button, int modifiers) {
      // A full second before each click keeps it from pairing with an earlier click.
      time += 1000;
      move(x, y);
      ui.mousePressed(mouse(501, x, y, 1, button, modifiers));
      ui.mouseReleased(mouse(502, x, y, 1, button, modifiers));
      frames(2);
   }

   public void click(Widget w) {
      final Viewport v = w.getViewport();
      click(v.x + v.width / 2, v.y + v.height / 2, 1, 0);
   }

   public void doubleClick(Widget w) {
      click(w);
      final Viewport v = w.getViewport();
      // No time is added here, so this press comes just the two frames of click, 32 ms, after the
      // first release.
      ui.mousePressed(mouse(501, v.x + v.width / 2, v.y + v.height / 2, 1, 1, 0));
      ui.mouseReleased(mouse(502, v.x + v.width / 2, v.y + v.height / 2, 1, 1, 0));
      frames(2);
   }

   /** Presses at one point and releases at another, with a drag between. */
   public void drag(int x0, int y0, int x1, int y1) {
      move(x0, y0);
      ui.mousePressed(mouse(501, x0, y0, 1, 1, 0));
      // A single drag event goes straight to the end point, and the release is sent there too, so
      // press and release points differ.
      ui.mouseDragged(mouse(506, x1, y1, 0, 1, 0));
      ui.mouseReleased(mouse(502, x1, y1, 1, 1, 0));
      frames(2);
   }

   /** Presses and releases a key; code and char as a keyboard sends them. */
   public void key(int code, char ch) {
      ui.keyPressed(new KeyEvent(null, 401, time, 0, code, ch));
      ui.keyReleased(new KeyEvent(null, 402, time, 0, code, ch));
      frames(1);
   }

   public void type(String text) {
      // Key code 0 with the character: typed text reaches the UI as characters only, one key per
      // frame.
      for (char c : text.toCharArray()) key(0, c);
   }
}
