/*
 * Shows an OK/Cancel message box where the user types a name for a new repository asset, and
 * reports the result through an IAnswer callback. show builds the panel from its UI XML, fills it
 * through the private init, and hands it to the HUD. After that, init(MessageBox) links the box so
 * update can enable or disable OK. Each text change and each answer runs update. It checks the
 * name against the rule for the asset type and against the project repository, and leaves curName
 * holding the accepted id or null.
 */
package ixledex.editor.ui.screen.asset;

import ixledex.assetrepo.AssetRepository;
import ixledex.assetrepo.MaterialGraphInRepo;
import ixledex.assetrepo.MaterialInRepo;
import ixledex.assetrepo.ModelInRepo;
import ixledex.assetrepo.gameobject.GameObjectAsset;
import ixledex.assetrepo.retarget.RetargetInfo;
import ixledex.editor.WorldEditorModule;
import ixledex.editor.WorldEditorTxt;
import ixledex.tool.api.IAnswer;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.i18n.TTxt;
import ixledex.tool.plugin.ui.Hud;
import ixledex.tool.plugin.ui.UiReader;
import ixledex.tool.plugin.ui.popup.MessageBox;

import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.io.event.ChangeEvent;
import com.ixledex.spline.Spline;
import com.ixledex.ui.widget.CheckButton;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;

@WidgetXml("/ixledex/editor/ui/screen/asset/newasset-panel.ui.xml")
public class NewAssetPanel extends Hud.MessageBoxContent {

    /**
     * Class token chosen by the caller that selects both the label and the validity rule; any
     * class other than the seven handled ones throws IllegalStateException in init and update.
     */
    private Class<?> assetType;
    private WorldEditorModule tool;
    private IAnswer<String> callback;
    /**
     * Null until init(MessageBox) runs, so update skips box.setValid before then.
     */
    private MessageBox box;
    /**
     * Full id accepted by the last update, or null when the current text fails; apply hands it to
     * the callback.
     */
    private String curName;

    @BindToName("newasset-check")
    private CheckButton checkCB;
    @BindToName("newasset-label")
    private Label labelL;
    @BindToName("newasset-asset")
    private TextField nameTF;
    @BindToName("newasset-error")
    private Label error;

    public static void show(
            WorldEditorModule tool,
            String initialValue,
            boolean mustDoAnswerNow,
            IAnswer<String> callback,
            Class<?> assetType) {
        PluginTool userTool = tool.getTool();
        NewAssetPanel panel = UiReader.uiRead(tool, NewAssetPanel.class, true);
        panel.init(tool, initialValue, callback, assetType);
        MessageBox box = userTool.getHud().showMessageBoxContent(panel);
        // With mustDoAnswerNow false and an initial name that already validates, the box is
        // confirmed as Yes right away, so the callback gets the name without user input; otherwise
        // the user must choose.
        if (!mustDoAnswerNow && box.isValid()) {
            box.onChoose(MessageBox.MessageResult.Yes);
        }
    }

    @Override
    public MessageBox.MessageType getMessageType() {
        return MessageBox.MessageType.OkCancel;
    }

    /**
     * The fields are assigned before update because update reads tool and assetType.
     */
    private void init(
            WorldEditorModule tool,
            String init_name,
            IAnswer<String> callback,
            Class<?> assetType){
        this.tool = tool;
        this.curName = init_name;
        this.callback = callback;
        this.assetType = assetType;
        // A model needs a non-null initial name; its id is split so the directory part becomes a
        // fixed prefix and only the last name part can be edited.
        if (assetType==ModelInRepo.class) {
            if (init_name==null) {
                throw new IllegalArgumentException();
            }
            String initId = AssetRepository.toNameId(init_name);
            curName = initId;
            labelL.setTextObject(WorldEditorTxt.modelName);
            nameTF.setPrepender(AssetRepository.getRelDirFromId(initId));
            nameTF.setText(AssetRepository.getNameFromId(initId));
        } else {
            // Other types may start empty; a given name is normalized to an id and shown whole,
            // with no prefix.
            if (init_name!=null) {
                curName = AssetRepository.toNameId(init_name);
            }
            if (assetType==AnimGraph.class) {
                labelL.setTextObject(WorldEditorTxt.animGraphName);
            } else if (assetType==MaterialGraphInRepo.class) {
                labelL.setTextObject(WorldEditorTxt.materialGraphName);
            } else if (assetType==MaterialInRepo.class) {
                labelL.setTextObject(WorldEditorTxt.materialName);
            } else if (assetType==RetargetInfo.class) {
                labelL.setTextObject(WorldEditorTxt.retargetInfoName);
            } else if (assetType==Spline.class) {
                labelL.setTextObject(WorldEditorTxt.splineName);
            } else if (assetType==GameObjectAsset.class) {
                labelL.setTextObject(WorldEditorTxt.gameObject);
            } else {
                throw new IllegalStateException();
            }
            nameTF.setPrepender(null);
            nameTF.setText(curName);
        }
        update();
    }

