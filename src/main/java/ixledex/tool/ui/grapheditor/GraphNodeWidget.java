/*
 * Abstract panel that shows one graph node in a grid. The name field is at (0,0), the output
 * connector at (-1,-1), a bordered centre at (0,-1) holding the output-name and input-name labels,
 * a column of input connectors at (1,-1), and an optional area of collapsible parameter blocks at
 * (0,-2). Subclasses add their own controls in register, usually through the static helpers that
 * lay out label and widget pairs in grid rows. They may also extend the centre panel's popup menu,
 * which by default deletes the node. Edits made through the widget are wrapped in fireBeforeChange
 * and fireAfterChange, which call the graph panel's beforeChange and afterChange.
 */
package ixledex.tool.ui.grapheditor;

import ixledex.tool.plugin.i18n.TTxt;
import ixledex.tool.ui.MoveListener;

import com.ixledex.font.Anchor;
import com.ixledex.ui.layout.Constraint;
import com.ixledex.ui.layout.GridLayout;
import com.ixledex.ui.layout.LinearLayout;
import com.ixledex.ui.widget.CheckBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.MenuPopup;
import com.ixledex.ui.widget.Orientation;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.Widget;

public abstract class GraphNodeWidget<T> extends Panel {

	protected final GraphPanel<T> graphPanel;
	private final GraphNode<T> node;
	private final TextField nodeName;
	protected final GraphOutWidget<T> outButton;
	private final Panel centerOutPanel;
	private final Panel centerInPanel;
	private final Panel centerPanel;
	private final Panel inPanel;
	private final Panel paramsPanel;

	public final GraphNode<T> getGraphNode() {
		return node;
	}

	public final T getNode() {
		return node.node;
	}
	
	public final GraphOutWidget<T> getOutputWidget() {
		return outButton;
	}

	/**
	 * The cast holds because updateInputs fills inPanel only with GraphInWidget children, in input
	 * order, so index i is the connector for input i.
	 */
	public final GraphInWidget<T> getInputWidget(int index) {
		return (GraphInWidget<T>) inPanel.getWidget(index);
	}

	/**
	 * Rebuilds the input connectors from scratch, one per node input, so a changed input count
	 * shows up; it then rebuilds both label columns and asks the graph panel to resync its
	 * connections.
	 */
	protected void updateInputs() {
		inPanel.removeAll();
		if (node != null) {
			int numInputs = node.getNumInputs();
			for (int i=0; i<numInputs; ++i) {
				inPanel.add(new GraphInWidget<T>(this, i));
			}
		}

		syncOutputNames();
		syncInputNames();

		graphPanel.syncConnections();
	}

	protected final void syncOutputNames() {
		centerOutPanel.removeAll();
		String outName = node.getOutputName();
		Label label = new Label();
		label.setText(outName == null ? "out" : outName);
		Constraint constraint = label.getConstraint();
		constraint.weightX = 1f;
		constraint.weightY = 1f;
		constraint.anchor = Anchor.Left;
		centerOutPanel.add(label);
	}

	private void syncInputNames() {
		centerInPanel.removeAll();
		int length = node.getNumInputs();
		for (int i=0; i<length; ++i) {
			String inputName = node.getInputName(i);
			Label label = new Label();
			// Inputs without a name are labelled by their index, as in0, in1, and so on.
			label.setText(inputName == null ? "in" + i : inputName);
			Constraint constraint = label.getConstraint();
			constraint.weightX = 1f;
			constraint.weightY = 1f;
			constraint.anchor = Anchor.Right;
			centerInPanel.add(label);
		}
	}

