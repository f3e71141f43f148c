/*
 * Edits one platform's material build options inside a tab. init loads the stored options into the
 * widgets and into this panel's own MapList. Every widget listener registered in widgetAutoInit
 * calls trackChanges, which enables apply and revert whenever the widgets differ from the stored
 * options. Apply runs saveBuildOptions, which writes the values back between the callback's
 * beforeChange and afterChange. Revert simply re-runs init with the same arguments. The copy
 * checkbox switches between naming another platform to copy from and editing the graph, maps and
 * alpha mode directly, and syncPanels shows the matching sub-panel.
 */
package ixledex.editor.ui.screen.asset.material;

import ixledex.assetrepo.MaterialGraphInRepo;
import ixledex.assetrepo.MaterialInRepo;
import ixledex.assetrepo.material.MaterialBuildOptions;
import ixledex.assetrepo.material.MaterialOptions;
import ixledex.editor.WorldEditorModule;
import ixledex.editor.WorldEditorTxt;
import ixledex.editor.ui.screen.ScreenController;
import ixledex.tool.api.IAnswer;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.i18n.TTxt;
import ixledex.tool.plugin.inject.Inject;
import ixledex.tool.plugin.inject.Injectable;
import ixledex.tool.plugin.ui.widget.ChangeEventListener;
import ixledex.tool.ui.mateditor.MapListPanel;

import com.ixledex.material.MapList;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.texture.TextureID;
import com.ixledex.ui.widget.CheckBox;
import com.ixledex.ui.widget.ComboBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.util.Array;

import java.util.Objects;

/**
 * Material build options tab panel.
 *
 */
@Injectable
@WidgetXml("/ixledex/editor/ui/screen/asset/material/material-build-options.ui.xml")
public class MaterialBuildPanel extends Panel implements IDestroyable {
	
	/**
	 * With null options the panel goes into an empty state with both sub-panels hidden. Otherwise
	 * the options must be the very instance stored under this platform in the material's options,
	 * or IllegalArgumentException is thrown. Both buttons end disabled because the widgets now
	 * match the stored state.
	 */
	public final void			init		(MaterialInRepo materialInRepo,
											String platform,
											MaterialBuildOptions materialBuildOptions) {
		this.materialInRepo = materialInRepo;
		this.platform = platform;
		this.materialBuildOptions = materialBuildOptions;
		// Clearing first leaves the working list empty when no options are given, so maps from an
		// earlier init do not remain.
		mapList.clear();
		maps.setCallback(module.getActions().getDefaultMapListCallback());
		// This runs after materialInRepo is assigned, because the graph list is only filled when a
		// material is set.
		updateMaterialGraphs();
		if(materialBuildOptions!=null) {
			MaterialOptions options = materialInRepo.getOptions();
			if(options.platformOptions.get(platform)!=this.materialBuildOptions)throw new IllegalArgumentException();
			// The copy sources are every platform key except the one this panel edits. For keys a,
			// b and c with platform b, the list is a and c.
			Array<String> array = new Array<>();
			for(String s : options.platformOptions.keySet()) {
				if(!s.equals(platform))array.add(s);
			}
			// mapList is a separate instance from the stored maps, so maps.equals in trackChanges
			// can detect edits, and apply writes mapList back.
			mapList.set(materialBuildOptions.maps);
			copy		.setSelected(				materialBuildOptions.copyOfPlatform!=null);
			copyfrom	.setElements(				array);
			copyfrom	.setSelectedElement(		materialBuildOptions.copyOfPlatform);
			graphs		.setSelectedElement(		materialBuildOptions.materialGraph);
			// The maps panel edits this panel's mapList, not the stored options.
			maps		.init(tool, mapList, module.getAssets());
			alpha		.setSelectedElement(		materialBuildOptions.alphaMode);
			syncPanels();
		} else {
			copypanel	.setVisible(			false);
			editpanel	.setVisible(			false);
			copy		.setSelected(			false);
			copyfrom	.setElements(			(String[])null);
			copyfrom	.setSelectedElement(	null);
			graphs		.setSelectedElement(	null);
			maps		.init(tool, null, null);
			alpha		.setSelectedElement(	null);
		}
		apply			.setEnabled(false);
		revert			.setEnabled(false);
	}
	
