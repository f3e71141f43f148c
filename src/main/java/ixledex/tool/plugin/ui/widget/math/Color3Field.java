/*
 * Edits a mutable Color3 in place through the inherited r, g and b text fields, with the alpha
 * field fixed at "1", hidden and disabled. setColor swaps the edited object and refreshes the
 * fields via onColorSet. Typed edits come back through onValueSet, which writes into the same
 * Color3 and notifies listeners only when a parsed component differs from the stored one.
 */
package ixledex.tool.plugin.ui.widget.math;

import com.ixledex.math.Color3;

/**
 * An Editor for a Color3.
 */
public class Color3Field extends ColorField {
	private Color3 color;

	public Color3Field() {
		// Alpha text stays at "1", so syncPreview paints the swatch with an alpha of 1.
		a.setText("1");
		setAlphaVisible(false);
		setAlphaEnabled(false);
	}

	@Override
	protected final void onColorSet() {
		notifyChanges = false;
		boolean enabled = color != null;
		if (enabled) {
			r.setText(Float.toString(color.r));
			g.setText(Float.toString(color.g));
			b.setText(Float.toString(color.b));
		} else {
			r.setText(null);
			g.setText(null);
			b.setText(null);
		}
		r.setEnabled(enabled);
		g.setEnabled(enabled);
		b.setEnabled(enabled);
		preview.setEnabled(enabled);
		button.setEnabled(enabled);
		notifyChanges = true;
		syncPreview();
	}

	@Override
	protected final void onValueSet() {
		if (color == null)
			return;

		float _r = color.r;
		float _g = color.g;
		float _b = color.b;
		float new_r = r.getTextAsFloatOrSet(_r);
		float new_g = g.getTextAsFloatOrSet(_g);
		float new_b = b.getTextAsFloatOrSet(_b);

		// value not set or changed?
		if (_r == new_r && _g == new_g && _b == new_b)
			return;

		if (notifyChanges) {
			notifyBeforeChange();
		}

		color.set(new_r, new_g, new_b);

		if (notifyChanges) {
			fireChange();
			notifyAfterChange();
		}
	}

	public final void setColor(Color3 color) {
		if (this.color != color) {
			this.color = color;
			onColorSet();
		}
	}

	public final Color3 getColor() {
		return color;
	}

	public void setAlphaEnabled(boolean enable) {
		a.setEnabled(enable);
	}
}
