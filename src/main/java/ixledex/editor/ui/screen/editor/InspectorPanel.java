/*
 * Hosts one of six editor widgets at a time under a title, inside a panel laid out from its UI
 * XML. init builds every widget through UiReader and must run before inspect, update or destroy,
 * which dereference them. inspect swaps the contents only when a different kind is shown, and
 * hides only when hiding the kind currently shown, tracking that kind in a field. Showing any kind
 * also hands the editor a level asset: a game-object bank asset for game objects, null otherwise.
 */
package ixledex.editor.ui.screen.editor;

import ixledex.assetrepo.gameobject.GameObjectAsset;
import ixledex.editor.WorldEditorModule;
import ixledex.editor.WorldEditorTxt;
import ixledex.editor.gl.level.gameobject.GameObjectEditor;
import ixledex.editor.ui.screen.asset.material.MaterialPanel;
import ixledex.editor.ui.screen.asset.model.ModelOptionsPanel;
import ixledex.editor.ui.screen.asset.motion.MotionOptionsPanel;
import ixledex.editor.ui.screen.asset.spline.SplineEditor;
import ixledex.editor.ui.screen.asset.texture.TextureEditor;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.i18n.TTxt;
import ixledex.tool.plugin.inject.Inject;
import ixledex.tool.plugin.inject.Injectable;
import ixledex.tool.plugin.ui.UiReader;

import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.Widget;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;

@Injectable
@WidgetXml("/ixledex/editor/ui/screen/editor/inspector-panel.ui.xml")
public class InspectorPanel extends Panel implements IDestroyable {

    /**
     * Each constant carries the text object that the title shows while that kind is displayed.
     */
    public enum InspectorEnum {
        GameObject(WorldEditorTxt.gameObject),
        Spline(WorldEditorTxt.spline),
        Model(TTxt.model),
        Motion(TTxt.motion),
        Texture(TTxt.texture),
        Material(TTxt.material),;

        final Object text;

        InspectorEnum(Object text) {
            this.text = text;
        }
    }

    @BindToName("inspector-title")
    private Label title;

    @BindToName("inspector-contents")
    private Panel contents;

    @Inject
    private Editor editor;

    @Inject
    private PluginTool tool;

    @Inject
    private WorldEditorModule module;

    private GameObjectEditor gameObjectEditor;
    private SplineEditor splineEditor;
    private ModelOptionsPanel modelEditor;
    private MotionOptionsPanel motionRetargetEditor;
    private TextureEditor textureEditor;
    private MaterialPanel materialEditor;

    /**
     * Kind currently displayed, or null while the panel is hidden; inspect compares against it to
     * skip redundant swaps and foreign hides.
     */
    private InspectorEnum inspector;

    public GameObjectEditor getGameObjectEditor() {
        return gameObjectEditor;
    }

    public SplineEditor getSplineEditor() {
        return splineEditor;
    }

    public ModelOptionsPanel getModelEditor() {
        return modelEditor;
    }

    public MotionOptionsPanel getMotionRetargetEditor() {
        return motionRetargetEditor;
    }

    public TextureEditor getTextureEditor() {
        return textureEditor;
    }

    public MaterialPanel getMaterialEditor() {
        return materialEditor;
    }

    @BindAutoInit
    public final void widgetAutoInit() {
        bindTo(this);
    }

    public final void init() {
        gameObjectEditor = UiReader.uiRead(module, GameObjectEditor.class, false);
        splineEditor = UiReader.uiRead(module, SplineEditor.class, false);
        modelEditor = UiReader.uiRead(module, ModelOptionsPanel.class, false);
        motionRetargetEditor = UiReader.uiRead(module, MotionOptionsPanel.class, false);
        textureEditor = UiReader.uiRead(module, TextureEditor.class, false);
        materialEditor = UiReader.uiRead(module, MaterialPanel.class, false);

        // Only the spline editor is tied to the editor; texture and material editors start with a
        // null target.
        splineEditor.init(editor);

        textureEditor.init(null);
        materialEditor.init(null);
    }

    @Override
    public void destroy(IGLApi api) {
        modelEditor.destroy(api);
        motionRetargetEditor.destroy(api);
        materialEditor.destroy(api);
        gameObjectEditor.destroy(api);
        splineEditor.destroy(api);
    }

    /**
     * Per-call refresh covers only the game-object editor.
     */
    public final void update() {
        gameObjectEditor.update();
    }

    /**
     * Shows or hides the inspector popup depending on show.<br>
     * Shows only if not already opened, hides only if not opened by another type.
     *
     * @param show true if shown, false if hidden.
     */
    public final void inspect(InspectorEnum type, boolean show) {
        // model or motion not dependent on level
        GameObjectAsset asset = null;
        // Every branch delegates to the private inspect with the matching widget; only GameObject
        // also works out a level asset.
        switch (type) {
            case GameObject:
                inspect(type, gameObjectEditor, show);
                // show needs game object asset
                GameObjectAsset gameObjectAsset = gameObjectEditor.getGameObjectAsset();
                // Only a non-null asset that the module's actions classify as a game-object bank
                // becomes the level; any other leaves asset null.
                if (gameObjectAsset != null && module.getActions().isGameObjectBank(gameObjectAsset)) {
                    asset = gameObjectAsset;
                }
                break;
            case Spline:
                inspect(type, splineEditor, show);
                break;
            case Model:
                inspect(type, modelEditor, show);
                break;
            case Motion:
                inspect(type, motionRetargetEditor, show);
                break;
            case Texture:
                inspect(type, textureEditor, show);
                break;
            case Material:
                inspect(type, materialEditor, show);
                break;
        }
        // always set level
        if (show) {
            // Runs for every kind when showing, so showing Model, Motion, Texture, Material or
            // Spline passes null, as does a game object that is not a bank.
            editor.setLevel(asset, true);
        }
    }

    /**
     * Example: showing Spline while Texture is displayed replaces contents and title; hiding
     * Texture while Spline is displayed does nothing because the stored kind differs.
     */
    private void inspect(InspectorEnum inspector, Widget widget, boolean show) {
        if (show) {
            if (this.inspector != inspector) {
                this.inspector = inspector;
                // Clearing before adding keeps at most one widget in the contents panel.
                contents.removeAll();
                contents.add(widget);
                setVisible(true);
                title.setTextObject(inspector.text);
            }
        } else if (this.inspector == inspector) {
            this.inspector = null;
            contents.removeAll();
            // A null text leaves the title empty while hidden.
            title.setText(null);
            setVisible(false);
        }
    }

}
