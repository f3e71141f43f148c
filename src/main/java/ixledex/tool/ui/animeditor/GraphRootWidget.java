/*
 * Root node widget of the animation graph editor; it shows three input pins for the AnimGraph's
 * keyframe, skeleton and morph slots. `init` recreates the pins for a new graph, or removes them
 * when the graph is null. Pin indices 0, 1 and 2 map, through getInput and setInput, onto those
 * graph slots. Each update marks a pin active when its slot is filled. The node title follows
 * language changes.
 */
package ixledex.tool.ui.animeditor;

import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.i18n.LangListener;
import ixledex.tool.plugin.i18n.TTxt;
import ixledex.tool.ui.grapheditor.GraphIoWidget;

import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.animation.graph.AnimNode;
import com.ixledex.animation.graph.GraphNode;
import com.ixledex.ui.UI;

public class GraphRootWidget 
extends ixledex.tool.ui.grapheditor.GraphRootWidget<GraphNode> 
implements LangListener{
	private AnimGraph animGraph;

	private GraphKeyframeInNodeWidget   keyframeIn;
	private GraphSkelInNodeWidget   skelIn;
	private GraphMorphInNodeWidget   morphIn;

	public final void init(GraphPanel p, AnimGraph animGraph){
		super.init(p);
		this.animGraph = animGraph;
		PluginTool tool = p.getTool();
		moveListener.init(tool.getCursorService());
		tool.getLang().addLangListener(this);

		// Old pins are dropped first so that switching graphs never leaves stale pins behind.
		removeInputs();
		if(animGraph!=null){
			keyframeIn = new GraphKeyframeInNodeWidget();
			skelIn    = new GraphSkelInNodeWidget();
			morphIn   = new GraphMorphInNodeWidget();
			addInput(keyframeIn, TTxt.keyframe);
			addInput(skelIn, TTxt.skeleton);
			addInput(morphIn, TTxt.morph);
		} else{
			keyframeIn = null;
			skelIn    = null;
			morphIn   = null;
		}
	}

	@Override
	public final GraphNode getInput(int idx) {
		GraphNode out;
		switch(idx){
			case 0: out = animGraph.getKeyFrameNode(); break;
			case 1: out = animGraph.getSkeletonGraph(); break;
			case 2: out = animGraph.getMorphGraph(); break;
			default:
				throw new IllegalArgumentException();
		}
		return out;
	}

	@Override
	public void setInput(int idx, GraphNode n) {
		switch(idx){
			// A node that is not an AnimNode fails the cast here with ClassCastException.
			case 0: animGraph.setKeyFrameNode((AnimNode)n); break;
			case 1: animGraph.setSkeletonGraph(n); break;
			case 2: animGraph.setMorphGraph(n); break;
			default:
				throw new IllegalArgumentException();
		}
	}

	@Override
	public void update(UI ui, long tick) {
		if(animGraph!=null){
			keyframeIn.setActive(animGraph.getKeyFrameNode()!=null);
			skelIn.setActive(animGraph.getSkeletonGraph()!=null);
			morphIn.setActive(animGraph.getMorphGraph()!=null);
		}

		super.update(ui, tick);
	}

	public GraphRootWidget() {
		// Sets the title at construction, before any language change arrives.
		onLangChanged();
	}

	@Override
	public void onLangChanged() {
		nodeName.setText(TTxt.animGraph.get());
	}

	class GraphKeyframeInNodeWidget extends GraphIoWidget<GraphNode>{
		GraphKeyframeInNodeWidget() {
			// Each pin's index must match its case in getInput and setInput.
			super(GraphRootWidget.this.graphPanel, 0);
		}
	}

	class GraphSkelInNodeWidget extends GraphIoWidget<GraphNode>{
		GraphSkelInNodeWidget() {
			super(GraphRootWidget.this.graphPanel, 1);
		}
	}

	class GraphMorphInNodeWidget extends GraphIoWidget<GraphNode>{
		GraphMorphInNodeWidget() {
			super(GraphRootWidget.this.graphPanel, 2);
		}
	}

}
