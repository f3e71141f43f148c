/*
 * Builds small widget trees, hosts them in UiTestHost and drives them with clicks, drags and keys.
 * It then checks the selection, focus, popups and listener calls that each input caused. Most
 * tests record listener calls into a list and compare it as a string, which checks their order and
 * count at once. Some listeners tag a value with "!" when the widget is not value-adjusting, which
 * tells changes made by code apart from user input. Popups and focus are read back through the UI
 * of the host.
 */
package com.ixledex.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ixledex.camera.Viewport;
import com.ixledex.io.event.InputEvent;
import com.ixledex.ui.UiTestHost;
import com.ixledex.ui.layout.GridLayout;
import com.ixledex.util.Tree;

import java.util.ArrayList;

import org.junit.Test;

/**
 * Input handling of the widgets, driven through UI events as the engine delivers them.
 */
public class UiWidgetInputTest {

   /** A root panel with the widgets stacked top-down. */
   private static Panel rows(Widget... widgets) {
      final Panel root = new Panel();
      root.setLayout(new GridLayout());
      for (int i = 0; i < widgets.length; i++) {
         // Grid y drops by one per widget; with UI y up, a lower grid y is lower on screen, so the
         // first widget is on top.
         widgets[i].getConstraint().setGrid(0, -i);
         root.add(widgets[i]);
      }
      return root;
   }

   @Test
   public void buttonClickFiresActionOnlyForALeftClickReleasedOnIt() {
      final Label label = new Label("Press");
      final UiTestHost host = new UiTestHost(rows(label));
      final int[] actions = { 0 };
      label.addActionListener(e -> actions[0]++);
      // A left click pressed and released on the label gives exactly one action.
      host.click(label);
      assertEquals(1, actions[0]);
      final Viewport v = label.getViewport();
      // Button 3 at the same spot fires nothing.
      host.click(v.x + 2, v.y + 2, 3, 0);
      assertEquals("right click", 1, actions[0]);
      // Pressed on the label but released 200 pixels above it, off the label, so no action.
      host.drag(v.x + 2, v.y + 2, v.x + 2, v.y + 200);
      assertEquals("released away from it", 1, actions[0]);
      label.setEnabled(false);
      host.frames(1);
      host.click(label);
      assertEquals("disabled", 1, actions[0]);
   }

   @Test
   public void anOpaqueWidgetOnTopTakesTheClick() {
      final Panel root = new Panel();
      final Label below = new Label("below");
      final Label above = new Label("above");
      for (Label l : new Label[] { below, above }) {
         l.setMinSize(100, 30);
         // The root has no layout, so both labels keep this place and size and overlap exactly;
         // the later one, above, is on top here.
         l.setLocation(100, 100);
         root.add(l);
      }
      final UiTestHost host = new UiTestHost(root);
      final ArrayList<String> actions = new ArrayList<>();
      below.addActionListener(e -> actions.add("below"));
      above.addActionListener(e -> actions.add("above"));
      host.click(above);
      // A transparent widget lets the click reach the one under it too; the test does not fix the
      // order of the two actions, so they are sorted.
      assertEquals("transparent: both", "[above, below]", sorted(actions));
      actions.clear();
      // With a background colour it is opaque, and the click stops there.
      above.setBackgroundColor(com.ixledex.math.Color4.GREY);
      host.click(above);
      assertEquals("[above]", actions.toString());
   }

   private static String sorted(ArrayList<String> list) {
      // Sorts in place, so the list of the caller is reordered too.
      java.util.Collections.sort(list);
      return list.toString();
   }

   @Test
   public void checkBoxTogglesFromItsLabel() {
      final CheckBox box = new CheckBox(new Label("check me"));
      final UiTestHost host = new UiTestHost(rows(box));
      final ArrayList<Boolean> changes = new ArrayList<>();
      box.addChangeListener(e -> changes.add(box.isSelected()));
      // Clicking the label beside the box toggles it just as the box itself does; each toggle is
      // reported once, after isSelected has changed.
      host.click(box.getAdditionalWidget());
      assertTrue(box.isSelected());
      host.click(box.getCheckButton());
      assertFalse(box.isSelected());
      assertEquals("[true, false]", changes.toString());
   }

