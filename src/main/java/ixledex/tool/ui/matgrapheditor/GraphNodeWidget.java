/*
 * Builds the canvas widget that edits one material graph node and keeps the node's settings and
 * the widget's controls in step. When the base class calls register, the node's runtime type picks
 * one private routine, and that routine fills a parameters panel with text fields, combo boxes,
 * check boxes or vector fields. Each control is first loaded from the node's current value. Its
 * change listener then writes the user's value back, between fireBeforeChange and fireAfterChange.
 * Every frame, update copies the owning GraphPanel's error flags for the node and for each of its
 * inputs onto the matching sub-widgets before the base update runs. Each routine follows the same
 * order: createParamsPanel, then registerWidget or registerCheckBox calls whose last argument
 * counts down from 0, then registerParamsPanel.
 */
package ixledex.tool.ui.matgrapheditor;

import ixledex.tool.plugin.i18n.TTxt;
import ixledex.tool.plugin.ui.widget.math.Vec2Field;
import ixledex.tool.plugin.ui.widget.math.Vec3Field;
import ixledex.tool.plugin.ui.widget.math.Vec4Field;

import com.ixledex.font.Anchor;
import com.ixledex.material.Map;
import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.nodes.BuiltInUniform;
import com.ixledex.material.graph.nodes.ConstantFloat;
import com.ixledex.material.graph.nodes.ConstantVec2;
import com.ixledex.material.graph.nodes.ConstantVec3;
import com.ixledex.material.graph.nodes.ConstantVec4;
import com.ixledex.material.graph.nodes.Cubemap;
import com.ixledex.material.graph.nodes.CustomUniform;
import com.ixledex.material.graph.nodes.FieldGetter;
import com.ixledex.material.graph.nodes.FieldOp;
import com.ixledex.material.graph.nodes.IntervalMapping;
import com.ixledex.material.graph.nodes.IterativeMapping;
import com.ixledex.material.graph.nodes.Panner;
import com.ixledex.material.graph.nodes.Parallax;
import com.ixledex.material.graph.nodes.ParallaxOcclusion;
import com.ixledex.material.graph.nodes.PerPixelLighting;
import com.ixledex.material.graph.nodes.PerVertexLighting;
import com.ixledex.material.graph.nodes.PixelNormal;
import com.ixledex.material.graph.nodes.PixelPosition;
import com.ixledex.material.graph.nodes.PixelUv;
import com.ixledex.material.graph.nodes.ReliefMapping;
import com.ixledex.material.graph.nodes.SignedDistance;
import com.ixledex.material.graph.nodes.Spheremap;
import com.ixledex.material.graph.nodes.SteepParallax;
import com.ixledex.material.graph.nodes.Texture2d;
import com.ixledex.material.graph.nodes.TextureCube;
import com.ixledex.material.graph.nodes.ToonLighting;
import com.ixledex.material.graph.nodes.VertexNormal;
import com.ixledex.material.graph.nodes.VertexPixelColor;
import com.ixledex.material.graph.nodes.VertexPosition;
import com.ixledex.material.graph.nodes.VertexUv;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec4;
import com.ixledex.shader.ShaderPrecision;
import com.ixledex.shader.ShaderType;
import com.ixledex.shader.ShaderUniform;
import com.ixledex.texture.TextureUncompress;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.CheckBox;
import com.ixledex.ui.widget.ComboBox;
import com.ixledex.ui.widget.MenuPopup;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.TextField;

/**
 * Material-graph version of the generic node widget, typed on GraphNode. It adds per-node-type
 * parameter panels and error highlighting on top of whatever the base widget already draws and
 * handles.
 */
public class GraphNodeWidget extends ixledex.tool.ui.grapheditor.GraphNodeWidget<GraphNode> {

    /**
     * Takes the material editor's own GraphPanel, so that getGraphPanel can later cast the
     * inherited field back to it and reach the error queries that update needs.
     */
    public GraphNodeWidget(GraphPanel graphPanel, MaterialGraphNode node){
        super(graphPanel, node);
        // Anchors the widget's location at its top-left corner. A position given to the widget
        // therefore marks that corner, not another reference point.
        setLocationAnchor(Anchor.TopLeft);
    }

    /**
     * Narrows the inherited graphPanel field back to this package's GraphPanel. The cast succeeds
     * as long as the field still holds the panel that was handed to the constructor, which is
     * always of this type.
     */
    private GraphPanel getGraphPanel(){
        return (GraphPanel) this.graphPanel;
    }

    /**
     * Runs once per frame with the UI and the tpf value. It refreshes the error highlighting from
     * the graph panel's current state, so a node whose error clears stops showing it on the next
     * frame without any extra notification.
     */
    @Override
    public void update(UI ui, long tpf) {
        GraphNode node = getNode();
        GraphPanel graphPanel = getGraphPanel();
        // The output button is active only while the panel reports an error for the node as a
        // whole. A node with no error leaves it inactive.
        outButton.setActive(graphPanel.isNodeError(node));

        // Walks every input slot from 0 to getNumInputs() - 1 and marks the matching input widget
        // active only when that input has an error. For a node with three inputs where only input
        // 1 fails, widgets 0 and 2 are set inactive and widget 1 active. A node with no inputs
        // skips the loop.
        for(int i = 0; i < node.getNumInputs(); i++){
            getInputWidget(i).setActive(graphPanel.isNodeInputError(node, i));
        }

        // The base update runs only after the active flags are set, so it works with this frame's
        // error state and not last frame's.
        super.update(ui, tpf);
    }

    /**
     * Called by the base class to build the node-specific controls. The instanceof chain runs top
     * to bottom and the first matching type wins, so only one routine runs per node and only one
     * parameters panel is registered. A node type that matches no branch gets no parameters panel
     * at all. Adding a new node type therefore needs a new branch here as well as a routine below.
     */
    @Override
    protected final void register() {
        GraphNode node = getNode();

        // Each branch casts to the tested type, so the routine it calls gets a typed node and can
        // use that type's getters and setters directly.
        if(node instanceof ConstantFloat){
            registerConstantFloat((ConstantFloat) node);
        }else if(node instanceof ConstantVec2){
            registerConstantVec2((ConstantVec2) node);
        }else if(node instanceof ConstantVec3){
            registerConstantVec3((ConstantVec3) node);
        }else if(node instanceof ConstantVec4){
            registerConstantVec4((ConstantVec4) node);
        }else if(node instanceof BuiltInUniform){
            registerBuiltInUniform((BuiltInUniform) node);
        }else if(node instanceof CustomUniform){
            registerCustomUniform((CustomUniform) node);
        }else if(node instanceof VertexPosition){
            registerVertexPosition((VertexPosition) node);
        }else if(node instanceof VertexNormal){
            registerVertexNormal((VertexNormal) node);
        }else if(node instanceof VertexUv){
            registerVertexUv((VertexUv) node);
        }else if(node instanceof VertexPixelColor){
            registerVertexPixelColor((VertexPixelColor) node);
        }else if(node instanceof PixelPosition){
            registerPixelPosition((PixelPosition) node);
        }else if(node instanceof PixelNormal){
            registerPixelNormal((PixelNormal) node);
        }else if(node instanceof PixelUv){
            registerPixelUv((PixelUv) node);
        }else if(node instanceof Texture2d){
            registerTexture2d((Texture2d) node);
        }else if(node instanceof TextureCube){
            registerTextureCube((TextureCube) node);
        }else if(node instanceof Cubemap){
            registerCubemap((Cubemap) node);
        }else if(node instanceof Spheremap){
            registerSpheremap((Spheremap) node);
        }else if(node instanceof SignedDistance){
            registerSignedDistance((SignedDistance) node);
        }else if(node instanceof PerVertexLighting){
            registerPerVertexLighting((PerVertexLighting) node);
        }else if(node instanceof PerPixelLighting){
            registerPerPixelLighting((PerPixelLighting) node);
        }else if(node instanceof ToonLighting){
            registerToonLighting((ToonLighting) node);
        }else if(node instanceof Parallax){
            registerParallax((Parallax) node);
        }else if(node instanceof SteepParallax){
            registerSteepParallax((SteepParallax) node);
        }else if(node instanceof ReliefMapping){
            registerReliefMapping((ReliefMapping) node);
        }else if(node instanceof IterativeMapping){
            registerIterativeMapping((IterativeMapping) node);
        }else if(node instanceof IntervalMapping){
            registerIntervalMapping((IntervalMapping) node);
        }else if(node instanceof ParallaxOcclusion){
            registerParallaxOcclusion((ParallaxOcclusion) node);
        }else if(node instanceof Panner){
            registerPanner((Panner) node);
        }else if(node instanceof FieldGetter){
            // FieldGetter nodes are handled by the routine named registerFieldSelector. The name
            // differs from the type, but the code binds the same way as every other branch.
            registerFieldSelector((FieldGetter) node);
        }else if(node instanceof FieldOp){
            registerFieldOp((FieldOp) node);
        }
    }

