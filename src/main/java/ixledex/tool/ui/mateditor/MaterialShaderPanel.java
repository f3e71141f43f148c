/*
 * Lets the user pick the shader of the editor's current material from a list headed by a no-shader
 * entry, and shows an optional live preview of the material's surface with that shader. init
 * stores the editor, enables the widgets by whether the editor has an asset manager, then calls
 * onUpdateShader. Choosing a list entry writes the shader straight into the material's surface,
 * and the two labels open the shader generator or the shader editor through the editor.
 */
package ixledex.tool.ui.mateditor;

import ixledex.tool.plugin.i18n.LangString;
import ixledex.tool.plugin.i18n.TTxt;

import com.ixledex.material.IMaterial;
import com.ixledex.material.ISurface;
import com.ixledex.material.MaterialShader;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.ui.widget.CheckBox;
import com.ixledex.ui.widget.ComboBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.util.Array;

/**
 *
 * The shader panel for the material editor.
 *
 */
@WidgetXml("/ixledex/tool/ui/mateditor/mat-shader.ui.xml")
public class MaterialShaderPanel extends Panel implements IDestroyable {

	/**
	 * Always the first list entry and stands for "no shader"; it is not a MaterialShader, so
	 * getSelectedShader returns null for it.
	 */
	private static final LangString NO_SHADER = TTxt.noShader;

	@BindToName("matshader-shaderlist")
	private ComboBox<Object> shaderlist;

	@BindToName("matshader-shaderlabel")
	private Label shaderlabel;

	@BindToName("matshader-preview")
	private CheckBox preview;

	@BindToName("matshader-opengen")
	private Label opengen;

	@BindToName("matshader-open")
	private Label open;

	@BindToName("matshader-openexternal")
	private CheckBox openexternal;

	@BindToName("matshader-previewarea")
	private MaterialPreviewArea previewarea;

	/**
	 * the material editor.
	 */
	private MaterialEditor editor;

	public MaterialShaderPanel() {
		// nothing
	}

	public final void init(final MaterialEditor editor) {
		this.editor = editor;

		// Without an asset manager the list holds only the no-shader entry and there is nothing to
		// preview.
		final boolean assetsOk = editor.assets != null;

		shaderlist.setEnabled(assetsOk);

		preview.setEnabled(assetsOk);
		previewarea.setVisible(assetsOk);

		open.setEnabled(assetsOk);
		opengen.setEnabled(assetsOk);

		onUpdateShader();
	}

	/**
	 * The order matters: the selection needs the rebuilt list, and the preview reads the preview
	 * checkbox state that updateSelectedShader sets.
	 */
	public final void onUpdateShader() {
		updateShaderList();
		updateSelectedShader();
		updatePreview();
	}

	private void updateShaderList() {
		final Array<Object> shaders = new Array<>();
		shaders.add(MaterialShaderPanel.NO_SHADER);

		final AssetManager assets = editor.assets;
		if (assets != null) {
			if (assets.materials != null) {
				for (final MaterialShader shader : assets.materials.assetsShader()) {
					shaders.add(shader);
				}
			}
		}

		shaderlist.setElements(shaders);
	}

	private MaterialShader getSelectedShader() {
		// The list mixes the no-shader string and MaterialShader objects, hence the type check.
		final Object shader = shaderlist.getSelectedElement();
		if (shader instanceof MaterialShader) {
			return (MaterialShader) shader;
		}
		return null;
	}

	private void updateSelectedShader() {
		final IMaterial material = editor.material;
		final boolean hasMaterial = material != null;
		// select the current shader if any
		if (hasMaterial) {
			shaderlist.setSelectedElement(material.getSurface(null).getShader());
		} else {
			shaderlist.setSelectedElement(MaterialShaderPanel.NO_SHADER);
		}
		// This overrides the assets-based enabling done in init.
		preview.setEnabled(hasMaterial);
	}

	private void updatePreview() {
		final IMaterial material = editor.material;
		// All three conditions must hold; otherwise the area is reset with nulls and hidden.
		final boolean showPreview = preview.isEnabled() && preview.isSelected() && material != null;
		if (showPreview) {
			final ISurface standardSurface = material.getSurface(null);
			previewarea.init(editor.getTool(), standardSurface, standardSurface.getShader(), null);
		} else {
			previewarea.init(editor.getTool(), null, null);
		}
		previewarea.setVisible(showPreview);
	}

	@Override
	public void destroy(final IGLApi glapi) {
		previewarea.destroy(glapi);
	}

	@BindAutoInit
	public final void widgetAutoInit() {
		bindTo(this);
		shaderlabel.setTextObject(TTxt.shader);
		opengen.setTextObject(TTxt.openShaderGen);
		open.setTextObject(TTxt.openShaderEditor);
		openexternal.setTextObject(TTxt.openExternal);
		preview.setTextObject(TTxt.preview);

		shaderlist.addChangeListener(event -> {
			// Acts only while the list reports a value adjustment, so the material is left
			// untouched by changes that do not set that flag.
			if (shaderlist.isValueAdjusting()) {
				final MaterialShader shader = getSelectedShader();
				preview.setEnabled(shader != null);
				if (editor.material != null) {
					// The no-shader entry yields null here, which clears the surface's shader.
					editor.material.getSurface(null).setShader(shader);
				}
				updatePreview();
			}
		});

		preview.addChangeListener(event -> {
			updatePreview();
		});

		opengen.addActionListener(event -> editor.showShaderGenerator());
		open.addActionListener(event -> {
			final MaterialShader shader = getSelectedShader();
			if (shader != null) {
				editor.showShaderEditor(shader, editor.material, openexternal.isSelected());
			} else {
				// With the no-shader entry selected, a HUD message is shown instead of opening the
				// editor.
				editor.getTool().getHud().show(TTxt.noShaderSelected);
			}
		});

	}

}
