/*
 * Builds the shared row of four text fields, a preview swatch and a "+" label, plus a hidden popup
 * of four sliders and a lock checkbox, for color editors whose subclasses own the color object.
 * Typed text reaches the subclass's onValueSet through one shared change listener gated by
 * notifyChanges, which subclasses clear while rewriting the fields in onColorSet. Sliders write
 * their values back as text, which then passes through that same listener. After a change,
 * notifyAfterChange calls syncPreview, which repaints the swatch and moves the sliders to the text
 * values.
 */
package ixledex.tool.plugin.ui.widget.math;

import ixledex.tool.plugin.i18n.TTxt;
import ixledex.tool.plugin.ui.widget.ChangeEventListener;

import com.ixledex.font.Anchor;
import com.ixledex.io.event.ActionListener;
import com.ixledex.io.event.ChangeListener;
import com.ixledex.io.log.Log;
import com.ixledex.math.Color4;
import com.ixledex.ui.UI;
import com.ixledex.ui.layout.Constraint;
import com.ixledex.ui.layout.LinearLayout;
import com.ixledex.ui.widget.Button;
import com.ixledex.ui.widget.CheckBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Orientation;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.Slider2;
import com.ixledex.ui.widget.TextField;
import com.ixledex.util.Array;

/**
 * An Editor for a Color3 or Color4.
 */
abstract class ColorField extends Panel {
	/**
	 * Component text fields are package-private so Color3Field and Color4Field read and write them
	 * directly.
	 */
	final TextField r;
	final TextField g;
	final TextField b;
	final TextField a;
	/**
	 * Swatch painted by syncPreview; clicking it, like the "+" label, opens the popup.
	 */
	final Button preview;
	final Label button;
	private final Panel _panel;
	/**
	 * Popup sliders mirroring r, g, b and a; each gets a max value of 255 but is driven through
	 * getPercent and setPercent.
	 */
	private final Slider2 _r;
	private final Slider2 _g;
	private final Slider2 _b;
	private final Slider2 _a;
	private boolean editable;
	private final Array<ChangeEventListener> changeEventListeners = new Array<ChangeEventListener>();
	/**
	 * Gates the text-field listener; subclasses clear it while filling fields programmatically so
	 * the refresh is not read back as a user edit.
	 */
	volatile boolean notifyChanges = true;

	public ColorField() {
		// One listener is shared by all four text fields, so an edit to any of them re-reads every
		// component in onValueSet.
		ChangeListener listener = event -> {
			if (notifyChanges) {
				onValueSet();
			}
		};

		r = new TextField();
		r.addChangeListener(listener);
		Constraint c_r = r.getConstraint();
		c_r.fillWidth = true;
		c_r.fillHeight = true;
		c_r.weightX = 1;
		r.setInsets(0, 0, 0, 0);

		g = new TextField();
		g.addChangeListener(listener);
		Constraint c_g = g.getConstraint();
		c_g.fillWidth = true;
		c_g.fillHeight = true;
		c_g.weightX = 1;
		g.setInsets(0, 0, 0, 0);

		b = new TextField();
		b.addChangeListener(listener);
		Constraint c_b = b.getConstraint();
		c_b.fillWidth = true;
		c_b.fillHeight = true;
		c_b.weightX = 1;
		b.setInsets(0, 0, 0, 0);

		a = new TextField();
		a.addChangeListener(listener);
		Constraint c_a = a.getConstraint();
		c_a.fillWidth = true;
		c_a.fillHeight = true;
		c_a.weightX = 1;
		a.setInsets(0, 0, 0, 0);

		preview = new Button();
		preview.setStyle(null);
		preview.setSize(UI.scale(28), -1);
		Constraint c_p = preview.getConstraint();
		c_p.fillWidth = true;
		c_p.fillHeight = true;
		preview.setInsets(0, 2, 0, 2);

		button = new Label();
		button.setText("+");
		button.setStyle("labelWithButton-default");
		button.setSize(UI.scale(12), -1);
		Constraint c_button = button.getConstraint();
		c_button.fillWidth = true;
		c_button.fillHeight = true;
		button.setInsets(0, 2, 0, 0);

		ActionListener onClick = event -> showPopup();
		preview.addActionListener(onClick);
		button.addActionListener(onClick);

		add(r);
		add(g);
		add(b);
		add(a);
		add(preview);
		add(button);

		setLayout(new LinearLayout(Orientation.horizontal));

		_panel = new Panel();
		_r = new Slider2();
		_g = new Slider2();
		_b = new Slider2();
		_a = new Slider2();
		initPopup();

		// Subclass fields still hold their defaults when this overridden call runs, so the
		// subclass sees a null color and the row starts cleared and disabled.
		onColorSet();
	}

