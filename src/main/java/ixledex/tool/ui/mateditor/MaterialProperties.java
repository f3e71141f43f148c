package ixledex.tool.ui.mateditor;

import ixledex.tool.plugin.i18n.TTxt;
import ixledex.tool.plugin.ui.widget.ChangeEventListener;
import ixledex.tool.plugin.ui.widget.math.Color3Field;

import com.ixledex.material.IMaterial;
import com.ixledex.material.ISurface;
import com.ixledex.material.MaterialStandard;
import com.ixledex.material.Surface;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.model.util.Utils;
import com.ixledex.texture.TextureID;
import com.ixledex.ui.widget.CheckBox;
import com.ixledex.ui.widget.ComboBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.Slider2;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.util.Array;

/**
 * 
 * The material properties.
 *
 */
@WidgetXml("/ixledex/tool/ui/mateditor/mat-properties.ui.xml")
public class MaterialProperties extends Panel {

	@BindToName("matproperties-name")
	private TextField name;

	@BindToName("matproperties-namelabel")
	private Label namelabel;

	@BindToName("matproperties-colorlabel")
	private Label colorlabel;

	@BindToName("matproperties-ambient")
	private Color3Field ambient;

	@BindToName("matproperties-diffuse")
	private Color3Field diffuse;

	@BindToName("matproperties-specular")
	private Color3Field specular;

	@BindToName("matproperties-emissive")
	private Color3Field emissive;

	@BindToName("matproperties-shininess")
	private Slider2 shininess;

	@BindToName("matproperties-transparency")
	private Slider2 transparency;

	@BindToName("matproperties-blendinglabel")
	private Label blendinglabel;

	@BindToName("matproperties-alpha")
	private CheckBox alpha;

	@BindToName("matproperties-alphatest")
	private CheckBox alphatest;

	@BindToName("matproperties-lighting")
	private CheckBox lighting;

	@BindToName("matproperties-twosided")
	private CheckBox twosided;

	@BindToName("matproperties-shader")
	private Panel shaderpanel;

	@BindToName("matproperties-standard")
	private Panel standardpanel;

	@BindToName("matproperties-alphamodelabel")
	private Label alphamodelabel;

	@BindToName("matproperties-alphamode")
	private ComboBox<TextureID.AlphaMode> alphamode;


	/**
	 * bind standard surface of material to UI, and listen for user input.
	 */
	private SurfaceStandard surface;

	/**
	 * the advanced surface of the material, if any.
	 */
	private Surface surfaceAdvanced;

	/**
	 * the material to bind to ui and listen for user input.
	 */
	private IMaterial material;

	/**
	 * the material editor, or null.
	 */
	private MaterialEditor editor;

	// this label is linked to the ambient color of material
	@BindToName("matproperties-ambientlabel")
	private Label ambientlabel;

	// this label is linked to the diffuse color of material
	@BindToName("matproperties-diffuselabel")
	private Label diffuselabel;

	// this label is linked to the specular color of material
	@BindToName("matproperties-specularlabel")
	private Label specularlabel;

	// this label is linked to the emissive color of material
	@BindToName("matproperties-emissivelabel")
	private Label emissivelabel;

	// this label is linked to the shininess property of the material
	@BindToName("matproperties-shininesslabel")
	private Label shininesslabel;

	// this label is linked to the transparency property of the material
	@BindToName("matproperties-transparencylabel")
	private Label transparencylabel;

	/**
	 * Stored by init and used by the boolean listeners to ask for a shader refresh after a change;
	 * it may be null when init was given no callback.
	 */
	private MaterialEditor.MaterialEditorCallback callback;

	/**
	 * Listeners told before and after each change made through this panel; the color fields keep
	 * their own copies of the same listeners.
	 */
	private final Array<ChangeEventListener> changeEventListeners = new Array<>();

	public MaterialProperties() {
		// nothing
	}

	/**
	 * Initialize this panel from a material, without an editor.
	 *
	 * @param material the material.
	 * @param callback the editor callback.
	 */
	public final void init(final IMaterial material, final MaterialEditor.MaterialEditorCallback callback) {
		// No editor is given here, so the name field stays read-only: renaming needs an editor
		// with a model.
		init(null, material, callback);
	}

	/**
	 * Initialize with a different editor.
	 *
	 * @param newEditor the new editor to use or null.
	 * @param callback  the editor callback.
	 */
	final void init(final MaterialEditor newEditor, final MaterialEditor.MaterialEditorCallback callback) {
		// With a null editor the panel is cleared as if it had no material.
		init(newEditor, newEditor != null ? newEditor.material : null, callback);
	}

