/*
 * Edits a material graph on a node canvas: it binds one MaterialGraph to the generic graph panel
 * and turns pin drags into node input links or into the graph's two root outputs, the fragment
 * color and the position modifier. checkConsistent screens a proposed link and connect applies it,
 * calling beforeChange only when the graph will really change. The last compiler error is kept so
 * that widgets can ask whether a node, an input or a root pin should be flagged. The add-node,
 * import and export menus are built in widgetAutoInit, which creates exportxml, so that must run
 * before init or useGraph, which call exportxml.setEnabled.
 */
package ixledex.tool.ui.matgrapheditor;

import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.i18n.LangString;
import ixledex.tool.plugin.i18n.TTxt;
import ixledex.tool.plugin.ui.Hud;
import ixledex.tool.plugin.ui.component.browser.FileFilterWithExtension;
import ixledex.tool.plugin.ui.widget.ChangeEventListener;
import ixledex.tool.ui.grapheditor.GraphInWidget;
import ixledex.tool.ui.grapheditor.GraphIoWidget;
import ixledex.tool.ui.grapheditor.GraphOutWidget;

import com.ixledex.io.Stream;
import com.ixledex.io.event.ActionEvent;
import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.MaterialGraph;
import com.ixledex.material.graph.compiler.CompilerException;
import com.ixledex.material.graph.compiler.CompilerInputException;
import com.ixledex.material.graph.compiler.CompilerNodeException;
import com.ixledex.material.graph.nodes.AlphaTest;
import com.ixledex.material.graph.nodes.BuiltInUniform;
import com.ixledex.material.graph.nodes.ColorToNormal;
import com.ixledex.material.graph.nodes.ConstantFloat;
import com.ixledex.material.graph.nodes.ConstantVec2;
import com.ixledex.material.graph.nodes.ConstantVec3;
import com.ixledex.material.graph.nodes.ConstantVec4;
import com.ixledex.material.graph.nodes.CosTime;
import com.ixledex.material.graph.nodes.Cubemap;
import com.ixledex.material.graph.nodes.CustomUniform;
import com.ixledex.material.graph.nodes.FieldConcatenate;
import com.ixledex.material.graph.nodes.FieldGetter;
import com.ixledex.material.graph.nodes.FieldOp;
import com.ixledex.material.graph.nodes.IntervalMapping;
import com.ixledex.material.graph.nodes.IterativeMapping;
import com.ixledex.material.graph.nodes.MathFunction;
import com.ixledex.material.graph.nodes.ObjectSpaceNormal;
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
import com.ixledex.material.graph.nodes.TangentSpace;
import com.ixledex.material.graph.nodes.Texture2d;
import com.ixledex.material.graph.nodes.TextureCube;
import com.ixledex.material.graph.nodes.ToonLighting;
import com.ixledex.material.graph.nodes.VertexNormal;
import com.ixledex.material.graph.nodes.VertexPixelColor;
import com.ixledex.material.graph.nodes.VertexPosition;
import com.ixledex.material.graph.nodes.VertexUv;
import com.ixledex.serialize.MaterialGraphLibraryIO;
import com.ixledex.serialize.ModelLibraryIO;
import com.ixledex.serialize.XmlEntry;
import com.ixledex.shader.ShaderUniform;
import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.util.Array;

import java.io.File;
import java.util.HashSet;
import java.util.function.Predicate;

@WidgetXml("/ixledex/tool/ui/matgrapheditor/graph-panel.ui.xml")
public class GraphPanel extends ixledex.tool.ui.grapheditor.GraphPanel<GraphNode>{

    /**
     * Export stays disabled while no graph is bound; setEnableExport changes only its visibility,
     * not its enabled state.
     */
    private Menu exportxml;
    private Menu importxml;

    /**
     * Kept for HUD access: file dialogs and error popups from the menu actions.
     */
    PluginTool tool;

    @Override
    public PluginTool getTool() {
        return tool;
    }
    
    /**
     * The bound graph, which may be null; listRootNodes and connect read its root outputs.
     */
    private MaterialGraph materialGraph;
    /**
     * Last compile failure, or null; useGraph clears it, and it drives the is*Error queries below.
     */
    private CompilerException compilerException;