    /**
     * Builds a panel with two rows: a text field for the float constant at position 0 and a
     * precision combo box at -1. Both start from the node's current values.
     */
    private void registerConstantFloat(final ConstantFloat cf){
        final Panel panel = createParamsPanel();
        // registerWidget creates the control by class, adds it to the panel under the given label
        // text, and returns it already typed. This lets the routine load its value and attach a
        // listener right away.
        final TextField field = registerWidget(panel, TextField.class, TTxt.constant, 0);
        // Float.toString gives the text the field starts with. A constant of 0.5 shows as "0.5",
        // and a whole value such as 2 shows as "2.0".
        field.setText(Float.toString(cf.getConstant()));
        // Every change listener in this class follows the same pattern: fireBeforeChange, one
        // setter on the node, then fireAfterChange. Whatever listens to those events sees the node
        // both before and after the single edit. Calling the setter outside that bracket would
        // change the node without anyone being told.
        field.addChangeListener(e -> {
            fireBeforeChange();
            // The node's current constant is the argument given to getTextAsFloatOrSet. So the
            // value to use if the text cannot be read as a float comes from the node itself, not
            // from a fixed default.
            cf.setConstant(field.getTextAsFloatOrSet(cf.getConstant()));
            fireAfterChange();
        });
        // ComboBox.class is a raw class literal, so the element type ShaderPrecision comes only
        // from the declared variable and the setElements call below. The two must agree, or
        // getSelectedElement would hand the setter an object of the wrong type.
        final ComboBox<ShaderPrecision> precisionComboBox =
                registerWidget(panel, ComboBox.class, TTxt.precision, -1);
        // The list holds every ShaderPrecision constant in declaration order. setSelectedElement
        // then shows the node's stored precision among them.
        precisionComboBox.setElements(ShaderPrecision.values());
        precisionComboBox.setSelectedElement(cf.getPrecision());
        precisionComboBox.addChangeListener(e -> {
            fireBeforeChange();
            cf.setPrecision(precisionComboBox.getSelectedElement());
            fireAfterChange();
        });
        // Registers the finished panel with the base widget. It comes after every control has been
        // added and loaded, so the panel is complete when it is handed over.
        registerParamsPanel(panel);
    }

    /**
     * Edits a two-component constant and its precision. The vector field starts from a copy of the
     * node's constant, and a change passes the field's vector back through setConstant.
     */
    private void registerConstantVec2(ConstantVec2 vec){
        final Panel panel = createParamsPanel();
        // A fresh Vec2 is filled with set from the node's constant. The field is therefore handed
        // its own vector object, not the one getConstant returned.
        Vec2 vec2 = new Vec2();
        vec2.set(vec.getConstant());
        final Vec2Field field = registerWidget(panel, Vec2Field.class, TTxt.constant, 0);
        field.setVector(vec2);
        field.addChangeListener(e -> {
            fireBeforeChange();
            // getVector is read at the time of the change, so the node always receives the field's
            // latest components. Editing x to 1 and y to 0 stores (1, 0).
            vec.setConstant(field.getVector());
            fireAfterChange();
        });
        final ComboBox<ShaderPrecision> precisionComboBox =
                registerWidget(panel, ComboBox.class, TTxt.precision, -1);
        precisionComboBox.setElements(ShaderPrecision.values());
        precisionComboBox.setSelectedElement(vec.getPrecision());
        precisionComboBox.addChangeListener(e -> {
            fireBeforeChange();
            vec.setPrecision(precisionComboBox.getSelectedElement());
            fireAfterChange();
        });
        registerParamsPanel(panel);
    }

    /**
     * Three-component variant of the vector constant editor. It has the same two rows, the same
     * copy of the constant into a new Vec3 before it goes into the Vec3Field, and the same
     * precision combo box at position -1.
     */
    private void registerConstantVec3(ConstantVec3 vec){
        final Panel panel = createParamsPanel();
        Vec3 vec3 = new Vec3();
        vec3.set(vec.getConstant());
        final Vec3Field field = registerWidget(panel, Vec3Field.class, TTxt.constant, 0);
        field.setVector(vec3);
        field.addChangeListener(e -> {
            fireBeforeChange();
            vec.setConstant(field.getVector());
            fireAfterChange();
        });
        final ComboBox<ShaderPrecision> precisionComboBox =
                registerWidget(panel, ComboBox.class, TTxt.precision, -1);
        precisionComboBox.setElements(ShaderPrecision.values());
        precisionComboBox.setSelectedElement(vec.getPrecision());
        precisionComboBox.addChangeListener(e -> {
            fireBeforeChange();
            vec.setPrecision(precisionComboBox.getSelectedElement());
            fireAfterChange();
        });
        registerParamsPanel(panel);
    }

    /**
     * Four-component variant of the vector constant editor. It copies the constant into a new Vec4
     * for the Vec4Field and offers every ShaderPrecision value in the second row.
     */
    private void registerConstantVec4(ConstantVec4 vec){
        final Panel panel = createParamsPanel();
        Vec4 vec4 = new Vec4();
        vec4.set(vec.getConstant());
        final Vec4Field field = registerWidget(panel, Vec4Field.class, TTxt.constant, 0);
        field.setVector(vec4);
        field.addChangeListener(e -> {
            fireBeforeChange();
            vec.setConstant(field.getVector());
            fireAfterChange();
        });
        final ComboBox<ShaderPrecision> precisionComboBox =
                registerWidget(panel, ComboBox.class, TTxt.precision, -1);
        precisionComboBox.setElements(ShaderPrecision.values());
        precisionComboBox.setSelectedElement(vec.getPrecision());
        precisionComboBox.addChangeListener(e -> {
            fireBeforeChange();
            vec.setPrecision(precisionComboBox.getSelectedElement());
            fireAfterChange();
        });
        registerParamsPanel(panel);
    }

    /**
     * Offers every ShaderUniform.BuiltIn value in a single combo box and writes the chosen one
     * back with setBuiltIn. Unlike the constant editors, this node has no precision row.
     */
    private void registerBuiltInUniform(BuiltInUniform uniform){
        final Panel panel = createParamsPanel();
        final ComboBox<ShaderUniform.BuiltIn> nameComboBox =
                registerWidget(panel, ComboBox.class, TTxt.name, 0);
        nameComboBox.setElements(ShaderUniform.BuiltIn.values());
        nameComboBox.setSelectedElement(uniform.getBuiltIn());
        nameComboBox.addChangeListener(e -> {
            fireBeforeChange();
            uniform.setBuiltIn(nameComboBox.getSelectedElement());
            fireAfterChange();
        });
        registerParamsPanel(panel);
    }

    /**
     * Edits a user-named uniform with three rows: a free-text name, a ShaderType combo box and a
     * ShaderPrecision combo box, at positions 0, -1 and -2.
     */
    private void registerCustomUniform(CustomUniform uniform){
        final Panel panel = createParamsPanel();
        final TextField nameTextField =
                registerWidget(panel, TextField.class, TTxt.uniformName, 0);
        nameTextField.setText(uniform.getUniformName());
        nameTextField.addChangeListener(e -> {
            fireBeforeChange();
            // The name is stored exactly as typed, with no parsing and no fallback value. An empty
            // field gives the node an empty uniform name.
            uniform.setUniformName(nameTextField.getText());
            fireAfterChange();
        });
        final ComboBox<ShaderType> typeComboBox =
                registerWidget(panel, ComboBox.class, TTxt.type, -1);
        typeComboBox.setElements(ShaderType.values());
        typeComboBox.setSelectedElement(uniform.getType());
        typeComboBox.addChangeListener(e -> {
            fireBeforeChange();
            uniform.setType(typeComboBox.getSelectedElement());
            fireAfterChange();
        });
        final ComboBox<ShaderPrecision> precisionComboBox =
                registerWidget(panel, ComboBox.class, TTxt.precision, -2);
        precisionComboBox.setElements(ShaderPrecision.values());
        precisionComboBox.setSelectedElement(uniform.getPrecision());
        precisionComboBox.addChangeListener(e -> {
            fireBeforeChange();
            uniform.setPrecision(precisionComboBox.getSelectedElement());
            fireAfterChange();
        });
        registerParamsPanel(panel);
    }

    /**
     * Texture sampling node with three combo boxes: the map slot (every Map.MapType value), the
     * precision, and the texture decompression mode.
     */
    private void registerTexture2d(Texture2d texture2d){
        final Panel panel = createParamsPanel();
        final ComboBox<Map.MapType> mapComboBox =
                registerWidget(panel, ComboBox.class, TTxt.map, 0);
        mapComboBox.setElements(Map.MapType.values());
        mapComboBox.setSelectedElement(texture2d.getMap());
        mapComboBox.addChangeListener(e -> {
            fireBeforeChange();
            texture2d.setMap(mapComboBox.getSelectedElement());
            fireAfterChange();
        });
        final ComboBox<ShaderPrecision> precisionComboBox =
                registerWidget(panel, ComboBox.class, TTxt.precision, -1);
        precisionComboBox.setElements(ShaderPrecision.values());
        precisionComboBox.setSelectedElement(texture2d.getPrecision());
        precisionComboBox.addChangeListener(e -> {
            fireBeforeChange();
            texture2d.setPrecision(precisionComboBox.getSelectedElement());
            fireAfterChange();
        });
        // The decompression list holds every TextureUncompress value, and the node's current mode
        // is selected when the panel is built.
        final ComboBox<TextureUncompress> uncompressComboBox =
                registerWidget(panel, ComboBox.class, TTxt.textureUncompression, -2);
        uncompressComboBox.setElements(TextureUncompress.values());
        uncompressComboBox.setSelectedElement(texture2d.getTextureUncompress());
        uncompressComboBox.addChangeListener(e -> {
            fireBeforeChange();
            texture2d.setTextureUncompress(uncompressComboBox.getSelectedElement());
            fireAfterChange();
            // This is the only listener in the class that also calls syncOutputNames. It runs
            // after fireAfterChange, so the widget's output names are refreshed from the node's
            // new decompression mode. The other settings here leave the output names as they are.
            syncOutputNames();
        });
        registerParamsPanel(panel);
    }