	protected GraphNodeWidget(GraphPanel<T> graphPanel, GraphNode<T> node) {
		this.setOverlappingRendering(true);

		this.graphPanel = graphPanel;
		this.node = node;

		nodeName = new TextField();
		nodeName.setAutoPackWidth(true);
		Constraint nameConstraint = nodeName.getConstraint();
		nameConstraint.gridX = 0;
		nameConstraint.gridY = 0;
		nameConstraint.fillWidth = true;
		nameConstraint.weightX = 1f;
		// Only changes reported while the field is value adjusting rename the node, and each
		// rename is wrapped in the before and after change calls.
		nodeName.addChangeListener(event -> {
			if (nodeName.isValueAdjusting() == true) {
				fireBeforeChange();
				GraphNodeWidget.this.node.setName(nodeName.getText());
				fireAfterChange();
			}
		});

		// The node has a single output connector, always created with index 0.
		outButton = new GraphOutWidget<>(this, 0);
		Constraint outButtonConstraint = outButton.getConstraint();
		outButtonConstraint.gridX = -1;
		outButtonConstraint.gridY = -1;
		outButtonConstraint.anchor = Anchor.Right;

		centerOutPanel = new Panel();
		centerOutPanel.setInsets(0, 0, 0, 0);
		centerOutPanel.setLayout(new LinearLayout(Orientation.verticalDown));
		Constraint constraint = centerOutPanel.getConstraint();
		constraint.fillWidth = true;
		constraint.fillHeight = true;
		constraint.weightX = 1f;
		constraint.weightY = 1f;

		centerInPanel = new Panel();
		centerInPanel.setInsets(0, 0, 0, 0);
		centerInPanel.setLayout(new LinearLayout(Orientation.verticalDown));
		constraint = centerInPanel.getConstraint();
		constraint.fillWidth = true;
		constraint.fillHeight = true;
		constraint.weightX = 1f;
		constraint.weightY = 1f;

		centerPanel = new Panel();
		centerPanel.setStyle("panelWithBorder-default");
		centerPanel.setLayout(new LinearLayout(Orientation.horizontal));
		centerPanel.add(centerOutPanel);
		centerPanel.add(centerInPanel);
		Constraint centerPanelConstraint = centerPanel.getConstraint();
		centerPanelConstraint.gridX = 0;
		centerPanelConstraint.gridY = -1;
		centerPanelConstraint.fillWidth = true;
		centerPanelConstraint.fillHeight = true;
		centerPanelConstraint.weightX = 1f;
		centerPanelConstraint.weightY = 1f;

		inPanel = new Panel();
		inPanel.setInsets(4, 2, 4, 2);
		inPanel.setLayout(new LinearLayout(Orientation.verticalDown));
		Constraint inPanelConstraint = inPanel.getConstraint();
		inPanelConstraint.gridX = 1;
		inPanelConstraint.gridY = -1;
		inPanelConstraint.fillWidth = true;
		inPanelConstraint.fillHeight = true;

		paramsPanel = new Panel();
		paramsPanel.setInsets(0, 0, 0, 0);
		paramsPanel.setLayout(new LinearLayout(Orientation.verticalDown));
		paramsPanel.setVisible(false);
		Constraint paramsConstraint = paramsPanel.getConstraint();
		paramsConstraint.gridX = 0;
		paramsConstraint.gridY = -2;
		paramsConstraint.fillWidth = true;
		paramsConstraint.fillHeight = true;
		paramsConstraint.weightX = 1f;
		
		setLocationAnchor(Anchor.Center);

		setLayout(new GridLayout());
		add(nodeName);
		add(outButton);
		add(centerPanel);
		add(inPanel);
		add(paramsPanel);

		new MoveListener(this, centerPanel).init(graphPanel.getTool().getCursorService());

		// register runs before the visibility check below, so parameter blocks that subclasses add
		// there through registerParamsPanel make the parameters area visible; with none, the area
		// stays hidden.
		register();
		createPopupMenu();

		paramsPanel.setVisible(paramsPanel.getNumWidgets() > 0 ? true : false);

		// Update display
		String name = node.getName();
		if (name != null) {
			nodeName.setText(name);
		} else {
			nodeName.setText(node.node.getClass().getSimpleName());
		}

		updateInputs();
	}

	protected final void fireBeforeChange() {
		graphPanel.beforeChange();
	}

	protected final void fireAfterChange() {
		graphPanel.afterChange();
	}

	private void createPopupMenu() {
		MenuPopup menuPopup = new MenuPopup();
		registerPopupMenu(menuPopup);
		centerPanel.setMenuPopup(menuPopup);
	}

	/**
	 * Subclasses can override this to add entries. The default adds a delete item that removes
	 * this widget's node from the graph panel, wrapped in a before and after change pair.
	 */
	protected void registerPopupMenu(MenuPopup menuPopup) {
		Menu menuDeleteNode = new Menu();
		menuDeleteNode.setTextObject(TTxt.delete);
		menuDeleteNode.addActionListener(event -> {
			fireBeforeChange();
			graphPanel.removeNode(getNode());
			fireAfterChange();
		});
		menuPopup.add(menuDeleteNode);
	}