    public CompilerException getCompilerException() {
        return compilerException;
    }

    public void setCompilerException(CompilerException compilerException) {
        this.compilerException = compilerException;
    }
    
    /**
     * The tool and listener are stored first because useGraph, through the root widget init and
     * the sync calls, may need them.
     */
    public final void init(PluginTool tool, MaterialGraph materialGraph, ChangeEventListener changeEventListener) {
        this.tool = tool;
        this.changeEventListener = changeEventListener;
        useGraph(materialGraph);
    }
    
    /**
     * Rebinding the same instance returns at once, so the stored compiler error and the current
     * widgets are kept. For a new graph the root widget is initialised before syncWidgets and
     * syncConnections, so they can attach to its root pins.
     */
    final void  useGraph(MaterialGraph newMaterialGraph){
        if(materialGraph==newMaterialGraph)return;
        this.materialGraph = newMaterialGraph;
        this.compilerException = null;
        exportxml.setEnabled(this.materialGraph!=null);
        ((GraphRootWidget)graphRootWidget).init(this, this.materialGraph);
        syncWidgets();
        syncConnections();
    }

    /**
     * The seeds are only the graph's two outputs; a null output is skipped, and the set holds one
     * entry when the same node feeds both.
     */
    @Override
    protected HashSet<GraphNode> listRootNodes() {
        HashSet<GraphNode> result = new HashSet<>();
        if(materialGraph!=null){
            GraphNode n = materialGraph.getPositionModifier();
            if(n!=null)result.add(n);
            n = materialGraph.getFragColor();
            if(n!=null)result.add(n);
        }
        return result;
    }

    @Override
    protected final MaterialGraphNode createGraphNode(GraphNode node) {
        return new MaterialGraphNode(node);
    }

    @Override
    protected final GraphNodeWidget createNodeWidget(GraphNode node) {
        return new GraphNodeWidget(this, createGraphNode(node));
    }

