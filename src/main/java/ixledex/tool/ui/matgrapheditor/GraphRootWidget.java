/*
 * Acts as the root node of the material graph editor: its two input slots map to the graph's
 * position modifier (slot 0) and fragment colour (slot 1). init must run before getInput or
 * setInput, since it stores the MaterialGraph they read and write. init also sets up the
 * screen-space and eye-space check boxes. Each box wraps its write to the graph in
 * fireBeforeChange/fireAfterChange. update highlights the slots the panel reports as erroneous,
 * and the node title follows language changes.
 */
package ixledex.tool.ui.matgrapheditor;

import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.i18n.LangListener;
import ixledex.tool.plugin.i18n.TTxt;
import ixledex.tool.ui.grapheditor.GraphIoWidget;

import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.MaterialGraph;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.CheckBox;
import com.ixledex.ui.widget.Panel;

public class GraphRootWidget extends ixledex.tool.ui.grapheditor.GraphRootWidget<GraphNode> implements LangListener {

	private MaterialGraph materialGraph;

	public final void init(GraphPanel graphPanel, MaterialGraph materialGraph) {
		super.init(graphPanel);
		this.materialGraph = materialGraph;

		PluginTool tool = this.graphPanel.getTool();
		moveListener.init( tool.getCursorService() );
		tool.getLang().addLangListener(this);

		// Clearing inputs and parameters first lets init be called again for another graph without
		// adding duplicate slots or boxes.
		removeInputs();
		paramsPanel.removeAll();

		// With a null graph no slots or boxes are added, and the parameters panel is hidden below
		// because it holds no widgets.
		if (this.materialGraph != null) {
			addInput(new GraphPositionModifierInNodeWidget(), TTxt.positionModifier);
			addInput(new GraphColorInNodeWidget(), TTxt.pixelColor);

			Panel panel = createParamsPanel();
			CheckBox screenSpaceBox = registerCheckBox(panel, TTxt.screenSpace, 0);
			CheckBox eyeSpaceBox = registerCheckBox(panel, TTxt.eyeSpaceModifier, -1);

			screenSpaceBox.setSelected(this.materialGraph.isScreenSpace());
			screenSpaceBox.addChangeListener(e -> {
				fireBeforeChange();
				this.materialGraph.setScreenSpace(screenSpaceBox.isSelected());
				// Eye-space positioning only applies outside screen space, so that box is disabled
				// while screen space is selected.
				eyeSpaceBox.setEnabled(!screenSpaceBox.isSelected());
				fireAfterChange();
			});

			eyeSpaceBox.setSelected(this.materialGraph.isPositionModifierInEyeSpace());
			// Initial enabled state mirrors the rule the screen-space listener keeps on later
			// changes.
			eyeSpaceBox.setEnabled(!screenSpaceBox.isSelected());
			eyeSpaceBox.addChangeListener(e -> {
				fireBeforeChange();
				this.materialGraph.setPositionModifierInEyeSpace(eyeSpaceBox.isSelected());
				fireAfterChange();
			});

			paramsPanel.add(buildParamsPanel(panel));

		}
		paramsPanel.setVisible(paramsPanel.getNumWidgets() > 0);
	}

	@Override
	public final GraphNode getInput(int position) {
		switch (position) {
			case 0:
				return materialGraph.getPositionModifier();
			case 1:
				return materialGraph.getFragColor();
		}
		// Only slots 0 and 1 exist; any other position is rejected.
		throw new IllegalArgumentException();
	}

	@Override
	public void setInput(int position, GraphNode node) {
		switch (position) {
			case 0:
				materialGraph.setPositionModifier(node);
				break;
			case 1:
				materialGraph.setFragColor(node);
				break;
			default:
				throw new IllegalArgumentException();
		}
	}

	class GraphPositionModifierInNodeWidget extends GraphIoWidget<GraphNode> {

		GraphPositionModifierInNodeWidget() {
			// The slot index passed here must match the case numbers in getInput and setInput (0 =
			// position modifier, 1 = fragment colour).
			super(GraphRootWidget.this.graphPanel, 0);
		}
	}

	class GraphColorInNodeWidget extends GraphIoWidget<GraphNode> {

		GraphColorInNodeWidget() {
			super(GraphRootWidget.this.graphPanel, 1);
		}
	}

	@Override
	public void update(UI ui, long tpf) {
		GraphPanel graphPanel = (GraphPanel) this.graphPanel;
		// The guard covers a null graph, where init adds no slots; slot 0's highlight tracks the
		// vertex-modifier error flag.
		if(getNumInputs() >= 2) {
			getInputWidget(0).setActive(graphPanel.isVertexModifierError());
			getInputWidget(1).setActive(graphPanel.isFragColorError());
		}
		super.update(ui, tpf);
	}

	@Override
	public void onLangChanged() {
		this.nodeName.setText(TTxt.materialGraph.get());
	}

	/**
	 * Sets the title at construction, before any language change arrives.
	 */
	public GraphRootWidget() {
		onLangChanged();
	}

}
