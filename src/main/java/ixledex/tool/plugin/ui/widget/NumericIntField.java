/*
 * Integer version of NumericField: a text field and less/more buttons edit an optional Integer,
 * with every change routed through onSet, checked by the validator and wrapped in before/after
 * ChangeEventListener calls around fireChange. Text is written with Integer.toString, and stepping
 * with shift uses a reduced whole-number increment.
 */
package ixledex.tool.plugin.ui.widget;

import com.ixledex.io.event.ActionEvent;
import com.ixledex.io.event.ChangeListener;
import com.ixledex.io.event.FocusEvent;
import com.ixledex.io.event.FocusListener;
import com.ixledex.io.log.Log;
import com.ixledex.math.MathFunc;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.util.Array;

import java.util.Objects;

@WidgetXml("/ixledex/tool/plugin/ui/widget/numeric-int-field.ui.json")
@SuppressWarnings("DesignForExtension")
public class NumericIntField extends Panel
{

	/* Attributes */

	@BindToName("less")
	private Label less;

	@BindToName("more")
	private Label more;

	/**
	 * Held and returned as Integer; null blanks the text and disables the text field and both
	 * buttons.
	 */
	private Integer numeric;

	@BindToName("value")
	private TextField value;

	/**
	 * While false, the text field's change listener ignores text that syncValue is writing.
	 */
	private volatile boolean notifyChanges = true;

	private ValueValidator validator = ValueValidator.POSITIVE_AND_NEGATIVE;
	private int increment = 1;

	/* ChangeEventListeners */

	private final Array<ChangeEventListener> changeEventListeners = new Array<>();

	/* Constructor */

	public NumericIntField()
	{

	}

	/* Access */

	public ValueValidator getValidator() { return this.validator; }

	public void setValidator(ValueValidator validator) { this.validator = validator; }

	public Integer getNumeric() { return this.numeric; }

	public int getIncrement()
	{
		return this.increment;
	}

	public void setIncrement(int increment)
	{
		this.increment = increment;
	}

	@BindAutoInit
	public final void widgetAutoInit()
	{
		this.bindTo(this);

		// value

		this.value.addChangeListener(event -> {
			// Keystrokes parse into onSet with sync false, so the text stays as typed.
			if (this.notifyChanges) this.onSet(this.value.getTextAsIntOrSet(this.numeric), false);
		});

		this.value.addFocusListener(new FocusListener() {
			@Override
			public void focusLost(FocusEvent event)
			{
				// On focus loss the text is rewritten from the held value, dropping input onSet
				// refused.
				NumericIntField.this.syncValue();
			}
		});

		// less / more

		this.less.addActionListener(event -> this.onSet(this.numeric - this.getIncrement(event), true));
		// Buttons add or subtract getIncrement(event) and sync the text; a result failing the
		// validator is ignored.
		this.more.addActionListener(event -> this.onSet(this.numeric + this.getIncrement(event), true));

		this.syncValue();
	}

	private int getIncrement(ActionEvent event)
	{
		// Shift uses a tenth of the increment by integer division, at least 1: increment 25 steps
		// by 2, increment 5 by 1 since 5/10 is 0.
		return event.isShiftDown() ? MathFunc.max(this.increment / 10, 1) : this.increment;
	}

	private void onSet(Integer numeric, boolean sync)
	{
		// No-op, with no listener calls, when the value is unchanged or a non-null value fails the
		// validator; null is accepted.
		if (!Objects.equals(this.numeric, numeric) &&
			(numeric == null ||
				this.validator.validate(numeric))) {
			// Order: beforeChange with the old value, store, optional text sync, then fireChange
			// and afterChange.
			if (this.notifyChanges) this.notifyBeforeChange();
			this.numeric = numeric;
			if (sync) this.syncValue();
			if (this.notifyChanges) {
				this.fireChange();
				this.notifyAfterChange();
			}
		}
	}

	private void syncValue()
	{
		boolean hasValue = false;

		this.notifyChanges = false;
		if (this.numeric != null) hasValue = true;

		if (hasValue) {
			this.value.setText(Integer.toString(this.getNumeric()));
		} else {
			this.value.setText(null);
		}

		this.value.setEnabled(hasValue);
		this.less.setEnabled(hasValue);
		this.more.setEnabled(hasValue);

		this.notifyChanges = true;
	}

	public final void setNumeric(Integer numeric)
	{
		// Unlike typed input, programmatic sets always rewrite the text.
		this.onSet(numeric, true);
	}

	public final boolean isValueAdjusting()
	{
		// True while the text field is adjusting or either button is in action.
		return this.value.isValueAdjusting() || this.more.isInAction() || this.less.isInAction();
	}

	public final void setEditable(boolean editable)
	{
		// Affects the text field only; the buttons stay usable.
		this.value.setEditable(editable);
	}

	public boolean isEditable()
	{
		return this.value.isEditable();
	}

	public final void setDelayEvents(boolean delayEvents)
	{
		this.value.setDelayEvents(delayEvents);
	}

	public final boolean isDelayEvents()
	{
		return this.value.isDelayEvents();
	}

	@Override
	public final boolean addChangeListener(ChangeListener listener)
	{
		return super.addChangeListener(listener);
	}

	@Override
	public boolean removeChangeListener(ChangeListener listener)
	{
		return super.removeChangeListener(listener);
	}

	/**
	 * focus-listener treats all buttons as if it would be one entity.
	 */

	@Override
	public void addFocusListener(FocusListener listener)
	{
		this.value.addFocusListener(listener);
		this.more.addFocusListener(listener);
		this.less.addFocusListener(listener);
	}

	@Override
	public boolean removeFocusListener(FocusListener listener)
	{
		// Removes the listener from every child; true if any child removed it.
		return this.value.removeFocusListener(listener) |
			this.more.removeFocusListener(listener) |
			this.less.removeFocusListener(listener);
	}

	/* ChangeEventListeners */

	public void addChangeEventListener(ChangeEventListener listener)
	{
		this.changeEventListeners.add(listener);
	}

	public boolean removeChangeEventListener(ChangeEventListener listener)
	{
		return this.changeEventListeners.remove(listener);
	}

	private void notifyBeforeChange()
	{
		// A Throwable from one listener is logged and the loop moves on, so later listeners still
		// get beforeChange.
		for (ChangeEventListener listener : this.changeEventListeners) {
			try {
				listener.beforeChange();
			} catch (Throwable e) {
				Log.printStack(e);
			}
		}
	}

	private void notifyAfterChange()
	{
		for (ChangeEventListener listener : this.changeEventListeners) {
			try {
				listener.afterChange();
			} catch (Throwable e) {
				Log.printStack(e);
			}
		}
	}

}
