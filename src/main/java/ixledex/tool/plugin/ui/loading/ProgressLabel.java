package ixledex.tool.plugin.ui.loading;

import com.ixledex.ui.UI;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.bind.BindAutoInit;

import java.util.function.Supplier;

/**
 * A {@link Label} that shows an animated loading indicator while something is loading.
 */
public class ProgressLabel extends Label {

  /** The text object instance. */
  private ProgressText progressText;

  /**
   * Creates a new {@link ProgressLabel}.
   */
  public ProgressLabel() {
    // The text object is created once here and handed to the label later by widgetAutoInit, so the
    // same instance is both ticked and rendered.
    progressText = new ProgressText();
  }

  @BindAutoInit
  public final void widgetAutoInit() {
    setTextObject(progressText);
  }

  @Override
  public void update(UI ui, long timePassedMillis) {
    // Hidden labels skip the tick entirely, so the dots neither advance nor reset while the label
    // is not shown.
    if (!isVisibleHerited()) {
      return;
    }

    // The dot count is advanced before the label update so this frame renders the new text.
    progressText.update(timePassedMillis);
    super.update(ui, timePassedMillis);
  }

  /**
   * Sets the {@link Supplier} to call to decide if the loading indicator should be shown or not.
   *
   * @param supplier The new {@link Supplier} to call.
   */
  public void setIsLoading(Supplier<Boolean> supplier) {
    progressText.setIsLoading(supplier);
  }

}
