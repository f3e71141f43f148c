/*
 * Connects the shader editor's widgets to actions and keeps them in step with the Context's
 * current material. bindToUi wires the compile label and menu items. onMaterialChanged reads the
 * surface, shader and lights from the Context, pushes them into the preview, map list, light
 * editor, code editors and uniform panel, and then retitles the window. onShaderStateChanged
 * refreshes only the uniform list. Compile, import and export pick the vertex or fragment editor
 * by the selected code tab.
 */
package ixledex.shader.controller;

import ixledex.shader.Context;
import ixledex.shader.ShaderModule;
import ixledex.shader.action.CompileAction;
import ixledex.shader.action.ExportFragmentCode;
import ixledex.shader.action.ExportVertexCode;
import ixledex.shader.action.ImportFragmentCode;
import ixledex.shader.action.ImportVertexCode;
import ixledex.shader.ui.ShaderMenu;
import ixledex.shader.ui.ShaderUi;
import ixledex.tool.api.IAnswer;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.ui.importer.ModelImport;

import com.ixledex.light.Light;
import com.ixledex.light.Lights;
import com.ixledex.material.IMaterial;
import com.ixledex.material.ISurface;
import com.ixledex.material.MaterialShader;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.opengl.IGLApi;
import com.ixledex.shader.Shader;

public class UiController {

	private final PluginTool tool;
	private final ShaderModule shaderModule;
	private final ShaderUi shaderUi;
	private final Context context;

	public UiController(PluginTool pluginTool, ShaderModule shaderModule, ShaderUi shaderUi, Context context) {
		this.tool = pluginTool;
		this.shaderModule = shaderModule;
		this.shaderUi = shaderUi;
		this.context = context;
	}

	public void bindToUi() {
		// The compile label and the menu's compile entry both run compile(), which reads the
		// current text of both editors.
		shaderUi.getCompile().addActionListener(event -> compile());

		ShaderMenu menu = shaderUi.getMenu();
		menu.getCompil().addActionListener(event -> compile());
		menu.getMenu_export().addActionListener(event -> exportCurrentEditor());
		menu.getMenu_import().addActionListener(event -> importCurrentEditor());
	}

	public void onMaterialChanged() {
		final IMaterial material = context.getMaterial();
		final AssetManager assets = context.getAssets();

		// Each lookup is guarded by the previous one, so a null material yields a null surface,
		// shader and material shader without throwing.
		final ISurface surface = material == null ? null : material.getSurface(null);
		final Shader shader = surface == null ? null : surface.getSurfaceShader(null, -1, -1);
		final MaterialShader materialShader = surface == null ? null : surface.getShader();
		final boolean hasMaterial = material != null;
		final Lights<Light> lights = context.getLights();

		shaderUi.getShaderPreview().init(tool, material, lights);
		shaderUi.getMapListPanel().init(tool, hasMaterial ? surface.getMapList() : null, assets);
		shaderUi.getLightEditor().init(tool, lights);
		{
			// With no material the editors receive null text, and the lines below disable them and
			// the compile label, so nothing can be edited or compiled until a material is set.
			shaderUi.getVertexShader().setText(hasMaterial ? materialShader.getVertex() : null);
			shaderUi.getFragmentShader().setText(hasMaterial ? materialShader.getFragment() : null);
		}
		shaderUi.getUniformPanel().syncUniforms(shader == null ? null : shader.getState());

		shaderUi.getVertexShader().setEnabled(hasMaterial);
		shaderUi.getFragmentShader().setEnabled(hasMaterial);
		shaderUi.getCompile().setEnabled(hasMaterial);

		onShaderStateChanged();
		
		syncTitle(material);
	}

	/**
	 * Re-reads the shader from the Context's current material instead of taking it as an argument,
	 * so callers pass nothing and the uniform list always reflects the Context.
	 */
	public void onShaderStateChanged() {
		final IMaterial material = context.getMaterial();
		final ISurface surface = material == null ? null : material.getSurface(null);
		final Shader shader = surface == null ? null : surface.getSurfaceShader(null, -1, -1);

		shaderUi.getUniformPanel().syncUniforms(shader == null ? null : shader.getState());
	}

	/**
	 * With no material a fixed default title is used; otherwise the material name goes first, so a
	 * material named "Stone" gives "Stone - Bonzai Engine Shader Editor".
	 */
	private void syncTitle(IMaterial mat) {
		String title;
		if (mat == null)
			title = "Bonzai Engine Shader Editor - engine-site.example - Alex Martin";
		else
			title = String.format("%s - Bonzai Engine Shader Editor", mat.getName());
		shaderModule.getTool().getApplication().setTitle(title);
	}

	/**
	 * The opengl argument is not used here. The import widget stays visible only while isActive
	 * reports true, which hides it again after SelectModelAction forced it visible.
	 */
	public void update(IGLApi opengl) {
		ModelImport modelImport = shaderUi.getModelImport();
		boolean active = modelImport.isActive();
		modelImport.getContents().setVisible(active);
	}

	private void compile() {
		new CompileAction(shaderUi.getVertexCode(), shaderUi.getFragmentCode()).run(shaderModule);
	}

	/**
	 * The selected code tab decides which editor receives the imported text, with tab 0 meaning
	 * vertex. Only onValid is overridden in these answers.
	 */
	private void importCurrentEditor() {
		if (shaderUi.isVertexEditorCurrent())
			new ImportVertexCode(new IAnswer<String>() {
				@Override
				public void onValid(String code) {
					shaderUi.getVertexShader().setText(code);
				}
			}).run(shaderModule);
		else
			new ImportFragmentCode(new IAnswer<String>() {
				@Override
				public void onValid(String code) {
					shaderUi.getFragmentShader().setText(code);
				}
			}).run(shaderModule);
	}

	/**
	 * Exports the text of whichever editor's tab is selected, by the same tab test as import.
	 */
	private void exportCurrentEditor() {
		if (shaderUi.isVertexEditorCurrent())
			new ExportVertexCode(shaderUi.getVertexCode()).run(shaderModule);
		else
			new ExportFragmentCode(shaderUi.getFragmentCode()).run(shaderModule);
	}
}