   @Test
   public void tabPanelSwitchesByTitleOrByAPressInASideContents() {
      final TabPanel tabs = new TabPanel();
      final Label a = new Label("contents a");
      final Label b = new Label("contents b");
      tabs.addTab(a, "A");
      // Tab B sits on the right side, shown beside the selected tab rather than in its place.
      tabs.addTab(b, "B", TabPanel.TabSide.RIGHT);
      final UiTestHost host = new UiTestHost(rows(tabs));
      final int[] changes = { 0 };
      tabs.addChangeListener(e -> changes[0]++);
      assertEquals(0, tabs.getTabSelectedIndex());
      host.click(tabs.getTabTitleLabel(1));
      assertEquals(1, tabs.getTabSelectedIndex());
      // A click inside the contents of tab 0 selects it again, while both contents stay visible,
      // one per side.
      host.click(a);
      assertEquals(0, tabs.getTabSelectedIndex());
      assertTrue(a.isVisibleHerited() && b.isVisibleHerited());
      // One change for the title click and one for the press in the contents.
      assertEquals(2, changes[0]);
   }

   @Test
   public void textFieldEditsAtTheCaretAndNotifiesUserEdits() {
      final TextField field = new TextField();
      field.setMinSize(200, 20);
      field.setText("12");
      final UiTestHost host = new UiTestHost(rows(field));
      final ArrayList<String> edits = new ArrayList<>();
      // User edits arrive while value-adjusting and are logged bare; edits by code end with "!".
      field.addChangeListener(e -> edits.add(field.getText() + (field.isValueAdjusting() ? "" : "!")));
      // The click focuses the field with the caret after "12", so typing 3 gives "123".
      host.click(field);
      assertSame(field, host.ui.getFocus());
      host.type("3");
      host.key(36, (char) 0xFFFF); // home
      host.type("a");
      // From just after the a, right passes the 1, so delete then removes the 2: a123 becomes a13.
      host.key(39, (char) 0xFFFF); // right
      host.key(127, (char) 127); // delete
      host.key(35, (char) 0xFFFF); // end
      // End then backspace drops the 3, leaving a1.
      host.key(8, (char) 8); // backspace
      assertEquals("a1", field.getText());
      assertEquals("[123, a123, a13, a1]", edits.toString());
      field.setText("x");
      // Setting the same text again changes nothing and fires no event.
      field.setText("x");
      // "x" is not a number, so the field is set to the fallback 7, which is returned and reported
      // as 7!.
      assertEquals(7, field.getTextAsIntOrSet(7));
      assertEquals("7", field.getText());
      assertEquals("set by code, told once a change", "[123, a123, a13, a1, x!, 7!]", edits.toString());
      field.setEditable(false);
      // While the field is read-only, typed keys are dropped.
      host.type("9");
      assertEquals("7", field.getText());
      // A click puts the caret at the clicked character; the prepender is not part of the text.
      field.setEditable(true);
      field.setText("hello");
      field.setPrepender("$");
      host.frames(1);
      final Viewport in = field.getViewportInternal();
      // This is 26 pixels into the inner area at 8 per character, with "$" taking the first 8. "h"
      // spans 8 to 16 and "e" 16 to 24, so 26 falls near the left edge of the first "l". The caret
      // goes before it, at text index 2.
      host.click(in.x + 3 * 8 + 2, in.y + in.height / 2, 1, 0);
      host.type("X");
      assertEquals("heXllo", field.getText());
      assertEquals("$heXllo", field.getFullText());
   }

   @Test
   public void textFieldWithDelayedEventsTellsOnEnterOrFocusLoss() {
      final TextField field = new TextField();
      final TextField next = new TextField();
      // Delayed: changes are held until Enter or focus loss; lower-case folds typed letters.
      field.setDelayEvents(true);
      field.setLowerCase(true);
      field.setMinSize(200, 20);
      next.setMinSize(200, 20);
      final UiTestHost host = new UiTestHost(rows(field, next));
      final ArrayList<String> edits = new ArrayList<>();
      field.addChangeListener(e -> edits.add(field.getText()));
      host.click(field);
      host.type("AB");
      assertTrue(edits.isEmpty());
      // Enter reports the held text, already lower case: "ab".
      host.key(10, (char) 10);
      host.type("c");
      // Moving focus to next reports the pending "abc".
      host.click(next);
      assertEquals("[ab, abc]", edits.toString());
   }

