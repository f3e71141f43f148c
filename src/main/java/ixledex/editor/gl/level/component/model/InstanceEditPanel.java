/*
 * Dialog content for choosing how an instance is created: either from a repository model or by
 * duplicating another game object of the level being edited. create reads the panel from its UI
 * description and fills both combo boxes, and set loads a starting InstanceEdit. Every change to
 * the radio group or either combo box runs update, which rebuilds the shared instanceSettings and
 * reports validity. Inside a message box, validity drives the box and the answer comes in
 * onChoose; without a box, update calls the callback itself.
 */
package ixledex.editor.gl.level.component.model;

import ixledex.assetrepo.ModelInRepo;
import ixledex.assetrepo.gameobject.GameObjectAsset;
import ixledex.editor.WorldEditorModule;
import ixledex.editor.WorldEditorTxt;
import ixledex.editor.gl.level.Level;
import ixledex.tool.api.IAnswer;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.i18n.TTxt;
import ixledex.tool.plugin.ui.Hud;
import ixledex.tool.plugin.ui.UiReader;
import ixledex.tool.plugin.ui.popup.MessageBox;

import com.ixledex.io.event.ChangeListener;
import com.ixledex.ui.widget.ComboBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.RadioButton;
import com.ixledex.ui.widget.RadioGroup;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.util.Array;

@WidgetXml("/ixledex/editor/gl/level/component/model/instanceedit-panel.ui.xml")
public class InstanceEditPanel extends Hud.MessageBoxContent {
    private MessageBox box;
    /**
     * False while set loads values, so update does not call the callback for changes made by code.
     */
    private boolean fireCallback;
    private IAnswer<InstanceEdit> callback;

    @BindToName("instanceedit-gameObjects")
    private ComboBox<GameObjectAsset> gameObjects;
    @BindToName("instanceedit-duplicate")
    private RadioButton duplicateButton;
    @BindToName("instanceedit-model")
    private RadioButton modelButton;
    @BindToName("instanceedit-models")
    private ComboBox<ModelInRepo> models;
    @BindToName("instanceedit-error")
    private Label error;

    private InstanceEdit instanceSettings;

    public static void showInPopup(WorldEditorModule module, GameObjectAsset gameObjectAsset, InstanceEdit initialState, IAnswer<InstanceEdit> result) {
        PluginTool tool = module.getTool();
        InstanceEditPanel panel = create(module, gameObjectAsset, result);
        tool.getHud().showMessageBoxContent(panel);
        // set comes after create, whose init has already filled both combo boxes, so the chosen
        // model and game object can be found in their lists.
        panel.set(initialState);
    }

    public static InstanceEditPanel create(
            WorldEditorModule module,
            GameObjectAsset gameObjectAsset,
            IAnswer<InstanceEdit> callback
    ) {

        InstanceEditPanel panel = UiReader.uiRead(module, InstanceEditPanel.class, true);
        panel.init(module, gameObjectAsset, callback);
        return panel;
    }

    @Override
    public MessageBox.MessageType getMessageType() {
        return MessageBox.MessageType.OkCancel;
    }

    private void init(WorldEditorModule module, GameObjectAsset first, IAnswer<InstanceEdit> callback) {
        this.instanceSettings = new InstanceEdit();
        this.callback = callback;
        models.setElements(module.getModelsInRepo());

        Array<GameObjectAsset> ggo = new Array<>();
        Level level = module.getEditLevel();
        if (level != null) {
            // Duplication candidates are the level's game objects other than the one passed in,
            // and only those with a renderable.
            for (GameObjectAsset ga : level.get().getGameObjects(null)) {
                if (ga != first && ga.get().renderable != null) ggo.add(ga);
            }
        }
        // With no candidates the duplicate option is disabled, and set will then never select it.
        duplicateButton.setEnabled(!ggo.isEmpty());
        gameObjects.setElements(ggo);
    }

    @Override
    public void init(MessageBox messageBox) {
        this.box = messageBox;
    }

    public final void set(InstanceEdit values) {
        fireCallback = false;
        instanceSettings = values.clone();
        models.setSelectedElement(values.modelInRepo);
        boolean duplicate = values.duplicate != null;
        // A requested duplicate is honoured only when the option is enabled; with no candidates in
        // the level, duplicate mode stays off and update clears instanceSettings.duplicate.
        duplicateButton.setSelected(duplicateButton.isEnabled() && duplicate);
        gameObjects.setSelectedElement(values.duplicate);
        update();
        fireCallback = true;
    }

    private void update() {
        // Only one mode applies. In duplicate mode the model is cleared and validity needs a
        // selected game object; otherwise the duplicate is cleared and validity needs a selected
        // model.
        boolean buttonEnable = duplicateButton.isSelected();
        models.setEnabled(!buttonEnable);
        gameObjects.setEnabled(buttonEnable);
        boolean valid = false;
        if (buttonEnable) {
            instanceSettings.modelInRepo = null;
        } else {
            ModelInRepo modelInRepo = models.getSelectedElement();
            valid = modelInRepo != null;
            instanceSettings.modelInRepo = modelInRepo;
        }
        if (buttonEnable) {
            instanceSettings.duplicate = gameObjects.getSelectedElement();
            valid = instanceSettings.duplicate != null;
        } else {
            instanceSettings.duplicate = null;
        }

        if (valid) {
            error.setText(null);
        } else {
            error.setText(WorldEditorTxt.fieldNotValid.get());
        }
        // The extra isValid check affects only what the box or the callback is told, not the error
        // label.
        valid &= instanceSettings.isValid();

        // With a box, only its valid state changes and the answer waits for onChoose; without one,
        // each valid state reached after set has finished is reported at once.
        if (box != null) {
            box.setValid(valid);
        } else if (fireCallback && valid) {
            callback.onValid(instanceSettings);
        }
    }

    @Override
    public boolean onChoose(MessageBox.MessageType messageType, MessageBox.MessageResult chosenButton) {
        boolean ok;
        switch (chosenButton) {
            case Yes:
                ok = true;
                break;
            case No:
                ok = false;
                break;
            // Only Yes and No are expected, matching the OkCancel type from getMessageType.
            default:
                throw new IllegalStateException();
        }
        // update refreshes instanceSettings from the widgets before it reaches the callback; any
        // result that is not a valid Yes ends in onCancel.
        update();
        if (ok && instanceSettings != null && instanceSettings.isValid()) {
            callback.onValid(instanceSettings);
            return true;
        }
        callback.onCancel();
        return true;
    }


    @BindAutoInit
    public final void widgetAutoInit() {
        bindTo(this);

        RadioGroup bg = new RadioGroup();
        bg.add(modelButton);
        bg.add(duplicateButton);
        // Model mode is the default until set selects otherwise.
        bg.setSelected(modelButton);

        modelButton.setTextObject(TTxt.model);
        duplicateButton.setTextObject(WorldEditorTxt.duplicateAnim);


        // One shared listener reruns update on any change of model, mode or game object.
        ChangeListener listener = changeEvent -> InstanceEditPanel.this.update();
        models.addChangeListener(listener);
        bg.addChangeListener(listener);
        gameObjects.addChangeListener(listener);
    }
}
