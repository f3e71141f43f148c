/*
 * Edits a material graph asset and previews the material compiled from it. init wires the graph
 * panel, map list, light editor and preview to one shared Material, and that material's Surface
 * shader receives the compiled code. Each graph edit comes back through beforeChange, which marks
 * the module modified once, and afterChange, which queues the loader task to recompile.
 * Compilation runs inside that task, while the shader test load and the swap of shader code run on
 * the GL thread. onExitScreen writes the graph and its layout back through Actions only if
 * something changed, then clears and destroys the panel.
 */
package ixledex.editor.ui.screen.material;

import ixledex.assetrepo.MaterialGraphInRepo;
import ixledex.editor.Actions;
import ixledex.editor.WorldEditorModule;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.i18n.TTxt;
import ixledex.tool.plugin.inject.Inject;
import ixledex.tool.plugin.inject.Injectable;
import ixledex.tool.plugin.ui.loading.ProgressLabel;
import ixledex.tool.plugin.ui.widget.ChangeEventListener;
import ixledex.tool.plugin.ui.widget.PanelExtensible;
import ixledex.tool.ui.grapheditor.GraphConfig;
import ixledex.tool.ui.lighteditor.LightEditor;
import ixledex.tool.ui.mateditor.MapListPanel;
import ixledex.tool.ui.mateditor.MaterialPreviewArea;
import ixledex.tool.ui.matgrapheditor.GraphPanel;

import com.ixledex.material.Map;
import com.ixledex.material.Material;
import com.ixledex.material.MaterialShader;
import com.ixledex.material.Surface;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.CompilerException;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.shader.Shader;
import com.ixledex.texture.TextureID;
import com.ixledex.threading.Task;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.ComboBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.SelectButton;
import com.ixledex.ui.widget.TabPanel;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;

