/*
 * Edits the shader generator configuration kept in the tool settings through check boxes, a
 * light-count field and a lighting-algorithm combo box, and runs shader generation or unloading
 * for the current model. widgetAutoInit binds the widgets by name from the XML layout, and it must
 * run before init, because init fills those widgets from the settings. Settings are copied into
 * the widgets once, in initDefault. Widgets are copied back into the settings in
 * syncShaderGenerator, just before generation. When either action reports a valid result, the
 * optional callback is told that shaders changed.
 */
package ixledex.tool.ui.shadergen;

import ixledex.tool.api.IAnswer;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.action.impl.shader.GenerateShadersAction;
import ixledex.tool.plugin.action.impl.shader.UnloadShadersAction;
import ixledex.tool.plugin.i18n.TTxt;

import com.ixledex.io.event.ActionEvent;
import com.ixledex.io.event.ActionListener;
import com.ixledex.io.event.ChangeEvent;
import com.ixledex.io.event.ChangeListener;
import com.ixledex.model.Model;
import com.ixledex.shader.ShaderGenerator;
import com.ixledex.shader.ShaderGeneratorConfig;
import com.ixledex.shader.ShaderGeneratorConfig.LightingAlgo;
import com.ixledex.ui.widget.CheckBox;
import com.ixledex.ui.widget.ComboBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;

@WidgetXml("/ixledex/tool/ui/shadergen/shader-gen.ui.xml")
public class ShaderGenPanel extends Panel {
    
    /**
     * Implemented by whatever owns the panel, to react after a generate or unload action reports a
     * valid result; it is registered with setCallback.
     */
    public interface ShaderGenPanelCallback {
        /**
         * Shaders have been added or removed.
         */
        void onShaderChange();
    }
    
    /**
     * Set by init and null until the first init call, which is how init detects its first run.
     */
    private PluginTool tool;
    /**
     * Passed to the generate and unload actions; it is replaced on every init.
     */
    private Model model;
    /**
     * Gates both option panels through updateEnabledState; it stays false until init supplies a
     * value, so the panels start disabled.
     */
    private boolean glslAvailable;

    /**
     * Optional and package-visible; while it is null, action results notify nobody.
     */
    ShaderGenPanelCallback callback;
    /**
     * Option widgets injected by name from the layout by bindTo; each one maps to one
     * ShaderGeneratorConfig field in initDefault and syncShaderGenerator.
     */
    @BindToName("shadergen-gpumorph") private CheckBox gpumorph;
    @BindToName("shadergen-gpumorphtarget") private CheckBox gpumorphtarget;
    @BindToName("shadergen-gpuskin") private CheckBox gpuskin;
    /**
     * Free text for the maximum light count, converted back to an int in syncShaderGenerator.
     */
    @BindToName("shadergen-numlights") private TextField numlights;
    @BindToName("shadergen-lightAlgo") private ComboBox<LightingAlgo> lightAlgo;
    @BindToName("shadergen-diffuse") private CheckBox diffuse;
    @BindToName("shadergen-diffuse2") private CheckBox diffuse2;
    @BindToName("shadergen-opacity") private CheckBox opacity;
    @BindToName("shadergen-normal") private CheckBox normal;
    /**
     * Enabled only while the normal map box is selected; both initDefault and the shared change
     * listener apply this rule.
     */
    @BindToName("shadergen-normalObjectSpace") private CheckBox normalObjectSpace;
    @BindToName("shadergen-height") private CheckBox height;
    @BindToName("shadergen-reflection") private CheckBox reflection;
    @BindToName("shadergen-refraction") private CheckBox refraction;
    @BindToName("shadergen-specular") private CheckBox specular;
    @BindToName("shadergen-lightmap") private CheckBox lightmap;
    @BindToName("shadergen-emission") private CheckBox emission;
    @BindToName("shadergen-fast") private CheckBox fast;
    /**
     * Labels used as buttons: widgetAutoInit gives them action listeners.
     */
    @BindToName("shadergen-unload") private Label unload;
    @BindToName("shadergen-generate") private Label generate;

