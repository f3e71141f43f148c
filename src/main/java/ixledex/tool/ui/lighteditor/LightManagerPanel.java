/*
 * Shows the global ambient colour and one tab per light of a Lights collection. init rebuilds the
 * tabs from scratch on each call, creating a LightPanel per light through UiReader. It also
 * registers for language changes so tab titles are renumbered in the current language. Edits in
 * the ambient field are written straight back to the collection.
 */
package ixledex.tool.ui.lighteditor;

import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.i18n.LangListener;
import ixledex.tool.plugin.i18n.TTxt;
import ixledex.tool.plugin.ui.UiReader;
import ixledex.tool.plugin.ui.widget.math.Color3Field;

import com.ixledex.light.Light;
import com.ixledex.light.Lights;
import com.ixledex.math.Color3;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.TabPanel;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.util.Array;

/**
 * Light manager: display ambient light (global) and all actual lights.
 */
@WidgetXml("/ixledex/tool/ui/lighteditor/light-manager.ui.xml")
public class LightManagerPanel extends Panel implements LangListener {

    @BindToName("lightmanager-ambiant")
    private Color3Field ambiant;
    @BindToName("lightmanager-ambiantlabel")
    private Label ambiantlabel;
    @BindToName("lightmanager-lights")
    private TabPanel lightsTab;

    private Lights<Light> lights;
    final private Array<LightPanel> lightPanels = new Array<>();
    
    final public void init(PluginTool tool, Lights<Light> lights) {
        this.lights = lights;
        lightPanels.clear();
        // Removing index 0 until none remain clears all tabs, whatever their count.
        while( lightsTab.getNumTabs() > 0 ) {
            lightsTab.removeTab(0);
        }
        // A null collection leaves the ambient field disabled and creates no tabs.
        boolean hasLights = (lights != null);
        ambiant.setEnabled(hasLights);
        if( hasLights ) {
            ambiant.setColor(lights.getAmbientGlobal(new Color3()));
            int nb = lights.getNumLights();
            for(int i=0; i<nb; i++) {
                LightPanel lightPanel = UiReader.uiRead(tool, LightPanel.class, false);
                // A panel that fails to load is skipped, so the tab count can be smaller than the
                // number of lights, and tab i then need not match light i.
                if( lightPanel != null ) {
                    lightPanel.init(tool, lights.getLight(i));
                    lightsTab.addTab(lightPanel, null);
                    lightPanels.add(lightPanel);
                }
            }
        }
        tool.getLang().addLangListener(this);
        onLangChanged();
    }

    @Override
    public void onLangChanged() {
        for(int i=0; i<lightsTab.getNumTabs(); i++) {
            // Titles are one-based: tab 0 gets light_x with 1.
            lightsTab.setTabTitle(i, TTxt.light_x.get(i+1));
        }
    }
    
    @BindAutoInit
    final public void widgetAutoInit() {
        bindTo(this);
        ambiantlabel.setTextObject(TTxt.ambientGlobal);
        // Gives the field a colour before init supplies the real one.
        ambiant.setColor(new Color3());
        ambiant.addChangeListener(e -> {
            Color3 c = ambiant.getColor();
            // A null colour is ignored rather than written to the lights.
            if( c != null ) {
                lights.setAmbientGlobal(c);
            }
        });
    }
}