   @Test
   public void comboBoxPopupPicksAnElementAndKeysStep() {
      final ComboBox<String> combo = new ComboBox<>();
      combo.setElements("red", "green", "blue");
      final UiTestHost host = new UiTestHost(rows(combo));
      final ArrayList<String> changes = new ArrayList<>();
      combo.addChangeListener(e -> changes.add(combo.getSelectedElement() + (combo.isValueAdjusting() ? "" : "!")));
      assertEquals("red", combo.getSelectedElement());
      // Clicking the combo opens a scroll pane popup that holds its elements in a List.
      host.click(combo);
      final Widget popup = host.ui.getPopup();
      assertTrue(popup instanceof ScrollPane);
      final List<String> list = (List<String>) ((ScrollPane) popup).getContents();
      // Two frames lay out the popup, so its items have viewports to click.
      host.frames(2);
      host.click(list.getWidget(2));
      // Picking an item is a user change, logged without "!", and it closes the popup.
      assertEquals("blue", combo.getSelectedElement());
      assertNull(host.ui.getPopup());
      // Up from blue steps to green, again as a user change.
      host.key(38, (char) 0xFFFF); // up
      assertEquals("green", combo.getSelectedElement());
      // An element not in the list is refused: false, no change and no event.
      assertFalse(combo.setSelectedElement("black"));
      assertEquals("green", combo.getSelectedElement());
      // Null clears the selection to index -1 and is reported as null!.
      combo.setSelectedElement(null);
      assertEquals(-1, combo.getSelectedIndex());
      combo.setSelectedIndex(1);
      // New elements that still hold green keep it selected, moving it from index 1 to 0, and one
      // more green! is reported.
      combo.setElements("green", "red");
      assertEquals("kept when still there", "green", combo.getSelectedElement());
      assertEquals("[blue, green, null!, green!, green!]", changes.toString());
   }

   @Test
   public void listSelectsByClickAndByKeysOncePerKey() {
      final List<String> list = new List<>();
      list.setElements("a", "b", "c");
      final UiTestHost host = new UiTestHost(rows(list));
      final ArrayList<String> actions = new ArrayList<>();
      list.addActionListener(e -> actions.add(list.getSelectedElement()));
      // Clicking element 1 selects it and fires one action, for "b".
      host.click(list.getWidget(1));
      assertEquals(1, list.getSelectedIndex());
      // Focus the list by its border, where no element lies, and leave the pointer there.
      final Viewport v = list.getViewport();
      // A point 1 pixel inside the corner, on the border, focuses the list without selecting, and
      // the pointer stays off the elements.
      host.click(v.x + 1, v.y + 1, 1, 0);
      assertSame(list, host.ui.getFocus());
      host.key(40, (char) 0xFFFF); // down moves the cursor only
      assertEquals(1, list.getSelectedIndex());
      // Enter selects the element under the cursor, index 2, and fires the second action.
      host.key(10, (char) 10);
      assertEquals(2, list.getSelectedIndex());
      assertEquals("[b, c]", actions.toString());
   }

   @Test
   public void treeSelectsExpandsAndActsOnNodes() {
      final Tree<String> root = new Tree<>("root");
      final Tree<String> a = new Tree<>("a");
      final Tree<String> b = new Tree<>("b");
      root.addChild(a);
      root.addChild(b);
      a.addChild(new Tree<>("a1"));
      final TreeWidget<String> tree = new TreeWidget<>();
      tree.set(root);
      tree.setRootVisible(true);
      // With the root shown and expanded, widget 0 is the root and a and b are its child widgets;
      // a stays collapsed.
      tree.setExpanded(root, true);
      final UiTestHost host = new UiTestHost(rows(tree));
      final ArrayList<String> actions = new ArrayList<>();
      final int[] selectionChanges = { 0 };
      tree.addTreeListener(new TreeListener<String>() {
         public void onSelectionChanged() { selectionChanges[0]++; }
         public boolean onNodeAction(Tree<String> node, Widget visual) { actions.add(node.get()); return false; }
      });
      final TreeWidgetItem<String> rootItem = tree.getWidget(0);
      final TreeWidgetItem<String> itemA = rootItem.getChildWidget(0);
      final TreeWidgetItem<String> itemB = rootItem.getChildWidget(1);
      host.click(itemA.visual);
      final Viewport v = itemB.visual.getViewport();
      // A click with CTRL_DOWN_MASK adds b to the selection instead of replacing it; each of the
      // two clicks changes the selection once.
      host.click(v.x + v.width / 2, v.y + v.height / 2, 1, InputEvent.CTRL_DOWN_MASK);
      assertEquals("[a, b]", tree.getSelection().toString());
      assertEquals(2, selectionChanges[0]);
      // The double click leaves only a selected, expands it and calls onNodeAction once, for a.
      host.doubleClick(itemA.visual);
      assertEquals("[a]", tree.getSelection().toString());
      assertTrue(tree.isExpanded(a));
      assertEquals("[a]", actions.toString());
      // Since a is now expanded, down moves to its first child.
      host.key(40, (char) 0xFFFF); // down, from a to its child
      assertEquals("[a1]", tree.getSelection().toString());
   }

