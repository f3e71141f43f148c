/*
 * Pairs a keyframe editor for Percent values with a field showing the selected key's value.
 * Changes from either child are re-announced as this panel's own change events. init must run
 * after widget binding, because it uses both bound children.
 */
package ixledex.tool.ui.animeditor;

import ixledex.tool.plugin.PluginTool;
import ixledex.tool.ui.widget.KeyFramePanel;
import ixledex.tool.ui.widget.PercentField;

import com.ixledex.animation.KeyData;
import com.ixledex.io.event.ChangeEvent;
import com.ixledex.io.event.ChangeListener;
import com.ixledex.math.Percent;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.Slider;
import com.ixledex.ui.widget.Widget;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;

@WidgetXml("/ixledex/tool/ui/animeditor/percent-keys.ui.xml")
public class PercentKeysPanel extends Panel {

    @BindToName("percentkeys-keys")
    private KeyFramePanel<Percent> keys;
    @BindToName("percentkeys-value")
    private PercentField value;

    /**
     * Clears the shown value before the keyframe panel is set up with the Percent type and the
     * caller's callback.
     */
    public void init(PluginTool tool, KeyFramePanel.KeyFrameCallback<Percent> callback) {
        setValue(null);
        keys.init(tool, Percent.class, callback);
    }

    /**
     * Anchors both the keyframe popup and the percent field's popup to the same widget.
     */
    public final void setPopupLocationRef(Widget widget) {
        keys.setPopupLocationRef(widget);
        value.getPopup().setLocationRefWidget(widget);
    }

    private void setValue(Percent percent) {
        value.setPercent(percent);
    }

    @BindAutoInit
    public final void widgetAutoInit() {
        bindTo(this);

        Slider slider = keys.getSlider();
        // When the key selection changes, the field shows that key's value, or is cleared when no
        // key is selected, before listeners are notified.
        keys.addChangeListener((ChangeEvent e) -> {
            KeyData keyData = keys.getKeyData();
            setValue(keyData != null ? (Percent) keyData.value : null);
            fireChange();
        });
        slider.addChangeListener((ChangeEvent e) -> {

        });
        value.addChangeListener((ChangeEvent e) -> {
            fireChange();
        });
    }

    @Override
    public final boolean addChangeListener(ChangeListener listener) {
        return super.addChangeListener(listener);
    }

    @Override
    public final boolean removeChangeListener(ChangeListener listener) {
        return super.removeChangeListener(listener);
    }
}
