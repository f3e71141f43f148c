/*
 * Hosts the animation-graph editor on top of the generic graph panel: it binds menus and
 * sub-panels from the XML layout, creates node widgets for graph nodes, and decides which
 * pin-to-pin links are legal and applies them to the AnimGraph. `init` must run first; it stores
 * the tool, model and change listener, then `useGraph` rebuilds the root widget, parameter panel,
 * node widgets, connections and track editor for the chosen graph. Any edit that adds or removes
 * AnimNodes calls `syncTracks`, so the track editor lists exactly the AnimNodes that have widgets.
 * XML export and import read and write a library entry named "default".
 */
package ixledex.tool.ui.animeditor;

import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.i18n.TTxt;
import ixledex.tool.plugin.ui.Hud;
import ixledex.tool.plugin.ui.component.browser.FileFilterWithExtension;
import ixledex.tool.plugin.ui.widget.ChangeEventListener;
import ixledex.tool.plugin.ui.widget.PanelToogle;
import ixledex.tool.ui.grapheditor.GraphInWidget;
import ixledex.tool.ui.grapheditor.GraphIoWidget;
import ixledex.tool.ui.grapheditor.GraphOutWidget;

import com.ixledex.animation.Animation;
import com.ixledex.animation.Timeline;
import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.animation.graph.AnimNode;
import com.ixledex.animation.graph.BlendDirectionalNode;
import com.ixledex.animation.graph.BlendNode;
import com.ixledex.animation.graph.BlendPerJointNode;
import com.ixledex.animation.graph.GraphNode;
import com.ixledex.animation.graph.MultiTrackNode;
import com.ixledex.animation.graph.PostureOffsetNode;
import com.ixledex.animation.graph.RandomNode;
import com.ixledex.animation.graph.StateNode;
import com.ixledex.animation.graph.SwitchNode;
import com.ixledex.animation.graph.TransitionNode;
import com.ixledex.io.Stream;
import com.ixledex.model.Joint;
import com.ixledex.model.Model;
import com.ixledex.serialize.AnimGraphLibraryIO;
import com.ixledex.serialize.ModelLibraryIO;
import com.ixledex.serialize.XmlEntry;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.SelectButton;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.util.Array;

import java.io.File;
import java.util.HashSet;
import java.util.function.Predicate;