    /**
     * Cube texture node. Its map combo box is limited to the two reflection-style slots, and it
     * also has the usual precision row.
     */
    private void registerTextureCube(TextureCube cube){
        final Panel panel = createParamsPanel();
        final ComboBox<Map.MapType> mapComboBox =
                registerWidget(panel, ComboBox.class, TTxt.map, 0);
        // Only Reflect and Refract are offered, so the map can be set only to one of these two
        // Map.MapType values from this panel.
        mapComboBox.setElements(Map.MapType.Reflect, Map.MapType.Refract);
        mapComboBox.setSelectedElement(cube.getMap());
        mapComboBox.addChangeListener(e -> {
            fireBeforeChange();
            cube.setMap(mapComboBox.getSelectedElement());
            fireAfterChange();
        });
        final ComboBox<ShaderPrecision> precisionComboBox =
                registerWidget(panel, ComboBox.class, TTxt.precision, -1);
        precisionComboBox.setElements(ShaderPrecision.values());
        precisionComboBox.setSelectedElement(cube.getPrecision());
        precisionComboBox.addChangeListener(e -> {
            fireBeforeChange();
            cube.setPrecision(precisionComboBox.getSelectedElement());
            fireAfterChange();
        });
        registerParamsPanel(panel);
    }

    /**
     * Sphere-map node. Unlike the cube-based nodes, it offers every Map.MapType value for its map,
     * followed by a precision combo box.
     */
    private void registerSpheremap(Spheremap spheremap){
        final Panel panel = createParamsPanel();
        final ComboBox<Map.MapType> mapComboBox =
                registerWidget(panel, ComboBox.class, TTxt.map, 0);
        mapComboBox.setElements(Map.MapType.values());
        mapComboBox.setSelectedElement(spheremap.getMap());
        mapComboBox.addChangeListener(e -> {
            fireBeforeChange();
            spheremap.setMap(mapComboBox.getSelectedElement());
            fireAfterChange();
        });
        final ComboBox<ShaderPrecision> precisionComboBox =
                registerWidget(panel, ComboBox.class, TTxt.precision, -1);
        precisionComboBox.setElements(ShaderPrecision.values());
        precisionComboBox.setSelectedElement(spheremap.getPrecision());
        precisionComboBox.addChangeListener(e -> {
            fireBeforeChange();
            spheremap.setPrecision(precisionComboBox.getSelectedElement());
            fireAfterChange();
        });
        registerParamsPanel(panel);
    }

    /**
     * Signed-distance node with five rows: two integer factors, a simplified flag, and a float
     * range given by start and end values. The start and end are stored independently; nothing
     * here checks that start is below end.
     */
    private void registerSignedDistance(SignedDistance distance){
        final Panel panel = createParamsPanel();
        final TextField factorOutTextField =
                registerWidget(panel, TextField.class, TTxt.factorOut, 0);
        factorOutTextField.setText(Integer.toString(distance.getFactorOut()));
        factorOutTextField.addChangeListener(e -> {
            fireBeforeChange();
            // The factor fields parse the text as an int, with the node's current factor as the
            // fallback argument. Integer.toString means a factor of 8 first shows as "8".
            distance.setFactorOut(factorOutTextField.getTextAsIntOrSet(distance.getFactorOut()));
            fireAfterChange();
        });
        final TextField factorInTextField =
                registerWidget(panel, TextField.class, TTxt.factorIn, -1);
        factorInTextField.setText(Integer.toString(distance.getFactorIn()));
        factorInTextField.addChangeListener(e -> {
            fireBeforeChange();
            distance.setFactorIn(factorInTextField.getTextAsIntOrSet(distance.getFactorIn()));
            fireAfterChange();
        });
        // registerCheckBox is the check-box counterpart of registerWidget. It takes the panel, a
        // label and the position, and returns a CheckBox whose selection is then loaded from the
        // node.
        final CheckBox simplifiedCheckbox =
                registerCheckBox(panel, TTxt.simplified, -2);
        simplifiedCheckbox.setSelected(distance.isSimplified());
        simplifiedCheckbox.addChangeListener(e -> {
            fireBeforeChange();
            distance.setSimplified(simplifiedCheckbox.isSelected());
            fireAfterChange();
        });
        // The range start and end are floats and use the float parser, unlike the two integer
        // factor fields above them.
        final TextField negRangeTextField =
                registerWidget(panel, TextField.class, TTxt.rangeStart, -3);
        negRangeTextField.setText(Float.toString(distance.getRangeStart()));
        negRangeTextField.addChangeListener(e -> {
            fireBeforeChange();
            distance.setRangeStart(negRangeTextField.getTextAsFloatOrSet(distance.getRangeStart()));
            fireAfterChange();
        });
        final TextField posRangeTextField =
                registerWidget(panel, TextField.class, TTxt.rangeEnd, -4);
        posRangeTextField.setText(Float.toString(distance.getRangeEnd()));
        posRangeTextField.addChangeListener(e -> {
            fireBeforeChange();
            distance.setRangeEnd(posRangeTextField.getTextAsFloatOrSet(distance.getRangeEnd()));
            fireAfterChange();
        });
        registerParamsPanel(panel);
    }

    /**
     * Cubemap node, set up the same way as the cube texture editor. It offers only Reflect and
     * Refract for the map and every precision value below that.
     */
    private void registerCubemap(Cubemap cubemap){
        final Panel panel = createParamsPanel();
        final ComboBox<Map.MapType> mapComboBox =
                registerWidget(panel, ComboBox.class, TTxt.map, 0);
        // The same two-value restriction as the cube texture node. Any Map.MapType other than
        // these two cannot be picked here.
        mapComboBox.setElements(Map.MapType.Reflect, Map.MapType.Refract);
        mapComboBox.setSelectedElement(cubemap.getMap());
        mapComboBox.addChangeListener(e -> {
            fireBeforeChange();
            cubemap.setMap(mapComboBox.getSelectedElement());
            fireAfterChange();
        });
        final ComboBox<ShaderPrecision> precisionComboBox =
                registerWidget(panel, ComboBox.class, TTxt.precision, -1);
        precisionComboBox.setElements(ShaderPrecision.values());
        precisionComboBox.setSelectedElement(cubemap.getPrecision());
        precisionComboBox.addChangeListener(e -> {
            fireBeforeChange();
            cubemap.setPrecision(precisionComboBox.getSelectedElement());
            fireAfterChange();
        });
        registerParamsPanel(panel);
    }

    /**
     * Per-vertex lighting node: a light-index combo box and six check boxes that switch the node's
     * lighting terms and attenuation options on or off one by one.
     */
    private void registerPerVertexLighting(PerVertexLighting lighting){
        final Panel panel = createParamsPanel();
        final ComboBox<Integer> lightIndexComboBox =
                registerWidget(panel, ComboBox.class, TTxt.lightIndex, 0);
        // Four fixed choices, 0 to 3, listed in order, so each entry's position equals its value.
        lightIndexComboBox.setElements(0, 1, 2, 3);
        // The stored light index is used as the list position. Because the elements are 0, 1, 2, 3
        // in order, index 2 selects the element 2, and the same holds for every valid index. A
        // stored index outside 0 to 3 has no matching entry.
        lightIndexComboBox.setSelectedIndex(lighting.getLightIndex());
        lightIndexComboBox.addChangeListener(e -> {
            fireBeforeChange();
            // Writes back the selected position, not the element. The two coincide only because of
            // the ordered list above, so reordering or changing those elements would change which
            // index gets stored.
            lighting.setLightIndex(lightIndexComboBox.getSelectedIndex());
            fireAfterChange();
        });
        final CheckBox twoSidedCheckbox =
                registerCheckBox(panel, TTxt.twoSided, -1);
        twoSidedCheckbox.setSelected(lighting.isTwoSided());
        twoSidedCheckbox.addChangeListener(e -> {
            fireBeforeChange();
            lighting.setTwoSided(twoSidedCheckbox.isSelected());
            fireAfterChange();
        });
        final CheckBox ambientCheckbox =
                registerCheckBox(panel, TTxt.ambient, -2);
        ambientCheckbox.setSelected(lighting.isAmbient());
        ambientCheckbox.addChangeListener(e -> {
            fireBeforeChange();
            lighting.setAmbient(ambientCheckbox.isSelected());
            fireAfterChange();
        });
        final CheckBox diffuseCheckbox =
                registerCheckBox(panel, TTxt.diffuse, -3);
        diffuseCheckbox.setSelected(lighting.isDiffuse());
        diffuseCheckbox.addChangeListener(e -> {
            fireBeforeChange();
            lighting.setDiffuse(diffuseCheckbox.isSelected());
            fireAfterChange();
        });
        final CheckBox specularCheckbox =
                registerCheckBox(panel, TTxt.specular, -4);
        specularCheckbox.setSelected(lighting.isSpecular());
        specularCheckbox.addChangeListener(e -> {
            fireBeforeChange();
            lighting.setSpecular(specularCheckbox.isSelected());
            fireAfterChange();
        });
        final CheckBox attenuateDistanceCheckbox =
                registerCheckBox(panel, TTxt.attenuation, -5);
        attenuateDistanceCheckbox.setSelected(lighting.isAttenuateDistance());
        attenuateDistanceCheckbox.addChangeListener(e -> {
            fireBeforeChange();
            lighting.setAttenuateDistance(attenuateDistanceCheckbox.isSelected());
            fireAfterChange();
        });
        final CheckBox attenuateSpotCheckbox =
                registerCheckBox(panel, TTxt.attenuationSpot, -6);
        attenuateSpotCheckbox.setSelected(lighting.isAttenuateSpot());
        attenuateSpotCheckbox.addChangeListener(e -> {
            fireBeforeChange();
            lighting.setAttenuateSpot(attenuateSpotCheckbox.isSelected());
            fireAfterChange();
        });
        registerParamsPanel(panel);
    }