@WidgetXml("/ixledex/editor/ui/screen/material/matgraphstudio-panel.ui.xml")
@Injectable
public class MaterialGraphStudioPanel extends Panel 
implements ChangeEventListener, IDestroyable
{
	@Inject
	private Actions 		actions;
	/**
	 * Set by the first edit after init and cleared by init. It decides whether onExitScreen writes
	 * the graph back, and it keeps onModify to one call per session.
	 */
	private boolean			changed;
	@BindToName("matgraphstudio-compile")
	private Label			compile;
	@BindToName("matgraphstudio-error")
	private Label			error;
	/**
	 * Set by init when no stored layout exists for the graph, and consumed on the next update so
	 * the automatic layout runs once.
	 */
	private boolean			formatGraph;
	@BindToName("matgraphstudio-graph")
	private GraphPanel  	graphPanel;
	@BindToName("matgraphstudio-lights")
	private LightEditor 	lightEditor;
	/**
	 * A single task is reused for every rebuild; its computing state also drives the loading
	 * label.
	 */
	private final Task<Boolean>		loader = new Task<>(t -> 
	{
		this.updateShaderAsync();
		return true;
	}); 
	@BindToName("matgraphstudio-loading") 
	private ProgressLabel 	loading;
	@BindToName("matgraphstudio-maplist")
	private MapListPanel	maplist;
	/**
	 * Created on the first init and kept across later inits, including init(null).
	 */
	private Material		material;
	private MaterialGraphInRepo materialGraph;
	@BindToName("matgraphstudio-opacity")
	private ComboBox<TextureID.AlphaMode> opacity;
	@BindToName("matgraphstudio-opacitylabel")
	private Label 			opacitylabel;
	@BindToName("matgraphstudio-preview")
	private MaterialPreviewArea preview;
	@BindToName("matgraphstudio-previewarea")
	private PanelExtensible	previewArea;
	@BindToName("matgraphstudio-previewtabs")
	private TabPanel 		previewTabs;
	@BindToName("matgraphstudio-showhidepreview")
	private SelectButton 	showhidepreview;
	@Inject
	private MaterialGraphStudio studio;
	@Inject
	private PluginTool 		tool;
	@Inject
	private WorldEditorModule worldEditorModule;
	
	
	public MaterialGraphStudioPanel()
	{}
	
	
	/**
	 * @return the current material graph editor asset
	 */
	public MaterialGraphInRepo getMaterialGraph()
	{
		return this.materialGraph;
	}
	
	
	/**
	 * Sets the edited asset (reference only) and updates UI contents.
	 * 
	 * @param 	graph may be null
	 */
	public final void init(MaterialGraphInRepo graph)
	{
		this.materialGraph = graph;
		this.changed = false;
		final AssetManager assets = this.preview.getAssets();
		
		// Created lazily, so re-initialising reuses the same material together with its maps and
		// shader.
		if(this.material == null)
		{
			this.material = new Material("MaterialGraphEditor", true);
		}
		
		if(graph != null)
		{
			this.graphPanel.init(this.tool, graph.getMaterialGraph(), this);
			// Map asset references are restored against the module's asset store. A shader is
			// created only when the surface has none, so a reused material keeps its existing
			// shader.
			final Surface surface = (Surface)this.material.getSurface(null);
			for(Map map : surface.getMapList())
				map.restoreAssetReferences(this.worldEditorModule.getAssets());
			
			if(surface.getShader() == null)
				surface.setShader(new MaterialShader(assets, "MaterialGraphEditor"));
		}
		else
		{
			this.graphPanel.init(this.tool, null, null);
		}
		
		// A stored layout for the graph ID is applied directly. Otherwise, including when graph is
		// null, formatGraph is set and the layout is computed on the next update.
		GraphConfig c = 
				graph != null ? this.worldEditorModule.getSettings()
				.getMaterialGraphConfig(graph.getID()) : null;
			
		if(c != null)
		{
			this.graphPanel.setGraphConfig(c);
		}
		else
		{
			this.formatGraph = true;
		}
	
		this.previewArea.init(this.tool);
		
		this.maplist.setCallback(this.actions.getDefaultMapListCallback());
		this.maplist.init(this.tool, 
				this.material.getSurface(null).getMapList(), 
				this.worldEditorModule.getAssets());
		this.lightEditor.init(this.tool, this.worldEditorModule.getSettings().getLights());
	
		// The preview is refreshed first, then a recompile is queued. With a null graph the queued
		// run finds no graph and clears the surface shader code.
		this.updatePreview();
		this.rebuild();
	}
	
	
	/**
	 * Updates current asset from this panel to the repository.
	 */
	public void onExitScreen()
	{
		// The layout is saved together with the graph only after an edit. init(null) then detaches
		// the editors before the module destroys the panel.
		if(this.changed)
		{
			GraphConfig c = this.graphPanel.getGraphConfig();
			this.actions.updateMaterialGraph(this.materialGraph, c);
		}
		
		this.init(null);
		this.worldEditorModule.destroy(this);
	}


	private void updatePreview()
	{
		this.syncOpacity();
		
		if(this.materialGraph != null)
			this.preview.init(
					this.tool, 
					this.material, 
					this.worldEditorModule.getSettings().getLights());
		else
			this.preview.init(this.tool, null, null);
	}
	
	private void syncOpacity()
	{
		// Copies the combo selection into the surface alpha mode. This runs on every opacity
		// change and from updatePreview.
		TextureID.AlphaMode m = this.opacity.getSelectedElement();
		((Surface)this.material.getSurface(null)).setAlphaMode(m);
	}
	
	/**
	 * Callback from UI when ui wants to close itself.
	 * 
	 * @return result of the graph panel's escape handling
	 */
	public final boolean onEscape()
	{
		return this.graphPanel.onEscape();
	}
	
	
	
	@Override
	public void beforeChange()
	{
		// Only the first edit since init notifies the module; later edits just trigger rebuilds
		// through afterChange.
		if(!this.changed)
		{
			this.changed = true;
			this.worldEditorModule.onModify();
		}
	}
	
	
	
	@Override
	public void afterChange()
	{
		this.rebuild();
	}
	
	
	private void rebuild()
	{
		// Recompilation is deferred to the tool's action queue instead of running inside the
		// change callback.
		this.tool.getActions().queueAction(this.loader);
	}
	
	
	/**
	 * Returns early while no material or surface shader exists. A CompilerException goes to the
	 * error label and the graph panel; any other throwable is shown on the HUD and leaves both
	 * cleared. Compiled code is loaded into a throwaway Shader on the GL thread first. On failure,
	 * the load error is shown and the surface shader is emptied. On success, the test shader is
	 * unloaded, the code is installed and the preview's shaders are destroyed.
	 */
	private void updateShaderAsync()
	{
		Compiler c = null;
		CompilerException compilerEx = null;
	
		Material m = this.material;
		if(m == null)
			return;
		
		MaterialShader s = m.getSurface(null).getShader();
		if(s == null)
			return;
		
		Throwable t = null;
		String vert = null, frag = null;
		if(this.materialGraph != null) try
		{
			c = new Compiler(this.materialGraph.getMaterialGraph());
			c.compile();
			vert = c.getVertexShaderCode();
			frag = c.getFragmentShaderCode();
		}
		catch(Throwable x)
		{
			t = x;
		}
		
		if(t != null)
		{
			if(t instanceof CompilerException)
			{
				compilerEx = (CompilerException)t;
			}
			else
			{
				this.tool.getHud().showError(t);
			}
		}

		this.graphPanel.setCompilerException(compilerEx);
		boolean showError = compilerEx != null;
		// After success or a non-compiler failure, compilerEx is null, so the label is cleared and
		// hidden.
		this.error.setText(showError ? compilerEx.getMessage() : null);
		this.error.setVisible(showError);
		
		if(vert != null && frag != null)
		{
			// Copied into final locals so the GL-thread lambda can capture them.
			final String 		vertCode = vert, 
								fragCode = frag;
						
			this.tool.runInGLThread(api -> 
			{
				Shader test = new Shader("MaterialGraphStudioPanel", vertCode, fragCode);
				test.load(api);
				if(!test.isLoaded())
				{
					String errors = test.getLoadError();
					if(errors != null)
						this.tool.getHud().showError(errors);
					
					s.set(null, null);
				}
				else
				{
					test.unload(api);
					s.set(vertCode, fragCode);
					this.preview.getAssets().shaders.destroyAll(api);
				}
				
			});
		}
		else
		{
			// No graph or a failed compile: the surface shader code is cleared.
			s.set(null, null);
		}
	}
	

	@Override
	public void update(UI ui, long deltaTimeMS)
	{
		super.update(ui, deltaTimeMS);
		
		// lay out the graph automatically when no stored graph config exists:
		if(this.formatGraph)
		{
			// Cleared before laying out, so the automatic layout runs only once per init.
			this.formatGraph = false;
			this.graphPanel.setGraphConfigAuto();
		}
	}
	

	@Override
	public void destroy(IGLApi api)
	{
		// The material is null if init never ran; in that case only the preview is destroyed.
		Material m = this.material;
		if(m != null)
			m.unreferenceAssets();
		
		this.preview.destroy(api);
	}
	
	
	@BindAutoInit
	public final void widgetAutoInit()
	{
		this.bindTo(this);
		
		// disable local import/export of the graph:
		this.graphPanel.setEnableExport(false);
		this.graphPanel.setEnableImport(false);
		
		// Titles are set by index, so the layout needs at least three tabs, in the order preview,
		// texture, lighting.
		this.previewTabs.setTabTitle(0, TTxt.preview);
		this.previewTabs.setTabTitle(1, TTxt.texture);
		this.previewTabs.setTabTitle(2, TTxt.lighting);
		this.opacitylabel.setTextObject(TTxt.transparency);
		this.opacity.setElements(TextureID.AlphaMode.values());
		
		// The toggle starts from the visibility set in the layout and from then on drives it.
		this.showhidepreview.setSelected(this.previewArea.isVisible());
		this.showhidepreview.addChangeListener(e -> 
		{
			this.previewArea.setVisible(this.showhidepreview.isSelected());
		});
		
		this.opacity.addChangeListener(e -> 
		{
			this.syncOpacity();
		});
		
		this.loading.setIsLoading(() -> this.loader.isComputing());
		
		// The manual compile button is shown and wired only in DEV mode; otherwise it stays hidden
		// with no listener.
		this.compile.setVisible(PluginTool.DEV);
		if(PluginTool.DEV)
		{
			this.compile.setTextObject(TTxt.compile);
			this.compile.addActionListener(e -> 
			{
				this.rebuild();
			});
		}
	}
}