	private void initPopup() {
		CheckBox lock = new CheckBox();
		lock.setAdditionalWidget(new Label());
		lock.setTextObject(TTxt.lock);

		_r.setMaxValue(255);
		Constraint c_r = _r.getConstraint();
		c_r.fillWidth = true;
		c_r.weightX = 1;

		_g.setMaxValue(255);
		Constraint c_g = _g.getConstraint();
		c_g.fillWidth = true;
		c_g.weightX = 1;

		_b.setMaxValue(255);
		Constraint c_b = _b.getConstraint();
		c_b.fillWidth = true;
		c_b.weightX = 1;

		_a.setMaxValue(255);
		Constraint c_a = _a.getConstraint();
		c_a.fillWidth = true;
		c_a.weightX = 1;

		_r.addChangeListener(event -> {
			// Reacts only while the slider reports isValueAdjusting; the text written below then
			// reaches onValueSet through the text-field listener.
			if (!_r.isValueAdjusting())
				return;

			float value = _r.getPercent();
			r.setText(Float.toString(value));

			// With lock selected the other two color sliders and fields take the same value,
			// giving equal red, green and blue; the alpha slider has no lock handling.
			if (lock.isSelected()) {
				_g.setPercent(value);
				_b.setPercent(value);
				g.setText(Float.toString(value));
				b.setText(Float.toString(value));
			}
		});
		_g.addChangeListener(event -> {
			if (!_g.isValueAdjusting())
				return;

			float value = _g.getPercent();
			g.setText(Float.toString(value));

			if (lock.isSelected()) {
				_r.setPercent(value);
				_b.setPercent(value);
				r.setText(Float.toString(value));
				b.setText(Float.toString(value));
			}
		});
		_b.addChangeListener(event -> {
			if (!_b.isValueAdjusting())
				return;

			float value = _b.getPercent();
			b.setText(Float.toString(value));

			if (lock.isSelected()) {
				_r.setPercent(value);
				_g.setPercent(value);
				r.setText(Float.toString(value));
				g.setText(Float.toString(value));
			}
		});
		_a.addChangeListener(event -> {
			if (!_a.isValueAdjusting())
				return;

			float value = _a.getPercent();
			a.setText(Float.toString(value));
		});

		_panel.setStyle("panelWithBorder-default");
		_panel.setInsets(0, 0, 0, 0);
		// The popup hangs below the field, its top-left corner anchored to this widget's
		// bottom-left corner.
		_panel.setLocationAnchor(Anchor.TopLeft);
		_panel.setLocationRefWidget(this);
		_panel.setLocationRefAnchor(Anchor.BotLeft);
		_panel.setLayout(new LinearLayout(Orientation.verticalDown));
		_panel.add(_r);
		_panel.add(_g);
		_panel.add(_b);
		_panel.add(_a);
		_panel.add(lock);
		_panel.setVisible(false);

		setPopup(_panel);
	}