	/**
	 * Do initialize.
	 *
	 * @param newEditor the new editor to use or null.
	 * @param newMaterial the new material you want to change.
	 * @param callback the editor callback.
	 */
	private void init(final MaterialEditor newEditor, final IMaterial newMaterial, final MaterialEditor.MaterialEditorCallback callback) {
		// Fields are reset before the widgets are refreshed, so the change listeners never see a
		// surface left over from the previous material.
		this.editor = newEditor;
		this.material = newMaterial;
		this.callback = callback;

		this.surface = null;
		this.surfaceAdvanced = null;

		if (newMaterial != null) {
			// A surface can be a SurfaceStandard, a Surface, both or neither; each check below is
			// independent, so either panel may show on its own.
			final ISurface surface = newMaterial.getSurface(null);
			if (surface instanceof SurfaceStandard) {
				this.surface = (SurfaceStandard) surface;
			}
			if (surface instanceof Surface) {
				this.surfaceAdvanced = (Surface) surface;
			}
		}

		final boolean materialOk = material != null;
		this.name.setEnabled(materialOk);
		this.name.setText(materialOk ? newMaterial.getName() : null);
		// Renaming is only allowed when the editor has a model to rename in and the surface is
		// standard, because the name listener casts the material to MaterialStandard.
		this.name.setEditable(newEditor != null && newEditor.model != null && this.surface != null);

		final boolean surfaceOk = this.surface != null;
		this.standardpanel.setVisible(surfaceOk);
		this.ambient.setEnabled(surfaceOk);
		this.diffuse.setEnabled(surfaceOk);
		this.specular.setEnabled(surfaceOk);
		this.emissive.setEnabled(surfaceOk);
		this.shininess.setEnabled(surfaceOk);
		this.transparency.setEnabled(surfaceOk);
		this.alpha.setEnabled(surfaceOk);
		this.alphatest.setEnabled(surfaceOk);
		this.lighting.setEnabled(surfaceOk);
		this.twosided.setEnabled(surfaceOk);

		if (surfaceOk) {
			this.ambient.setColor(this.surface.ambient);
			this.diffuse.setColor(this.surface.diffuse);
			this.specular.setColor(this.surface.specular);
			this.emissive.setColor(this.surface.emission);
			this.shininess.setValue(this.surface.getShininess());
			this.transparency.setPercent(this.surface.getTransparency());
			this.alpha.setSelected(this.surface.isUseDiffuseAlpha());
			this.alphatest.setSelected(this.surface.isForceAlphaTest());
			this.lighting.setSelected(this.surface.isReceiveLight());
			this.twosided.setSelected(this.surface.isTwoSided());
		} else {
			this.ambient.setColor(null);
			this.diffuse.setColor(null);
			this.specular.setColor(null);
			this.emissive.setColor(null);
			this.shininess.setValue(0f);
			this.transparency.setPercent(0f);
			this.alpha.setSelected(false);
			this.alphatest.setSelected(false);
			this.lighting.setSelected(false);
			this.twosided.setSelected(false);
		}

		final boolean surfaceAdvancedOk = this.surfaceAdvanced != null;
		shaderpanel.setVisible(surfaceAdvancedOk);
		alphamode.setEnabled(surfaceAdvancedOk);
		if (surfaceAdvancedOk) {
			alphamode.setSelectedElement(surfaceAdvanced.getAlphaMode());
		} else {
			// With no advanced surface, the combo shows No instead of keeping the previous
			// selection.
			alphamode.setSelectedElement(TextureID.AlphaMode.No);
		}

	}

	public void setShowName(final boolean visible) {
		namelabel.setVisible(visible);
		name.setVisible(visible);
	}