    /**
     * Per-pixel lighting node. It has the same seven controls in the same order as the per-vertex
     * editor: a light index from 0 to 3, then the two-sided, ambient, diffuse, specular,
     * distance-attenuation and spot-attenuation flags.
     */
    private void registerPerPixelLighting(PerPixelLighting lighting){
        final Panel panel = createParamsPanel();
        final ComboBox<Integer> lightIndexComboBox =
                registerWidget(panel, ComboBox.class, TTxt.lightIndex, 0);
        lightIndexComboBox.setElements(0, 1, 2, 3);
        lightIndexComboBox.setSelectedIndex(lighting.getLightIndex());
        lightIndexComboBox.addChangeListener(e -> {
            fireBeforeChange();
            lighting.setLightIndex(lightIndexComboBox.getSelectedIndex());
            fireAfterChange();
        });
        final CheckBox twoSidedCheckbox =
                registerCheckBox(panel, TTxt.twoSided, -1);
        twoSidedCheckbox.setSelected(lighting.isTwoSided());
        twoSidedCheckbox.addChangeListener(e -> {
            fireBeforeChange();
            lighting.setTwoSided(twoSidedCheckbox.isSelected());
            fireAfterChange();
        });
        final CheckBox ambientCheckbox =
                registerCheckBox(panel, TTxt.ambient, -2);
        ambientCheckbox.setSelected(lighting.isAmbient());
        ambientCheckbox.addChangeListener(e -> {
            fireBeforeChange();
            lighting.setAmbient(ambientCheckbox.isSelected());
            fireAfterChange();
        });
        final CheckBox diffuseCheckbox =
                registerCheckBox(panel, TTxt.diffuse, -3);
        diffuseCheckbox.setSelected(lighting.isDiffuse());
        diffuseCheckbox.addChangeListener(e -> {
            fireBeforeChange();
            lighting.setDiffuse(diffuseCheckbox.isSelected());
            fireAfterChange();
        });
        final CheckBox specularCheckbox =
                registerCheckBox(panel, TTxt.specular, -4);
        specularCheckbox.setSelected(lighting.isSpecular());
        specularCheckbox.addChangeListener(e -> {
            fireBeforeChange();
            lighting.setSpecular(specularCheckbox.isSelected());
            fireAfterChange();
        });
        final CheckBox attenuateDistanceCheckbox =
                registerCheckBox(panel, TTxt.attenuation, -5);
        attenuateDistanceCheckbox.setSelected(lighting.isAttenuateDistance());
        attenuateDistanceCheckbox.addChangeListener(e -> {
            fireBeforeChange();
            lighting.setAttenuateDistance(attenuateDistanceCheckbox.isSelected());
            fireAfterChange();
        });
        final CheckBox attenuateSpotCheckbox =
                registerCheckBox(panel, TTxt.attenuationSpot, -6);
        attenuateSpotCheckbox.setSelected(lighting.isAttenuateSpot());
        attenuateSpotCheckbox.addChangeListener(e -> {
            fireBeforeChange();
            lighting.setAttenuateSpot(attenuateSpotCheckbox.isSelected());
            fireAfterChange();
        });
        registerParamsPanel(panel);
    }

    /**
     * Toon lighting node. It has a light index and four flags: two-sided, ambient, distance
     * attenuation and spot attenuation. There are no diffuse or specular check boxes, so the
     * attenuation rows move up to positions -3 and -4.
     */
    private void registerToonLighting(ToonLighting lighting){
        final Panel panel = createParamsPanel();
        final ComboBox<Integer> lightIndexComboBox =
                registerWidget(panel, ComboBox.class, TTxt.lightIndex, 0);
        lightIndexComboBox.setElements(0, 1, 2, 3);
        lightIndexComboBox.setSelectedIndex(lighting.getLightIndex());
        lightIndexComboBox.addChangeListener(e -> {
            fireBeforeChange();
            lighting.setLightIndex(lightIndexComboBox.getSelectedIndex());
            fireAfterChange();
        });
        final CheckBox twoSidedCheckbox =
                registerCheckBox(panel, TTxt.twoSided, -1);
        twoSidedCheckbox.setSelected(lighting.isTwoSided());
        twoSidedCheckbox.addChangeListener(e -> {
            fireBeforeChange();
            lighting.setTwoSided(twoSidedCheckbox.isSelected());
            fireAfterChange();
        });
        final CheckBox ambientCheckbox =
                registerCheckBox(panel, TTxt.ambient, -2);
        ambientCheckbox.setSelected(lighting.isAmbient());
        ambientCheckbox.addChangeListener(e -> {
            fireBeforeChange();
            lighting.setAmbient(ambientCheckbox.isSelected());
            fireAfterChange();
        });
        final CheckBox attenuateDistanceCheckbox =
                registerCheckBox(panel, TTxt.attenuation, -3);
        attenuateDistanceCheckbox.setSelected(lighting.isAttenuateDistance());
        attenuateDistanceCheckbox.addChangeListener(e -> {
            fireBeforeChange();
            lighting.setAttenuateDistance(attenuateDistanceCheckbox.isSelected());
            fireAfterChange();
        });
        final CheckBox attenuateSpotCheckbox =
                registerCheckBox(panel, TTxt.attenuationSpot, -4);
        attenuateSpotCheckbox.setSelected(lighting.isAttenuateSpot());
        attenuateSpotCheckbox.addChangeListener(e -> {
            fireBeforeChange();
            lighting.setAttenuateSpot(attenuateSpotCheckbox.isSelected());
            fireAfterChange();
        });
        registerParamsPanel(panel);
    }

    /**
     * Parallax node with ten rows: height-map slot, channel, bump scale and bias, three direction
     * and limit flags, linear step count, and two level-of-detail distances.
     */
    private void registerParallax(Parallax parallax){
        final Panel panel = createParamsPanel();
        final ComboBox<Map.MapType> heightMapComboBox =
                registerWidget(panel, ComboBox.class, TTxt.heightMap, 0);
        heightMapComboBox.setElements(Map.MapType.values());
        heightMapComboBox.setSelectedElement(parallax.getHeightMap());
        heightMapComboBox.addChangeListener(e -> {
            fireBeforeChange();
            parallax.setHeightMap(heightMapComboBox.getSelectedElement());
            fireAfterChange();
        });
        final ComboBox<String> heightMapChannelComboBox =
                registerWidget(panel, ComboBox.class, TTxt.heightMapChannel, -1);
        // Each height-map channel is chosen by position in this list, which names the four colour
        // components in order.
        heightMapChannelComboBox.setElements("r", "g", "b", "a");
        // Channel 0 selects "r" and channel 3 selects "a". Choosing "g" stores 1, because
        // getSelectedIndex is what gets written back.
        heightMapChannelComboBox.setSelectedIndex(parallax.getHeightMapChannel());
        heightMapChannelComboBox.addChangeListener(e -> {
            fireBeforeChange();
            // The channel is stored as the list position, not the string, so the node holds an int
            // from 0 to 3 when set from this panel.
            parallax.setHeightMapChannel(heightMapChannelComboBox.getSelectedIndex());
            fireAfterChange();
        });
        final TextField bumpScaleTextField =
                registerWidget(panel, TextField.class, TTxt.bumpScale, -2);
        bumpScaleTextField.setText(Float.toString(parallax.getBumpScale()));
        bumpScaleTextField.addChangeListener(e -> {
            fireBeforeChange();
            parallax.setBumpScale(bumpScaleTextField.getTextAsFloatOrSet(parallax.getBumpScale()));
            fireAfterChange();
        });
        final TextField bumpBiasTextField =
                registerWidget(panel, TextField.class, TTxt.bumpBias, -3);
        bumpBiasTextField.setText(Float.toString(parallax.getBumpBias()));
        bumpBiasTextField.addChangeListener(e -> {
            fireBeforeChange();
            parallax.setBumpBias(bumpBiasTextField.getTextAsFloatOrSet(parallax.getBumpBias()));
            fireAfterChange();
        });
        final CheckBox offsetLimitingCheckbox =
                registerCheckBox(panel, TTxt.offsetLimiting, -4);
        offsetLimitingCheckbox.setSelected(parallax.isOffsetLimiting());
        offsetLimitingCheckbox.addChangeListener(e -> {
            fireBeforeChange();
            parallax.setOffsetLimiting(offsetLimitingCheckbox.isSelected());
            fireAfterChange();
        });
        final CheckBox directionCheckbox =
                registerCheckBox(panel, TTxt.upward, -5);
        directionCheckbox.setSelected(parallax.isUpward());
        directionCheckbox.addChangeListener(e -> {
            fireBeforeChange();
            parallax.setUpward(directionCheckbox.isSelected());
            fireAfterChange();
        });
        final CheckBox invertCheckbox =
                registerCheckBox(panel, TTxt.inverseHeight, -6);
        invertCheckbox.setSelected(parallax.isInverseHeight());
        invertCheckbox.addChangeListener(e -> {
            fireBeforeChange();
            parallax.setInverseHeight(invertCheckbox.isSelected());
            fireAfterChange();
        });
        // The step count is parsed as an int. The level-of-detail and fade fields below it are
        // parsed as floats, with each node getter supplying its own fallback argument.
        final TextField samplingTextField =
                registerWidget(panel, TextField.class, TTxt.linearSteps, -7);
        samplingTextField.setText(Integer.toString(parallax.getLinearSteps()));
        samplingTextField.addChangeListener(e -> {
            fireBeforeChange();
            parallax.setLinearSteps(samplingTextField.getTextAsIntOrSet(parallax.getLinearSteps()));
            fireAfterChange();
        });
        final TextField lodTextField =
                registerWidget(panel, TextField.class, TTxt.lodDistance, -8);
        lodTextField.setText(Float.toString(parallax.getLodDistance()));
        lodTextField.addChangeListener(e -> {
            fireBeforeChange();
            parallax.setLodDistance(lodTextField.getTextAsFloatOrSet(parallax.getLodDistance()));
            fireAfterChange();
        });
        final TextField lodFadeTextField =
                registerWidget(panel, TextField.class, TTxt.lodFadeDistance, -9);
        lodFadeTextField.setText(Float.toString(parallax.getLodFadeRange()));
        lodFadeTextField.addChangeListener(e -> {
            fireBeforeChange();
            parallax.setLodFadeRange(lodFadeTextField.getTextAsFloatOrSet(parallax.getLodFadeRange()));
            fireAfterChange();
        });
        registerParamsPanel(panel);
    }

