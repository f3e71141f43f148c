/*
 * Edits the list of conditions on one transition node, with one ConditionPanel per condition and
 * the layout taken from the bound UI XML. init resets the panel for a node and builds a sub-panel
 * for each existing condition. The add label appends a sub-panel with no condition. syncConditions
 * and removeCondition rebuild the node's condition array from the sub-panels in order, between the
 * graph panel's beforeChange and afterChange. syncInputs and syncParams pass the call on to every
 * sub-panel.
 */
package ixledex.tool.ui.animeditor;

import ixledex.tool.plugin.ui.UiReader;

import com.ixledex.animation.graph.ICondition;
import com.ixledex.animation.graph.TransitionNode;
import com.ixledex.io.log.Log;
import com.ixledex.ui.layout.Constraint;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.util.Array;

@WidgetXml("/ixledex/tool/ui/animeditor/conditions-panel.ui.xml")
public class ConditionsPanel extends Panel {

    @BindToName("conditions-add")
    private Label conditionsadd;

    @BindToName("conditions-content")
    private Panel conditionscontent;

    GraphPanel graphPanel;
    TransitionNode node;
    private final Array<ConditionPanel> conditions = new Array<>();

    /**
     * Can be called again for another node, so it first drops the previous sub-panels; a null node
     * leaves the panel empty with adding disabled.
     */
    void init(GraphPanel graphPanel, TransitionNode node) {
        this.node = node;
        this.graphPanel = graphPanel;
        boolean connected = node != null;

        conditions.clear();
        conditionscontent.removeAll();

        conditionsadd.setEnabled(connected);

        if (connected) {
            for (ICondition condition : node.getConditions()) {
                addCondition(condition);
            }
        }
    }

    void syncInputs() {
        for (ConditionPanel conditionPanel : conditions) {
            conditionPanel.syncInputs();
        }
    }
    
    void syncParams() {
        for (ConditionPanel conditionPanel : conditions) {
            conditionPanel.syncParams();
        }
    }

    /**
     * Needs init to have set a non-null node. The array is rebuilt in sub-panel order and skips
     * any panel whose getCondition returns null, so three panels with a null middle one give a
     * two-element array.
     */
    void syncConditions() {
        graphPanel.beforeChange();

        Array<ICondition> conditions = new Array<>();
        for (ConditionPanel conditionPanel : this.conditions) {
            ICondition condition = conditionPanel.getCondition();
            if (condition != null) {
                conditions.add(condition);
            }
        }
        ICondition[] conditionsArray = new ICondition[conditions.size()];
        conditions.toArray(conditionsArray);
        node.setConditions(conditionsArray);

        graphPanel.afterChange();
    }

    /**
     * The add label passes null here, so the new sub-panel starts without a condition; if loading
     * its UI fails, the error is logged and nothing is added.
     */
    private void addCondition(ICondition condition) {
        ConditionPanel conditionPanel;

        try {
            conditionPanel = UiReader.uiRead(graphPanel.getTool(), ConditionPanel.class, true);
        } catch (Throwable e) {
            Log.printStack(e);
            return;
        }

        conditionPanel.init(this, condition);

        Constraint c = conditionPanel.getConstraint();
        c.fillWidth = true;
        c.weightX = 1;
        conditionscontent.add(conditionPanel);
        conditions.add(conditionPanel);

        // Renumbers every sub-panel, not only the new one, setting gridY to minus its index: 0, -1
        // and -2 for three panels.
        for (int i = 0; i < conditions.size(); i++) {
            c = conditions.get(i).getConstraint();
            c.gridY = -i;
        }
    }

    @BindAutoInit
    public final void widgetAutoInit() {
        bindTo(this);

        conditionsadd.addActionListener(e -> addCondition(null));
    }

    /**
     * Syncing right after removal drops the removed panel's condition from the node.
     */
    void removeCondition(ConditionPanel conditionPanel) {
        conditionscontent.remove(conditionPanel);
        conditions.remove(conditionPanel);
        syncConditions();
    }
}
