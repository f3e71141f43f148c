/*
 * Owns the shader editor's widget tree and exposes its parts to UiController and the actions.
 * After construction, postConstruct creates the model-import widget. Each LoadUiEvent rebuilds the
 * whole tree from shader.ui.xml, binds the named fields, titles the tabs, installs callbacks and
 * has UiController wire listeners again. Fields bound by name stay null until the first reload, so
 * their getters return null before then.
 */
package ixledex.shader.ui;

import ixledex.shader.ShaderModule;
import ixledex.shader.controller.UiController;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.event.LoadUiEvent;
import ixledex.tool.plugin.i18n.TTxt;
import ixledex.tool.plugin.inject.EventListener;
import ixledex.tool.plugin.inject.PostConstruct;
import ixledex.tool.plugin.ui.UiReader;
import ixledex.tool.plugin.ui.log.LogPanel;
import ixledex.tool.ui.importer.ModelImport;
import ixledex.tool.ui.lighteditor.LightEditor;
import ixledex.tool.ui.mateditor.MapListPanel;
import ixledex.tool.ui.mateditor.MaterialPreviewArea;

import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.texture.Texture;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.TabPanel;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.Widget;
import com.ixledex.ui.widget.bind.BindToName;

public class ShaderUi implements IDestroyable {

	@BindToName("shadereditor-compile")
	private Label compile;
	/**
	 * Root of the most recently loaded layout, replaced on every reload.
	 */
	private Widget contents;
	@BindToName("shadereditor-pixelShader")
	private TextField fragmentShader;
	@BindToName("shadereditor-lights")
	private LightEditor lightEditor;
	@BindToName("shadereditor-log")
	private LogPanel log;
	@BindToName("shadereditor-maplist")
	private MapListPanel mapListPanel;
	@BindToName("shadereditor-menu")
	private ShaderMenu menu;
	/**
	 * Not bound from XML: it is created once in postConstruct and kept across reloads.
	 */
	private ModelImport modelImport;
	@BindToName("shadereditor-shader")
	private MaterialPreviewArea shaderPreview;
	@BindToName("shadereditor-tabs")
	private TabPanel tabs;
	@BindToName("shadereditor-tabs2")
	private TabPanel tabs2;
	@BindToName("shadereditor-tabsCode")
	private TabPanel tabsCode;
	@BindToName("shadereditor-uniformPanel")
	private UniformPanel uniformPanel;
	@BindToName("shadereditor-vertexShader")
	private TextField vertexShader;

	private final PluginTool tool;
	private final ShaderModule module;
	private final UiController uiController;

	public ShaderUi(PluginTool tool, ShaderModule module, UiController uiController) {
		this.tool = tool;
		this.module = module;
		this.uiController = uiController;
	}

	public PluginTool getTool() {
		return tool;
	}

	public ShaderModule getModule() {
		return module;
	}

	public UiController getUiController() {
		return uiController;
	}

	public ModelImport getModelImport() {
		return modelImport;
	}

	public Widget getContents() {
		return contents;
	}

	public TabPanel getTabs() {
		return tabs;
	}

	public TabPanel getTabs2() {
		return tabs2;
	}

	public MaterialPreviewArea getShaderPreview() {
		return shaderPreview;
	}

	public LightEditor getLightEditor() {
		return lightEditor;
	}

	public MapListPanel getMapListPanel() {
		return mapListPanel;
	}

	public LogPanel getLog() {
		return log;
	}

	public ShaderMenu getMenu() {
		return menu;
	}

	public TabPanel getTabsCode() {
		return tabsCode;
	}

	public TextField getVertexShader() {
		return vertexShader;
	}

	public TextField getFragmentShader() {
		return fragmentShader;
	}

	public UniformPanel getUniformPanel() {
		return uniformPanel;
	}

	public Label getCompile() {
		return compile;
	}
	
	/**
	 * Runs after construction, when tool is already set, and gives the import widget the default
	 * reader options.
	 */
	@PostConstruct
	private void postConstruct() {
		modelImport = new ModelImport(tool);
		modelImport.setDefaultOptions(new ModelReaderSettings().options);
	}
	
	@EventListener(LoadUiEvent.class)
	public void reload() {
		// Every reload builds fresh widgets, so listeners attached to the previous tree do not
		// carry over; that is why bindToUi is called again at the end.
		contents = UiReader.uiRead(module, "/ixledex/shader/ui/shader.ui.xml", true);
		
		// Fills every @BindToName field of this object from the new tree; every widget use below
		// depends on it.
		contents.bindTo(this);
		
		// Tab indices follow the tab order in the layout. The first tab is titled menu and
		// disabled just below.
		tabs.setTabTitle(0, TTxt.menu);
		tabs.setTabTitle(1, TTxt.shader);
		tabs.setTabTitle(2, TTxt.texture);
		tabs.setTabTitle(3, TTxt.lighting);
		tabs.setTabEnabled(0, false);

		tabs2.setTabTitle(0, TTxt.log);
		tabs2.setTabTitle(1, TTxt.uniform);

		// Index 0 is the vertex editor's tab, which isVertexEditorCurrent relies on.
		tabsCode.setTabTitle(0, TTxt.vertexShader);
		tabsCode.setTabTitle(1, TTxt.fragmentShader);

		compile.setTextObject(TTxt.compile);
		
		// Only the light-relative-to-model setting is forwarded to the preview. Light size and
		// light rendering are not stored and always read back as 0 and false.
		lightEditor.setCallback(new LightEditor.LightEditorCallback() {
			@Override
			public void setRenderLightSize(float renderLightSize) {
			}

			@Override
			public void setRenderLights(boolean renderLight) {
			}

			@Override
			public void setLightRelToModel(boolean lightRelToModel) {
				shaderPreview.setLightRelToModel(lightRelToModel);
			}

			@Override
			public boolean isRenderLights() {
				return false;
			}

			@Override
			public float getRenderLightSize() {
				return 0f;
			}

			@Override
			public boolean isLightRelToModel() {
				return shaderPreview.isLightRelToModel();
			}
		});
		
		// Both map-list callbacks are empty, so texture selection and shader refresh requests from
		// the panel cause nothing here.
		mapListPanel.setCallback(new MapListPanel.MapListCallback() {
			@Override
			public void refreshShader() {
			}

			@Override
			public void onTextureSelected(Texture texture) {
			}
		});
		uiController.bindToUi();
	}

	/**
	 * Only the preview area is released; the other widgets are not destroyed here.
	 */
	@Override
	public void destroy(IGLApi opengl) {
		shaderPreview.destroy(opengl);
	}

	public String getVertexCode() {
		return vertexShader.getText();
	}

	public String getFragmentCode() {
		return fragmentShader.getText();
	}

	/**
	 * Any tab other than index 0 counts as the fragment editor.
	 */
	public boolean isVertexEditorCurrent() {
		return tabsCode.getTabSelectedIndex() == 0;
	}

}