    /**
     * Steep-parallax node. It differs from the plain parallax editor in having no bump-bias row
     * and in adding a depth-correction check box as the last row, at position -9.
     */
    private void registerSteepParallax(SteepParallax parallax){
        final Panel panel = createParamsPanel();
        final ComboBox<Map.MapType> heightMapComboBox =
                registerWidget(panel, ComboBox.class, TTxt.heightMap, 0);
        heightMapComboBox.setElements(Map.MapType.values());
        heightMapComboBox.setSelectedElement(parallax.getHeightMap());
        heightMapComboBox.addChangeListener(e -> {
            fireBeforeChange();
            parallax.setHeightMap(heightMapComboBox.getSelectedElement());
            fireAfterChange();
        });
        final ComboBox<String> heightMapChannelComboBox =
                registerWidget(panel, ComboBox.class, TTxt.heightMapChannel, -1);
        heightMapChannelComboBox.setElements("r", "g", "b", "a");
        heightMapChannelComboBox.setSelectedIndex(parallax.getHeightMapChannel());
        heightMapChannelComboBox.addChangeListener(e -> {
            fireBeforeChange();
            parallax.setHeightMapChannel(heightMapChannelComboBox.getSelectedIndex());
            fireAfterChange();
        });
        final TextField bumpScaleTextField =
                registerWidget(panel, TextField.class, TTxt.bumpScale, -2);
        bumpScaleTextField.setText(Float.toString(parallax.getBumpScale()));
        bumpScaleTextField.addChangeListener(e -> {
            fireBeforeChange();
            parallax.setBumpScale(bumpScaleTextField.getTextAsFloatOrSet(parallax.getBumpScale()));
            fireAfterChange();
        });
        final CheckBox offsetLimitingCheckbox =
                registerCheckBox(panel, TTxt.offsetLimiting, -3);
        offsetLimitingCheckbox.setSelected(parallax.isOffsetLimiting());
        offsetLimitingCheckbox.addChangeListener(e -> {
            fireBeforeChange();
            parallax.setOffsetLimiting(offsetLimitingCheckbox.isSelected());
            fireAfterChange();
        });
        final CheckBox directionCheckbox =
                registerCheckBox(panel, TTxt.upward, -4);
        directionCheckbox.setSelected(parallax.isUpward());
        directionCheckbox.addChangeListener(e -> {
            fireBeforeChange();
            parallax.setUpward(directionCheckbox.isSelected());
            fireAfterChange();
        });
        final CheckBox invertCheckbox =
                registerCheckBox(panel, TTxt.inverseHeight, -5);
        invertCheckbox.setSelected(parallax.isInverseHeight());
        invertCheckbox.addChangeListener(e -> {
            fireBeforeChange();
            parallax.setInverseHeight(invertCheckbox.isSelected());
            fireAfterChange();
        });
        final TextField samplingTextField =
                registerWidget(panel, TextField.class, TTxt.linearSteps, -6);
        samplingTextField.setText(Integer.toString(parallax.getLinearSteps()));
        samplingTextField.addChangeListener(e -> {
            fireBeforeChange();
            parallax.setLinearSteps(samplingTextField.getTextAsIntOrSet(parallax.getLinearSteps()));
            fireAfterChange();
        });
        final TextField lodTextField =
                registerWidget(panel, TextField.class, TTxt.lodDistance, -7);
        lodTextField.setText(Float.toString(parallax.getLodDistance()));
        lodTextField.addChangeListener(e -> {
            fireBeforeChange();
            parallax.setLodDistance(lodTextField.getTextAsFloatOrSet(parallax.getLodDistance()));
            fireAfterChange();
        });
        final TextField lodFadeTextField =
                registerWidget(panel, TextField.class, TTxt.lodFadeDistance, -8);
        lodFadeTextField.setText(Float.toString(parallax.getLodFadeRange()));
        lodFadeTextField.addChangeListener(e -> {
            fireBeforeChange();
            parallax.setLodFadeRange(lodFadeTextField.getTextAsFloatOrSet(parallax.getLodFadeRange()));
            fireAfterChange();
        });
        final CheckBox depthCorCheckbox =
                registerCheckBox(panel, TTxt.depthCorrection, -9);
        depthCorCheckbox.setSelected(parallax.isDepthCorrection());
        depthCorCheckbox.addChangeListener(e -> {
            fireBeforeChange();
            parallax.setDepthCorrection(depthCorCheckbox.isSelected());
            fireAfterChange();
        });
        registerParamsPanel(panel);
    }

