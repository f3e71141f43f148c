package ixledex.tool.ui.grapheditor;

/**
 * This wraps a graph element of type T. Equality and hash come from the wrapped element.
 */
public abstract class GraphNode<T> {
	
	protected final T node;
	
	protected GraphNode(T node) {
		this.node = node;
	}
	
	@Override
	public final int hashCode() {
		return node.hashCode();
	}
	
	@Override
	public final boolean equals(Object o) {
		// Another GraphNode is compared through its node; any other o is compared directly with
		// the wrapped element. So a GraphNode equals its raw T, but two GraphNodes compare through T.equals.
		if (o instanceof GraphNode) {
			return node.equals(((GraphNode<?>) o).node);
		}
		return node.equals(o);
	}

	protected abstract T getInput(int index);

	protected abstract String getInputName(int index);

	/**
	 * Returns the name of gui widget.
	 */
	protected abstract String getName();

	protected abstract int getNumInputs();

	/**
	 * @return
	 *         <code>null</code> if not available
	 */
	protected abstract String getOutputName();

	/**
	 * Connects another element to input slot index.
	 */
	protected abstract void setInput(int index, T node);

	/**
	 * Sets the name of gui widget without affecting model name.
	 */
	protected abstract void setName(String name);
}