    @Override
    public void init(MessageBox messageBox) {
        box = messageBox;
        update();
    }

    /**
     * Validity is recomputed from scratch each call: the name must be a valid id and not already
     * found in the repository list for the asset type.
     */
    private void update(){
        AssetRepository repo = tool.getProject().getAssetRepository();
        String id = nameTF.getFullText();
        boolean valid;

        if (assetType==ModelInRepo.class) {
            // Models pass the prefix and the typed text separately so the typed part can be
            // checked for a slash.
            valid = isModelNameValid(tool, nameTF.getPrepender(), nameTF.getText());
        } else if (assetType==AnimGraph.class) {
            valid = AssetRepository.isValidNameID(id) && repo.findAnimGraph(id)==null;
        } else if (assetType==MaterialGraphInRepo.class) {
            valid = isMaterialNameValid(tool, id);
        } else if (assetType==MaterialInRepo.class) {
            valid = AssetRepository.isValidNameID(id) && repo.findMaterial(id)==null;
        } else if (assetType==RetargetInfo.class) {
            valid = AssetRepository.isValidNameID(id) && repo.findRetargetInfo(id)==null;
        } else if (assetType==Spline.class) {
            valid = isSplineNameValid(tool, id);
        } else if (assetType==GameObjectAsset.class) {
            valid = isGameObjectBankNameValid(tool, id);
        } else {
            throw new IllegalStateException();
        }

        // The checkbox may be absent from the layout, hence the null check.
        if (checkCB!=null) {
            checkCB.setSelected(valid);
        }
        curName = valid? nameTF.getFullText() : null;
        if (!valid) {
            // The same in-use message is shown whether the name is taken or is simply not a valid
            // id.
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
        // Only Yes and No are expected here; any other result throws, and true is returned for
        // both.
        switch (res) {
        case Yes : apply(true);   break;
        case No  : apply(false);  break;
        default  : throw new IllegalStateException();
        }
        return true;
    }

    private void apply(boolean valid){
        // Validates again so that curName matches the text at the moment of choosing and a name
        // that is no longer valid is not delivered.
        update();
        if (valid && curName!=null) {
            callback.onValid(curName);
        } else {
            callback.onCancel();
        }
    }

    @BindAutoInit
    public final void widgetAutoInit(){
        // bindTo runs first so nameTF is bound before the listener is attached.
        bindTo(this);
        nameTF.addChangeListener((ChangeEvent event) -> {
            update();
        });
    }

    /**
     * Builds the id as subdir plus name, so subdir "chars/" and name "hero" give "chars/hero"; a
     * name of "a/b" is rejected even when the joined id would be valid.
     */
    public static boolean isModelNameValid(WorldEditorModule tool, String subdir, String name) {
        AssetRepository repo = tool.getProject().getAssetRepository();
        String id = subdir+name;
        return AssetRepository.isValidNameID(id) && repo.findModel(id)==null && !name.contains("/");
    }
    /**
     * Used for material graphs, so it looks the name up among material graphs, not materials.
     */
    public static boolean isMaterialNameValid(WorldEditorModule tool, String name) {
        AssetRepository repo = tool.getProject().getAssetRepository();
        return AssetRepository.isValidNameID(name) && repo.findMaterialGraph(name)==null;
    }
    public static boolean isSplineNameValid(WorldEditorModule tool, String name) {
        AssetRepository repo = tool.getProject().getAssetRepository();
        return AssetRepository.isValidNameID(name) && repo.findSpline(name)==null;
    }
    public static boolean isGameObjectBankNameValid(WorldEditorModule tool, String name) {
        AssetRepository repo = tool.getProject().getAssetRepository();
        return AssetRepository.isValidNameID(name) && repo.findGameObject(name)==null;
    }

}
