/*
 * Builds modal message boxes from an XML layout and shows them in a BlockingDialog registered with
 * the tool's UI. The public show methods set the box's contents and its MessageCallback. The
 * private show(box, ...) stores the tool and type, uses the type to choose which buttons are
 * visible and what they say, and opens the dialog. Every button, the remember check box and Escape
 * lead to onChoose, which runs the callback either directly or queued on the tool's actions. The
 * box is hidden unless the callback returns false.
 */
package ixledex.tool.plugin.ui.popup;

import ixledex.tool.api.IAnswer;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.i18n.TTxt;
import ixledex.tool.plugin.ui.UiReader;
import ixledex.tool.plugin.ui.loading.dialog.BlockingDialog;

import com.ixledex.io.event.KeyEvent;
import com.ixledex.io.event.KeyListener;
import com.ixledex.threading.Task;
import com.ixledex.ui.layout.Constraint;
import com.ixledex.ui.widget.CheckBox;
import com.ixledex.ui.widget.ComboBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.Widget;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;

import java.util.function.Predicate;

@WidgetXml("/ixledex/tool/plugin/ui/popup/message-box.ui.xml")
public class MessageBox extends Panel implements KeyListener {
    /**
     * AlwaysNotagain is sent whenever the remember check box changes, whether it is being checked
     * or unchecked.
     */
    public enum MessageResult {
        Yes, No, Cancel, AlwaysNotagain
    }

    public enum MessageType {
        Ok, OkCancel, OkDontshowagain, YesNo, YesNoAlwaysyes, YesNoAlwaysno, YesNoCancel
    }

    public static interface MessageCallback {
        public boolean onChoose(MessageType type, MessageResult answer);
    }

    /**
     * Null inputs are replaced so that the shared show path can call value.toString() and
     * validator.test without checks; a null validator accepts any text.
     */
    public static MessageBox showInput(final PluginTool tool, final IAnswer<String> callback, final Object title,
            final Object text, final String value, final boolean lowerCase, final Predicate<String> validator) {
        String value2 = value == null ? "" : value;
        Predicate<String> validator2 = validator != null ? validator : s -> true;
        return show(tool, callback, title, text, null, value2, lowerCase, validator2);
    }

    /**
     * No validator is passed, so this path relies on values being non-null and taking the combo
     * branch.
     */
    public static <T> MessageBox showChoice(final PluginTool tool, final IAnswer<T> callback, final Object title,
            final Object text, final T[] values, final T value) {
        return show(tool, callback, title, text, values, value, false, null);
    }

    /**
     * Puts the text label in row 0 and a combo box or text field under it, then wraps the IAnswer
     * in a MessageCallback. Yes leads to onValid, and any other result leads to onCancel. The
     * callback always returns true, so every choice closes the box.
     */
    private static <T> MessageBox show(final PluginTool tool, final IAnswer<T> callback, final Object title,
            final Object text, final T[] values, final T value, final boolean lowerCase,
            final Predicate<String> validator) {
        // create box
        MessageBox box = UiReader.uiRead(tool, MessageBox.class, true);

        // content
        Panel contents = box.contents;

        Label contentLabel = new Label();
        contentLabel.setTextObject(text);
        Constraint constraintLabel = contentLabel.getConstraint();
        constraintLabel.gridY = 0;
        constraintLabel.weightX = 1.0f;
        constraintLabel.fillWidth = constraintLabel.fillHeight = true;
        contents.add(contentLabel);

        Widget content;
        if (values != null) {
            // choice
            ComboBox<T> combo = new ComboBox<>();
            content = combo;
            combo.setElements(values);
            combo.setSelectedElement(value);

            // callback
            box.callback = (type, answer) -> {
                if (answer == MessageResult.Yes) {
                    T sel = combo.getSelectedElement();
                    // A combo with no selected element counts as a cancel even when Yes was
                    // pressed.
                    if (sel != null) {
                        callback.onValid(sel);
                    } else {
                        callback.onCancel();
                    }
                } else {
                    callback.onCancel();
                }
                return true;
            };
        } else {
            // input
            TextField field = new TextField();
            content = field;
            // Only reached from showInput, so T is String here and value is non-null.
            field.setText(value.toString());
            field.setLowerCase(lowerCase);
            field.setAutoPack(true);

            field.addChangeListener(e -> {
                // Yes is enabled or disabled on each edit, so the callback below never gets text
                // the validator rejected.
                box.setInputValid(validator.test(field.getText()));
            });

            box.callback = (type, answer) -> {
                if (answer == MessageResult.Yes) {
                    String content2 = field.getText();
                    ((IAnswer) callback).onValid(content2);
                } else {
                    callback.onCancel();
                }
                return true;
            };
        }

        // add content
        Constraint constraint = content.getConstraint();
        constraint.gridY = -1;
        constraint.weightX = 1.0f;
        constraint.fillWidth = constraint.fillHeight = true;
        contents.add(content);

        // add buttons, title etc.
        show(box, tool, MessageType.OkCancel, title);

        if (values != null) {
            // Initial state: a combo is always valid. A field is checked against its starting
            // value, so an empty start value with a non-empty rule leaves Yes disabled until the
            // user types.
            box.setInputValid(true);
        } else {
            box.setInputValid(validator.test(value.toString()));
        }
        return box;
    }