	public void					setCallback	(ChangeEventListener callback) {
		this.callback = callback;
	}
	
	public final String			getPlatform	() {
		return platform;
	}
	
	/**
	 * With null options nothing counts as changed. In copy mode only the copy source is compared.
	 * In edit mode any difference counts, and so does a stored copy source, because saving in edit
	 * mode clears it. For example, stored copyOfPlatform "a" with copy unticked gives changed=true
	 * even when graph, alpha and maps all match.
	 */
	private void				trackChanges() {
		MaterialBuildOptions materialBuildOptions = this.materialBuildOptions;
		boolean changed = false;
		if(materialBuildOptions!=null) {
			String copyFromPlatform 	= copyfrom.getSelectedElement();
			String graphId 				= graphs.getSelectedElement();
			TextureID.AlphaMode alphaMode 	= alpha.getSelectedElement();
			MapList mapList 			= this.mapList;
			if(copy.isSelected()) {
				changed = !Objects.equals(this.materialBuildOptions.copyOfPlatform, copyFromPlatform);
			} else {
				if(	this.materialBuildOptions.copyOfPlatform				!= null					||
					!Objects.equals(this.materialBuildOptions.materialGraph, graphId)				||
					this.materialBuildOptions.alphaMode 					!= alphaMode			||
					!this.materialBuildOptions.maps.equals(mapList)){
					changed = true;
				}
			}
		}
		apply.setEnabled(changed);
		revert.setEnabled(changed);
	}
	
	/**
	 * Does nothing when no options are loaded. beforeChange fires before any field is written, and
	 * afterChange fires after all of them are written.
	 */
	private void				saveBuildOptions() {
		MaterialBuildOptions materialBuildOptions = this.materialBuildOptions;
		if(materialBuildOptions==null)return;
		ChangeEventListener beforeListener = callback;
		if(beforeListener!=null)beforeListener.beforeChange();
		String copyFromPlatform 	= copyfrom.getSelectedElement();
		String graphId 				= graphs.getSelectedElement();
		TextureID.AlphaMode alphaMode 	= alpha.getSelectedElement();
		MapList mapList 			= this.mapList;
		// The stored options end up holding either a copy source or direct settings, never both.
		// Copy mode resets the graph to null, alpha to No and empties the maps.
		if(copy.isSelected()) {
			materialBuildOptions.copyOfPlatform 	= copyFromPlatform;
			materialBuildOptions.materialGraph 		= null;
			materialBuildOptions.alphaMode 			= TextureID.AlphaMode.No;
			materialBuildOptions.maps.clear();
		} else {
			materialBuildOptions.copyOfPlatform 	= null;
			materialBuildOptions.materialGraph 		= graphId;
			materialBuildOptions.alphaMode 			= alphaMode;
			materialBuildOptions.maps.set(mapList);
		}
		ChangeEventListener afterListener = callback;
		if(afterListener!=null)afterListener.afterChange();
		apply.setEnabled(false);
		revert.setEnabled(false);
	}
	
	/**
	 * The copy checkbox alone decides which sub-panel is visible, and exactly one of the two is
	 * shown.
	 */
	private void			syncPanels		() {
		boolean selected = copy.isSelected();
		copypanel	.setVisible(selected);
		editpanel	.setVisible(!selected);
	}
	
	/**
	 * The leading null entry lets the combo select "no graph". Graph IDs are only added while a
	 * material is set.
	 */
	private void		updateMaterialGraphs() {
		Array<String> array = new Array<>();
		array.add(null);
		if(materialInRepo!=null)for(MaterialGraphInRepo g : module.getMaterialGraphs()) {
			array.add(g.getID());
		}
		graphs.setElements(array);
	}

