package ixledex.tool.plugin.ui.loading.dialog;

import ixledex.tool.api.Cancelable;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.i18n.TTxt;

import com.ixledex.font.Anchor;
import com.ixledex.ui.UI;
import com.ixledex.ui.layout.Constraint;
import com.ixledex.ui.widget.Label;

/**
 * Opens a dialog, shows a cancel button and allows the user to cancel operations.
 */
public abstract class WaitDialogDiscard extends WaitDialog {

  /** The {@link Cancelable}. */
  private final Cancelable cancelable;
  /** The {@link Label} that cancels the operation. */
  private final Label cancel;

  /**
   * Creates a new {@link WaitDialogDiscard} for the given {@link Cancelable}.
   *
   * @param tool The {@link PluginTool}.
   * @param cancelable The {@link Cancelable}.
   */
  public WaitDialogDiscard(PluginTool tool, Cancelable cancelable) {
    super(tool);
    this.cancelable = cancelable;
    this.cancel = new Label();
    this.cancel.setStyle("labelWithButton-default");
    Constraint constraint = this.cancel.getConstraint();
    constraint.weightX = 1;
    constraint.anchor = Anchor.Right;
    this.cancel.setInsets(2, 2, 6, 2);
    this.cancel.setTextObject(TTxt.cancel);
    // Clicking cancel only asks the cancelable to cancel; the dialog stays open until the running
    // operation returns.
    this.cancel.addActionListener(event -> this.cancelable.onCancel());
    add(this.cancel);
    onLangChanged();
  }

  @Override
  public void update(UI ui, long timePassedMillis) {
    if (!isVisibleHerited()) {
      return;
    }

    // The button state and text are polled each frame because the cancelable state can change
    // while the operation runs.
    this.cancel.setEnabled(this.cancelable.isCancelable());
    syncText();
    super.update(ui, timePassedMillis);
  }

  @Override
  protected final Object getText() {
    // The text switches once the cancelable stops allowing cancel.
    if (cancelable.isCancelable()) {
      return getTextCancellable();
    } else {
      return getTextNotCancellable();
    }
  }

  @Override
  public void onLangChanged() {
    // The base constructor calls onLangChanged before cancelable is assigned, and getText would
    // then dereference null.
    if (cancelable == null) {
      /* Not fully initialized */
      return;
    }
    super.onLangChanged();
  }

  /**
   * Returns the text to show to the user if the operation can still be cancelled.
   *
   * @return The {@link String} or a {@code LangString}.
   */
  protected abstract Object getTextCancellable();

  /**
   * Returns the text to show to the user if the operation can not be cancelled anymore.
   *
   * @return The {@link String} or a {@code LangString}.
   */
  protected abstract Object getTextNotCancellable();

}
