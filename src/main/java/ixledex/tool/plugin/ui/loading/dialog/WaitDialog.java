package ixledex.tool.plugin.ui.loading.dialog;

import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.i18n.LangListener;
import ixledex.tool.plugin.i18n.LangString;

import com.ixledex.font.Anchor;
import com.ixledex.ui.layout.Constraint;
import com.ixledex.ui.widget.Label;

import java.util.function.Supplier;

/**
 * Loading screen for operations that block the ui. The loading dialog opens itself by adding itself as a dialog of
 * the tool's UI and hides itself when the operation is done.
 */
public abstract class WaitDialog extends BlockingDialog implements LangListener {

  /** The {@link PluginTool}. */
  private final PluginTool tool;
  /** The title of the dialog. */
  private final Label title;
  /** The text shown in the dialog. */
  private final Label text;

  /**
   * Creates a new {@link WaitDialog}.
   *
   * @param tool The {@link PluginTool}.
   */
  public WaitDialog(PluginTool tool) {
    // The tool is stored before any add call, since setVisible and the language registration
    // depend on it.
    this.tool = tool;

    title = new Label();
    Constraint constraint = title.getConstraint();
    constraint.weightX = 1;
    constraint.anchor = Anchor.Center;
    title.setInsets(2, 2, 6, 2);

    text = new Label();
    text.getConstraint().weightX = 1;

    add(title);
    add(text);
    // Subclasses whose fields are still unset at this point get null from getTitle or getText, so
    // they must refresh again after their own constructor.
    onLangChanged();
    // The dialog registers as a language listener and never unregisters here.
    tool.getLang().addLangListener(this);
  }

  @Override
  public void setVisible(boolean visible) {
    // Only showing adds the dialog to the tool UI; hiding just marks it invisible and leaves
    // removal to the UI.
    super.setVisible(visible);
    if (visible) {
      tool.getUI().addDialog(this);
    }
  }

  @Override
  public void onLangChanged() {
    syncTitle();
    syncText();
  }

  /**
   * Updates the shown title.
   */
  private void syncTitle() {
    Object title = getTitle();
    this.title.setTextObject(title);
    // A null title or text hides its label instead of showing an empty one.
    this.title.setVisible(title != null);
  }

  /**
   * Updates the shown text.
   */
  final void syncText() {
    Object text = getText();
    this.text.setTextObject(text);
    this.text.setVisible(text != null);
  }

  /**
   * Opens this {@link WaitDialog} and calls the given {@link Runnable}.
   *
   * @param runnable The {@link Runnable} to call.
   */
  public void run(Runnable runnable) {
    // The runnable is wrapped to return null so both overloads share one show/hide path.
    run(() -> {
      runnable.run();
      return null;
    });
  }

  /**
   * Opens this {@link WaitDialog} and calls the given {@link Supplier}.
   *
   * @param <T> The {@link Class} type.
   * @param supplier The {@link Supplier} to call.
   * @return The result of the {@link Supplier#get()} call.
   */
  public <T> T run(Supplier<T> supplier) {
    // The supplier runs on the calling thread while the dialog is visible. The finally block hides
    // the dialog even when the supplier throws.
    setVisible(true);
    try {
      return supplier.get();
    } finally {
      setVisible(false);
    }
  }

  /**
   * Returns the current title.
   *
   * @return The title to show to the user.
   */
  protected abstract Object getTitle();

  /**
   * Returns the current text to show to the user.
   *
   * @return The {@link String} shown to the user.
   */
  protected abstract Object getText();

  /**
   * Opens a {@link WaitDialog} and calls {@link Runnable}.
   *
   * @param tool The {@link PluginTool}.
   * @param title The {@link LangString} to show as title.
   * @param content The {@link LangString} to show as the main content.
   * @param runnable {@link Runnable} to call.
   */
  public static void run(PluginTool tool, LangString title, LangString content, Runnable runnable) {
    new GenericWaitDialog(tool, title, content).run(runnable);
  }

  /**
   * Opens a {@link WaitDialog} and calls {@link Supplier}.
   *
   * @param tool The {@link PluginTool}.
   * @param title The {@link LangString} to show as title.
   * @param content The {@link LangString} to show as the main content.
   * @param supplier {@link Supplier} to call.
   * @param <T> The {@link Class} type.
   * @return The {@link Object} returned by {@link Supplier#get()}.
   */
  public static <T> T run(PluginTool tool, LangString title, LangString content, Supplier<T> supplier) {
    return new GenericWaitDialog(tool, title, content).run(supplier);
  }

  /**
   * Generic {@link WaitDialog}.
   */
  private static final class GenericWaitDialog extends WaitDialog {

    /** The title to show. */
    final LangString title;
    /** The text to show in the content panel. */
    final LangString content;

    /**
     * Creates a new {@link WaitDialog}.
     *
     * @param title The {@link LangString} to show as title.
     * @param content The {@link LangString} to show as the main content.
     * @param tool The {@link PluginTool}.
     */
    public GenericWaitDialog(PluginTool tool, LangString title, LangString content) {
      super(tool);
      this.title = title;
      this.content = content;
      // This repeats the refresh because the super constructor ran onLangChanged before title and
      // content were assigned.
      this.onLangChanged();
    }

    @Override
    protected String getTitle() {
      return title == null ? null : title.get();
    }

    @Override
    protected String getText() {
      return content == null ? null : content.get();
    }
  }

}