    /**
     * Captions only; widgetAutoInit sets their text from TTxt.
     */
    @BindToName("shadergen-numlightslabel") private Label numlightslabel;
    @BindToName("shadergen-lightAlgolabel") private Label lightAlgolabel;

    @BindToName("shadergen-allopts") private Label allopts;
    @BindToName("shadergen-meshopts") private Label meshopts;
    @BindToName("shadergen-matopts") private Label matopts;

    /**
     * Containers whose enabled state follows glslAvailable.
     */
    @BindToName("shadergen-panel1") private Panel panel1;
    @BindToName("shadergen-panel2") private Panel panel2;
    
    
    
     /**
      * Stores the context and, only on the first call (tool still null), loads the widgets from
      * the settings. Later calls keep the user's selections and only refresh the enabled state.
      * tool must be non-null on the first call, because initDefault reads its settings.
      */
     public final void init(PluginTool tool, Model model, 
             boolean glslAvailable) {
        boolean firstInit = this.tool == null;
        this.tool = tool;
        this.model = model;
        this.glslAvailable = glslAvailable;
        if (firstInit) {
            initDefault();
        }
        updateEnabledState();
    }
    
    public final void setCallback(ShaderGenPanelCallback callback) {
        this.callback = callback;
    }
    
    public final ShaderGenPanelCallback getCallback() {
        return callback;
    }

    /**
     * Copies each config field into its widget.
     */
    private void initDefault() {
        ShaderGeneratorConfig c = tool.getSettings().getShaderGenerator().config;
        gpumorph.setSelected(c.morphingEnabled);
        gpumorphtarget.setSelected(c.morphTargetsEnabled);
        gpuskin.setSelected(c.skinningEnabled);
        numlights.setText(Integer.toString(c.maxNumLights));
        lightAlgo.setSelectedElement(c.lightingAlgo);
        diffuse.setSelected(c.diffuseMapping);
        diffuse2.setSelected(c.diffuse2Mapping);
        opacity.setSelected(c.opacityMapping);
        normal.setSelected(c.normalMapping);
        normalObjectSpace.setSelected(c.objectSpaceNormapMap);
        // Applies the normal-map rule once here, so the object-space box starts consistent with
        // the loaded selection.
        normalObjectSpace.setEnabled(normal.isSelected());
        height.setSelected(c.parallaxMapping);
        reflection.setSelected(c.reflection);
        refraction.setSelected(c.refraction);
        specular.setSelected(c.specularMapping);
        emission.setSelected(c.emissionMapping);
        lightmap.setSelected(c.lightmap);
        fast.setSelected(c.fast);
    }
    
    /**
     * Called from both init and widgetAutoInit, so the panels reflect the glslAvailable value held
     * at whichever call runs last.
     */
    private void updateEnabledState() {
        boolean enabled = glslAvailable;
        panel1.setEnabled(enabled);
        panel2.setEnabled(enabled);
    }
    
    /**
     * Writes every widget value into the config object returned by the settings, changing it in
     * place, and returns the same generator instance.
     */
    private ShaderGenerator syncShaderGenerator() {
        ShaderGenerator shaderGen = tool.getSettings().getShaderGenerator();
        ShaderGeneratorConfig c = shaderGen.config;
        c.morphingEnabled = gpumorph.isSelected();
        c.morphTargetsEnabled = gpumorphtarget.isSelected();
        c.skinningEnabled = gpuskin.isSelected();
        c.maxNumLights = numlights.getTextAsIntOrSet(c.maxNumLights);
        c.lightingAlgo = lightAlgo.getSelectedElement();
        c.diffuseMapping = diffuse.isSelected();
        c.diffuse2Mapping = diffuse2.isSelected();
        c.opacityMapping = opacity.isSelected();
        c.normalMapping = normal.isSelected();
        c.objectSpaceNormapMap = normalObjectSpace.isSelected();
        c.parallaxMapping = height.isSelected();
        c.reflection = reflection.isSelected();
        c.refraction = refraction.isSelected();
        c.specularMapping = specular.isSelected();
        c.emissionMapping = emission.isSelected();
        c.lightmap = lightmap.isSelected();
        c.fast = fast.isSelected();
        return shaderGen;
    }