   @Test
   public void tableSelectsRowsAndSavesEditedCells() {
      final String[][] data = { { "a", "1" }, { "b", "2" }, { "c", "3" } };
      final Table table = new Table();
      table.setTableModel(new TableModel() {
         public int getNumRows() { return data.length; }
         public int getNumColumns() { return 2; }
         public Object getTitle(int c) { return "T" + c; }
         public Object getElement(int r, int c) { return data[r][c]; }
         // What is stored is trimmed, so the field text and the model can differ.
         public void setElement(int r, int c, String text) { data[r][c] = text.trim(); }
         // Only column 1 is editable; its cell in row 1 is cast to TextField below.
         public boolean isElementEditable(int r, int c) { return c == 1; }
         public Object getTooltip(int r, int c) { return null; }
      });
      final UiTestHost host = new UiTestHost(rows(table));
      final TableGrid grid = (TableGrid) table.getContents();
      // Clicking any cell of row 2 selects that row.
      host.click(grid.getElement(2, 0));
      assertEquals(2, table.getSelectedRow());
      final TextField cell = (TextField) grid.getElement(1, 1);
      host.click(cell);
      // Each keystroke is written to the model at once: "2" plus "0 " is stored trimmed as "20",
      // while the field still shows "20 ".
      host.type("0 ");
      assertEquals("20", data[1][1]);
      assertEquals("typed text stays while typing", "20 ", cell.getText());
      host.key(10, (char) 10);
      assertEquals("stored text shown once finished", "20", cell.getText());
      // Another space, then the field is left by clicking a cell of row 1, which also selects that
      // row.
      host.type(" ");
      host.click(grid.getElement(1, 0));
      assertEquals("or once the field is left", "20", cell.getText());
      assertEquals(1, table.getSelectedRow());
   }

   @Test
   public void menuBarOpensCascadesAndClosesAfterALeafIsChosen() {
      final Menu file = new Menu("File");
      final Menu open = new Menu("Open");
      final Menu recent = new Menu("Recent");
      final Menu r1 = new Menu("r1.txt");
      file.add(open);
      file.addSeparator();
      file.add(recent);
      recent.add(r1);
      final UiTestHost host = new UiTestHost(rows(file));
      final ArrayList<String> actions = new ArrayList<>();
      open.addActionListener(e -> actions.add("open"));
      r1.addActionListener(e -> actions.add("r1"));
      // Clicking File opens its popup with Open, a separator and Recent.
      host.click(file);
      assertTrue(host.ui.getPopup() != null);
      final Viewport v = recent.getViewport();
      // Hovering near the left edge of Recent, then two frames, opens its submenu so r1 becomes
      // visible.
      host.move(v.x + 2, v.y + v.height / 2);
      host.frames(2);
      assertTrue(r1.isVisibleHerited());
      // Choosing a leaf runs its action and closes every open popup, the submenu included.
      host.click(r1);
      assertEquals("[r1]", actions.toString());
      assertNull(host.ui.getPopup());
      host.click(file);
      // Open has no submenu, so it is a leaf too: it runs, and the popup closes.
      host.click(open);
      assertEquals("[r1, open]", actions.toString());
      assertNull(host.ui.getPopup());
   }