    /**
     * Each endpoint is classified as node input, node output, color root pin or position root pin;
     * one of a pair may be null when a drag is dropped on nothing. The result is true only when
     * the graph was changed, and in every such path beforeChange runs before the mutation.
     */
    @Override
    protected boolean connect(GraphIoWidget<GraphNode> ioA, GraphIoWidget<GraphNode> ioB) {
        GraphInWidget<GraphNode> inA = ioA instanceof GraphInWidget ? (GraphInWidget<GraphNode>) ioA : ioB instanceof GraphInWidget ? (GraphInWidget<GraphNode>) ioB : null;
        GraphOutWidget<GraphNode> outA = ioA instanceof GraphOutWidget ? (GraphOutWidget<GraphNode>) ioA : ioB instanceof GraphOutWidget ? (GraphOutWidget<GraphNode>) ioB : null;
        GraphRootWidget.GraphColorInNodeWidget colorInA = ioA instanceof GraphRootWidget.GraphColorInNodeWidget ? (GraphRootWidget.GraphColorInNodeWidget) ioA : ioB instanceof GraphRootWidget.GraphColorInNodeWidget ? (GraphRootWidget.GraphColorInNodeWidget) ioB : null;
        GraphRootWidget.GraphPositionModifierInNodeWidget positionIn_A = ioA instanceof GraphRootWidget.GraphPositionModifierInNodeWidget ? (GraphRootWidget.GraphPositionModifierInNodeWidget) ioA : ioB instanceof GraphRootWidget.GraphPositionModifierInNodeWidget ? (GraphRootWidget.GraphPositionModifierInNodeWidget) ioB : null;
        boolean changed = false;
        if(inA!=null){
            // The cycle test runs before anything is changed, so a link that would loop is refused
            // with no undo step recorded.
            if(detectCycle(inA, outA))return false;
            final int index = inA.getIndex();
            GraphNode n = inA.getNodeWidget().getNode();
            GraphNode outNode = null;
            if(outA!=null){
                outNode = outA.getNodeWidget().getNode();
            }
            // Relinking an input to the node it already reads from, or clearing an input that is
            // already empty, counts as no change.
            if(n.getInput(index).getConnection()==outNode)return false;
            beforeChange();
            // A null output node means the input was dropped on empty space, so its link is
            // cleared.
            if(outNode==null){
                n.connect(index, null);
            }else{
                n.connect(index, outNode);
            }
        }else if(outA!=null){
            GraphNode n = outA.getNodeWidget().getNode();
            // Unless the drop is on a root pin, every input currently fed by this output is
            // cleared. The clear runs only when at least one listed input's getInput returns
            // non-null.
            if(colorInA==null && positionIn_A==null){
                Array<GraphInWidget<GraphNode>> inList = findConnectionParent(outA);
                if(!inList.isEmpty()){
                    boolean connected = false;
                    for(GraphInWidget<GraphNode> connectWidget : inList){
                        GraphNode gn = connectWidget.getNodeWidget().getNode();
                        int ni = connectWidget.getIndex();
                        if(gn.getInput(ni)!=null){
                            connected = true;
                            break;
                        }
                    }
                    if(connected){
                        beforeChange();
                        for(GraphInWidget<GraphNode> connectWidget : inList){
                            GraphNode gn = connectWidget.getNodeWidget().getNode();
                            int ni = connectWidget.getIndex();
                            gn.connect(ni, null);
                        }
                        changed = true;
                    }
                }
            }
            // The node becomes the color or position root. If it already is that root, the result
            // is whatever the clearing step above gave.
            if(colorInA!=null){
                if(materialGraph.getFragColor()==n)return changed;
                beforeChange();
                materialGraph.setFragColor(n);
            }else if(positionIn_A!=null){
                if(materialGraph.getPositionModifier()==n)return changed;
                beforeChange();
                materialGraph.setPositionModifier(n);
            }else{
                // Dropped on nothing, so a node that is currently a root output is detached from
                // that root. The color root is checked first, so a node feeding both roots loses
                // only the color role on this call.
                if(materialGraph.getFragColor()==n){
                    if(materialGraph.getFragColor()==null)return changed;
                    beforeChange();
                    materialGraph.setFragColor(null);
                }else if(materialGraph.getPositionModifier()==n){
                    if(materialGraph.getPositionModifier()==null)return changed;
                    beforeChange();
                    materialGraph.setPositionModifier(null);
                }else{
                    // The node is not a root, so the result depends only on whether inputs were
                    // cleared above.
                    return changed;
                }
            }
        }else{
            // Only a root pin took part, which means the drop emptied that root. It reports no
            // change if the root was already empty.
            if(colorInA!=null){
                if(materialGraph.getFragColor()==null)return false;
                beforeChange();
                materialGraph.setFragColor(null);
            }else if(positionIn_A!=null){
                if(materialGraph.getPositionModifier()==null)return false;
                beforeChange();
                materialGraph.setPositionModifier(null);
            }else {
                return false;
            }
        }
        return true;
    }

    /**
     * The rules: a root pin takes any output, and an input takes an output from another node only
     * if the link would make no cycle. For example, an output and an input on the same node widget
     * are refused. When ioA is none of these four kinds, any known pin kind in ioB is accepted.
     */
    @Override
    protected boolean checkConsistent(GraphIoWidget<GraphNode> ioA, GraphIoWidget<GraphNode> ioB) {
        if(ioA==null || ioB==null)return false;
        if(ioA instanceof GraphRootWidget.GraphColorInNodeWidget){
            return ioB instanceof GraphOutWidget;
        }
        if(ioA instanceof GraphRootWidget.GraphPositionModifierInNodeWidget){
            return ioB instanceof GraphOutWidget;
        }
        if(ioA instanceof GraphInWidget){
            if(!(ioB instanceof GraphOutWidget))return false;
            GraphInWidget<GraphNode> _in = (GraphInWidget<GraphNode>) ioA;
            GraphOutWidget<GraphNode> _out = (GraphOutWidget<GraphNode>) ioB;
            if(_out.getNodeWidget()==_in.getNodeWidget())return false;
            if(detectCycle(_in, _out))return false;
            return true;
        }
        if(ioA instanceof GraphOutWidget){
            if(ioB instanceof GraphRootWidget.GraphColorInNodeWidget)return true;
            if(ioB instanceof GraphRootWidget.GraphPositionModifierInNodeWidget)return true;
            if(!(ioB instanceof GraphInWidget))return false;
            GraphInWidget<GraphNode> _in = (GraphInWidget<GraphNode>) ioB;
            GraphOutWidget<GraphNode> _out = (GraphOutWidget<GraphNode>) ioA;
            if(_in.getNodeWidget()==_out.getNodeWidget())return false;
            if(detectCycle(_in, _out))return false;
            return true;
        }
        if(ioB instanceof GraphRootWidget.GraphColorInNodeWidget){
            return true;
        }
        if(ioB instanceof GraphRootWidget.GraphPositionModifierInNodeWidget){
            return true;
        }
        if(ioB instanceof GraphInWidget){
            return true;
        }
        if(ioB instanceof GraphOutWidget){
            return true;
        }
        return false;
    }