    /**
     * Relief-mapping node with twelve rows, the largest panel here. It adds a depth-bias flag and
     * both linear and binary step counts to the usual height-map, channel, scale, direction and
     * level-of-detail rows, and ends with depth correction at -11.
     */
    private void registerReliefMapping(ReliefMapping mapping){
        final Panel panel = createParamsPanel();
        final ComboBox<Map.MapType> heightMapComboBox =
                registerWidget(panel, ComboBox.class, TTxt.heightMap, 0);
        heightMapComboBox.setElements(Map.MapType.values());
        heightMapComboBox.setSelectedElement(mapping.getHeightMap());
        heightMapComboBox.addChangeListener(e -> {
            fireBeforeChange();
            mapping.setHeightMap(heightMapComboBox.getSelectedElement());
            fireAfterChange();
        });
        final ComboBox<String> heightMapChannelComboBox =
                registerWidget(panel, ComboBox.class, TTxt.heightMapChannel, -1);
        heightMapChannelComboBox.setElements("r", "g", "b", "a");
        heightMapChannelComboBox.setSelectedIndex(mapping.getHeightMapChannel());
        heightMapChannelComboBox.addChangeListener(e -> {
            fireBeforeChange();
            mapping.setHeightMapChannel(heightMapChannelComboBox.getSelectedIndex());
            fireAfterChange();
        });
        final TextField bumpScaleTextField =
                registerWidget(panel, TextField.class, TTxt.bumpScale, -2);
        bumpScaleTextField.setText(Float.toString(mapping.getBumpScale()));
        bumpScaleTextField.addChangeListener(e -> {
            fireBeforeChange();
            mapping.setBumpScale(bumpScaleTextField.getTextAsFloatOrSet(mapping.getBumpScale()));
            fireAfterChange();
        });
        final CheckBox offsetLimitingCheckbox =
                registerCheckBox(panel, TTxt.offsetLimiting, -3);
        offsetLimitingCheckbox.setSelected(mapping.isOffsetLimiting());
        offsetLimitingCheckbox.addChangeListener(e -> {
            fireBeforeChange();
            mapping.setOffsetLimiting(offsetLimitingCheckbox.isSelected());
            fireAfterChange();
        });
        final CheckBox directionCheckbox =
                registerCheckBox(panel, TTxt.upward, -4);
        directionCheckbox.setSelected(mapping.isUpward());
        directionCheckbox.addChangeListener(e -> {
            fireBeforeChange();
            mapping.setUpward(directionCheckbox.isSelected());
            fireAfterChange();
        });
        final CheckBox invertCheckbox =
                registerCheckBox(panel, TTxt.inverseHeight, -5);
        invertCheckbox.setSelected(mapping.isInverseHeight());
        invertCheckbox.addChangeListener(e -> {
            fireBeforeChange();
            mapping.setInverseHeight(invertCheckbox.isSelected());
            fireAfterChange();
        });
        // A boolean depth-bias flag sits between the inverse-height flag and the step counts. The
        // step counts and everything after them are shifted one position down compared with the
        // parallax editors.
        final CheckBox depthBiasCheckbox =
                registerCheckBox(panel, TTxt.depthBias, -6);
        depthBiasCheckbox.setSelected(mapping.isDepthBias());
        depthBiasCheckbox.addChangeListener(e -> {
            fireBeforeChange();
            mapping.setDepthBias(depthBiasCheckbox.isSelected());
            fireAfterChange();
        });
        final TextField linearSamplesTextField =
                registerWidget(panel, TextField.class, TTxt.linearSteps, -7);
        linearSamplesTextField.setText(Integer.toString(mapping.getLinearSteps()));
        linearSamplesTextField.addChangeListener(e -> {
            fireBeforeChange();
            mapping.setLinearSteps(linearSamplesTextField.getTextAsIntOrSet(mapping.getLinearSteps()));
            fireAfterChange();
        });
        final TextField binarySamplesTextField =
                registerWidget(panel, TextField.class, TTxt.binarySteps, -8);
        binarySamplesTextField.setText(Integer.toString(mapping.getBinarySteps()));
        binarySamplesTextField.addChangeListener(e -> {
            fireBeforeChange();
            mapping.setBinarySteps(binarySamplesTextField.getTextAsIntOrSet(mapping.getBinarySteps()));
            fireAfterChange();
        });
        final TextField lodTextField =
                registerWidget(panel, TextField.class, TTxt.lodDistance, -9);
        lodTextField.setText(Float.toString(mapping.getLodDistance()));
        lodTextField.addChangeListener(e -> {
            fireBeforeChange();
            mapping.setLodDistance(lodTextField.getTextAsFloatOrSet(mapping.getLodDistance()));
            fireAfterChange();
        });
        final TextField lodFadeTextField =
                registerWidget(panel, TextField.class, TTxt.lodFadeDistance, -10);
        lodFadeTextField.setText(Float.toString(mapping.getLodFadeRange()));
        lodFadeTextField.addChangeListener(e -> {
            fireBeforeChange();
            mapping.setLodFadeRange(lodFadeTextField.getTextAsFloatOrSet(mapping.getLodFadeRange()));
            fireAfterChange();
        });
        final CheckBox depthCorCheckbox =
                registerCheckBox(panel, TTxt.depthCorrection, -11);
        depthCorCheckbox.setSelected(mapping.isDepthCorrection());
        depthCorCheckbox.addChangeListener(e -> {
            fireBeforeChange();
            mapping.setDepthCorrection(depthCorCheckbox.isSelected());
            fireAfterChange();
        });
        registerParamsPanel(panel);
    }

    /**
     * Iterative-mapping node with eleven rows. Besides the height map and its channel, it picks a
     * separate normal-map slot and that map's decompression mode. It has a bump bias but no
     * offset-limiting, linear-step or depth-correction controls.
     */
    private void registerIterativeMapping(IterativeMapping mapping){
        final Panel panel = createParamsPanel();
        final ComboBox<Map.MapType> heightMapComboBox =
                registerWidget(panel, ComboBox.class, TTxt.heightMap, 0);
        heightMapComboBox.setElements(Map.MapType.values());
        heightMapComboBox.setSelectedElement(mapping.getHeightMap());
        heightMapComboBox.addChangeListener(e -> {
            fireBeforeChange();
            mapping.setHeightMap(heightMapComboBox.getSelectedElement());
            fireAfterChange();
        });
        final ComboBox<String> heightMapChannelComboBox =
                registerWidget(panel, ComboBox.class, TTxt.heightMapChannel, -1);
        heightMapChannelComboBox.setElements("r", "g", "b", "a");
        heightMapChannelComboBox.setSelectedIndex(mapping.getHeightMapChannel());
        heightMapChannelComboBox.addChangeListener(e -> {
            fireBeforeChange();
            mapping.setHeightMapChannel(heightMapChannelComboBox.getSelectedIndex());
            fireAfterChange();
        });
        // The normal map is chosen from every Map.MapType value, independently of the height map.
        // Both combo boxes may point at the same slot.
        final ComboBox<Map.MapType> normalMapComboBox =
                registerWidget(panel, ComboBox.class, TTxt.normalMap, -2);
        normalMapComboBox.setElements(Map.MapType.values());
        normalMapComboBox.setSelectedElement(mapping.getNormalMap());
        normalMapComboBox.addChangeListener(e -> {
            fireBeforeChange();
            mapping.setNormalMap(normalMapComboBox.getSelectedElement());
            fireAfterChange();
        });
        // Decompression for the normal map uses the same TextureUncompress list as the 2D texture
        // node. Unlike that node, this listener does not call syncOutputNames.
        final ComboBox<TextureUncompress> normalMapUncompressComboBox =
                registerWidget(panel, ComboBox.class, TTxt.normalUncompress, -3);
        normalMapUncompressComboBox.setElements(TextureUncompress.values());
        normalMapUncompressComboBox.setSelectedElement(mapping.getNormalMapUncompress());
        normalMapUncompressComboBox.addChangeListener(e -> {
            fireBeforeChange();
            mapping.setNormalMapUncompress(normalMapUncompressComboBox.getSelectedElement());
            fireAfterChange();
        });
        final TextField bumpScaleTextField =
                registerWidget(panel, TextField.class, TTxt.bumpScale, -4);
        bumpScaleTextField.setText(Float.toString(mapping.getBumpScale()));
        bumpScaleTextField.addChangeListener(e -> {
            fireBeforeChange();
            mapping.setBumpScale(bumpScaleTextField.getTextAsFloatOrSet(mapping.getBumpScale()));
            fireAfterChange();
        });
        final TextField bumpBiasTextField =
                registerWidget(panel, TextField.class, TTxt.bumpBias, -5);
        bumpBiasTextField.setText(Float.toString(mapping.getBumpBias()));
        bumpBiasTextField.addChangeListener(e -> {
            fireBeforeChange();
            mapping.setBumpBias(bumpBiasTextField.getTextAsFloatOrSet(mapping.getBumpBias()));
            fireAfterChange();
        });
        final CheckBox directionCheckbox =
                registerCheckBox(panel, TTxt.upward, -6);
        directionCheckbox.setSelected(mapping.isUpward());
        directionCheckbox.addChangeListener(e -> {
            fireBeforeChange();
            mapping.setUpward(directionCheckbox.isSelected());
            fireAfterChange();
        });
        final CheckBox invertCheckbox =
                registerCheckBox(panel, TTxt.inverseHeight, -7);
        invertCheckbox.setSelected(mapping.isInverseHeight());
        invertCheckbox.addChangeListener(e -> {
            fireBeforeChange();
            mapping.setInverseHeight(invertCheckbox.isSelected());
            fireAfterChange();
        });
        // The binary step count is the only step count on this node, so it sits right after the
        // two direction flags, at position -8.
        final TextField binarySamplesTextField =
                registerWidget(panel, TextField.class, TTxt.binarySteps, -8);
        binarySamplesTextField.setText(Integer.toString(mapping.getBinarySteps()));
        binarySamplesTextField.addChangeListener(e -> {
            fireBeforeChange();
            mapping.setBinarySteps(binarySamplesTextField.getTextAsIntOrSet(mapping.getBinarySteps()));
            fireAfterChange();
        });
        final TextField lodTextField =
                registerWidget(panel, TextField.class, TTxt.lodDistance, -9);
        lodTextField.setText(Float.toString(mapping.getLodDistance()));
        lodTextField.addChangeListener(e -> {
            fireBeforeChange();
            mapping.setLodDistance(lodTextField.getTextAsFloatOrSet(mapping.getLodDistance()));
            fireAfterChange();
        });
        final TextField lodFadeTextField =
                registerWidget(panel, TextField.class, TTxt.lodFadeDistance, -10);
        lodFadeTextField.setText(Float.toString(mapping.getLodFadeRange()));
        lodFadeTextField.addChangeListener(e -> {
            fireBeforeChange();
            mapping.setLodFadeRange(lodFadeTextField.getTextAsFloatOrSet(mapping.getLodFadeRange()));
            fireAfterChange();
        });
        registerParamsPanel(panel);
    }