	@Override
	public void					destroy				(IGLApi gl){
		mapList.clear();
	}
	
	/**
	 * Binds the named widgets, sets their texts and wires the listeners. Most listeners only react
	 * while the widget reports isValueAdjusting, but the maps panel triggers trackChanges on every
	 * change event.
	 */
	@BindAutoInit
	public final void							 widgetAutoInit		(){
		bindTo(this);
		copy.setTextObject(WorldEditorTxt.copyPlatform);
		platformslabel.setTextObject(WorldEditorTxt.platforms);
		graphslabel.setTextObject(TTxt.materialGraph);
		mapslabel.setTextObject(TTxt.maps);
		alphalabel.setTextObject(TTxt.transparency);
		apply.setTextObject(TTxt.apply);
		revert.setTextObject(TTxt.revert);
		alpha.setElements(TextureID.AlphaMode.values());
		// Panels are synced before trackChanges so the visible sub-panel matches the mode being
		// compared.
		copy.addChangeListener((e)->{
			if(copy.isValueAdjusting()) {
				syncPanels();
				trackChanges();
			}
		});
		copyfrom.addChangeListener((e)->{
			if(copyfrom.isValueAdjusting()) {
				trackChanges();
			}
		});
		graphs.addChangeListener((e)->{
			if(graphs.isValueAdjusting()) {
				trackChanges();
			}
		});
		// Asks the screen controller for a material graph and selects the chosen graph's ID in the
		// graphs combo.
		graphselect.addActionListener((e)->{
			screenController.requestSelectMaterialGraph(new IAnswer<MaterialGraphInRepo>() {
				@Override
				public void		onValid				(MaterialGraphInRepo m) {
					graphs.setSelectedElement(m.getID());
				}
			});
		});
		maps.addChangeListener((e)->{
			trackChanges();
		});
		alpha.addChangeListener((e)->{
			if(alpha.isValueAdjusting()) {
				trackChanges();
			}
		});
		apply.addActionListener((e)->saveBuildOptions());
		// Reverting reloads every widget from the stored options and disables both buttons again.
		revert.addActionListener((e)->{
			init(materialInRepo, platform, materialBuildOptions);
		});
	}

	@Inject
	private PluginTool tool;

	@Inject
	private ScreenController			screenController;
	@Inject
	private WorldEditorModule			module;
	
	@BindToName("materialbuild-alpha")		
	private ComboBox<TextureID.AlphaMode> alpha;
	@BindToName("materialbuild-alphalabel")		
	private Label alphalabel;
	@BindToName("materialbuild-maps")		
	private MapListPanel maps;
	@BindToName("materialbuild-mapslabel")		
	private Label mapslabel;
	@BindToName("materialbuild-graphs")		
	ComboBox<String> graphs;
	@BindToName("materialbuild-graphslabel")		
	private Label graphslabel;
	@BindToName("materialbuild-graphselect")		
	private Label graphselect;
	@BindToName("materialbuild-copy")		
	private CheckBox copy;
	@BindToName("materialbuild-copypanel")		
	private Panel copypanel;
	@BindToName("materialbuild-platforms")		
	private ComboBox<String> copyfrom;
	@BindToName("materialbuild-editpanel")		
	private Panel editpanel;
	@BindToName("materialbuild-apply")		
	private Label apply;
	@BindToName("materialbuild-revert")		
	private Label revert;
	@BindToName("materialbuild-platformslabel")		
	private Label platformslabel;
	
	private MaterialInRepo						materialInRepo;
	private String								platform;
	private	MaterialBuildOptions				materialBuildOptions;
	private ChangeEventListener					callback;
	/**
	 * Working copy of the maps, kept for the panel's lifetime. It is cleared on init and on
	 * destroy.
	 */
	private final MapList						mapList					= new MapList();
}