    /**
     * The error is tied to the position root only when the failing node's simple class name is
     * exactly "PositionModifier"; subclasses and input-level errors do not match.
     */
    public boolean isVertexModifierError(){
        if(compilerException==null)return false;
        if(compilerException instanceof CompilerNodeException){
            CompilerNodeException ne = (CompilerNodeException) compilerException;
            return ne.getNode().getClass().getSimpleName().equals("PositionModifier");
        }
        return false;
    }
    
    /**
     * Found by a substring in the exception message; a null message would throw here.
     */
    public boolean isFragColorError(){
        if(compilerException==null)return false;
        return compilerException.getMessage().contains("Color not written");
    }
    
    /**
     * An input error flags only the matching node and index. A node-level error flags every input
     * of that node, so widgets can mark all of its pins.
     */
    public boolean isNodeInputError(GraphNode gn, int index){
        if(compilerException==null)return false;
        if(compilerException instanceof CompilerInputException){
            CompilerInputException ie = (CompilerInputException) compilerException;
            return ie.getNode()==gn && ie.getInputIndex()==index;
        }
        if(compilerException instanceof CompilerNodeException){
            CompilerNodeException ne = (CompilerNodeException) compilerException;
            return ne.getNode()==gn;
        }
        return false;
    }
    
    /**
     * Input-level errors return false here, so the node body is not flagged when only one pin is
     * at fault.
     */
    public boolean isNodeError(GraphNode gn){
        if(compilerException==null)return false;
        if(compilerException instanceof CompilerInputException){
            return false;
        }
        if(compilerException instanceof CompilerNodeException){
            CompilerNodeException ne = (CompilerNodeException) compilerException;
            return ne.getNode()==gn;
        }
        return false;
    }
    
    public void setEnableExport(boolean enable){
        exportxml.setVisible(enable);
    }
    
    public void setEnableImport(boolean enable){
        importxml.setVisible(enable);
    }

    /**
     * bindTo comes first so that the menu field is bound before initMenu fills it. parentInit runs
     * last, after the menus exist.
     */
    @BindAutoInit
    public final void widgetAutoInit(){
        bindTo(this);
        initMenu();
        super.parentInit();
    }