    /**
     * The argument named title is shown as the body label, and the one named text is passed on as
     * the box's header title.
     */
    public static MessageBox show(final PluginTool tool, final MessageType type, final MessageBox.MessageCallback callback,
            final Object text, final Object title) {
        Label label = new Label();
        label.setTextObject(title);
        Constraint constraint = label.getConstraint();
        constraint.fillWidth = constraint.fillHeight = true;
        return show(tool, label, type, callback, text);
    }

    public static MessageBox show(final PluginTool tool, final Widget content, final MessageType type,
            final MessageBox.MessageCallback callback, final Object title) {
        MessageBox box = UiReader.uiRead(tool, MessageBox.class, true);

        // content
        Panel contents = box.contents;
        contents.add(content);
        box.callback = callback;
        show(box, tool, type, title);
        return box;
    }

    /**
     * tool and type must be set before the steps below: syncText switches on type, and magnify
     * calls tool.getUI(). A null title hides the header label. The key listener on the dialog is
     * what routes Escape to keyPressed.
     */
    private static void show(final MessageBox box, final PluginTool tool, final MessageType type, final Object title) {
        box.tool = tool;
        box.type = type;

        // title
        box.title.setVisible(title != null);
        if (title != null) {
            box.title.setTextObject(title);
        }

        box.syncText();
        box.dialog = new BlockingDialog();
        box.dialog.add(box);
        box.magnify();
        box.dialog.addKeyListener(box);
    }

    /**
     * Does the same thing as the public setValid; the show paths use it to gate Yes on input
     * validity.
     */
    private void setInputValid(boolean valid) {
        yes.setEnabled(valid);
    }

    @BindToName("messagebox-title")
    private Label title;

    @BindToName("messagebox-contents")
    private Panel contents;

    // BUTTONS
    @BindToName("messagebox-yes")
    private Label yes;
    @BindToName("messagebox-no")
    private Label no;
    @BindToName("messagebox-cancel")
    private Label cancel;
    @BindToName("messagebox-remember")
    private CheckBox remember;

    // LOGIC
    private MessageCallback callback;
    private PluginTool tool;
    private BlockingDialog dialog;
    private MessageType type;

    @BindAutoInit
    public final void widgetAutoInit() {
        // Binds the named widgets to the fields first, because the listeners below use them.
        super.bindTo(this);
        cancel.setTextObject(TTxt.cancel);
        yes.addActionListener(e -> {
            onChoose(MessageResult.Yes);
        });
        no.addActionListener(e -> {
            onChoose(MessageResult.No);
        });
        cancel.addActionListener(e -> {
            onChoose(MessageResult.Cancel);
        });
        remember.addChangeListener(e -> {
            onChoose(MessageResult.AlwaysNotagain);
        });
    }

    public final void setValid(boolean valid) {
        yes.setEnabled(valid);
    }

    public final boolean isValid() {
        return yes.isEnabled();
    }

    public void setOkYesText(String text) {
        this.yes.setText(text);
    }

    /**
     * When true, the callback and the hiding of the box run later as a queued action rather than
     * during the click.
     */
    private  boolean runCallbackAsync = false;

    public boolean isRunCallbackAsync() {
        return this.runCallbackAsync;
    }

