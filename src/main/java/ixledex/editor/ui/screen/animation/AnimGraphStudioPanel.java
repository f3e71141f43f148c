/*
 * Lets the user edit an animation graph next to an optional model preview. init binds a graph
 * asset, restores its saved layout or schedules an automatic one, and fills the model chooser.
 * updateModel rebuilds the preview and, once the chosen model loads, rebinds the graph panel to it
 * and loads matching motions. Edits reported through beforeChange set a dirty flag. onExitScreen
 * writes the graph layout back only when that flag is set, then resets and destroys the panel.
 */
package ixledex.editor.ui.screen.animation;

import ixledex.assetrepo.ModelInRepo;
import ixledex.assetrepo.asset.AssetNode;
import ixledex.editor.WorldEditorModule;
import ixledex.tool.api.IAnswer;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.inject.Inject;
import ixledex.tool.plugin.inject.Injectable;
import ixledex.tool.plugin.ui.widget.ChangeEventListener;
import ixledex.tool.plugin.ui.widget.PanelExtensible;
import ixledex.tool.ui.animeditor.GraphPanel;
import ixledex.tool.ui.grapheditor.GraphConfig;
import ixledex.tool.ui.modeleditor.ModelPreviewPanel;

import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.model.Model;
import com.ixledex.model.ModelInstance;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.renderer.RenderOptions;
import com.ixledex.ui.UI;
import com.ixledex.ui.layout.Insets;
import com.ixledex.ui.widget.ComboBox;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.SelectButton;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.util.Array;

@Injectable
@WidgetXml("/ixledex/editor/ui/screen/animation/animstudio-panel.ui.xml")
public class AnimGraphStudioPanel extends Panel implements ChangeEventListener,IDestroyable {
    private AnimGraphStudio studio;
    private AssetNode<AnimGraph> animGraph;
    /**
     * Set by the first edit after the last init, and cleared by init.
     */
    private boolean changed;
    /**
     * Set when no saved layout exists; consumed on the next update frame, which runs the automatic
     * layout once.
     */
    private boolean formatGraph;

    @BindToName("animstudio-graph")
    GraphPanel graphPanel;

    @BindToName("animstudio-models")
    private ComboBox<ModelInRepo> models;

    @BindToName("animstudio-preview")
    private ModelPreviewPanel preview;

    @BindToName("animstudio-showhidepreview")
    private SelectButton showhidepreview;

    @BindToName("animstudio-previewarea")
    private PanelExtensible previewArea;

    @Inject
    private PluginTool tool;

    @Inject
    private WorldEditorModule worldEditorModule;


    public AssetNode<AnimGraph> getAnimGraph() {
        return animGraph;
    }

    public final void init(AssetNode<AnimGraph> node) {
        this.studio = studio;
        this.animGraph = node;
        changed = false;
        // Saved layouts are looked up by the asset's name; a null node skips the lookup and so
        // also sets formatGraph.
        GraphConfig graphConfig = node==null ? null : worldEditorModule.getSettings().getAnimGraphConfig(node.name);
        graphPanel.init(tool, null, node==null ? null : node.value, this);
        if (graphConfig!=null)
            graphPanel.setGraphConfig(graphConfig);
        else
            formatGraph=true;
        previewArea.init(tool);

        // Null goes first so the chooser offers a no-model entry, for which getPreviewModel
        // returns null and no preview instance is made. The list is only refilled when a graph is
        // bound.
        if (node!=null) {
            Array<ModelInRepo> elements = new Array<>();
            elements.add(null);
            elements.addAll(worldEditorModule.getModelsInRepo());
            models.setElements(elements);
        }

        updateModel();
    }


    public final void onExitScreen() {
        if (changed) {
            GraphConfig graphConfig = graphPanel.getGraphConfig();
            // Stores the current layout with the graph asset; when nothing changed the asset is
            // left untouched.
            worldEditorModule.getActions().updateAnimGraph(animGraph, graphConfig);
        }
        // Rebinding with null resets the graph panel and the dirty flag before the module destroys
        // this panel.
        init(null);
        worldEditorModule.destroy(this);
    }

    private void updateModel() {
        ModelInRepo modelInRepo = getPreviewModel();
        // The graph panel is first bound without a model, so the graph shows while the selected
        // model loads asynchronously.
        graphPanel.init(tool, null, animGraph==null ? null : animGraph.value, this);
        ModelInstance modelInstance = null;
        if (modelInRepo!=null) {
            {
                RenderOptions renderOptions = new RenderOptions();
                renderOptions.setLights(worldEditorModule.getSettings().getLights());
                modelInstance = new ModelInstance();
                modelInstance.renderOptions = renderOptions;
                modelInstance.instanciate(modelInRepo.getAsyncModel());
                // Runs once the asynchronous model load completes, and rebinds the graph panel a
                // second time, now with the model.
                modelInstance.onLoad((modelInstance1) -> {
                    Model model = modelInstance1.getInternalModelIfLoaded();
                    // The loaded model's skeleton is replaced by a duplicate before the graph
                    // panel is bound to that model.
                    if (model.skeleton!=null)
                        model.skeleton = model.skeleton.duplicate();
                    graphPanel.init(tool, model, animGraph==null ? null : animGraph.value, this);
                    // Motions matching this model are loaded, and the graph's animation list is
                    // refreshed only on a valid answer.
                    worldEditorModule.getActions().loadCompatibleMotions(modelInRepo, model, new IAnswer<Void>() {
                        @Override
                        public void onValid(Void v) {
                            graphPanel.updateAnims();
                        }
                    });
                });
            }
        }
        // Receives a null instance when no model is selected.
        preview.init(tool, modelInstance);
        preview.resetView();
    }

    private ModelInRepo getPreviewModel() {
        Object element = models.getSelectedElement();
        if (element instanceof ModelInRepo)
            return (ModelInRepo)element;
        return null;
    }

    public final boolean onEscape() {
        return graphPanel.onEscape();
    }

    @Override
    public void beforeChange() {
        // onModify is signalled only once per init, on the first edit.
        if (!changed) {
            changed=true;
            worldEditorModule.onModify();
        }
    }

    @Override
    public void afterChange() {

    }


    @Override
    public void update(UI ui, long tpf) {
        super.update(ui, tpf);
        if (formatGraph) {
            formatGraph=false;
            graphPanel.setGraphConfigAuto();
        }
    }

    @Override
    public void destroy(IGLApi gl) {
        preview.destroy(gl);
    }

    @BindAutoInit
    public final void widgetAutoInit() {
        bindTo(this);
        Insets insets = new Insets();
        graphPanel.getParamsPanelToogle().getInsets(insets);
        // Only the top inset is forced to 32; the other insets keep the values read from the
        // widget.
        insets.top=32;
        graphPanel.getParamsPanelToogle().setInsets(insets);
        graphPanel.setEnableExport(false);
        graphPanel.setEnableImport(false);
        preview.setShowLoading(true);
        models.addChangeListener((evt) -> {
            // Only changes flagged as value adjusting rebuild the preview.
            if (models.isValueAdjusting()) {
                updateModel();
            }
        });
        // The button starts out matching the area's current visibility and from then on drives it.
        showhidepreview.setSelected(previewArea.isVisible());
        showhidepreview.addChangeListener((evt) -> previewArea.setVisible(showhidepreview.isSelected()));
    }

}
