package ixledex.tool.plugin.ui.loading.dialog;

import com.ixledex.font.Anchor;
import com.ixledex.ui.layout.Constraint;
import com.ixledex.ui.layout.GridLayout;
import com.ixledex.ui.layout.ILayout;
import com.ixledex.ui.layout.LinearLayout;
import com.ixledex.ui.widget.Orientation;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.Widget;

/**
 * A panel that can be show up to prevent the user from interacting with the user interface for a while. This
 * {@link Panel} is INSIDE another {@link Panel} that keeps the contents vertical and horizontal centered.
 */
public class BlockingDialog extends Panel {

  /** Contents of this panel. */
  private final Panel contents;

  /**
   * Creates a new {@link BlockingDialog}.
   */
  public BlockingDialog() {
    // Callers fill the inner contents panel, while this outer panel covers the area behind it.
    contents = new Panel();
    contents.setStyle("panelWithBackground-default");
    contents.setLayout(new LinearLayout(Orientation.verticalDown));

    Constraint constraint = contents.getConstraint();
    // Full weights with a centered anchor keep the contents centered inside the grid cell.
    constraint.weightX = 1;
    constraint.weightY = 1;
    constraint.anchor = Anchor.Center;
    setStyle("panelWithBackground-alpha3");
    setInsets(0, 0, 0, 0);
    // The super calls are required here because this class forwards add and setLayout to the
    // contents panel.
    super.setLayout(new GridLayout());
    super.add(contents);
  }

  /**
   * Returns the contents of this panel.
   *
   * @return The {@link Panel} contents.
   */
  public Panel getContents() {
    return contents;
  }

  /**
   * Widgets added to the dialog always go into the inner contents panel, never beside it.
   */
  @Override
  public final boolean add(Widget widget) {
    return contents.add(widget);
  }

  @Override
  public final void setLayout(ILayout layout) {
    contents.setLayout(layout);
  }

}