    /**
     * Builds the add-node menu tree. Each leaf goes through one initMenuItem overload: a node
     * class built by reflection, a MathFunction factory, or a creator lambda. VertexPixelColor
     * appears under both vertex and pixel attributes.
     */
    private void initMenu(){
        Menu m;
        Menu mi;
        
        m = new Menu(TTxt.math);
        mi = new Menu(TTxt.operators);
        mi.add(initMenuItem(TTxt.add, MathFunction.add));
        mi.add(initMenuItem(TTxt.subtract, MathFunction.subtract));
        mi.add(initMenuItem(TTxt.multiply, MathFunction.multiply));
        mi.add(initMenuItem(TTxt.divide, MathFunction.divide));
        m.add(mi);
        mi = new Menu(TTxt.trigonometry);
        mi.add(initMenuItem(TTxt.cos, MathFunction.cos));
        mi.add(initMenuItem(TTxt.sin, MathFunction.sin));
        mi.add(initMenuItem(TTxt.tan, MathFunction.tan));
        mi.add(initMenuItem(TTxt.acos, MathFunction.acos));
        mi.add(initMenuItem(TTxt.asin, MathFunction.asin));
        mi.add(initMenuItem(TTxt.atan, MathFunction.atan));
        mi.add(initMenuItem(TTxt.atan2, MathFunction.atan2));
        mi.addSeparator();
        mi.add(initMenuItem(TTxt.cosTime, CosTime.class));
        m.add(mi);
        mi = new Menu(TTxt.exponential);
        mi.add(initMenuItem(TTxt.power, MathFunction.pow));
        mi.add(initMenuItem(TTxt.sqrt, MathFunction.sqrt));
        mi.add(initMenuItem(TTxt.invSqrt, MathFunction.inversesqrt));
        mi.add(initMenuItem(TTxt.exp10, MathFunction.exp));
        mi.add(initMenuItem(TTxt.exp2, MathFunction.exp2));
        mi.add(initMenuItem(TTxt.log10, MathFunction.log));
        mi.add(initMenuItem(TTxt.log2, MathFunction.log2));
        m.add(mi);
        mi = new Menu(TTxt.functions);
        mi.add(initMenuItem(TTxt.abs, MathFunction.abs));
        mi.add(initMenuItem(TTxt.sign, MathFunction.sign));
        mi.add(initMenuItem(TTxt.floor, MathFunction.floor));
        mi.add(initMenuItem(TTxt.ceil, MathFunction.ceil));
        mi.add(initMenuItem(TTxt.fract, MathFunction.fract));
        mi.add(initMenuItem(TTxt.modulo, MathFunction.mod));
        mi.add(initMenuItem(TTxt.min, MathFunction.min));
        mi.add(initMenuItem(TTxt.max, MathFunction.max));
        mi.add(initMenuItem(TTxt.clamp, MathFunction.clamp));
        mi.add(initMenuItem(TTxt.mix, MathFunction.mix));
        mi.add(initMenuItem(TTxt.step, MathFunction.step));
        mi.add(initMenuItem(TTxt.smoothstep, MathFunction.smoothstep));
        m.add(mi);
        mi = new Menu(TTxt.geometric);
        mi.add(initMenuItem(TTxt.length, MathFunction.length));
        mi.add(initMenuItem(TTxt.distance, MathFunction.distance));
        mi.add(initMenuItem(TTxt.dotProduct, MathFunction.dot));
        mi.add(initMenuItem(TTxt.crossProduct, MathFunction.cross));
        mi.add(initMenuItem(TTxt.normalize, MathFunction.normalize));
        mi.add(initMenuItem(TTxt.faceForward, MathFunction.faceforward));
        mi.add(initMenuItem(TTxt.reflect, MathFunction.reflect));
        mi.add(initMenuItem(TTxt.refract, MathFunction.refract));
        mi.addSeparator();
        mi.add(initMenuItem(TTxt.refract2, MathFunction.refract2));
        m.add(mi);
        menu.add(m);

        m = new Menu(TTxt.constants);
        m.add(initMenuItem(TTxt.constant1, ConstantFloat.class));
        m.add(initMenuItem(TTxt.constant2, ConstantVec2.class));
        m.add(initMenuItem(TTxt.constant3, ConstantVec3.class));
        m.add(initMenuItem(TTxt.constant4, ConstantVec4.class));
        menu.add(m);

        m = new Menu(TTxt.uniforms);
        m.add(initMenuItem(TTxt.builtInUniform, BuiltInUniform.class));
        m.add(initMenuItem(TTxt.customUniform, CustomUniform.class));
        menu.add(m);

        m = new Menu(TTxt.attributes);
        mi = new Menu(TTxt.vertexAttributes);
        mi.add(initMenuItem(TTxt.position, VertexPosition.class));
        mi.add(initMenuItem(TTxt.normal, VertexNormal.class));
        mi.add(initMenuItem(TTxt.uv, VertexUv.class));
        mi.add(initMenuItem(TTxt.color, VertexPixelColor.class));
        m.add(mi);
        mi = new Menu(TTxt.pixelAttributes);
        mi.add(initMenuItem(TTxt.position, PixelPosition.class));
        mi.add(initMenuItem(TTxt.normal, PixelNormal.class));
        mi.add(initMenuItem(TTxt.uv, PixelUv.class));
        mi.add(initMenuItem(TTxt.color, VertexPixelColor.class));
        m.add(mi);
        menu.add(m);

        m = new Menu(TTxt.samplers);
        m.add(initMenuItem(TTxt.sampler2d, Texture2d.class));
        m.add(initMenuItem(TTxt.samplerCube, TextureCube.class));
        m.add(initMenuItem(TTxt.cubemap, Cubemap.class));
        m.add(initMenuItem(TTxt.spheremap, Spheremap.class));
        m.addSeparator();
        m.add(initMenuItem(TTxt.signedDistance, SignedDistance.class));
        menu.add(m);

        m = new Menu(TTxt.lighting);
        // Global ambient has no class of its own: it is a BuiltInUniform preset with a fixed
        // output label.
        m.add(initMenuItem(TTxt.globalAmbient, () -> { BuiltInUniform bu = new BuiltInUniform(ShaderUniform.BuiltIn.globalAmbient); bu.setOutputName("Global ambient"); return bu; }));
        m.add(initMenuItem(TTxt.perVertexLighting, PerVertexLighting.class));
        m.add(initMenuItem(TTxt.perPixelLighting, PerPixelLighting.class));
        m.add(initMenuItem(TTxt.toonLighting, ToonLighting.class));
        menu.add(m);

        m = new Menu(TTxt.parallax);
        m.add(initMenuItem(TTxt.parallax, Parallax.class));
        m.add(initMenuItem(TTxt.steepParallax, SteepParallax.class));
        m.add(initMenuItem(TTxt.reliefMapping, ReliefMapping.class));
        m.add(initMenuItem(TTxt.iterativeMapping, IterativeMapping.class));
        m.add(initMenuItem(TTxt.intervalMapping, IntervalMapping.class));
        m.add(initMenuItem(TTxt.parallaxOcclusion, ParallaxOcclusion.class));
        menu.add(m);

        m = new Menu(TTxt.transparency);
        m.add(initMenuItem(TTxt.alphaTest, AlphaTest.class));
        menu.add(m);

        m = new Menu(TTxt.time);
        // Time is a BuiltInUniform preset labelled "time"; Panner is a separate node class.
        m.add(initMenuItem(TTxt.time, () -> { BuiltInUniform bu = new BuiltInUniform(ShaderUniform.BuiltIn.time); bu.setOutputName("time"); return bu; }));
        m.add(initMenuItem(TTxt.panner, Panner.class));
        menu.add(m);

        m = new Menu(TTxt.utils);
        m.add(initMenuItem(TTxt.fieldGetter, FieldGetter.class));
        // Setter, add and multiply are three configurations of FieldOp made by its factory
        // methods, so lambdas are used here and not classes.
        m.add(initMenuItem(TTxt.fieldSetter, () -> FieldOp.set()));
        m.add(initMenuItem(TTxt.fieldAdd, () -> FieldOp.add()));
        m.add(initMenuItem(TTxt.fieldMultiply, () -> FieldOp.multiply()));
        m.add(initMenuItem(TTxt.fieldConcat, FieldConcatenate.class));
        m.addSeparator();
        m.add(initMenuItem(TTxt.colorToNormal, ColorToNormal.class));
        m.add(initMenuItem(TTxt.objectSpaceNormal, ObjectSpaceNormal.class));
        m.add(initMenuItem(TTxt.tangentSpaceNormal, TangentSpace.class));
        menu.add(m);

        // Starts disabled; useGraph enables it once a non-null graph is bound.
        exportxml = new Menu(TTxt.export);
        exportxml.setEnabled(false);
        // The graph is read when the item is clicked, not when the menu is built, and is stored
        // under the entry name "default". The save dialog uses the export-only filters and
        // preselects the first one, the material.json filter. The output format is taken from the
        // chosen stream, and any failure is shown in the HUD.
        exportxml.addActionListener(event -> {
            MaterialGraphLibraryIO io = new MaterialGraphLibraryIO("export");
            io.add(new XmlEntry<>("default", materialGraph));
            Array<Predicate<File>> fs = getMaterialGraphFilters(false);
            tool.getHud().saveFileDialog(new Hud.SaveFile(file ->{
                Stream out = new Stream(file.getPath());
                try {
                    io.write(out.openOut(), ModelLibraryIO.streamToFormat(out));
                } catch (Throwable ex) {
                    tool.getHud().showError(ex);
                }
            }, TTxt.save, fs, fs.get(0)));
        });
        importxml = new Menu(TTxt.import_);
        // The import filters put the combined filter first, so it is preselected;
        // GraphPanelClosure handles the chosen file.
        importxml.addActionListener(event -> {
            Array<Predicate<File>> fs = getMaterialGraphFilters(true);
            tool.getHud().openFile(new GraphPanelClosure(this), fs, fs.get(0), false);
        });
        
        // Import and export sit after a separator, followed by the layout menu from
        // createFormatGraphMenu.
        menu.addSeparator();
        menu.add(importxml);
        menu.add(exportxml);
        menu.add(createFormatGraphMenu());
    }

