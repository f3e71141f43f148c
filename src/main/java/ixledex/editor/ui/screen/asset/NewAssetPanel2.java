/*
 * Asks the user for a name in an OK/Cancel message box, in the same way as NewAssetPanel. Here the
 * caller decides validity with a Predicate on the full text. The label is always the game-object
 * text, and the initial name is shown unchanged. update runs on each text change and on each
 * answer, and onChoose passes the accepted name or a cancel to the IAnswer callback.
 */
package ixledex.editor.ui.screen.asset;

import ixledex.editor.WorldEditorModule;
import ixledex.editor.WorldEditorTxt;
import ixledex.tool.api.IAnswer;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.i18n.TTxt;
import ixledex.tool.plugin.ui.Hud;
import ixledex.tool.plugin.ui.UiReader;
import ixledex.tool.plugin.ui.popup.MessageBox;

import com.ixledex.io.event.ChangeEvent;
import com.ixledex.ui.widget.CheckButton;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;

import java.util.function.Predicate;

@WidgetXml("/ixledex/editor/ui/screen/asset/newasset-panel2.ui.xml")
public class NewAssetPanel2 extends Hud.MessageBoxContent {

    /**
     * Caller rule applied to the full field text; it alone decides whether OK is enabled.
     */
    private Predicate<String> accept;
    private IAnswer<String> callback;
    private MessageBox box;
    private String curName;

    @BindToName("newasset-check")
    private CheckButton checkCB;
    @BindToName("newasset-label")
    private Label labelL;
    @BindToName("newasset-asset")
    private TextField nameTF;
    @BindToName("newasset-error")
    private Label error;

    /**
     * Auto-confirms as Yes when mustDoAnswerNow is false and the initial name already passes the
     * predicate.
     */
    public static void show(
            WorldEditorModule tool,
            String initialValue,
            boolean mustDoAnswerNow,
            IAnswer<String> callback,
            Predicate<String> accept) {
        PluginTool userTool = tool.getTool();
        NewAssetPanel2 panel = UiReader.uiRead(tool, NewAssetPanel2.class, true);
        panel.init(initialValue, callback, accept);
        MessageBox box = userTool.getHud().showMessageBoxContent(panel);
        if (!mustDoAnswerNow && box.isValid()) {
            box.onChoose(MessageBox.MessageResult.Yes);
        }
    }

    @Override
    public MessageBox.MessageType getMessageType() {
        return MessageBox.MessageType.OkCancel;
    }

    private void init(
            String init_name,
            IAnswer<String> callback,
            Predicate<String> accept){
        // No id normalization here; the initial name goes into the field as given.
        this.curName = init_name;
        this.callback = callback;
        this.accept = accept;
        labelL.setTextObject(WorldEditorTxt.gameObject);
        nameTF.setPrepender(null);
        nameTF.setText(curName);
        update();
    }

    @Override
    public void init(MessageBox messageBox) {
        box = messageBox;
        update();
    }

    private void update(){
        String id = nameTF.getFullText();
        // The predicate runs on every keystroke, so it should be cheap and free of side effects on
        // the text.
        boolean valid = accept.test(id);

        if (checkCB!=null) {
            checkCB.setSelected(valid);
        }
        // Null whenever the predicate rejects, which makes apply cancel.
        curName = valid? nameTF.getFullText() : null;
        if (!valid) {
            error.setText(TTxt.nameInUse.get());
        } else {
            error.setText(null);
        }
        if (box!=null) {
            box.setValid(valid);
        }
    }

    @Override
    public boolean onChoose(MessageBox.MessageType messageType, MessageBox.MessageResult res) {
        // Yes and No map to apply; any other result throws.
        switch (res) {
        case Yes : apply(true);   break;
        case No  : apply(false);  break;
        default  : throw new IllegalStateException();
        }
        return true;
    }

    private void apply(boolean valid){
        // Validates again before answering so the callback never gets a rejected name.
        update();
        if (valid && curName!=null) {
            callback.onValid(curName);
        } else {
            callback.onCancel();
        }
    }

    @BindAutoInit
    public final void widgetAutoInit(){
        // Binding must come first so nameTF exists before the listener is added.
        bindTo(this);
        nameTF.addChangeListener((ChangeEvent event) -> {
            update();
        });
    }

}