   @Test
   public void contextMenuOpensOnRightClickAndRunsByKeys() {
      final Label target = new Label("target");
      final MenuPopup popup = new MenuPopup();
      final Menu cut = new Menu("cut");
      final Menu copy = new Menu("copy");
      final Menu more = new Menu("more");
      final Menu paste = new Menu("paste");
      popup.add(cut);
      popup.add(copy);
      popup.add(more);
      more.add(paste);
      target.setMenuPopup(popup);
      final UiTestHost host = new UiTestHost(rows(target));
      final ArrayList<String> actions = new ArrayList<>();
      cut.addActionListener(e -> actions.add("cut"));
      copy.addActionListener(e -> actions.add("copy"));
      paste.addActionListener(e -> actions.add("paste"));
      final Viewport v = target.getViewport();
      // A right click, button 3, on the target opens its menu popup.
      host.click(v.x + 2, v.y + 2, 3, 0);
      assertSame(popup, host.ui.getPopup());
      // The first down reaches cut and the second copy; Enter then runs copy and closes the popup.
      host.key(40, (char) 0xFFFF);
      host.key(40, (char) 0xFFFF);
      host.key(10, (char) 10);
      assertEquals("[copy]", actions.toString());
      assertNull(host.ui.getPopup());
      // Up wraps to the last item, right opens its submenu, left goes back, right again.
      host.click(v.x + 2, v.y + 2, 3, 0);
      host.key(38, (char) 0xFFFF);
      host.key(39, (char) 0xFFFF);
      assertTrue(paste.isVisibleHerited());
      host.key(37, (char) 0xFFFF);
      host.key(40, (char) 0xFFFF);
      assertFalse("down in the popup again: back to cut", paste.isVisibleHerited());
      // Up wraps from cut to more again, right opens its submenu, down lands on paste, and Enter
      // runs it and closes both popups.
      host.key(38, (char) 0xFFFF);
      host.key(39, (char) 0xFFFF);
      host.key(40, (char) 0xFFFF);
      host.key(10, (char) 10);
      assertEquals("[copy, paste]", actions.toString());
      assertNull(host.ui.getPopup());
      // An empty popup with null as the second argument is not shown, and showPopup returns false.
      assertFalse(new MenuPopup().showPopup(host.ui, null));
   }

   @Test
   public void closingADialogGivesBackTheFocusItTookFromTheDialogUnderIt() {
      final TextField main = new TextField();
      final UiTestHost host = new UiTestHost(rows(main));
      host.ui.setFocus(main);
      final TextField second = new TextField();
      final Panel lower = rows(new TextField(), second);
      // The lower dialog is opened while main has focus, which then moves to second.
      host.ui.addDialog(lower);
      host.ui.setFocus(second);
      final Panel upper = rows(new TextField());
      // The upper dialog is opened while second has focus.
      host.ui.addDialog(upper);
      upper.setVisible(false);
      host.frames(1);
      // Hiding the upper dialog gives focus back to second, the widget focused in the dialog under
      // it.
      assertSame(second, host.ui.getFocus());
      lower.setVisible(false);
      host.frames(1);
      // Hiding the lower dialog then gives focus back to main.
      assertSame(main, host.ui.getFocus());
   }

   @Test
   public void aDialogEndsTheHoverOfTheWidgetsUnderItUntilItCloses() {
      // opaque, as a 3D view: the panels that hold it are not under the pointer themselves
      final Label view = new Label("view");
      view.setBackgroundColor(com.ixledex.math.Color4.GREY);
      final Panel inner = rows(view);
      final UiTestHost host = new UiTestHost(rows(inner));
      final Viewport v = view.getViewport();
      // The pointer rests on view, so it and the panels that hold it count as hovered.
      host.move(v.x + 2, v.y + 2);
      assertTrue(view.isMouseOver());
      assertTrue("the panels that hold it", inner.isMouseOver());
      final Panel dialog = rows(new Label("ok"));
      // A dialog opened over the UI ends the hover under it, though the pointer does not move.
      host.ui.addDialog(dialog);
      host.frames(1);
      assertFalse(view.isMouseOver());
      dialog.setVisible(false);
      // Once the dialog is hidden, hover returns after two updates, still without moving the
      // pointer.
      host.frames(2);
      assertTrue("under the pointer again", view.isMouseOver());
   }
}