	/**
	 * Runs once the XML widgets are bound; the listeners registered here read the current surface
	 * fields when they fire, so they follow later init calls.
	 */
	@BindAutoInit
	public final void widgetAutoInit() {
		bindTo(this);

		// texts
		namelabel.setTextObject(TTxt.name);
		colorlabel.setTextObject(TTxt.colors);
		transparencylabel.setTextObject(TTxt.transparency);
		shininesslabel.setTextObject(TTxt.shininess);
		emissivelabel.setTextObject(TTxt.emissive);
		specularlabel.setTextObject(TTxt.specular);
		blendinglabel.setTextObject(TTxt.blending);
		diffuselabel.setTextObject(TTxt.diffuse);
		ambientlabel.setTextObject(TTxt.ambient);

		alpha.setTextObject(TTxt.useTextureA);
		alphatest.setTextObject(TTxt.forceATest);
		lighting.setTextObject(TTxt.dynamicLight);
		twosided.setTextObject(TTxt.twoSided);

		alphamodelabel.setTextObject(TTxt.blending);

		alphamode.setElements(TextureID.AlphaMode.values());

		// rename the material only when the name changed
		name.addChangeListener(event -> {
			// Only user edits rename the material; text set by init does not.
			if (name.isValueAdjusting()) {
				final MaterialStandard material = (MaterialStandard) MaterialProperties.this.material;
				final String newName = name.getText();
				// Renaming to the same name is skipped, so listeners get no empty before/after
				// pair.
				if (!newName.equals(MaterialProperties.this.material.getName())) {
					fireBeforeChange();
					Utils.renameMaterial(MaterialProperties.this.editor.model, material, newName);
					fireAfterChange();
					// The tree is refreshed after fireAfterChange so it shows the new name.
					editor.updateMaterialTree();
				}
			}
		});

		// apply the new value only when it changed
		shininess.addChangeListener(event -> {
			// The surface field is read when the event fires, not when the listener is added; the
			// widget is disabled whenever it is null.
			final SurfaceStandard material = surface;
			final float newShininess = shininess.getValue();
			// The exact float comparison skips values that init itself pushed into the slider.
			if (material != null && newShininess != material.getShininess()) {
				fireBeforeChange();
				material.setShininess(newShininess);
				fireAfterChange();
			}
		});

		// apply the new value only when it changed
		transparency.addChangeListener(event -> {
			final SurfaceStandard material = surface;
			final float newTransparency = transparency.getPercent();
			if (material != null && newTransparency != material.getTransparency()) {
				fireBeforeChange();
				material.setTransparency(newTransparency);
				fireAfterChange();
			}
		});

		// apply the new value only when it changed
		alpha.addChangeListener(event -> {
			final SurfaceStandard material = surface;
			final boolean newValue = alpha.isSelected();
			if (material != null && newValue != material.isUseDiffuseAlpha()) {
				fireBeforeChange();
				material.setUseDiffuseAlpha(newValue);
				fireAfterChange();
				// Diffuse alpha, alpha test and lighting change the shader, so it is rebuilt after
				// each of these edits; two-sided and transparency do not trigger this.
				if (callback != null) {
					callback.refreshShader();
				}
			}
		});

		// apply the new value only when it changed
		alphatest.addChangeListener(event -> {
			final SurfaceStandard material = surface;
			final boolean newValue = alphatest.isSelected();
			if (material != null && newValue != material.isForceAlphaTest()) {
				fireBeforeChange();
				material.setForceAlphaTest(newValue);
				fireAfterChange();
				if (callback != null) {
					callback.refreshShader();
				}
			}
		});

		// apply the new value only when it changed
		lighting.addChangeListener(event -> {
			final SurfaceStandard material = surface;
			final boolean newValue = lighting.isSelected();
			if (material != null && newValue != material.isReceiveLight()) {
				fireBeforeChange();
				material.setReceiveLight(newValue);
				fireAfterChange();
				if (callback != null) {
					callback.refreshShader();
				}
			}
		});

		// apply the new value only when it changed
		twosided.addChangeListener(event -> {
			final SurfaceStandard material = surface;
			final boolean newValue = twosided.isSelected();
			if (material != null && newValue != material.isTwoSided()) {
				fireBeforeChange();
				material.setTwoSided(newValue);
				fireAfterChange();
			}
		});

		// apply the new value only when it changed
		alphamode.addChangeListener(event -> {
			final Surface material = surfaceAdvanced;
			final TextureID.AlphaMode newValue = alphamode.getSelectedElement();
			// Enum values are compared by identity, which is exact for enum constants.
			if (material != null && newValue != material.getAlphaMode()) {
				fireBeforeChange();
				material.setAlphaMode(newValue);
				fireAfterChange();
			}
		});
	}

	/**
	 * add change event listener, called before and after each change made through this panel (e.g. for undo/redo).
	 * The listener is also added to the color fields.
	 */
	public final boolean addChangeEventListener(final ChangeEventListener changeEventListener) {
		// Color edits are reported by the color fields themselves, so the listener is registered
		// on them as well as here.
		this.ambient.addChangeEventListener(changeEventListener);
		this.diffuse.addChangeEventListener(changeEventListener);
		this.specular.addChangeEventListener(changeEventListener);
		this.emissive.addChangeEventListener(changeEventListener);
		return changeEventListeners.add(changeEventListener);
	}

	/**
	 * remove change event listener.
	 */
	public final boolean removeChangeEventListener(final ChangeEventListener changeEventListener) {
		this.ambient.removeChangeEventListener(changeEventListener);
		this.diffuse.removeChangeEventListener(changeEventListener);
		this.specular.removeChangeEventListener(changeEventListener);
		this.emissive.removeChangeEventListener(changeEventListener);
		return changeEventListeners.remove(changeEventListener);
	}

	private void fireBeforeChange() {
		for (final ChangeEventListener l : changeEventListeners) {
			l.beforeChange();
		}
	}

	private void fireAfterChange() {
		for (final ChangeEventListener l : changeEventListeners) {
			l.afterChange();
		}
	}

}