	/**
	 * Each call wraps the widget in its own collapsible block and appends it to the parameters
	 * area. That area's visibility is set only in the constructor, so blocks added after register
	 * keep it hidden if it started empty.
	 */
	protected final void registerParamsPanel(Widget paramsWidget) {
		paramsPanel.add(buildParamsPanel(paramsWidget));
	}
	
	protected static Panel createParamsPanel() {
		Panel ret = new Panel();
		ret.setInsets(0, 0, 0, 0);
		ret.setLayout(new GridLayout());
		return ret;
	}

	/**
	 * Builds a bordered box with the widget, hidden, in grid row 0 and a "+" button in row 1; each
	 * click flips the widget's visibility and shows "-" while it is expanded and "+" while it is
	 * collapsed.
	 */
	static Panel buildParamsPanel(Widget paramsWidget) {
		Panel ret = new Panel();
		ret.setStyle("panelWithBorder-default");
		ret.setLayout(new GridLayout());

		Constraint retConstraint = ret.getConstraint();
		retConstraint.weightX = 1f;
		retConstraint.fillWidth = true;

		Label buttonInfos = new Label();
		buttonInfos.setStyle("labelWithButton-default");
		buttonInfos.setText("+");
		buttonInfos.setTextAnchor(Anchor.Center);
		buttonInfos.addActionListener(event -> {
			boolean isVisible = !paramsWidget.isVisible();
			buttonInfos.setText(isVisible ? "-" : "+");
			paramsWidget.setVisible(isVisible);
		});
		Constraint buttonInfosConstraint = buttonInfos.getConstraint();
		buttonInfosConstraint.gridY = 1;
		buttonInfosConstraint.fillWidth = true;
		buttonInfosConstraint.fillHeight = true;
		buttonInfosConstraint.weightX = 1f;

		paramsWidget.setVisible(false);
		Constraint paramsWidgetConstraint = paramsWidget.getConstraint();
		paramsWidgetConstraint.gridY = 0;
		paramsWidgetConstraint.weightX = 1f;
		paramsWidgetConstraint.fillWidth = true;

		ret.add(buttonInfos);
		ret.add(paramsWidget);

		return ret;
	}

	/**
	 * Creates the widget through its no-argument constructor, sets minimum width 80, and turns on
	 * auto-packed width only for the exact TextField class, then places it in the given row. If
	 * creation throws anything, it returns null and adds nothing to the panel.
	 */
	protected static <W extends Widget> W registerWidget(Panel panel, Class<W> widgetClass, Object label, int row) {
		Widget returnWidget;
		try {
			returnWidget = widgetClass.newInstance();
			returnWidget.setMinSize(80, -1);
			if (widgetClass == TextField.class) {
				TextField textField = (TextField)returnWidget;
				textField.setAutoPackWidth(true);
			}
		} catch (Throwable e) {
			return null;
		}
		registerWidget(panel, returnWidget, label, row);
		return (W) returnWidget;
	}

	/**
	 * Puts a right-anchored label for label in column 0 and the widget in column 1 of the same
	 * row, with the widget filling and taking the spare width.
	 */
	protected static <T extends Widget> void registerWidget(Panel panel, T widget, Object label, int row) {
		Label labelWidget = new Label(label);
		Constraint labelConstraint = labelWidget.getConstraint();
		labelConstraint.gridX = 0;
		labelConstraint.gridY = row;
		labelConstraint.anchor = Anchor.Right;
		panel.add(labelWidget);

		Constraint widgetConstraint = widget.getConstraint();
		widgetConstraint.fillWidth = true;
		widgetConstraint.weightX = 1f;
		widgetConstraint.gridX = 1;
		widgetConstraint.gridY = row;
		panel.add(widget);
	}

	protected static CheckBox registerCheckBox(Panel panel, Object label, int row) {
		CheckBox checkBox = new CheckBox(new Label(label));
		Constraint constraint = checkBox.getConstraint();
		constraint.fillWidth = true;
		constraint.weightX = 1f;
		constraint.gridX = 0;
		constraint.gridY = row;
		constraint.gridWidth = 2;
		panel.add(checkBox);
		return checkBox;
	}

	/**
	 * This is called from this class's constructor, so a subclass's version runs before that
	 * subclass's own field initializers and constructor body, while its fields are still null or
	 * zero.
	 */
	protected abstract void register();
}