    /**
     * Interval-mapping node with eleven rows: height map and channel, bump scale, three flags,
     * linear and binary step counts, two level-of-detail distances and depth correction.
     */
    private void registerIntervalMapping(IntervalMapping mapping){
        final Panel panel = createParamsPanel();
        final ComboBox<Map.MapType> heightMapComboBox =
                registerWidget(panel, ComboBox.class, TTxt.heightMap, 0);
        heightMapComboBox.setElements(Map.MapType.values());
        heightMapComboBox.setSelectedElement(mapping.getHeightMap());
        heightMapComboBox.addChangeListener(e -> {
            fireBeforeChange();
            mapping.setHeightMap(heightMapComboBox.getSelectedElement());
            fireAfterChange();
        });
        final ComboBox<String> heightMapChannelComboBox =
                registerWidget(panel, ComboBox.class, TTxt.heightMapChannel, -1);
        heightMapChannelComboBox.setElements("r", "g", "b", "a");
        heightMapChannelComboBox.setSelectedIndex(mapping.getHeightMapChannel());
        heightMapChannelComboBox.addChangeListener(e -> {
            fireBeforeChange();
            mapping.setHeightMapChannel(heightMapChannelComboBox.getSelectedIndex());
            fireAfterChange();
        });
        final TextField bumpScaleTextField =
                registerWidget(panel, TextField.class, TTxt.bumpScale, -2);
        bumpScaleTextField.setText(Float.toString(mapping.getBumpScale()));
        bumpScaleTextField.addChangeListener(e -> {
            fireBeforeChange();
            mapping.setBumpScale(bumpScaleTextField.getTextAsFloatOrSet(mapping.getBumpScale()));
            fireAfterChange();
        });
        final CheckBox offsetLimitingCheckbox =
                registerCheckBox(panel, TTxt.offsetLimiting, -3);
        offsetLimitingCheckbox.setSelected(mapping.isOffsetLimiting());
        offsetLimitingCheckbox.addChangeListener(e -> {
            fireBeforeChange();
            mapping.setOffsetLimiting(offsetLimitingCheckbox.isSelected());
            fireAfterChange();
        });
        final CheckBox directionCheckbox =
                registerCheckBox(panel, TTxt.upward, -4);
        directionCheckbox.setSelected(mapping.isUpward());
        directionCheckbox.addChangeListener(e -> {
            fireBeforeChange();
            mapping.setUpward(directionCheckbox.isSelected());
            fireAfterChange();
        });
        final CheckBox invertCheckbox =
                registerCheckBox(panel, TTxt.inverseHeight, -5);
        invertCheckbox.setSelected(mapping.isInverseHeight());
        invertCheckbox.addChangeListener(e -> {
            fireBeforeChange();
            mapping.setInverseHeight(invertCheckbox.isSelected());
            fireAfterChange();
        });
        final TextField linearSamplesTextField =
                registerWidget(panel, TextField.class, TTxt.linearSteps, -6);
        linearSamplesTextField.setText(Integer.toString(mapping.getLinearSteps()));
        linearSamplesTextField.addChangeListener(e -> {
            fireBeforeChange();
            mapping.setLinearSteps(linearSamplesTextField.getTextAsIntOrSet(mapping.getLinearSteps()));
            fireAfterChange();
        });
        final TextField binarySamplesTextField =
                registerWidget(panel, TextField.class, TTxt.binarySteps, -7);
        binarySamplesTextField.setText(Integer.toString(mapping.getBinarySteps()));
        binarySamplesTextField.addChangeListener(e -> {
            fireBeforeChange();
            mapping.setBinarySteps(binarySamplesTextField.getTextAsIntOrSet(mapping.getBinarySteps()));
            fireAfterChange();
        });
        final TextField lodTextField =
                registerWidget(panel, TextField.class, TTxt.lodDistance, -8);
        lodTextField.setText(Float.toString(mapping.getLodDistance()));
        lodTextField.addChangeListener(e -> {
            fireBeforeChange();
            mapping.setLodDistance(lodTextField.getTextAsFloatOrSet(mapping.getLodDistance()));
            fireAfterChange();
        });
        final TextField lodFadeTextField =
                registerWidget(panel, TextField.class, TTxt.lodFadeDistance, -9);
        lodFadeTextField.setText(Float.toString(mapping.getLodFadeRange()));
        lodFadeTextField.addChangeListener(e -> {
            fireBeforeChange();
            mapping.setLodFadeRange(lodFadeTextField.getTextAsFloatOrSet(mapping.getLodFadeRange()));
            fireAfterChange();
        });
        final CheckBox depthCorrectionCheckbox =
                registerCheckBox(panel, TTxt.depthCorrection, -10);
        depthCorrectionCheckbox.setSelected(mapping.isDepthCorrection());
        depthCorrectionCheckbox.addChangeListener(e -> {
            fireBeforeChange();
            mapping.setDepthCorrection(depthCorrectionCheckbox.isSelected());
            fireAfterChange();
        });
        registerParamsPanel(panel);
    }

    /**
     * Parallax-occlusion node. Its layout matches interval mapping, except that the two step
     * counts are a minimum and a maximum.
     */
    private void registerParallaxOcclusion(ParallaxOcclusion mapping){
        final Panel panel = createParamsPanel();
        final ComboBox<Map.MapType> heightMapComboBox =
                registerWidget(panel, ComboBox.class, TTxt.heightMap, 0);
        heightMapComboBox.setElements(Map.MapType.values());
        heightMapComboBox.setSelectedElement(mapping.getHeightMap());
        heightMapComboBox.addChangeListener(e -> {
            fireBeforeChange();
            mapping.setHeightMap(heightMapComboBox.getSelectedElement());
            fireAfterChange();
        });
        final ComboBox<String> heightMapChannelComboBox =
                registerWidget(panel, ComboBox.class, TTxt.heightMapChannel, -1);
        heightMapChannelComboBox.setElements("r", "g", "b", "a");
        heightMapChannelComboBox.setSelectedIndex(mapping.getHeightMapChannel());
        heightMapChannelComboBox.addChangeListener(e -> {
            fireBeforeChange();
            mapping.setHeightMapChannel(heightMapChannelComboBox.getSelectedIndex());
            fireAfterChange();
        });
        final TextField bumpScaleTextField =
                registerWidget(panel, TextField.class, TTxt.bumpScale, -2);
        bumpScaleTextField.setText(Float.toString(mapping.getBumpScale()));
        bumpScaleTextField.addChangeListener(e -> {
            fireBeforeChange();
            mapping.setBumpScale(bumpScaleTextField.getTextAsFloatOrSet(mapping.getBumpScale()));
            fireAfterChange();
        });
        final CheckBox offsetLimitingCheckbox =
                registerCheckBox(panel, TTxt.offsetLimiting, -3);
        offsetLimitingCheckbox.setSelected(mapping.isOffsetLimiting());
        offsetLimitingCheckbox.addChangeListener(e -> {
            fireBeforeChange();
            mapping.setOffsetLimiting(offsetLimitingCheckbox.isSelected());
            fireAfterChange();
        });
        final CheckBox directionCheckbox =
                registerCheckBox(panel, TTxt.upward, -4);
        directionCheckbox.setSelected(mapping.isUpward());
        directionCheckbox.addChangeListener(e -> {
            fireBeforeChange();
            mapping.setUpward(directionCheckbox.isSelected());
            fireAfterChange();
        });
        final CheckBox invertCheckbox =
                registerCheckBox(panel, TTxt.inverseHeight, -5);
        invertCheckbox.setSelected(mapping.isInverseHeight());
        invertCheckbox.addChangeListener(e -> {
            fireBeforeChange();
            mapping.setInverseHeight(invertCheckbox.isSelected());
            fireAfterChange();
        });
        // Minimum and maximum step counts are parsed and stored one at a time. Nothing here keeps
        // the minimum at or below the maximum, so entering 32 and then 8 leaves the node with
        // those two values as typed.
        final TextField minStepsTextField =
                registerWidget(panel, TextField.class, TTxt.minSteps, -6);
        minStepsTextField.setText(Integer.toString(mapping.getMinSteps()));
        minStepsTextField.addChangeListener(e -> {
            fireBeforeChange();
            mapping.setMinSteps(minStepsTextField.getTextAsIntOrSet(mapping.getMinSteps()));
            fireAfterChange();
        });
        final TextField maxStepsTextField =
                registerWidget(panel, TextField.class, TTxt.maxSteps, -7);
        maxStepsTextField.setText(Integer.toString(mapping.getMaxSteps()));
        maxStepsTextField.addChangeListener(e -> {
            fireBeforeChange();
            mapping.setMaxSteps(maxStepsTextField.getTextAsIntOrSet(mapping.getMaxSteps()));
            fireAfterChange();
        });
        final TextField lodTextField =
                registerWidget(panel, TextField.class, TTxt.lodDistance, -8);
        lodTextField.setText(Float.toString(mapping.getLodDistance()));
        lodTextField.addChangeListener(e -> {
            fireBeforeChange();
            mapping.setLodDistance(lodTextField.getTextAsFloatOrSet(mapping.getLodDistance()));
            fireAfterChange();
        });
        final TextField lodFadeTextField =
                registerWidget(panel, TextField.class, TTxt.lodFadeDistance, -9);
        lodFadeTextField.setText(Float.toString(mapping.getLodFadeRange()));
        lodFadeTextField.addChangeListener(e -> {
            fireBeforeChange();
            mapping.setLodFadeRange(lodFadeTextField.getTextAsFloatOrSet(mapping.getLodFadeRange()));
            fireAfterChange();
        });
        final CheckBox depthCorrectionCheckbox =
                registerCheckBox(panel, TTxt.depthCorrection, -10);
        depthCorrectionCheckbox.setSelected(mapping.isDepthCorrection());
        depthCorrectionCheckbox.addChangeListener(e -> {
            fireBeforeChange();
            mapping.setDepthCorrection(depthCorrectionCheckbox.isSelected());
            fireAfterChange();
        });
        registerParamsPanel(panel);
    }