    @BindAutoInit
    public final void widgetAutoInit() {

        final ShaderGenPanel panel = this;
        bindTo(panel);

        // One listener is shared by every option widget; whatever changes, it only re-applies the
        // rule that object-space normals need the normal box selected.
        ChangeListener listener = new ChangeListener() {

            @Override
            public void stateChanged(ChangeEvent event) {
                normalObjectSpace.setEnabled(normal.isSelected());
            }
        };

        gpumorph.addChangeListener(listener);
        gpumorphtarget.addChangeListener(listener);
        gpuskin.addChangeListener(listener);
        numlights.addChangeListener(listener);
        lightAlgo.addChangeListener(listener);
        diffuse.addChangeListener(listener);
        diffuse2.addChangeListener(listener);
        opacity.addChangeListener(listener);
        normal.addChangeListener(listener);
        normalObjectSpace.addChangeListener(listener);
        height.addChangeListener(listener);
        specular.addChangeListener(listener);
        emission.addChangeListener(listener);
        reflection.addChangeListener(listener);
        refraction.addChangeListener(listener);
        lightmap.addChangeListener(listener);
        fast.addChangeListener(listener);

        // Fills the combo with all LightingAlgo constants, in declaration order.
        lightAlgo.setElements(LightingAlgo.values());

        generate.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent event) {
                // Pushes the widget state into the settings first, so the settings config matches
                // the panel when generation runs; the returned generator is not needed here.
                syncShaderGenerator();
                new GenerateShadersAction(model, new IAnswer<Boolean>() {

                    @Override
                    public void onValid(Boolean result) {
                        // The callback is optional, hence the null check; it fires only from
                        // onValid.
                        if (callback != null) {
                            callback.onShaderChange();
                        }
                    }
                }).run(tool.getCurrentModule());
            }
        });

        unload.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent event) {
                // Unloading reads no widget state, so nothing is synced first.
                new UnloadShadersAction(model, new IAnswer<Boolean>() {

                    @Override
                    public void onValid(Boolean result) {
                        if (callback != null) {
                            callback.onShaderChange();
                        }
                    }
                }).run(tool.getCurrentModule());
            }
        });
        
        unload.setTextObject(TTxt.unload);
        generate.setTextObject(TTxt.generate);
        meshopts.setTextObject(TTxt.meshOptions);
        matopts.setTextObject(TTxt.materialOptions);
        gpumorph.setTextObject(TTxt.gpuMorph);
        gpumorphtarget.setTextObject(TTxt.gpuMorphTarget);
        gpuskin.setTextObject(TTxt.gpuSkin);
        specular.setTextObject(TTxt.specularMap);
        emission.setTextObject(TTxt.emissionMap);
        refraction.setTextObject(TTxt.refractionMap);
        reflection.setTextObject(TTxt.reflectionMap);
        lightmap.setTextObject(TTxt.lightmap);
        height.setTextObject(TTxt.heightMap);
        normal.setTextObject(TTxt.normalMap);
        normalObjectSpace.setTextObject(TTxt.normalMapObjectSpace);
        diffuse2.setTextObject(TTxt.diffuse2Map);
        opacity.setTextObject(TTxt.opacityMap);
        diffuse.setTextObject(TTxt.diffuseMap);
        allopts.setTextObject(TTxt.generalOptions);
        fast.setTextObject(TTxt.fast);
        numlightslabel.setTextObject(TTxt.maxNumLights);
        lightAlgolabel.setTextObject(TTxt.lightingAlgo);
        // Runs here because the panels exist only after binding; until init sets glslAvailable,
        // the flag is false and both panels are disabled.
        updateEnabledState();
    }
}
