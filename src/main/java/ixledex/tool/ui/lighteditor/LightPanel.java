/*
 * Edits one Light live. init copies the light's values into bound widgets, and each widget
 * listener writes its value back into the light at once. syncType reads the light type from the
 * light and uses it to label the position field and to enable only the widgets that apply to that
 * type. Listeners whose fields can change the type call syncType after writing, and a language
 * change reruns it so its texts follow the new language.
 */
package ixledex.tool.ui.lighteditor;

import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.i18n.LangListener;
import ixledex.tool.plugin.i18n.TTxt;
import ixledex.tool.plugin.ui.widget.math.Color3Field;
import ixledex.tool.plugin.ui.widget.math.Vec3Field;
import ixledex.tool.plugin.ui.widget.math.Vec4Field;

import com.ixledex.light.Light;
import com.ixledex.light.LightType;
import com.ixledex.math.Vec3;
import com.ixledex.ui.widget.ComboBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.Slider2;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;

/**
 * Light: display light properties and allows to modify them on live.
 */
@WidgetXml("/ixledex/tool/ui/lighteditor/light-panel.ui.xml")
public class LightPanel extends Panel implements LangListener {

    @BindToName("lightpanel-ambiant")
    private Color3Field ambiant;
    @BindToName("lightpanel-ambiantlabel")
    private Label ambiantlabel;
    @BindToName("lightpanel-attenuation")
    private Vec3Field attenuation;
    @BindToName("lightpanel-attenuationlabel")
    private Label attenuationlabel;
    @BindToName("lightpanel-cutoff")
    private Slider2 cutoff;
    @BindToName("lightpanel-cutofflabel")
    private Label cutofflabel;
    @BindToName("lightpanel-diffuse")
    private Color3Field diffuse;
    @BindToName("lightpanel-diffuselabel")
    private Label diffuselabel;
    @BindToName("lightpanel-enable")
    private ComboBox<Boolean> enable;
    @BindToName("lightpanel-enablelabel")
    private Label enablelabel;
    @BindToName("lightpanel-exponent")
    private Slider2 exponent;
    @BindToName("lightpanel-exponentlabel")
    private Label exponentlabel;
    @BindToName("lightpanel-position")
    private Vec4Field position;
    @BindToName("lightpanel-positionlabel")
    private Label positionlabel;
    @BindToName("lightpanel-specular")
    private Color3Field specular;
    @BindToName("lightpanel-specularlabel")
    private Label specularlabel;
    @BindToName("lightpanel-spotdir")
    private Vec3Field spotdir;
    @BindToName("lightpanel-spotdirlabel")
    private Label spotdirlabel;
    @BindToName("lightpanel-type")
    private TextField type;
    @BindToName("lightpanel-typelabel")
    private Label typelabel;

    /**
     * Null when the panel was given no light; syncType then shows the unknown type.
     */
    private Light light;

    public void init(PluginTool tool, Light light) {
        this.light = light;
        // A null light disables the whole panel. A temporary default Light is then used only
        // locally to fill the widgets, while the field stays null.
        setEnabled(light != null);
        if( light == null ) {
            light = new Light();
        }
        enable.setSelectedElement(light.isEnabled());
        // The fields receive clone() results rather than the light's own colour and vector
        // objects.
        ambiant.setColor(light.getAmbient().clone());
        diffuse.setColor(light.getDiffuse().clone());
        specular.setColor(light.getSpecular().clone());
        position.setVector(light.getPositionOrDirection().clone());
        cutoff.setValue(light.getSpotCutoff());
        spotdir.setVector(light.getSpotDirection().clone());
        exponent.setValue(light.getSpotExponent());
        // Packs the three attenuation factors as x constant, y linear and z quadratic; the
        // attenuation listener unpacks them in the same order.
        attenuation.setVector(new Vec3(
                light.getConstantAttenuation(),
                light.getLinearAttenuation(),
                light.getQuadraticAttenuation()));
        
        syncType();
        
        // Registered on each init call so that onLangChanged retranslates the type texts.
        tool.getLang().addLangListener(this);
    }

    private void syncType() {
        String strType = TTxt.unknown.get();
        if( light == null ) {
            type.setText(strType);
            return;
        }
        LightType ltype = light.getLightType();
        // There is no default branch, so a type not listed here keeps the unknown text.
        switch( ltype ) {
        case Positional: strType = TTxt.positional.get(); break;
        case Directional: strType = TTxt.directional.get(); break;
        case Spot: strType = TTxt.spot.get(); break;
        }
        type.setText(strType);
        // Overrides the text object set in widgetAutoInit: positional lights show the position
        // label, and others show the direction label.
        strType = ltype.isPositional() ? TTxt.position.get() : TTxt.direction.get();
        positionlabel.setText(strType);
        // Attenuation and cutoff are enabled for positional lights, and spot direction and
        // exponent only for spot lights. A type that is positional but not spot enables the first
        // two and disables the last two.
        boolean b = ltype.isPositional();
        attenuation.setEnabled(b);
        cutoff.setEnabled(b);
        b = ltype.isSpot();
        spotdir.setEnabled(b);
        exponent.setEnabled(b);
    }

    @Override
    public void onLangChanged() {
        syncType();
    }
    
    @BindAutoInit
    final public void widgetAutoInit() {
        bindTo(this);
        
        // The combo box lists the enabled state as FALSE then TRUE, and init selects the one
        // matching the light.
        enable.setElements(new Boolean[]{Boolean.FALSE, Boolean.TRUE});
        
        typelabel.setTextObject(TTxt.type);
        enablelabel.setTextObject(TTxt.enabled);
        ambiantlabel.setTextObject(TTxt.ambient);
        diffuselabel.setTextObject(TTxt.diffuse);
        specularlabel.setTextObject(TTxt.specular);
        positionlabel.setTextObject(TTxt.position);
        cutofflabel.setTextObject(TTxt.spotCutOff);
        spotdirlabel.setTextObject(TTxt.spotDirection);
        exponentlabel.setTextObject(TTxt.spotExponent);
        attenuationlabel.setTextObject(TTxt.attenuation);

        // Each listener writes into the light field directly, so these edits need init to have
        // received a non-null light.
        enable.addChangeListener(e -> {
            light.setEnabled(enable.getSelectedElement());
        });

        ambiant.addChangeListener(e -> {
            light.setAmbient(ambiant.getColor());
        });

        diffuse.addChangeListener(e -> {
            light.setDiffuse(diffuse.getColor());
        });

        specular.addChangeListener(e -> {
            light.setSpecular(specular.getColor());
        });

        // Changing position, cutoff, spot direction or attenuation can change the light type, so
        // syncType runs after each of these writes.
        position.addChangeListener(e -> {
            light.setPositionOrDirection(position.getVector());
            syncType();
        });

        cutoff.addChangeListener(e -> {
            light.setSpotCutoff(cutoff.getValue());
            syncType();
        });

        spotdir.addChangeListener(e -> {
            light.setSpotDirection(spotdir.getVector());
            syncType();
        });

        exponent.addChangeListener(e -> {
            light.setSpotExponent(exponent.getValue());
        });

        attenuation.addChangeListener(e -> {
            Vec3 av = attenuation.getVector();
            light.setConstantAttenuation(av.x);
            light.setLinearAttenuation(av.y);
            light.setQuadraticAttenuation(av.z);
            syncType();
        });
    }

}
