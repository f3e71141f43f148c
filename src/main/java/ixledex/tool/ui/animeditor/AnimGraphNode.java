/*
 * Adapts an animation graph node to the generic graph editor node by passing name and input reads
 * and writes straight to the wrapped node; every node reports one output, named "out".
 */
package ixledex.tool.ui.animeditor;

import ixledex.tool.ui.grapheditor.GraphNode;

class AnimGraphNode extends GraphNode<com.ixledex.animation.graph.GraphNode> {

	public AnimGraphNode(com.ixledex.animation.graph.GraphNode node) {
		super(node);
	}

	@Override
	protected String getName() {
		return node.getName();
	}

	@Override
	protected void setName(String name) {
		node.setName(name);
	}

	@Override
	protected int getNumInputs() {
		return node.getNumInputs();
	}

	@Override
	protected String getInputName(int nr) {
		return node.getInputName(nr);
	}

	@Override
	protected com.ixledex.animation.graph.GraphNode getInput(int nr) {
		return node.getInput(nr);
	}

	@Override
	protected void setInput(int nr, com.ixledex.animation.graph.GraphNode in) {
		node.setInput(nr, in);
	}	

	@Override
	protected String getOutputName() {
		return "out";
	}

}
