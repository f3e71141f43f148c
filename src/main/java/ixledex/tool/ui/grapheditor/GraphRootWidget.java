/*
 * Displays the graph's end node: a read-only name field, a bordered column of input labels, a
 * matching column of input endpoint widgets and a hidden parameters panel, arranged in a grid.
 * Subclasses implement getInput and setInput to read and write the model for each input index, and
 * init must run before the fire methods, which forward changes to the owning GraphPanel. The
 * static helpers delegate to GraphNodeWidget so root and node widgets build parameter panels the
 * same way.
 */
package ixledex.tool.ui.grapheditor;

import ixledex.tool.plugin.i18n.LangString;
import ixledex.tool.ui.MoveListener;

import com.ixledex.font.Anchor;
import com.ixledex.ui.layout.Constraint;
import com.ixledex.ui.layout.GridLayout;
import com.ixledex.ui.layout.LinearLayout;
import com.ixledex.ui.widget.CheckBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Orientation;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.Widget;

public abstract class GraphRootWidget<T> extends Panel {
    protected final MoveListener moveListener;
    protected final TextField nodeName = new TextField();
    protected final Panel paramsPanel;
    /**
     * in holds the endpoint widgets and centerForIn the labels; addInput adds them in pairs, so
     * index i of each refers to the same input.
     */
    private final Panel centerForIn, center, in;
    protected GraphPanel<T> graphPanel;
    protected final void init(GraphPanel<T> graphPanel) {
        this.graphPanel = graphPanel;
    }
    public abstract T getInput(int index);
    public abstract void setInput(int index, T value);
    public final GraphIoWidget<T> getIoWidget(int index) {
        return (GraphIoWidget<T>) in.getWidget(index);
    }
    public final int getNumInputs() {
        return in.getNumWidgets();
    }
    /**
     * Clears both columns together so endpoints and labels stay paired.
     */
    protected final void removeInputs() {
        in.removeAll();
        centerForIn.removeAll();
    }
    protected final void addInput(GraphIoWidget<T> widget, LangString string) {
        in.add(widget);
        Label text = new Label();
        // Without a label string the text is "in" plus the count after adding, so the first input
        // reads in1.
        text.setTextObject(string != null ? string : "in" + getNumInputs());
        Constraint c = text.getConstraint();
        c.weightX = 1;
        c.weightY = 1;
        c.anchor = Anchor.Right;
        centerForIn.add(text);
    }
    protected final GraphIoWidget<T> getInputWidget(int index) {
        return (GraphIoWidget<T>) in.getWidget(index);
    }
    /**
     * Grid cells: name at (0, 0), the label column at column 0 and the endpoint column at column 1
     * sharing gridY -1, and the hidden parameters panel at gridY -2. Only the name, label column
     * and parameters panel carry horizontal weight.
     */
    protected GraphRootWidget() {
        nodeName.setEditable(false);
        nodeName.setAutoPackWidth(true);
        Constraint c = nodeName.getConstraint();
        c.gridX = 0;
        c.gridY = 0;
        c.fillWidth = true;
        c.weightX = 1;
        centerForIn = new Panel();
        centerForIn.setInsets(0, 0, 0, 0);
        centerForIn.setLayout(new LinearLayout(Orientation.verticalDown));
        c = centerForIn.getConstraint();
        c.fillWidth = true;
        c.fillHeight = true;
        c.weightX = 1;
        c.weightY = 1;
        center = new Panel();
        center.setStyle("panelWithBorder-default");
        center.setLayout(new LinearLayout(Orientation.horizontal));
        center.add(centerForIn);
        c = center.getConstraint();
        c.gridX = 0;
        c.gridY = -1;
        c.fillWidth = true;
        c.fillHeight = true;
        c.weightX = 1;
        c.weightY = 1;
        in = new Panel();
        in.setInsets(4, 2, 4, 2);
        in.setLayout(new LinearLayout(Orientation.verticalDown));
        c = in.getConstraint();
        c.gridX = 1;
        c.gridY = -1;
        c.fillWidth = true;
        paramsPanel = new Panel();
        paramsPanel.setInsets(0, 0, 0, 0);
        paramsPanel.setLayout(new LinearLayout(Orientation.verticalDown));
        paramsPanel.setVisible(false);
        c = paramsPanel.getConstraint();
        c.gridX = 0;
        c.gridY = -2;
        c.fillWidth = true;
        c.fillHeight = true;
        c.weightX = 1;
        add(paramsPanel);
        setLayout(new GridLayout());
        add(nodeName);
        add(center);
        add(in);
        moveListener = new MoveListener(this, center);
    }
    /**
     * graphPanel is null until init runs, so calling either fire method earlier throws a
     * NullPointerException.
     */
    protected final void fireBeforeChange() {
        graphPanel.beforeChange();
    }
    protected final void fireAfterChange() {
        graphPanel.afterChange();
    }
    protected static Panel createParamsPanel() {
        return GraphNodeWidget.createParamsPanel();
    }
    protected static Panel buildParamsPanel(Widget in) {
        return GraphNodeWidget.buildParamsPanel(in);
    }
    protected static <T extends Widget> T registerWidget(
        Panel panel, Class<T> cls, LangString string, int index
    ) {
        return GraphNodeWidget.registerWidget(panel, cls, string, index);
    }
    protected static CheckBox registerCheckBox(Panel panel, LangString string, int index) {
        return GraphNodeWidget.registerCheckBox(panel, string, index);
    }
}
