/*
 * Edits a mutable Color4 in place through all four inherited r, g, b and a text fields. setColor
 * replaces the edited object only when the reference differs, then repaints the fields through
 * onColorSet. Text edits flow back through onValueSet, which compares each parsed component with
 * the stored one and, when any differs, writes them into the same Color4 between the before- and
 * after-change notifications.
 */
package ixledex.tool.plugin.ui.widget.math;

import com.ixledex.math.Color4;

/**
 * An Editor for a Color4.
 */
public class Color4Field extends ColorField {
	private Color4 color;

	@Override
	protected final void onColorSet() {
		notifyChanges = false;
		boolean enabled = color != null;
		if (enabled) {
			r.setText(Float.toString(color.r));
			g.setText(Float.toString(color.g));
			b.setText(Float.toString(color.b));
			a.setText(Float.toString(color.a));
		} else {
			r.setText(null);
			g.setText(null);
			b.setText(null);
			a.setText(null);
		}
		r.setEnabled(enabled);
		g.setEnabled(enabled);
		b.setEnabled(enabled);
		a.setEnabled(enabled);
		preview.setEnabled(enabled);
		button.setEnabled(enabled);
		notifyChanges = true;
		syncPreview();
	}

	@Override
	protected final void onValueSet() {
		if (color == null)
			return;

		// remember old values
		float _r = color.r;
		float _g = color.g;
		float _b = color.b;
		float _a = color.a;

		float new_r = r.getTextAsFloatOrSet(_r);
		float new_g = g.getTextAsFloatOrSet(_g);
		float new_b = b.getTextAsFloatOrSet(_b);
		float new_a = a.getTextAsFloatOrSet(_a);

		// value not set or changed?
		if (_r == new_r && _g == new_g && _b == new_b && _a == new_a)
			return;

		if (notifyChanges) {
			notifyBeforeChange();
		}

		// The object passed to setColor is mutated here, so the caller's reference sees the new
		// components.
		color.set(new_r, new_g, new_b, new_a);

		if (notifyChanges) {
			fireChange();
			notifyAfterChange();
		}
	}

	public final void setColor(Color4 color) {
		if (this.color != color) {
			this.color = color;
			onColorSet();
		}
	}

	public final Color4 getColor() {
		return color;
	}
}
