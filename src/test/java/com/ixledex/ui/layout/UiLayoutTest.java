/*
 * Builds panels of fixed-size boxes, labels and text fields, lets UiTestHost run updates, and
 * reads the resulting viewports back as strings or sizes. The grid tests check how spare width
 * goes to weighted columns and how the grid is centred when smaller than its panel. They also
 * check how a minimum size adds up from cells and insets. Other tests swap linear layouts on one
 * panel, place popups near screen edges through the popup layout of the UI, and check that long
 * text in a field leaves its row width alone. Layout changes only show after more frames have run.
 */
package com.ixledex.ui.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixledex.camera.Viewport;
import com.ixledex.font.Anchor;
import com.ixledex.ui.UiTestHost;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Orientation;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.Widget;

import org.junit.Test;

/**
 * Layouts as panels run them on each UI update. UI y goes up, so a higher grid y is higher.
 */
public class UiLayoutTest {

   /**
    * A bare widget whose minimum size is its only size request, placed at the given grid cell.
    */
   private static Widget box(int w, int h, int gridX, int gridY) {
      final Widget box = new Widget();
      box.setMinSize(w, h);
      box.getConstraint().setGrid(gridX, gridY);
      return box;
   }

   /**
    * Formats a viewport as "x,y wxh" in UI coordinates, so a whole placement compares as one
    * string.
    */
   private static String at(Widget w) {
      final Viewport v = w.getViewport();
      return v.x + "," + v.y + " " + v.width + "x" + v.height;
   }

   @Test
   public void gridSharesSpareWidthByWeightAndPlacesCellsByAnchor() {
      final Panel root = new Panel();
      root.setLayout(new GridLayout());
      root.setInsets(0, 0, 0, 0);
      final Widget a = box(100, 20, 0, 0);
      final Widget b = box(50, 20, 1, 0);
      b.getConstraint().setWeight(1, 0).setFill(true, false);
      final Widget c = box(40, 10, 0, -1);
      c.getConstraint().gridWidth = 2;
      c.getConstraint().setAnchor(Anchor.Left);
      // Being invisible, its 300x300 takes no room: column 2 gets no width, which is why b can
      // take all 700.
      final Widget hidden = box(300, 300, 2, 0);
      hidden.setVisible(false);
      for (Widget w : new Widget[] { a, b, c, hidden }) root.add(w);
      final UiTestHost host = new UiTestHost(root);
      // 800 wide: column 0 keeps 100, the weighted column 1 takes the other 700; the 30 high
      // grid is centred in the 600 high panel.
      assertEquals("0,295 100x20", at(a));
      assertEquals("100,295 700x20", at(b));
      // c spans both columns and is anchored left, so it sits at x 0 at its own width of 40; rows
      // of 20 and 10 make 30, so the grid starts at (600 - 30) / 2 = 285.
      assertEquals("0,285 40x10", at(c));
      // A capped weighted column leaves the rest unused; the grid is centred in the panel.
      b.setMaxSize(300, 0);
      host.frames(3);
      // Columns now sum to 100 + 300 = 400, so the grid starts at (800 - 400) / 2 = 200.
      assertEquals("200,295 100x20", at(a));
      assertEquals("300,295 300x20", at(b));
   }

   @Test
   public void panelMinimumSizeIsItsGridPlusInsets() {
      final Panel root = new Panel();
      root.setLayout(new GridLayout());
      final Panel inner = new Panel();
      inner.setLayout(new GridLayout());
      // The width sum below takes the second and fourth values, the height sum the first and
      // third.
      inner.setInsets(2, 3, 4, 5);
      inner.add(box(100, 20, 0, 0));
      inner.add(box(30, 10, 0, -1));
      inner.add(box(10, 10, 1, 0));
      final Label label = new Label("seventeen letters");
      label.getConstraint().setGrid(0, -2);
      inner.add(label);
      root.add(inner);
      new UiTestHost(root);
      // The label asks for its text (17 x 8 by 16 with the test font) plus its insets of 2.
      assertEquals(140, label.getMinWidthWidget());
      // Column 0 is as wide as its widest cell, the label at 140, and column 1 as its 10 box; 3
      // and 5 are the side insets.
      assertEquals(140 + 10 + 3 + 5, inner.getMinWidthWidget());
      // Rows are 20 (the taller of 20 and 10), then 10, then 20 for the label (16 plus 2 above and
      // 2 below); that is 50, plus insets 2 and 4.
      assertEquals(30 + 20 + 2 + 4, inner.getMinHeightWidget());
      // With no weight, the inner panel is laid out at exactly its minimum width.
      assertEquals(inner.getMinWidthWidget(), inner.getWidthOnScreen());
   }