    public void setRunCallbackAsync(boolean runCallbackAsync) {
        this.runCallbackAsync = runCallbackAsync;
    }

    public final void onChoose(MessageResult res) {
        if (runCallbackAsync) {
            this.tool.getActions().queueAction(new Task<Boolean>((t) -> {
                this.doOnChoose(res);
                return Boolean.TRUE;
            }));
        } else {
            this.doOnChoose(res);
        }
    }

    private void doOnChoose(MessageResult res) {
            // The callback returning false keeps the box open, for example so a choice can be
            // rejected and asked again.
            if (callback == null || callback.onChoose(type, res)) {
                // Hides the root widget, not the dialog field; minify hides the dialog itself.
                getRoot().setVisible(false);
            }
    }

    public final void minify() {
        dialog.setVisible(false);
    }

    public final void magnify() {
        dialog.setVisible(true);
        // Shows the dialog and registers it with the UI, which is where it becomes visible to the
        // user.
        tool.getUI().addDialog(dialog);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int key = event.getKeyCode();
        // 27 is the escape key
        if (key == 27 && !event.isControlDown() && !event.isShiftDown()) {
            // Escape picks the least committing answer for each type: Yes for single-button boxes,
            // No for two-button boxes (including OkCancel, whose No button reads Cancel), and
            // Cancel for YesNoCancel. Escape with Ctrl or Shift held, or any other key, returns
            // false so it is not consumed.
            switch (type) {
            case Ok:
            case OkDontshowagain: {
                onChoose(MessageResult.Yes);
                return true;
            }
            case OkCancel:
            case YesNo:
            case YesNoAlwaysyes:
            case YesNoAlwaysno: {
                onChoose(MessageResult.No);
                return true;
            }
            case YesNoCancel: {
                onChoose(MessageResult.Cancel);
                return true;
            }
            }
        }
        return false;
    }

    private void syncText() {
        // Defaults are set first, and each type then overrides them. Types that hide the remember
        // box keep the removeConfirmX text. The cancel label's text is set once in widgetAutoInit.
        yes.setTextObject(TTxt.yes);
        no.setTextObject(TTxt.no);
        remember.setTextObject(TTxt.removeConfirmX);
        switch (type) {
        case Ok: {
            yes.setVisible(true);
            no.setVisible(false);
            cancel.setVisible(false);
            remember.setVisible(false);

            yes.setTextObject(TTxt.ok);
        } break;
        case OkDontshowagain: {
            yes.setVisible(true);
            no.setVisible(false);
            cancel.setVisible(false);
            remember.setVisible(true);

            yes.setTextObject(TTxt.ok);
            remember.setTextObject(TTxt.dontShowAgain);
        } break;
        // OkCancel uses the no button captioned Cancel, so its cancel arrives as MessageResult.No,
        // not Cancel.
        case OkCancel: {
            yes.setVisible(true);
            no.setVisible(true);
            cancel.setVisible(false);
            remember.setVisible(false);

            yes.setTextObject(TTxt.ok);
            no.setTextObject(TTxt.cancel);
        } break;
        case YesNo: {
            yes.setVisible(true);
            no.setVisible(true);
            cancel.setVisible(false);
            remember.setVisible(false);

            yes.setTextObject(TTxt.yes);
            no.setTextObject(TTxt.no);
        } break;
        case YesNoAlwaysyes: {
            yes.setVisible(true);
            no.setVisible(true);
            cancel.setVisible(false);
            remember.setVisible(true);

            yes.setTextObject(TTxt.yes);
            no.setTextObject(TTxt.no);
            remember.setTextObject(TTxt.alwaysYes);
        } break;
        case YesNoAlwaysno: {
            yes.setVisible(true);
            no.setVisible(true);
            cancel.setVisible(false);
            remember.setVisible(true);

            yes.setTextObject(TTxt.yes);
            no.setTextObject(TTxt.no);
            remember.setTextObject(TTxt.alwaysNo);
        } break;
        case YesNoCancel: {
            yes.setVisible(true);
            no.setVisible(true);
            cancel.setVisible(true);
            remember.setVisible(false);

            yes.setTextObject(TTxt.yes);
            no.setTextObject(TTxt.no);
        } break;
        }
    }
}
