/*
 * Edits one transition condition of an animation graph node. The from and to choices pick input
 * indices, the left value picks a graph parameter, and the operator and right value adapt to that
 * parameter's type. init fills the choices and then copies an existing condition in, and
 * getCondition builds a condition from the current choices. User changes call back into the owning
 * conditions panel to resync. Operator choices hold the ConditionOp symbols in enum order, so a
 * selected index maps back to a ConditionOp by that order.
 */
package ixledex.tool.ui.animeditor;

import ixledex.tool.plugin.i18n.TTxt;

import com.ixledex.animation.graph.ConditionBool;
import com.ixledex.animation.graph.ConditionFloat;
import com.ixledex.animation.graph.ConditionInt;
import com.ixledex.animation.graph.ConditionOp;
import com.ixledex.animation.graph.ICondition;
import com.ixledex.animation.graph.Params;
import com.ixledex.io.event.ChangeListener;
import com.ixledex.ui.widget.ComboBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.util.Array;

import java.util.SortedSet;
import java.util.TreeSet;

@WidgetXml("/ixledex/tool/ui/animeditor/condition-panel.ui.xml")
public class ConditionPanel extends Panel {
	private ConditionsPanel conditions;
	@BindToName("condition-from") private ComboBox<Integer> from;
	@BindToName("condition-tolabel") private Label tolabel;
	@BindToName("condition-to") private ComboBox<Integer> to;
	@BindToName("condition-whenlabel") private Label whenlabel;
	@BindToName("condition-valueleft") private ComboBox<String> valueleft;
	@BindToName("condition-op") private ComboBox<Object> op;
	@BindToName("condition-valueright") private TextField valueright;
	@BindToName("condition-remove") private Label remove;

	/**
	 * Fills the choices before selecting in them. onRefChanged runs before the operator is set
	 * because it replaces the operator choices for the parameter's type.
	 */
	void init (ConditionsPanel conditionsPanel, ICondition condition) {
		this.conditions = conditionsPanel;
		syncInputs();
		syncParams();
		if (condition != null) {
			from.setSelectedElement(condition.getFrom());
			to.setSelectedElement(condition.getTo());
			
			if (condition instanceof ConditionBool) {
				ConditionBool cd = (ConditionBool) condition;
				valueleft.setSelectedElement(cd.getValueLeftRef());
				onRefChanged();
				op.setSelectedElement(cd.getValueRight());
			} else if (condition instanceof ConditionInt) {
				ConditionInt cd = (ConditionInt) condition;
				valueleft.setSelectedElement(cd.getValueLeftRef());
				onRefChanged();
				// The operator index equals the enum ordinal, matching the order that
				// getConditionOpNames produces.
				op.setSelectedIndex(cd.getOp().ordinal());
				valueright.setText(Integer.toString(cd.getValueRight()));				
			} else if (condition instanceof ConditionFloat) {
				ConditionFloat cd = (ConditionFloat) condition;
				valueleft.setSelectedElement(cd.getValueLeftRef());
				onRefChanged();
				op.setSelectedIndex(cd.getOp().ordinal());
				valueright.setText(Float.toString(cd.getValueRight()));
			} else {
				onRefChanged(); // hide valueright/op
			}
		} else {
			onRefChanged();
		}
	}

	/**
	 * A bool parameter gets true/false operator choices, and int and float parameters get the
	 * comparison symbols plus the right value field. Both widgets are hidden when no parameter is
	 * chosen or its type is none of these.
	 */
	private void onRefChanged () {
		String ref = valueleft.getSelectedElement();
		if (ref != null) {
			Params params = conditions.graphPanel.getAnimGraph().getParams();
			if (params.isBool(ref)) {
				op.setElements(Boolean.TRUE, Boolean.FALSE);
				op.setVisible(true);
				valueright.setVisible(false);
				return;
			} else if (params.isInt(ref)) {
				op.setElements(getConditionOpNames());
				op.setVisible(true);
				valueright.setVisible(true);
				return;
			} else if (params.isFloat(ref)) {
				op.setElements(getConditionOpNames());
				op.setVisible(true);
				valueright.setVisible(true);
				return;
			}
		}
		op.setVisible(false);
		valueright.setVisible(false);
	}
	