    /**
     * The class needs an accessible no-argument constructor, because newInstance is used. Errors
     * from construction or from addNode are shown in the HUD rather than thrown out of the menu
     * listener.
     */
    private Menu initMenuItem(LangString name,Class<? extends GraphNode> clazz){
        Menu menu = new Menu(name);
        menu.addActionListener((ActionEvent event) -> {
            try {
                GraphNode n = clazz.newInstance();
                addNode(n, true);
            } catch (Throwable t){
                tool.getHud().showError(t);
            }
        });
        return menu;
    }

    /**
     * Same pattern as the class overload, with the node produced by the MathFunction's create.
     */
    private Menu initMenuItem(LangString name, MathFunction mf){
        Menu menu = new Menu(name);
        menu.addActionListener((ActionEvent event) -> {
            try {
                GraphNode n = mf.create();
                addNode(n, true);
            } catch (Throwable t){
                tool.getHud().showError(t);
            }
        });
        return menu;
    }

    /**
     * Used for presets that need arguments or setup, such as the uniform and field-op lambdas
     * above.
     */
    private Menu initMenuItem(LangString name, GraphNodeCreator creator){
        Menu menu = new Menu(name);
        menu.addActionListener((ActionEvent event) -> {
            try {
                GraphNode n = creator.create();
                addNode(n, true);
            } catch (Throwable t){
                tool.getHud().showError(t);
            }
        });
        return menu;
    }