   @Test
   public void linearLayoutOrdersChildrenByOrientation() {
      final Panel root = new Panel();
      root.setLayout(new GridLayout());
      final Panel row = new Panel();
      final Widget[] kids = { box(10, 10, 0, 0), box(10, 10, 0, 0), box(10, 10, 0, 0) };
      for (Widget k : kids) row.add(k);
      root.add(row);
      final UiTestHost host = new UiTestHost(root);
      // Offsets of each child from the inner viewport of the row along its axis; with y up,
      // vertical puts the first child lowest and verticalDown puts it highest.
      final String[] expected = { "0 10 20", "20 10 0", "0 10 20", "20 10 0" };
      final Orientation[] orientations = { Orientation.horizontal, Orientation.horizontalLeft,
         Orientation.vertical, Orientation.verticalDown };
      for (int i = 0; i < orientations.length; i++) {
         row.setLayout(new LinearLayout(orientations[i]));
         // A new layout only shows after later updates, so frames run before positions are read.
         host.frames(3);
         final Viewport in = row.getViewportInternal();
         final StringBuilder got = new StringBuilder();
         for (Widget k : kids) {
            final Viewport v = k.getViewport();
            got.append(got.length() > 0 ? " " : "").append(orientations[i].isHorizontal() ? v.x - in.x : v.y - in.y);
         }
         assertEquals(orientations[i].toString(), expected[i], got.toString());
      }
   }

   @Test
   public void popupsOpenWhereTheyStayOnScreen() {
      final Panel root = new Panel();
      root.setInsets(0, 0, 0, 0);
      final Widget ref = new Widget();
      ref.setMinSize(100, 20);
      // The root has no layout, so ref keeps this place near the right edge, 10 above the bottom.
      ref.setLocation(700, 10);
      final Widget popup = new Widget();
      popup.setMinSize(200, 100);
      root.add(ref);
      root.add(popup);
      final UiTestHost host = new UiTestHost(root);
      final PopupLayout layout = host.ui.getPopupLayout();
      popup.setLocationRefWidget(ref);
      layout.popAroundReference(popup, PopupLayout.Strategy.UNDER_OR_ABOVE_ON_LEFT);
      host.frames(2);
      // No room under the reference near the bottom, so it opens above, moved left to fit.
      assertEquals(Anchor.BotLeft, popup.getLocationAnchor());
      assertEquals(Anchor.TopLeft, popup.getLocationRefAnchor());
      // The top of ref is 10 + 20 = 30, so the bottom of the popup sits there; its left would be
      // 700, but 700 + 200 passes 800, so it moves to 600.
      assertEquals("600,30 200x100", at(popup));
      popup.setLocationRefWidget(null);
      layout.popAtPoint(popup, 790, 590, Anchor.TopLeft, null);
      // A top-left anchor at 790 would reach 990, past the 800 wide screen, so only the horizontal
      // side flips.
      assertEquals(Anchor.TopRight, popup.getLocationAnchor());
      layout.popAtPoint(popup, 50, 50, Anchor.TopLeft, null);
      // At 50,50 a popup hanging 100 down would end below 0, so it opens upward from its
      // bottom-left corner.
      assertEquals(Anchor.BotLeft, popup.getLocationAnchor());
   }

   @Test
   public void aTextFieldAsksForTheSameWidthWhateverItsText() {
      final Panel root = new Panel();
      root.setLayout(new GridLayout());
      final Panel row = new Panel();
      row.setLayout(new GridLayout());
      final TextField field = new TextField();
      field.getConstraint().setWeight(1, 0).setFill(true, false);
      final Label button = new Label("Browse");
      button.getConstraint().setGrid(1, 0);
      row.add(field);
      row.add(button);
      root.add(row);
      final UiTestHost host = new UiTestHost(root);
      // Measured while the field is still empty.
      final int width = row.getMinWidthWidget();
      // a path of 120 letters, wider than the window, is cut at the field's edge
      field.setText("/a-folder-whose-name-is-long".repeat(4) + "/and-another-one-inside-it.key");
      host.frames(3);
      assertEquals(width, row.getMinWidthWidget());
      // At 8 pixels a character the text is far wider than 800, yet the right edge of the button
      // must stay inside the window.
      assertTrue(button.getViewport().x + button.getViewport().width <= UiTestHost.W);
   }
}