	/**
	 * Produces one symbol per ConditionOp in declaration order. Any enum value without a symbol
	 * throws, which keeps list index and ordinal aligned.
	 */
	private static String[] getConditionOpNames () {
		Array<String> names = new Array<String>();
		for (ConditionOp op : ConditionOp.values()) {
			switch (op) {
				case equals: names.add("=="); break;
				case greater: names.add(">"); break;
				case less: names.add("<"); break;
				case notEquals: names.add("!="); break;
				default: throw new RuntimeException("Unknown ConditionOp: " + op);
			}
		}
		return names.toArray(new String[names.size()]);
	}

	void syncInputs () {
		Array<Integer> inputs = new Array<Integer>();
		// Offers indices 0 to the input count minus 1; for example, 3 inputs give 0, 1 and 2.
		int num = conditions.node.getNumInputs();
		for (int i=0; i < num; i++) {
			inputs.add(i);
		}
		from.setElements(inputs);
		to.setElements(inputs);
	}
	
	void syncParams () {
		// The tree set sorts parameter names alphabetically for the choice list.
		SortedSet<String> names = new TreeSet<String>();
		for (String name : conditions.graphPanel.getAnimGraph().getParams().keySet()) {
			names.add(name);
		}
		valueleft.setElements(names);
	}
	
	private void syncCondition () {
		conditions.syncConditions();
	}
	
	/**
	 * Returns null when from and to are the same index, when no parameter is chosen, or when the
	 * parameter is none of bool, int and float. The right value falls back to 0 when its text does
	 * not parse.
	 */
	ICondition getCondition () {
		int from = this.from.getSelectedIndex();
		int to = this.to.getSelectedIndex();
		String valueLeft = valueleft.getSelectedElement();
		if (from != to && valueLeft != null) {
			Params params = conditions.graphPanel.getAnimGraph().getParams();
			if (params.isBool(valueLeft)) {
				// The bool choices are the objects Boolean.TRUE and Boolean.FALSE, so the selected
				// element unboxes directly to the compared value.
				boolean valueRight = (boolean) op.getSelectedElement();
				return new ConditionBool(from, to, valueLeft, valueRight);
			} else if (params.isInt(valueLeft)) {
				ConditionOp op = ConditionOp.values()[this.op.getSelectedIndex()];
				int valueRight = valueright.getTextAsIntOrSet(0);
				return new ConditionInt(from, to, valueLeft, op, valueRight);
			} else if (params.isFloat(valueLeft)) {
				ConditionOp op = ConditionOp.values()[this.op.getSelectedIndex()];
				float valueRight = valueright.getTextAsFloatOrSet(0f);
				return new ConditionFloat(from, to, valueLeft, op, valueRight);
			}
		}
		return null;
	}

	@BindAutoInit
	public final void widgetAutoInit () {
		bindTo(this);
		//--- init labels
		tolabel.setTextObject(TTxt.to);
		whenlabel.setTextObject(TTxt.when);
		
		//--- default texts
		valueright.setText(Integer.toString(0));
		
		//--- add listeners
		valueleft.addChangeListener(event -> onRefChanged());
		// One listener serves all four combo boxes. It reads the source from the event to find
		// which box fired and resyncs only on adjusting changes.
		ChangeListener syncListener = event -> {
			ComboBox<?> cb = (ComboBox<?>) event.getSource();
			if (cb.isValueAdjusting()) syncCondition();
		};
		from.addChangeListener(syncListener);
		to.addChangeListener(syncListener);
		valueleft.addChangeListener(syncListener);
		op.addChangeListener(syncListener);
		
		valueright.addChangeListener(event -> {
			if (valueright.isValueAdjusting()) syncCondition();
		});

		remove.addActionListener(event -> {
			// Asks the owning conditions panel to drop this row.
			conditions.removeCondition(this);
		});
	}
}
