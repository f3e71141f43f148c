/*
 * Pairs a key-frame list of Transform values with a field that shows the selected key's value.
 * init clears the field and sets up the key list with the tool and the callback that supplies new
 * keys. Selecting a key copies its value into the field, or clears the field when no key is
 * selected. Edits in the field are passed on as change events of this panel.
 */
package ixledex.tool.ui.mesheditor;

import ixledex.tool.plugin.PluginTool;
import ixledex.tool.ui.widget.KeyFramePanel;
import ixledex.tool.ui.widget.TransformField;

import com.ixledex.animation.KeyData;
import com.ixledex.io.event.ChangeEvent;
import com.ixledex.io.event.ChangeListener;
import com.ixledex.math.Transform;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.Slider;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;

/**
 * A panel to edit {@link Transform} keys in a simple way.
 */
@WidgetXml("/ixledex/tool/ui/mesheditor/transform-keys.ui.xml")
public class TransformKeysPanel extends Panel {

	@BindToName("transformkeys-keys")
	private KeyFramePanel<Transform> keys;

	@BindToName("transformkeys-value")
	private TransformField value;

	public TransformKeysPanel() {
	}

	/**
	 * @param callback
	 *            A callback to provide a value for a new key.
	 */
	public void init(final PluginTool tool, final KeyFramePanel.KeyFrameCallback<Transform> callback) {

		// Clearing first keeps a value from an earlier use from staying visible before a key is
		// chosen.
		setValue(null);

		keys.init(tool, Transform.class, callback);
	}

	// value

	private void setValue(final Transform transform) {
		value.setTransform(transform);
	}

	// binds and inits

	@BindAutoInit
	public final void widgetAutoInit() {
		this.bindTo(this);

		final Slider slider = keys.getSlider();

		keys.addChangeListener((final ChangeEvent e) -> {
			final KeyData<Transform> keyData = keys.getKeyData();
			final Transform eq = keyData != null ? keyData.value : null;

			setValue(eq);
		});

		slider.addChangeListener((final ChangeEvent e) -> {
		});

		value.addChangeListener((final ChangeEvent e) -> this.fireChange());
	}

	@Override
	public final boolean addChangeListener(final ChangeListener l) {
		return super.addChangeListener(l);
	}

	@Override
	public final boolean removeChangeListener(final ChangeListener l) {
		return super.removeChangeListener(l);
	}
}
