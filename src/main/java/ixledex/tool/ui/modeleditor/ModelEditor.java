/*
 * Tabbed editor for one model that hands the model to each tab panel: info, properties,
 * animations, animation graph, transform keys, skeleton and morph motions. init must run before
 * the tabs are used and may be given a null model, in which case panels receive null. The owner's
 * ModelEditorCallback is stored in a package-visible field that panels in this package call
 * through. Switching tabs lets the graph tab, index 3, either get a fresh graph or push its graph
 * into the model's animation context.
 */
package ixledex.tool.ui.modeleditor;

import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.i18n.TTxt;
import ixledex.tool.ui.animeditor.GraphPanel;
import ixledex.tool.ui.mesheditor.TransformKeysPanel;
import ixledex.tool.ui.widget.KeyFramePanel;

import com.ixledex.animation.KeyFrame;
import com.ixledex.math.Transform;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.renderer.RenderOptions;
import com.ixledex.ui.widget.TabPanel;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;

@WidgetXml("/ixledex/tool/ui/modeleditor/model-editor.ui.xml")
public class ModelEditor extends TabPanel implements IDestroyable
{

    public interface ModelEditorCallback
    {
        /**
         * Called when animation list of model has changed.
         */
        void onAnimationsChanged();

        /**
         * Called when mesh editor dialog should be opened.
         * 
         * @param mesh the mesh
         */
        void showMeshDialog(Mesh mesh);

        /**
         * Called when model editor dialog should be opened.
         * 
         * @param model the model
         */
        void showModelDialog(Model model);

        /**
         * Called when model tree has been modified.
         */
        void updateModelTree();

    }

    @BindToName("modeleditor-info")
    private ModelInfoPanel info;
    @BindToName("modeleditor-properties")
    private ModelPropertiesPanel properties;
    @BindToName("modeleditor-animation")
    private AnimationPanel animation;
    @BindToName("modeleditor-graph")
    private GraphPanel graph;
    @BindToName("modeleditor-transform")
    private TransformKeysPanel transform;
    @BindToName("modeleditor-skeleton")
    private SkeletonPanel skeleton;
    @BindToName("modeleditor-morphmotions")
    private MorphMotionsPanel morphmotions;

    private PluginTool tool;
    private Model model;

    /**
     * Package-private so panels such as ModelInfoPanel can call it through their ModelEditor
     * reference; those callers do not check it for null.
     */
    ModelEditorCallback callback;

    /**
     * Set the tool, model and options which should be used by this model editor.
     * 
     * @param tool the tool
     * @param model the model
     * @param options the options
     */
    public void init(final PluginTool tool, final Model model, final RenderOptions options)
    {
        this.tool = tool;
        this.model = model;
        final com.ixledex.animation.graph.AnimGraph modelGraph = model == null ? null : model.getAnimationContext().getAnimGraph();
        // With a model whose context has no graph, a new empty AnimGraph is handed to the graph
        // panel; with a model that has one, that graph is used; with no model, null is passed.
        final com.ixledex.animation.graph.AnimGraph graph = this.model != null && modelGraph == null ? new com.ixledex.animation.graph.AnimGraph() : modelGraph;
        this.info.init(this, this.model);
        this.properties.init(this, this.model);
        this.animation.init(this.model);
        this.graph.init(tool, this.model, graph, null);
        // Without a model no key-frame callback is given to the transform panel.
        this.transform.init(tool, this.model == null ? null : new KeyFramePanel.KeyFrameCallback<Transform>()
        {

            @Override
            public KeyFrame<Transform> get()
            {
                return ModelEditor.this.model.getTransforms();
            }

            @Override
            public KeyFrame<Transform> getOrCreate()
            {
                // getOrCreate creates the transform key frames on first use, so a model starts
                // with none until a key is added.
                if (ModelEditor.this.model.getTransforms() == null)
                {
                    ModelEditor.this.model.setTransforms(new KeyFrame<Transform>());
                }
                return this.get();
            }

            @Override
            public KeyFrame<Transform> onCleared()
            {
                ModelEditor.this.model.setTransforms(null);
                // After clearing, get() returns the null just set, so the panel receives null.
                return this.get();
            }
        });
        this.skeleton.init(tool, this.model != null ? this.model.skeleton : null);
        this.morphmotions.init(this, this.model, options);
    }

    /**
     * Set callback.
     * 
     * @param callback the callback
     */
    public final void setCallback(final ModelEditorCallback callback)
    {
        this.callback = callback;
    }

    /**
     * Update current model animation.
     */
    public final void updateAnimation()
    {
        // Re-running init on the animation panel rebuilds its list, fields and morph check boxes;
        // onMorphMotionAdd does the same so a new morph motion gets its check box.
        this.animation.init(this.model);
    }

    /**
     * Update LOD information in model info tab.
     */
    public final void onLodChanged()
    {
        // The info panel lists the meshes of the model's current LOD level, so it is rebuilt when
        // that level changes.
        this.info.init(this, this.model);
    }

    /**
     * Called when morph motion has been added.
     */
    final void onMorphMotionAdd()
    {
        this.animation.init(this.model);
    }

    @Override
    public void destroy(final IGLApi api)
    {
        // Only the morph motions panel is passed the GL API here.
        this.morphmotions.destroy(api);
    }

    @BindAutoInit
    public final void widgetAutoInit()
    {
        this.bindTo(this);
        // Tab indices must match the tab order of the layout file; index 3 is the graph tab
        // checked in the listener below.
        this.setTabTitle(0, TTxt.info);
        this.setTabTitle(1, TTxt.properties);
        this.setTabTitle(2, TTxt.animation);
        this.setTabTitle(3, TTxt.graph);
        this.setTabTitle(4, TTxt.transform);
        this.setTabTitle(5, TTxt.skeleton);
        this.setTabTitle(6, TTxt.targetsMotion);
        this.animation.setCallback(new AnimationPanel.AnimationEditorCallback()
        {

            @Override
            public void onAnimationsChanged()
            {
                ModelEditor.this.callback.onAnimationsChanged();
            }

            @Override
            public void onAnimationChanged()
            {
            }

        });
        // Any change in the transform keys tells the model its animation changed; this assumes a
        // model is set.
        this.transform.addChangeListener(event -> this.model.onAnimationChanged());
        this.addChangeListener(event -> {
            if (this.model != null)
            {
                // Runs on changes of the tab panel; only when the graph tab is selected does it
                // act.
                if (this.getTabSelectedIndex() == 3)
                {
                    final com.ixledex.animation.graph.AnimGraph graph = this.graph.getAnimGraph();
                    if (graph == null)
                    {
                        // If the graph panel has no graph yet, it is re-initialised with a new
                        // empty graph instead of pushing null into the model.
                        this.graph.init(this.tool, this.model, new com.ixledex.animation.graph.AnimGraph(), null);
                    }
                    else
                    {
                        // Otherwise the edited graph becomes the model's animation-context graph.
                        this.model.getAnimationContext().setAnimGraph(graph);
                    }
                }
            }
        });
    }

    public final PluginTool getTool()
    {
        return this.tool;
    }

}
