/*
 * Adapts a material graph node to the generic graph editor node by forwarding name, input count,
 * input and output names and connections to the wrapped node.
 */
package ixledex.tool.ui.matgrapheditor;

import ixledex.tool.ui.grapheditor.GraphNode;

class MaterialGraphNode extends GraphNode<com.ixledex.material.graph.GraphNode> {

	public MaterialGraphNode(com.ixledex.material.graph.GraphNode node) {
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
	protected String getInputName(int index) {
		return node.getInput(index).getName();
	}

	@Override
	protected String getOutputName() {
		return node.getOutputName();
	}

	/**
	 * Returns the node connected to the input slot, not the input object itself, so the editor
	 * sees links between nodes; setInput makes such a link through connect.
	 */
	@Override
	protected com.ixledex.material.graph.GraphNode getInput(int index) {
		return node.getInput(index).getConnection();
	}

	@Override
	protected void setInput(int index, com.ixledex.material.graph.GraphNode out) {
		node.connect(index, out);
	}
}