	private void showPopup() {
		int width = getViewportInternal().width;
		// Each slider is seeded from its text field, with 1 passed as the fallback value.
		_r.setPercent(r.getTextAsFloatOrSet(1));
		_g.setPercent(g.getTextAsFloatOrSet(1));
		_b.setPercent(b.getTextAsFloatOrSet(1));
		_a.setPercent(a.getTextAsFloatOrSet(1));
		// The alpha slider shows only when the alpha field is both visible and enabled, which
		// hides it for Color3Field.
		_a.setVisible(a.isVisible() && a.isEnabled());
		// The popup takes this widget's viewport width; 0 is passed for the height.
		_panel.forceSize(width, 0);
		_panel.setVisible(true);
	}

	public void setAlphaVisible(boolean visible) {
		a.setVisible(visible);
	}

	/**
	 * Builds a new Color4 for the swatch on each call and also moves the popup sliders, keeping
	 * both in step with the text fields.
	 */
	final void syncPreview() {
		float _r = r.getTextAsFloatOrSet(1);
		float _g = g.getTextAsFloatOrSet(1);
		float _b = b.getTextAsFloatOrSet(1);
		float _a = a.getTextAsFloatOrSet(1);
		preview.setBackgroundColor(new Color4(_r,_g,_b,_a));

		this._r.setPercent(_r);
		this._g.setPercent(_g);
		this._b.setPercent(_b);
		this._a.setPercent(_a);
	}

	protected abstract void onColorSet();

	protected abstract void onValueSet();

	/**
	 * Refresh all attached UI Widgets with current color value.
	 */
	public final void onExternalSet() {
		onColorSet();
	}

	/**
	 * Covers both the text fields and the popup sliders.
	 */
	public final boolean isValueAdjusting() {
		return r.isValueAdjusting() || g.isValueAdjusting() || b.isValueAdjusting() || a.isValueAdjusting() ||
			_r.isValueAdjusting() || _g.isValueAdjusting() || _b.isValueAdjusting() || _a.isValueAdjusting();
	}

	/**
	 * Applies to text fields and sliders but not to the preview or "+" label, so the popup can
	 * still be opened when not editable.
	 */
	public final void setEditable(boolean editable) {
		this.editable = editable;
		r.setEditable(editable);
		g.setEditable(editable);
		b.setEditable(editable);
		a.setEditable(editable);

		_r.setEditable(editable);
		_g.setEditable(editable);
		_b.setEditable(editable);
		_a.setEditable(editable);
	}

	public final boolean isEditable() {
		return editable;
	}

	public final void setDelayEvents(boolean delay) {
		r.setDelayEvents(delay);
		g.setDelayEvents(delay);
		b.setDelayEvents(delay);
		a.setDelayEvents(delay);
	}

	/**
	 * Reads only r, which setDelayEvents keeps in step with g, b and a.
	 */
	public final boolean isDelayEvents() {
		return r.isDelayEvents();
	}

	@Override
	public final boolean addChangeListener(ChangeListener listener) {
		return super.addChangeListener(listener);
	}

	@Override
	public final boolean removeChangeListener(ChangeListener listener) {
		return super.removeChangeListener(listener);
	}

	/**
	 * These ChangeEventListeners, unlike the ChangeListeners above, are called before and after
	 * each write to the color.
	 */
	public final void addChangeEventListener(ChangeEventListener listener) {
		changeEventListeners.add(listener);
	}

	public final boolean removeChangeEventListener(ChangeEventListener listener) {
		return changeEventListeners.remove(listener);
	}

	final void notifyBeforeChange() {
		for (ChangeEventListener listener : changeEventListeners) {
			// A throwing listener is logged and skipped, so the rest still run and the color write
			// still happens.
			try {
				listener.beforeChange();
			} catch (Throwable t) {
				Log.printStack(t);
			}
		}
	}

	final void notifyAfterChange() {
		for (ChangeEventListener listener : changeEventListeners) {
			try {
				listener.afterChange();
			} catch (Throwable t) {
				Log.printStack(t);
			}
		}
		// The preview refresh sits here, so after an edit it runs only when onValueSet sends
		// notifications; onColorSet calls syncPreview itself.
		syncPreview();
	}
}
