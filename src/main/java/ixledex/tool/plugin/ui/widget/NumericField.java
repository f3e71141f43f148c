/*
 * Panel editing an optional floating-point value through a text field and less/more buttons,
 * storing a Double and exposing a Float. Typing, stepping and setNumeric all go through onSet,
 * which accepts null or a value the validator approves, calls beforeChange ahead of the store, and
 * fireChange then afterChange after it. syncValue copies the value back to the text and sets which
 * controls are enabled.
 */
package ixledex.tool.plugin.ui.widget;

import com.ixledex.io.event.ActionEvent;
import com.ixledex.io.event.ChangeListener;
import com.ixledex.io.event.FocusEvent;
import com.ixledex.io.event.FocusListener;
import com.ixledex.io.log.Log;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.util.Array;

import java.util.Objects;

@WidgetXml("/ixledex/tool/plugin/ui/widget/numeric-field.ui.json")
@SuppressWarnings("DesignForExtension")
public class NumericField extends Panel
{

	/* Attributes */

	@BindToName("less")
	private Label less;

	@BindToName("more")
	private Label more;

	/**
	 * Null means no value: the text is blank and all three children are disabled.
	 */
	private Double numeric;

	@BindToName("value")
	private TextField value;

	/**
	 * Cleared by syncValue while it writes the text, so the text field's change listener does not
	 * feed that text back into onSet.
	 */
	private volatile boolean notifyChanges = true;

	private ValueValidator validator = ValueValidator.POSITIVE_AND_NEGATIVE;
	private float increment = 1.0f;

	/* ChangeEventListeners */

	private final Array<ChangeEventListener> changeEventListeners = new Array<>();

	/* Constructor */

	public NumericField()
	{

	}

	/* Access */

	public ValueValidator getValidator() { return this.validator; }

	public void setValidator(ValueValidator validator) { this.validator = validator; }

	public float getIncrement() { return this.increment; }

	public void setIncrement(float increment) { this.increment = increment; }

	@BindAutoInit
	public final void widgetAutoInit()
	{
		this.bindTo(this);

		// value

		this.value.addChangeListener(event -> {
			// Typed input updates the value without rewriting the text (sync false), leaving what
			// the user typed in place.
			if (this.notifyChanges) this.onSet(this.value.getTextAsDoubleOrSet(this.numeric), false);
		});

		this.value.addFocusListener(new FocusListener() {
			@Override
			public void focusLost(FocusEvent event)
			{
				// Losing focus rewrites the text from the stored value, so input that onSet
				// rejected is replaced by the value still held.
				NumericField.this.syncValue();
			}
		});

		// less / more

		this.less.addActionListener(event -> this.onSet(this.numeric - this.getIncrement(event), true));
		// Both buttons step from the current value and sync the text; with shift held the step is
		// a tenth, e.g. 1.0 becomes 0.1. A step the validator rejects changes nothing.
		this.more.addActionListener(event -> this.onSet(this.numeric + this.getIncrement(event), true));

		this.syncValue();
	}

	private float getIncrement(ActionEvent event)
	{
		return event.isShiftDown() ? this.increment / 10.0f : this.increment;
	}

	private void onSet(Double numeric, boolean sync)
	{
		// An equal value, or a non-null one the validator rejects, makes the call a no-op with no
		// notifications; null always passes.
		if (!Objects.equals(this.numeric, numeric) &&
			(numeric == null ||
				this.validator.validate(numeric))) {
			// beforeChange listeners still see the old value; fireChange and afterChange run only
			// after the store and the optional text sync.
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
			// Formatting goes through getNumeric, so the double is narrowed to float first; a
			// stored 3 shows as 3.0.
			this.value.setText(Float.toString(this.getNumeric()));
		} else {
			this.value.setText(null);
		}

		this.value.setEnabled(hasValue);
		this.less.setEnabled(hasValue);
		this.more.setEnabled(hasValue);

		this.notifyChanges = true;
	}

	public Float getNumeric()
	{
		Double numeric = this.numeric;
		return numeric == null ? null : numeric.floatValue();
	}

	public final void setNumeric(Float numeric)
	{
		this.onSet(numeric == null ? null : numeric.doubleValue(), true);
	}

	public final boolean isValueAdjusting()
	{
		return this.value.isValueAdjusting() || this.more.isInAction() || this.less.isInAction();
	}

	public final void setEditable(boolean editable)
	{
		// Only the text field becomes read-only; less and more still step the value.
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
		// Removal is attempted on every child, so none of them keeps a copy of the listener.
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
		// Each listener runs in its own try block, so one that throws is logged and the rest still
		// run.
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
