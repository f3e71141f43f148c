/*
 * Connector for one numbered input of a node widget, keeping a link back to that node widget.
 */
package ixledex.tool.ui.grapheditor;

public class GraphInWidget<T> extends GraphIoWidget<T> {

	private final GraphNodeWidget<T> nodeWidget;

	public GraphNodeWidget<T> getNodeWidget() {
		return nodeWidget;
	}

	public GraphInWidget(GraphNodeWidget<T> nodeWidget, int index) {
		super(nodeWidget.graphPanel, index);
		setInsets(5, 0, 5, 2);

		this.nodeWidget = nodeWidget;
	}
}
