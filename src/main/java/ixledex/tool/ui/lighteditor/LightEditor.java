/*
 * Panel for light settings that hands the light list to the embedded manager panel and ties a
 * checkbox pair and a size slider to a callback that owns the actual settings. widgetAutoInit
 * wires the listeners once the XML widgets are bound. init then fills the manager and, when a
 * callback is set, loads the widgets from it. The callback should be set before init, because init
 * skips loading the widgets without it.
 */
package ixledex.tool.ui.lighteditor;

import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.i18n.TTxt;

import com.ixledex.io.event.ChangeEvent;
import com.ixledex.light.Light;
import com.ixledex.light.Lights;
import com.ixledex.math.MathFunc;
import com.ixledex.ui.widget.CheckBox;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.Slider2;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;

/**
 * Light editor.
 */
@WidgetXml("/ixledex/tool/ui/lighteditor/light-editor.ui.xml")
public class LightEditor extends Panel {

    /**
     * May be null. Every listener checks it, so widget edits then change only the widgets
     * themselves.
     */
    private LightEditorCallback callback;
    @BindToName("lighteditor-lightmanager")
    private LightManagerPanel lightmanager;
    @BindToName("lighteditor-relative")
    private CheckBox relative;
    @BindToName("lighteditor-show")
    private CheckBox show;
    @BindToName("lighteditor-showslide")
    private Slider2 showslide;
    
    public interface LightEditorCallback {

        boolean isLightRelToModel();
        void setLightRelToModel(boolean lightRelToModel);
        
        boolean isRenderLights();
        void setRenderLights(boolean value);

        float getRenderLightSize();
        void setRenderLightSize(float value);
    }

    final public void init(PluginTool tool, Lights<Light> lights) {
        lightmanager.init(tool, lights);
        if( callback != null ) {
            relative.setSelected(callback.isLightRelToModel());
            show.setSelected(callback.isRenderLights());
            showslide.setValue(callback.getRenderLightSize());
            // The size slider is shown only while light rendering is on, and the show listener
            // keeps this in step afterwards.
            showslide.setVisible(show.isSelected());
        }
    }

    final public LightEditorCallback getCallback() {
        return callback;
    }

    final public void setCallback(LightEditorCallback callback) {
        this.callback = callback;
    }

    /**
     * Hides or shows the checkbox and the slider together, regardless of the checkbox state.
     */
    final public void setShowLightsVisible(boolean visible) {
        show.setVisible(visible);
        showslide.setVisible(visible);
    }

    @BindAutoInit
    final public void widgetAutoInit() {
        bindTo(this);
        relative.setTextObject(TTxt.lightRelToModel);
        show.setTextObject(TTxt.showLights);

        relative.addChangeListener((ChangeEvent event) -> {
            if( callback != null ) {
                callback.setLightRelToModel(relative.isSelected());
            }
        });

        show.addChangeListener((ChangeEvent event) -> {
            if( callback != null ) {
                callback.setRenderLights(show.isSelected());
            }
            showslide.setVisible(show.isSelected());
        });

        showslide.addChangeListener((ChangeEvent event) -> {
            if( callback != null ) {
                // Clamped to at least 1.0: a slider value of 0.4 is sent as 1.0, while 3.0 passes
                // through unchanged.
                callback.setRenderLightSize(MathFunc.max(showslide.getValue(), 1.0f));
            }
        });
    }
}