    /**
     * Vertex UV node: a UV-set combo box offering 0 or 1, and a precision combo box.
     */
    private void registerVertexUv(final VertexUv uv){
        final Panel panel = createParamsPanel();
        final ComboBox<Integer> uvSetComboBox =
                registerWidget(panel, ComboBox.class, TTxt.uvSet, 0);
        uvSetComboBox.setElements(0, 1);
        // Unlike the light index, the UV set is matched by element value through
        // setSelectedElement, and getSelectedElement writes it back. Set 1 selects the entry 1
        // whatever its position in the list.
        uvSetComboBox.setSelectedElement(uv.getUvSet());
        uvSetComboBox.addChangeListener(e -> {
            fireBeforeChange();
            uv.setUvSet(uvSetComboBox.getSelectedElement());
            fireAfterChange();
        });
        final ComboBox<ShaderPrecision> precisionComboBox =
                registerWidget(panel, ComboBox.class, TTxt.precision, -1);
        precisionComboBox.setElements(ShaderPrecision.values());
        precisionComboBox.setSelectedElement(uv.getPrecision());
        precisionComboBox.addChangeListener(e -> {
            fireBeforeChange();
            uv.setPrecision(precisionComboBox.getSelectedElement());
            fireAfterChange();
        });
        registerParamsPanel(panel);
    }

    /**
     * Vertex position node: an eye-space flag at position 0, followed by a precision combo box.
     */
    private void registerVertexPosition(VertexPosition position){
        final Panel panel = createParamsPanel();
        final CheckBox eyeSpaceCheckbox =
                registerCheckBox(panel, TTxt.eyeSpace, 0);
        eyeSpaceCheckbox.setSelected(position.isEyeSpace());
        eyeSpaceCheckbox.addChangeListener(e -> {
            fireBeforeChange();
            position.setEyeSpace(eyeSpaceCheckbox.isSelected());
            fireAfterChange();
        });
        final ComboBox<ShaderPrecision> precisionComboBox =
                registerWidget(panel, ComboBox.class, TTxt.precision, -1);
        precisionComboBox.setElements(ShaderPrecision.values());
        precisionComboBox.setSelectedElement(position.getPrecision());
        precisionComboBox.addChangeListener(e -> {
            fireBeforeChange();
            position.setPrecision(precisionComboBox.getSelectedElement());
            fireAfterChange();
        });
        registerParamsPanel(panel);
    }

    /**
     * Vertex normal node, laid out the same way as vertex position: an eye-space check box, then
     * precision.
     */
    private void registerVertexNormal(VertexNormal normal){
        final Panel panel = createParamsPanel();
        final CheckBox eyeSpaceCheckbox =
                registerCheckBox(panel, TTxt.eyeSpace, 0);
        eyeSpaceCheckbox.setSelected(normal.isEyeSpace());
        eyeSpaceCheckbox.addChangeListener(e -> {
            fireBeforeChange();
            normal.setEyeSpace(eyeSpaceCheckbox.isSelected());
            fireAfterChange();
        });
        final ComboBox<ShaderPrecision> precisionComboBox =
                registerWidget(panel, ComboBox.class, TTxt.precision, -1);
        precisionComboBox.setElements(ShaderPrecision.values());
        precisionComboBox.setSelectedElement(normal.getPrecision());
        precisionComboBox.addChangeListener(e -> {
            fireBeforeChange();
            normal.setPrecision(precisionComboBox.getSelectedElement());
            fireAfterChange();
        });
        registerParamsPanel(panel);
    }

    /**
     * Pixel UV node. It offers the same two UV sets, matched by element value, and a precision
     * combo box, just like the vertex UV editor.
     */
    private void registerPixelUv(final PixelUv uv){
        final Panel panel = createParamsPanel();
        final ComboBox<Integer> uvSetComboBox =
                registerWidget(panel, ComboBox.class, TTxt.uvSet, 0);
        uvSetComboBox.setElements(0, 1);
        uvSetComboBox.setSelectedElement(uv.getUvSet());
        uvSetComboBox.addChangeListener(e -> {
            fireBeforeChange();
            uv.setUvSet(uvSetComboBox.getSelectedElement());
            fireAfterChange();
        });
        final ComboBox<ShaderPrecision> precisionComboBox =
                registerWidget(panel, ComboBox.class, TTxt.precision, -1);
        precisionComboBox.setElements(ShaderPrecision.values());
        precisionComboBox.setSelectedElement(uv.getPrecision());
        precisionComboBox.addChangeListener(e -> {
            fireBeforeChange();
            uv.setPrecision(precisionComboBox.getSelectedElement());
            fireAfterChange();
        });
        registerParamsPanel(panel);
    }

    /**
     * Pixel position node: an eye-space flag and a precision row, the same two controls as its
     * vertex-stage counterpart.
     */
    private void registerPixelPosition(PixelPosition position){
        final Panel panel = createParamsPanel();
        final CheckBox eyeSpaceCheckbox =
                registerCheckBox(panel, TTxt.eyeSpace, 0);
        eyeSpaceCheckbox.setSelected(position.isEyeSpace());
        eyeSpaceCheckbox.addChangeListener(e -> {
            fireBeforeChange();
            position.setEyeSpace(eyeSpaceCheckbox.isSelected());
            fireAfterChange();
        });
        final ComboBox<ShaderPrecision> precisionComboBox =
                registerWidget(panel, ComboBox.class, TTxt.precision, -1);
        precisionComboBox.setElements(ShaderPrecision.values());
        precisionComboBox.setSelectedElement(position.getPrecision());
        precisionComboBox.addChangeListener(e -> {
            fireBeforeChange();
            position.setPrecision(precisionComboBox.getSelectedElement());
            fireAfterChange();
        });
        registerParamsPanel(panel);
    }

    /**
     * Pixel normal node with the same eye-space and precision pair.
     */
    private void registerPixelNormal(PixelNormal normal){
        final Panel panel = createParamsPanel();
        final CheckBox eyeSpaceCheckbox =
                registerCheckBox(panel, TTxt.eyeSpace, 0);
        eyeSpaceCheckbox.setSelected(normal.isEyeSpace());
        eyeSpaceCheckbox.addChangeListener(e -> {
            fireBeforeChange();
            normal.setEyeSpace(eyeSpaceCheckbox.isSelected());
            fireAfterChange();
        });
        final ComboBox<ShaderPrecision> precisionComboBox =
                registerWidget(panel, ComboBox.class, TTxt.precision, -1);
        precisionComboBox.setElements(ShaderPrecision.values());
        precisionComboBox.setSelectedElement(normal.getPrecision());
        precisionComboBox.addChangeListener(e -> {
            fireBeforeChange();
            normal.setPrecision(precisionComboBox.getSelectedElement());
            fireAfterChange();
        });
        registerParamsPanel(panel);
    }

    /**
     * Vertex-to-pixel colour node. Its only control is precision, so the combo box takes position
     * 0 instead of -1.
     */
    private void registerVertexPixelColor(VertexPixelColor color){
        final Panel panel = createParamsPanel();
        final ComboBox<ShaderPrecision> precisionComboBox =
                registerWidget(panel, ComboBox.class, TTxt.precision, 0);
        precisionComboBox.setElements(ShaderPrecision.values());
        precisionComboBox.setSelectedElement(color.getPrecision());
        precisionComboBox.addChangeListener(e -> {
            fireBeforeChange();
            color.setPrecision(precisionComboBox.getSelectedElement());
            fireAfterChange();
        });
        registerParamsPanel(panel);
    }

    /**
     * Panner node with a single two-component speed field. Each change passes the field's vector
     * to setSpeed.
     */
    private void registerPanner(final Panner panner){
        final Panel panel = createParamsPanel();
        Vec2 speed = new Vec2();
        // getSpeed fills the Vec2 passed in, not returning a vector, so a new Vec2 is created
        // first to receive the components.
        panner.getSpeed(speed);
        final Vec2Field speedVector2Field =
                registerWidget(panel, Vec2Field.class, TTxt.speed, 0);
        speedVector2Field.setVector(speed);
        speedVector2Field.addChangeListener(e -> {
            fireBeforeChange();
            panner.setSpeed(speedVector2Field.getVector());
            fireAfterChange();
        });
        registerParamsPanel(panel);
    }

    /**
     * Edits the node's fields string as free text. The string is stored as typed on each change,
     * with no parsing or fallback.
     */
    private void registerFieldSelector(final FieldGetter getter){
        final Panel panel = createParamsPanel();
        final TextField fieldTextField =
                registerWidget(panel, TextField.class, TTxt.fields, 0);
        fieldTextField.setText(getter.getFields());
        fieldTextField.addChangeListener(e -> {
            fireBeforeChange();
            getter.setFields(fieldTextField.getText());
            fireAfterChange();
        });
        registerParamsPanel(panel);
    }

    /**
     * Same single text row as the field getter, bound to the FieldOp node's fields string.
     */
    private void registerFieldOp(FieldOp op){
        final Panel panel = createParamsPanel();
        final TextField fieldTextField =
                registerWidget(panel, TextField.class, TTxt.fields, 0);
        fieldTextField.setText(op.getFields());
        fieldTextField.addChangeListener(e -> {
            fireBeforeChange();
            op.setFields(fieldTextField.getText());
            fireAfterChange();
        });
        registerParamsPanel(panel);
    }

    /**
     * Passes the popup menu straight to the base class and adds nothing, so every material node
     * type gets the same menu entries as the generic node widget.
     */
    @Override
    protected void registerPopupMenu(MenuPopup menuPopup){
        super.registerPopupMenu(menuPopup);
    }
}