    /**
     * Returns per-extension filters for material.json and material.xml in that order. With
     * withImport, a combined filter goes first, so index 0 is the combined filter for import and
     * the JSON filter for export; callers rely on that by preselecting index 0.
     */
    public static Array<Predicate<File>> getMaterialGraphFilters(boolean withImport){
        Array<Predicate<File>> ls = new Array<>();
        if(withImport){
            String[] exts =new String[]{"material.json".toLowerCase(),"material.xml".toLowerCase()};
            ls.add(new Predicate<File>(){
                @Override
                public String toString() {
                    // Joins the extensions with commas, giving "material.json,material.xml", which
                    // is passed to the localized label.
                    String ext = "";
                    for(String s : exts){
                        if(ext.length()>0){
                            ext+=",";
                        }
                        ext+=s;
                    }
                    return TTxt.supportedMaterialGraphs.get( ext );
                }

                @Override
                public boolean test(File t) {
                    // Directories pass so that the dialog can still browse into them.
                    if(t.isDirectory())return true;
                    String name = t.getName();
                    for(String ext : exts){
                        // A name matches only with a dot before the extension, for example
                        // "rock.material.xml"; the match is case-sensitive on the file name.
                        if(name.endsWith("."+ext)){
                            return true;
                        }
                    }
                    return false;
                }
            });
        }
        ls.add(new FileFilterWithExtension("material.json",TTxt.graphMaterialFilex ));
        ls.add(new FileFilterWithExtension("material.xml",TTxt.graphMaterialFilex ));
        return ls;
    }
    
    /**
     * Lets no-argument lambdas act as node factories for the third initMenuItem overload.
     */
    interface GraphNodeCreator {
        GraphNode create();
    }

}
