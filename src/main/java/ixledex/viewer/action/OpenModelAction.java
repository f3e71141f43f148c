/*
 * Loads a model into the viewer. It hands the reader settings and a freshly configured asset
 * manager to the tool's generic open-model action, whose result callback makes the loaded model
 * the module's current one. The static helper builds default reader settings from a file path for
 * quick opening.
 */
package ixledex.viewer.action;

import ixledex.tool.plugin.action.IToolAction;
import ixledex.tool.util.TextureCallback;
import ixledex.viewer.Settings;
import ixledex.viewer.ViewerModule;

import com.ixledex.io.Stream;
import com.ixledex.math.MathFunc;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.asset.TextureLibrary;
import com.ixledex.model.reader.LightingMode;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.shader.ShaderGenerator;

import java.io.File;

public class OpenModelAction implements IToolAction<ViewerModule> {

	private final ModelReaderSettings settings;

	public OpenModelAction(ModelReaderSettings settings) {
		this.settings = settings;
	}

	/**
	 * Defaults are animation on and smooth-angle lighting with 45 degrees converted to radians
	 * (about 0.785). Every heightmap dimension is set to 1.
	 */
	public static ModelReaderSettings fileToModelReaderSettings(File file) {
		ModelReaderSettings settings = new ModelReaderSettings();
		settings.stream = new Stream(file.getAbsolutePath());
		settings.animated = true;
		settings.lighting = LightingMode.SmoothAngle;
		settings.lightingSmoothAngle = MathFunc.toRadians(45.0f);
		settings.heightmapGridDepth = 1.0f;
		settings.heightmapGridWidth = 1.0f;
		settings.heightmapHeight = 1.0f;
		return settings;
	}

	@Override
	public void run(ViewerModule module) {
		// The fully qualified name is needed because that class has the same simple name as this
		// one.
		new ixledex.tool.plugin.action.impl.model.OpenModelAction(settings, createAssetManager(module), model->{
			module.setModel(model);
		}).run(module);
	}

	/**
	 * Builds a new asset manager for each open. It has its own texture library, the viewer's
	 * default texture parameters, a texture-stream callback that reports to the tool logger, and
	 * the tool's shader generator.
	 */
	private static AssetManager createAssetManager(ViewerModule module) {
		Settings settings = module.getSettings();
		ShaderGenerator generator = module.getTool().getSettings().getShaderGenerator();
		AssetManager assetManager = AssetManager.create(true);
		assetManager.textures.setTextureLibrary(new TextureLibrary());
		assetManager.textures.setDefaultTextureParam(settings.getTextureParam());
		assetManager.getTextureFinder().setStreamCallback(new TextureCallback(module.getTool().getLogger()));
		assetManager.setShaderGenerator(generator);
		return assetManager;
	}

}
