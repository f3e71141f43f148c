/*
 * Connector for a node's output, keeping a link back to its node widget, which creates it with
 * index 0.
 */
package ixledex.tool.ui.grapheditor;

public class GraphOutWidget<T> extends GraphIoWidget<T> {

	private final GraphNodeWidget<T> nodeWidget;

	public GraphNodeWidget<T> getNodeWidget() {
		return nodeWidget;
	}
	public GraphOutWidget(GraphNodeWidget<T> nodeWidget, int index) {
		super(nodeWidget.graphPanel, index);
		this.setInsets(5, 2, 5, 0);

		this.nodeWidget = nodeWidget;
	}
}