@WidgetXml("/ixledex/tool/ui/animeditor/graph-panel.ui.xml")
public class GraphPanel 
extends ixledex.tool.ui.grapheditor.GraphPanel<GraphNode>{
	/**
	 * Selection state drives the track editor's visibility through the change listener added in
	 * `widgetAutoInit`.
	 */
	@BindToName("graph-showhide")
	private SelectButton showhide;
	@BindToName("graph-trackeditor")
	private TrackEditorPanel trackeditor;
	@BindToName("graph-params")
	private ParamsPanel paramsPanel;
	@BindToName("graph-paramstoogle")
	private PanelToogle paramsPanelToogle;

	/**
	 * Graph currently being edited; null until `useGraph` receives one, and export stays disabled
	 * while it is null.
	 */
	private AnimGraph animGraph;

	/**
	 * May be null; animation and joint lists are then empty and the graph is not attached to any
	 * animation context.
	 */
	private Model model;


	// ************FILE MENU******************************************
	@BindToName("graph-exportxml")
	private Menu exportxml;
	@BindToName("graph-importxml")
	private Menu importxml;
	@BindToName("graph-newgraph")
	private Menu newgraph;


	// ************POPUPMENU*******************************************
	@BindToName("graph-animnode")
	private Menu animnode;
	@BindToName("graph-blendnode")
	private Menu blendnode;
	@BindToName("graph-blenddirectionalnode")
	private Menu blenddirectionalnode;
	@BindToName("graph-blendperjointnode")
	private Menu blendperjointnode;
	@BindToName("graph-multitracknode")
	private Menu multitracknode;
	@BindToName("graph-randomnode")
	private Menu randomnode;
	@BindToName("graph-postureoffsetnode")
	private Menu postureoffsetnode;
	@BindToName("graph-switchnode")
	private Menu switchnode;
	@BindToName("graph-transitionnode")
	private Menu transitionnode;
	@BindToName("graph-state")
	private Menu state;

	private PluginTool tool;

	@Override
	public PluginTool getTool() {
		return tool;
	}

	public AnimGraph getAnimGraph() {
		return animGraph;
	}

	/**
	 * The track editor starts with no timeline and no tracks so that it is usable before
	 * `useGraph` fills it in; `updateAnims` runs last because it needs the node widgets that
	 * `useGraph` creates.
	 */
	public final void init(PluginTool tool, Model model, AnimGraph animGraph, ChangeEventListener changeEventListener){
		this.tool = tool;
		this.model = model;
		this.changeEventListener = changeEventListener;
		trackeditor.init(tool, null, null);
		useGraph(animGraph);
		updateAnims();
	}

	/**
	 * The full rebuild runs only when a different graph object arrives; passing the same graph
	 * again only re-attaches it to the model and resyncs tracks. On a change with a model present,
	 * `syncTracks` therefore runs twice.
	 */
	private void useGraph(AnimGraph animGraph){
		if(this.animGraph!=animGraph){
			this.animGraph = animGraph;
			if(animGraph!=null)
				animGraph.getTimeline().setDuration(-1);
			exportxml.setEnabled(animGraph!=null);
			((GraphRootWidget)graphRootWidget).init(this, animGraph);
			paramsPanel.init(this, animGraph);
			syncWidgets();
			syncConnections();
			syncTracks();
			setGraphConfigAuto();
		}
		if(model!=null && animGraph!=null){
			model.getAnimationContext().setAnimGraph(animGraph);
			syncTracks();
		}
	}

	@Override
	public void update(UI ui, long tick) {
		super.update(ui, tick);
		// Skipped while the panel or any ancestor is hidden.
		if(isVisibleHerited()){
			if(animGraph!=null){
				// When no model is attached, the graph is advanced here, with a null model.
				if(model==null)
					animGraph.update(model, tick);

				trackeditor.updateTime();
			}
		}
	}

	public final void setEnableExport(boolean enable){
		exportxml.setVisible(enable);
	}

	public final void setEnableImport(boolean enable){
		importxml.setVisible(enable);
	}

	@Override
	protected HashSet<GraphNode> listRootNodes() {
		HashSet<GraphNode> out = new HashSet<>();

		if(animGraph!=null){
			out.add(animGraph.getKeyFrameNode());
			out.add(animGraph.getSkeletonGraph());
			out.add(animGraph.getMorphGraph());
		}
		return out;
	}

	@Override
	protected final AnimGraphNode createGraphNode(GraphNode node) {
		return new AnimGraphNode(node);
	}

	@Override
	protected final GraphNodeWidget createNodeWidget(GraphNode node) {
		return new GraphNodeWidget(this, createGraphNode(node));
	}

	@Override
	protected final void removeNode(GraphNode node){
		super.removeNode(node);
		// Only AnimNodes appear as tracks, so removing other node kinds leaves the track editor
		// unchanged.
		if(node instanceof AnimNode)
			syncTracks();
	}

	@Override
	protected final boolean checkConsistent(GraphIoWidget<GraphNode> in0, GraphIoWidget<GraphNode> out0){
		boolean out = false;

		if(in0!=null && out0!=null){
			if(in0 instanceof GraphRootWidget.GraphKeyframeInNodeWidget){
				if(out0 instanceof GraphOutWidget){
					GraphNode node = ((GraphOutWidget<GraphNode>)out0).getNodeWidget().getNode();
					out = node instanceof AnimNode;
				}
			} else if(in0 instanceof GraphRootWidget.GraphSkelInNodeWidget){
				out = out0 instanceof GraphOutWidget;
			} else if(in0 instanceof GraphRootWidget.GraphMorphInNodeWidget){
				out = out0 instanceof GraphOutWidget;
			} else if(in0 instanceof GraphInWidget){
				if(out0 instanceof GraphOutWidget){
					GraphInWidget<GraphNode> in = (GraphInWidget<GraphNode>)in0;
					GraphOutWidget<GraphNode> out1 = (GraphOutWidget<GraphNode>)out0;
					if(out1.getNodeWidget()!=in.getNodeWidget())
						if(!detectCycle(in, out1))
							out = true;
				}
			} else if(in0 instanceof GraphOutWidget){
				if(out0 instanceof GraphRootWidget.GraphKeyframeInNodeWidget){
					GraphNode node = ((GraphOutWidget<GraphNode>)in0).getNodeWidget().getNode();
					out = node instanceof AnimNode;
				} else if(out0 instanceof GraphRootWidget.GraphSkelInNodeWidget ||
						out0 instanceof GraphRootWidget.GraphMorphInNodeWidget)
				{
					out = true;
				} else if(out0 instanceof GraphInWidget){
					GraphInWidget<GraphNode> in = (GraphInWidget<GraphNode>)out0;
					GraphOutWidget<GraphNode> out1 = (GraphOutWidget<GraphNode>)in0;
					if(in.getNodeWidget()!=out1.getNodeWidget())
						if(!detectCycle(in, out1))
							out = true;
				}
			} else if(out0 instanceof GraphRootWidget.GraphKeyframeInNodeWidget ||
					out0 instanceof GraphRootWidget.GraphSkelInNodeWidget ||
					out0 instanceof GraphRootWidget.GraphMorphInNodeWidget ||
					out0 instanceof GraphInWidget || 
					out0 instanceof GraphOutWidget)
			{
				out = true;
			}
		}
		return out;
	}

	@Override
	protected final boolean connect(GraphIoWidget<GraphNode> in0, GraphIoWidget<GraphNode> out0){
		boolean out = false;
		GraphInWidget<GraphNode> in = (GraphInWidget<GraphNode>)
				(in0 instanceof GraphInWidget?in0:(out0 instanceof GraphInWidget?out0:null));
		GraphOutWidget<GraphNode> out1 = (GraphOutWidget<GraphNode>)
				(in0 instanceof GraphOutWidget?in0:(out0 instanceof GraphOutWidget?out0:null));
		GraphRootWidget.GraphKeyframeInNodeWidget keyframe = (GraphRootWidget.GraphKeyframeInNodeWidget)
				(in0 instanceof GraphRootWidget.GraphKeyframeInNodeWidget?in0:(out0 instanceof GraphRootWidget.GraphKeyframeInNodeWidget?out0:null));
		GraphRootWidget.GraphSkelInNodeWidget skel = (GraphRootWidget.GraphSkelInNodeWidget)
				(in0 instanceof GraphRootWidget.GraphSkelInNodeWidget?in0:(out0 instanceof GraphRootWidget.GraphSkelInNodeWidget?out0:null));
		GraphRootWidget.GraphMorphInNodeWidget morph = (GraphRootWidget.GraphMorphInNodeWidget)(in0 instanceof GraphRootWidget.GraphMorphInNodeWidget?
				in0:(out0 instanceof GraphRootWidget.GraphMorphInNodeWidget?out0:null));
		AnimGraph animGraph = this.animGraph;

		// With a node input, a null out1 clears that input; otherwise it is set to the output's
		// node.
		if(in!=null){
			if(detectCycle(in, out1))
				return false;

			int idx = in.getIndex();
			GraphNode node = in.getNodeWidget().getNode();
			GraphNode input = null;
			if(out1!=null)
				input = out1.getNodeWidget().getNode();
			if(node.getInput(idx)==input)
				return false;

			beforeChange();
			node.setInput(idx, input);
			out = true;
		} else if(out1!=null){
			GraphNode output = out1.getNodeWidget().getNode();
			// Dropping an output on nothing (no root slot) clears every node input fed by it, then
			// also any root slot that holds the same node.
			if(keyframe==null && skel==null && morph==null){
				Array<GraphInWidget<GraphNode>> children = findConnectionParent(out1);
				if(!children.isEmpty()){
					boolean exists = false;
					for(GraphInWidget<GraphNode> w:children)
						if(w.getNodeWidget().getNode().getInput(w.getIndex())!=null){
							exists = true;
							break;
						}
					if(exists){
						beforeChange();
						for(GraphInWidget<GraphNode> w:children)
							w.getNodeWidget().getNode().setInput(w.getIndex(), null);
						out = true;
					}
				}
			}
			if(keyframe!=null){
				AnimNode anim = null;
				// A non-AnimNode output leaves anim null, so linking it to the keyframe slot
				// clears that slot instead of rejecting the link.
				if(output instanceof AnimNode)
					anim = (AnimNode)output;
				if(animGraph.getKeyFrameNode()==anim)
					return false;
				beforeChange();
				animGraph.setKeyFrameNode(anim);
			} else if(skel!=null){
				if(animGraph.getSkeletonGraph()==output)
					return false;
				beforeChange();
				animGraph.setSkeletonGraph(output);
			} else if(morph!=null){
				if(animGraph.getMorphGraph()==output)
					return false;
				beforeChange();
				animGraph.setMorphGraph(out1.getNodeWidget().getNode());
			} else {
				if(animGraph.getKeyFrameNode()==out1.getNodeWidget().getNode())
					if(animGraph.getKeyFrameNode()!=null){
						beforeChange();
						animGraph.setKeyFrameNode(null);
						out = true;
					}
				if(animGraph.getSkeletonGraph()==out1.getNodeWidget().getNode())
					if(animGraph.getSkeletonGraph()!=null){
						beforeChange();
						animGraph.setSkeletonGraph(null);
						out = true;
					}
				if(animGraph.getMorphGraph()==out1.getNodeWidget().getNode())
					if(animGraph.getMorphGraph()!=null){
						beforeChange();
						animGraph.setMorphGraph(null);
						out = true;
					}
				// Returns directly so that the trailing `return true` does not report a change
				// when nothing was detached.
				return out;
			}
		} else if(keyframe!=null){
			if(animGraph.getKeyFrameNode()==null)
				return false;
			beforeChange();
			animGraph.setKeyFrameNode(null);
		} else if(skel!=null){
			if(animGraph.getSkeletonGraph()==null)
				return false;
			beforeChange();
			animGraph.setSkeletonGraph(null);
		} else if(morph!=null){
			if(animGraph.getMorphGraph()==null)
				return false;
			beforeChange();
			animGraph.setMorphGraph(null);
		} else
			return false;

		return true;
	}

	/**
	 * Collects AnimNodes in widget order and hands them to the track editor together with the
	 * graph timeline, or with null when there is no graph. This keeps the track list in step with
	 * the nodes on the canvas.
	 */
	final void syncTracks(){
		Array<AnimNode> nodes = new Array<>();

		for(int i=0;i<this.nodes.getNumWidgets();i++){
			GraphNodeWidget w = (GraphNodeWidget)this.nodes.getWidget(i);
			GraphNode n = w.getNode();
			if(n instanceof AnimNode)
				nodes.add((AnimNode)n);
		}

		AnimNode[] tracks = new AnimNode[nodes.size()];
		nodes.toArray(tracks);
		Timeline timeline = animGraph==null?null:animGraph.getTimeline();
		trackeditor.init(tool, timeline, tracks);
	}

	Model getModel() {
		return model;
	}

	public final void updateParams(){
		for(int i=0;i<nodes.getNumWidgets();i++){
			GraphNodeWidget w = (GraphNodeWidget)nodes.getWidget(i);
			w.updateParams();
		}
	}

	public final void updateAnims(){
		// A null first entry lets each node widget offer a "no animation" choice.
		Array<Animation> anims = getSkelAnimations(model, true);

		for(int i=0;i<nodes.getNumWidgets();i++){
			GraphNodeWidget w = (GraphNodeWidget)nodes.getWidget(i);
			w.updateAnimations(anims);
		}
	}

	/**
	 * Only animations that carry skeleton motion are kept. Example: a model with animations a0, a1
	 * and a2, where only a1 lacks skeletonMotion, yields [null, a0, a2] when addNull is true. A
	 * null model yields an empty list, even when addNull is true.
	 */
	public static Array<Animation> getSkelAnimations(Model model, boolean addNull){
		Array<Animation> out = new Array<>();
		if(model!=null){
			if(addNull)
				out.add(null);
			for(int i=0;i<model.getNumAnimations();i++){
				Animation anim = model.getAnimation(i);
				if(anim.skeletonMotion!=null)
					out.add(anim);
			}
		}
		return out;
	}

	/**
	 * Bind-pose joint names, prefixed with a null entry meaning no joint; the result is empty when
	 * there is no model or no skeleton.
	 */
	public static Array<String> getJoints(Model model){
		Array<String> out = new Array<>();
		if(model!=null && model.skeleton!=null){
			out.add(null);
			Joint[] joints = model.skeleton.getBindPose().joints;
			for(Joint j:joints)
				out.add(j.getName());
		}
		return out;
	}

	public PanelToogle getParamsPanelToogle() {
		return paramsPanelToogle;
	}

	@BindAutoInit
	public final void widgetAutoInit(){
		// Binding runs first, because every menu and widget field used below is filled in by it.
		bindTo(this);
		animnode.setTextObject(TTxt.animNode);
		blendnode.setTextObject(TTxt.blendNode);
		blenddirectionalnode.setTextObject(TTxt.blendDirectionalNode);
		blendperjointnode.setTextObject(TTxt.blendPerJointNode);
		multitracknode.setTextObject(TTxt.multitrackNode);
		transitionnode.setTextObject(TTxt.transitionNode);
		switchnode.setTextObject(TTxt.switchNode);
		randomnode.setTextObject(TTxt.randomNode);
		postureoffsetnode.setTextObject(TTxt.postureOffsetNode);
		state.setTextObject(TTxt.stateNode);

		paramsPanelToogle.setTitle(TTxt.parameters);
		exportxml.setTextObject(TTxt.export);
		importxml.setTextObject(TTxt.import_);
		newgraph.setTextObject(TTxt.new_);
		menu.add(createFormatGraphMenu());

		showhide.addChangeListener((e)->{
			trackeditor.setVisible(showhide.isSelected());
		});
		animnode.addActionListener((e)->{
			addNode(new AnimNode(), true);
			// New AnimNodes must show up as tracks at once; the other node kinds have no track.
			syncTracks();
		});
		blendnode.addActionListener((e)->{
			addNode(new BlendNode(), true);
		});
		blenddirectionalnode.addActionListener((e)->{
			addNode(new BlendDirectionalNode(), true);
		});
		blendperjointnode.addActionListener((e)->{
			addNode(new BlendPerJointNode(), true);
		});
		multitracknode.addActionListener((e)->{
			addNode(new MultiTrackNode(), true);
		});
		transitionnode.addActionListener((e)->{
			addNode(new TransitionNode(), true);
		});
		switchnode.addActionListener((e)->{
			addNode(new SwitchNode(), true);
		});
		randomnode.addActionListener((e)->{
			addNode(new RandomNode(), true);
		});
		postureoffsetnode.addActionListener((e)->{
			addNode(new PostureOffsetNode(), true);
		});
		state.addActionListener((e)->{
			addNode(new StateNode(), true);
		});
		// Stays disabled until `useGraph` receives a non-null graph.
		exportxml.setEnabled(false);
		exportxml.addActionListener((e)->{
			AnimGraphLibraryIO lib = new AnimGraphLibraryIO("export");
			// Written under the same entry name that the import handler looks up.
			lib.add(new XmlEntry<>("default", animGraph));
			Array<Predicate<File>> filters = getAnimGraphFilters(false);
			tool.getHud().saveFileDialog(new Hud.SaveFile((f)->{
				Stream s = new Stream(f.getPath());
				try {
					// The output format is chosen from the chosen file's stream; any failure is
					// shown in the HUD, not thrown.
					lib.write(s.openOut(), ModelLibraryIO.streamToFormat(s));
				}
				catch(Throwable ex){
					tool.getHud().showError(ex);
				}
			}, TTxt.save, filters, filters.get(0)));
		});
		importxml.addActionListener((e)->{
			Array<Predicate<File>> filters = getAnimGraphFilters(true);
			tool.getHud().openFile((f)->{
				Stream s = new Stream(f.getPath());
				try {
					AnimGraphLibraryIO lib = AnimGraphLibraryIO.read(s);
					// Files without a "default" entry are ignored and leave the current graph in
					// place.
					AnimGraph ag = lib.find("default");
					if(ag!=null)
						useGraph(ag);
				}
				catch(Throwable ex){
					tool.getHud().showError(ex);
				}
			}, filters, filters.get(0), false);
		});
		newgraph.addActionListener((e)->{
			useGraph(new AnimGraph());
		});

		super.parentInit();
	}

	/**
	 * With all set, a combined filter comes first and becomes the default choice; it accepts
	 * directories and names ending in ".anim.json" or ".anim.xml". The match is case-sensitive on
	 * the file name. Its label fills the localized text with "anim.json,anim.xml".
	 */
	public static Array<Predicate<File>> getAnimGraphFilters(boolean all){
		Array<Predicate<File>> filters = new Array<>();
		if(all){
			String[] arr = new String[]{
				"anim.json".toLowerCase(),
				"anim.xml".toLowerCase(),
			};
			filters.add(new Predicate<File>() {
				@Override
				public String toString() {
					String lst = "";
					for(String s:arr){
						if(lst.length()>0)
							lst += ",";
						lst += s;
					}
					return TTxt.supportedAnimGraphs.get(lst);
				}
				@Override
				public boolean test(File f) {
					if(f.isDirectory())
						return true;
					for(String s:arr)
						if(f.getName().endsWith("."+s))
							return true;
					return false;
				}
			});
		}

		filters.add(new FileFilterWithExtension("anim.json", TTxt.graphAnimFilex));
		filters.add(new FileFilterWithExtension("anim.xml", TTxt.graphAnimFilex));

		return filters;
	}
}
