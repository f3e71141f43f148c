/*
 * Lets the user edit the materials of one repository model while previewing it, then stores the
 * edits in the model's options. init builds a private AssetManager and a faint overlay material,
 * then loads the model on a task that records a GeometryId for each geometry and creates the
 * GeometryToMaterialEdit that holds the edit state. Widget listeners route changes through
 * syncMaterial, which refreshes the editor widgets, and syncPreview, which swaps the overlay
 * material onto the geometries that are not in focus. onExitScreen saves if anything was edited,
 * then tears everything down through init(null, false).
 */
package ixledex.editor.ui.screen.model.material;

import ixledex.assetrepo.AssetRepository;
import ixledex.assetrepo.MaterialInRepo;
import ixledex.assetrepo.ModelInRepo;
import ixledex.assetrepo.model.ModelOptions;
import ixledex.editor.WorldEditorModule;
import ixledex.editor.WorldEditorTxt;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.i18n.LangListener;
import ixledex.tool.plugin.i18n.TTxt;
import ixledex.tool.plugin.inject.Inject;
import ixledex.tool.plugin.inject.Injectable;
import ixledex.tool.plugin.ui.widget.ChangeEventListener;
import ixledex.tool.ui.mateditor.MapListPanel;
import ixledex.tool.ui.mateditor.MaterialEditor;
import ixledex.tool.ui.mateditor.MaterialProperties;
import ixledex.tool.ui.modeleditor.ModelPreviewPanel;

import com.ixledex.io.event.MouseEvent;
import com.ixledex.io.event.MouseListener;
import com.ixledex.io.event.MouseMotionListener;
import com.ixledex.io.format.TagUtil;
import com.ixledex.material.IMaterial;
import com.ixledex.material.Map;
import com.ixledex.material.Material;
import com.ixledex.material.MaterialShader;
import com.ixledex.material.MaterialStandard;
import com.ixledex.material.Surface;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.material.graph.MaterialGraph;
import com.ixledex.material.graph.nodes.ConstantVec4;
import com.ixledex.math.Vec4;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.ModelInstance;
import com.ixledex.model.asset.AssetKey;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.asset.AsyncModel;
import com.ixledex.model.asset.MaterialLibrary;
import com.ixledex.model.util.Utils;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.renderer.RenderOptions;
import com.ixledex.texture.TextureID;
import com.ixledex.threading.Task;
import com.ixledex.ui.widget.CheckBox;
import com.ixledex.ui.widget.ComboBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.TabPanel;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.util.Array;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Objects;

@Injectable
@WidgetXml("/ixledex/editor/ui/screen/model/material/modelmaterialstudio-panel.ui.xml")
public class ModelMaterialStudioPanel extends Panel implements GeometryToMaterialEdit.GeometryToMaterialEditListener, LangListener, ChangeEventListener, IDestroyable {
	
	/**
	 * Placeholder used as the name of the async model and as the first entry of the replacement
	 * combo; choosing it in that combo is turned into a null replacement.
	 */
	private static final String NONE = "";
	
	/**
	 * Filled by the load task, cleared on every teardown; findRef looks keys up by shared vertex
	 * data, not by key identity.
	 */
	private final HashMap<GeometryData, ModelOptions.GeometryId> geometryToIds = new HashMap<>();
	/**
	 * Remembers the real material of each preview geometry, so that it can be restored after the
	 * overlay material has been swapped in through the material key.
	 */
	private final HashMap<GeometryData, IMaterial> geometryPreviewToMaterial = new HashMap<>();
	/**
	 * Null until the load task has run and again after teardown; listeners that reach it assume a
	 * model is loaded.
	 */
	private GeometryToMaterialEdit edit;
	private AsyncModel asyncModel;
	private ModelInRepo modelInRepo;
	private AssetManager assets;
	private Material cullMaterial;
	private MaterialShader cullMaterialShader;
	private ModelInstance instanceForPreview;
	/**
	 * True only while the mouse is dragged over the preview; syncPreview then shows every geometry
	 * with its own material.
	 */
	private volatile boolean disableCull = false;
	
	@Inject
	private WorldEditorModule worldEditorModule;
	
	@Inject
	private PluginTool tool;
	
	@Inject
	private ModelMaterialStudio studio;
	
	@BindToName("modelmatstudio-model")
	private Label model;
	
	@BindToName("modelmatstudio-lodlabel")
	private Label lodlabel;
	
	@BindToName("modelmatstudio-lod")
	private ComboBox<Integer> lod;
	
	@BindToName("modelmatstudio-preview")
	private ModelPreviewPanel preview;
	
	@BindToName("modelmatstudio-tabpane")
	private TabPanel tabpane;
	
	@BindToName("modelmatstudio-mattabs")
	private TabPanel mattabs;
	
	@BindToName("modelmatstudio-listlabel")
	private Label listlabel;
	
	@BindToName("modelmatstudio-list")
	private ModelMaterialList list;
	
	@BindToName("modelmatstudio-matlabel")
	private Label matlabel;
	
	@BindToName("modelmatstudio-mat")
	private ComboBox<MaterialStandard> mat;
	
	@BindToName("modelmatstudio-replace")
	private CheckBox replace;
	
	@BindToName("modelmatstudio-replacewith")
	private ComboBox<String> replacewith;
	
	@BindToName("modelmatstudio-params")
	private MaterialProperties params;
	
	@BindToName("modelmatstudio-maps")
	private MapListPanel maps;
	
	@BindToName("modelmatstudio-revert")
	private Label revert;
	
	@Override
	public final void onLangChanged() {
	}
	
	public final boolean onEscape() {
		return false;
	}
	
	/**
	 * Rebuilds the whole panel for a model, or empties it when modelInRepo is null; the previous
	 * model and assets are released first, so init may be called again at any time.
	 */
	public final void init(ModelInRepo modelInRepo, boolean withPreview) {
		this.modelInRepo = modelInRepo;
		
		// Must run before anything new is built, because it nulls the fields that the code below
		// checks and fills.
		destroy();
		
		// Widgets are emptied now and filled later by the load task, once the model exists.
		mat.setElements((MaterialStandard[]) null);
		maps.setCallback(worldEditorModule.getActions().getDefaultMapListCallback());
		maps.init(tool, null, null);
		
		params.init(null, null);
		lod.setElements((Integer[]) null);
		
		list.init(null, 0);
		
		model.setTextObject(modelInRepo);
		
		if (this.modelInRepo != null) {
			final AssetRepository assetRepository = worldEditorModule.getProject().getAssetRepository();
			if (this.assets == null) {
				// Textures, shaders, splines and animation graphs are shared with the repository's
				// manager, but materials go into a new library, so adding the overlay material and
				// destroying it later only touch this panel's library.
				final AssetManager assetsFrom = assetRepository.getAssetManager();
				this.assets = new AssetManager();
				this.assets.textures = assetsFrom.textures;
				this.assets.shaders = assetsFrom.shaders;
				this.assets.materials = new MaterialLibrary();
				for (final Material it : assetsFrom.materials.assets()) {
					this.assets.materials.add(it);
				}
				this.assets.splines = assetsFrom.splines;
				this.assets.animGraphs = assetsFrom.animGraphs;
				
				this.assets.setShaderGenerator(assetsFrom.getShaderGenerator());
			}
			// Builds the overlay material: a graph whose fragment colour is the constant (1, 1, 1,
			// 0.2), compiled to shader code, registered under this class name and drawn with alpha
			// blending, so geometries that are out of focus show as faint white.
			if (this.cullMaterial == null) {
				final ConstantVec4 constantVec4 = new ConstantVec4();
				constantVec4.setConstant(new Vec4(1.0F, 1, 1, 0.2F));
				final MaterialGraph g = new MaterialGraph();
				g.setFragColor(constantVec4);
				final com.ixledex.material.graph.compiler.Compiler compiler = new com.ixledex.material.graph.compiler.Compiler(g);
				compiler.compile();
				
				this.cullMaterialShader = this.assets.materials.useShader(this.assets, getClass().getName(), shader -> {
					shader.set(compiler.getVertexShaderCode(), compiler.getFragmentShaderCode());
				});
				
				this.cullMaterial = new Material(this.cullMaterialShader.getName(), true);
				final Surface surfaceDefault = (Surface) this.cullMaterial.getSurface(null);
				surfaceDefault.setAlphaMode(TextureID.AlphaMode.AlphaBlend);
				surfaceDefault.setShader(this.cullMaterialShader);
				this.assets.materials.add(this.cullMaterial);
                // The shader stays set on the overlay surface, so the panel gives back the use
                // obtained from useShader and keeps no reference of its own.
                this.assets.materials.release(this.cullMaterialShader);
				this.cullMaterialShader = null;
			}
			// Runs when the model loads: it opens the original model, applies the materials with
			// false, reads the geometries, default keys and materials, builds the edit state and
			// fills the combos, and only then applies the materials again with true. Defaults and
			// originals therefore reflect the first pass.
			this.asyncModel = new AsyncModel(this.assets, NONE, new Task<>((tsk) -> {
				final Model model = this.modelInRepo.openOriginalModel(this.assets);
				
				this.modelInRepo.applyMaterialsTo(model, assetRepository.getCurrentPlatform(), false);
				
				Utils.removeUnusedMaterials(model);
				
				final Array<ModelOptions.GeometryId> list = new Array<>();
				final HashMap<ModelOptions.GeometryId, Object> defaultKeys = new HashMap<>();
				// Walks every lod, every mesh and every geometry, so each geometry gets an id and
				// its material key at load time as its default.
				for (int i = 0; i < model.getNumLodLevels(); ++i) {
					for (final Mesh mesh : Utils.listMeshes(model, i, true)) {
						for (int j = 0; j < mesh.getNumGeometries(); ++j) {
							final GeometryData geometryData = mesh.getGeometries().get(j);
							
							// For example, the third geometry (j = 2) of a mesh in lod 1 gets
							// GeometryId(1, meshId, 2), where meshId comes from toMeshId for that
							// lod.
							final ModelOptions.GeometryId geometryId = new ModelOptions.GeometryId(i, ModelOptions.GeometryId.toMeshId(model, i, mesh), j);
							list.add(geometryId);
							this.geometryToIds.put(geometryData, geometryId);
							
							defaultKeys.put(geometryId, geometryData.getMaterialKey());
						}
					}
				}
				// Originals are sorted by name; t holds a clone of each in the same order, and
				// both lists are handed to the edit.
				final Array<MaterialStandard> materialsOrig = new Array<>();
				materialsOrig.addAll(Utils.listMaterials(model, false));
				materialsOrig.sort(Comparator.comparing(MaterialStandard::getName));
				final Array<MaterialStandard> t = new Array<>();
				for (final MaterialStandard materialStandard : materialsOrig) {
					t.add(materialStandard.clone());
				}
				
				this.edit = new GeometryToMaterialEdit(this.studio, this.modelInRepo, this, withPreview, list, defaultKeys, t, materialsOrig);
				
				// With three lods the combo holds 0, 1 and 2 and starts at 0; with none, the lod
				// label and combo are hidden.
				final int num = model.getNumLodLevels();
				final Integer[] lodNames = new Integer[num];
				for (int i = 0; i < num; ++i) {
					lodNames[i] = i;
				}
				this.lod.setElements(lodNames);
				this.lod.setSelectedElement(0);
				
				this.lodlabel.setVisible(num > 0);
				this.lod.setVisible(num > 0);
				
				this.mat.setElements(materialsOrig);
				
				this.modelInRepo.applyMaterialsTo(model, assetRepository.getCurrentPlatform(), true);
				
				return model;
			}));
			
			// The preview renders its own instance of the async model, lit with the editor's
			// current light settings.
			this.instanceForPreview = new ModelInstance();
			this.instanceForPreview.instanciate(this.asyncModel, true, true, true);
			
			final RenderOptions renderOptions = new RenderOptions();
			renderOptions.setLights(this.worldEditorModule.getSettings().getLights());
			this.instanceForPreview.renderOptions = renderOptions;
		}
		// When no model is given, the preview receives a null instance, since destroy has already
		// cleared it.
		this.preview.init(this.tool, this.instanceForPreview);
		
		onLangChanged();
		this.tool.getLang().addLangListener(this);
	}
	
	/**
	 * Saves only when a model was loaded and the edit reports a change, then empties the panel
	 * before the module destroys it.
	 */
	public final void onExitScreen() {
		if (this.edit != null && this.edit.isHasBeenEdited()) {
			save();
		}
		init(null, false);
		this.worldEditorModule.destroy(this);
	}
	
	/**
	 * Matches by identity of the vertex data, so a GeometryData from another model object that
	 * shares vertices resolves to the recorded id. This is a linear scan per call. If nothing
	 * matches, the map is asked for null, which gives null unless a null key was stored.
	 */
	private ModelOptions.GeometryId findRef(GeometryData geometryData) {
		GeometryData geometry = null;
		for (final GeometryData g : this.geometryToIds.keySet()) {
			if (g.getVertices() == geometryData.getVertices()) {
				geometry = g;
				break;
			}
		}
		return this.geometryToIds.get(geometry);
	}
	
	/**
	 * Only meshes of the id's lod are scanned; every geometry there that resolves to an equal id
	 * is returned, and the list is empty when none does.
	 */
	private Array<GeometryData> findGeometries(Model model, ModelOptions.GeometryId geometryId) {
		final Array<GeometryData> geometriesToChange = new Array<>();
		for (final Mesh mesh : Utils.listMeshes(model, geometryId.lod, true)) {
			for (int j = 0; j < mesh.getNumGeometries(); ++j) {
				final GeometryData geometryData = mesh.getGeometries().get(j);
				final ModelOptions.GeometryId geometryId2 = this.findRef(geometryData);
				if (geometryId.equals(geometryId2)) {
					geometriesToChange.add(geometryData);
				}
			}
		}
		return geometriesToChange;
	}
	
	public final ModelInRepo getModelInRepo() {
		return this.modelInRepo;
	}
	
	/**
	 * Refreshes the replacement widgets and the property and map editors for the material selected
	 * in the combo, then refreshes the preview.
	 */
	private void syncMaterial() {
		final MaterialStandard materialStandard = getCurrentMaterial();
		
		final Array<String> mats = new Array<>();
		mats.add(NONE);
		String materialStandardReplacement;
		if (materialStandard == null) {
			materialStandardReplacement = NONE;
		} else {
			materialStandardReplacement = this.edit.getMaterialStandardReplacement(materialStandard);
			
			// The replacement choices are NONE plus every other material that has no replacement
			// itself. For example, with A, B and C where B is replaced by A, selecting A offers
			// NONE and C.
			for (int i = 0; i < this.mat.getNumElements(); ++i) {
				final MaterialStandard mt2 = this.mat.getElement(i);
				final String repl2 = this.edit.getMaterialStandardReplacement(mt2);
				if (mt2 != materialStandard && repl2 == null) {
					mats.add(mt2.getName());
				}
			}
		}
		this.replace.setSelected(materialStandardReplacement != null);
		this.replacewith.setElements(mats);
		this.replacewith.setSelectedElement(materialStandardReplacement);
		
		// The editors are filled unless the replacement equals NONE, which is the case when no
		// material is selected; otherwise they are cleared.
		if (!Objects.equals(materialStandardReplacement, NONE)) {
			// Of the callback's methods, only refreshShader acts: it regenerates the shaders of
			// the loaded model, so parameter edits show in the preview.
			this.params.init(materialStandard, new MaterialEditor.MaterialEditorCallback() {
				@Override
				public void showShaderEditor(MaterialShader a, IMaterial g, boolean b) {
				}
				
				@Override
				public void showShaderGenerator() {
				}
				
				@Override
				public void updateMaterialTree() {
				}
				
				@Override
				public void showMeshDialog(Mesh mesh) {
				}
				
				@Override
				public void refreshShader() {
					ModelMaterialStudioPanel.this.asyncModel.onLoad(model -> {
						model.assets.generateShadersAsync(model);
					});
				}
			});
			// Maps are edited on the material's default surface, and textures are resolved through
			// the editor module's assets, not through the panel's private manager.
			this.maps.init(this.tool, materialStandard != null ? materialStandard.getSurfaceDefault().getMapList() : null,
					this.worldEditorModule.getAssets());
		} else {
			this.params.init(null, null);
			this.maps.init(this.tool, null, null);
		}
		
		syncPreview();
	}
	
	/**
	 * Values are read before onLoad, so the callback works with the tab, material and geometry
	 * that were current when the sync was asked for. On the material tab, only geometries using
	 * the selected material keep their material; on the other tab, only the selected geometry
	 * does, or all of them when none is selected.
	 */
	private void syncPreview() {
		if (this.instanceForPreview != null && this.edit != null) {
			final boolean isMaterialTabSelected = this.tabpane.getTabSelectedIndex() == 0;
			final MaterialStandard currentMaterial = getCurrentMaterial();
			final ModelOptions.GeometryId selectedGeometry = this.edit.getSelectedGeometry();
			this.instanceForPreview.onLoad(modelLoaded -> {
				final Model model = modelLoaded.getInternalModelIfLoaded();
				
				// if the current lod shows nothing, switch to the first lod that shows something
				boolean curLodVisible = false;
				int anyVisibleLod = -1;
				
				int curLod = this.lod.getSelectedIndex();
				for (int i = 0; i < model.getNumLodLevels(); ++i) {
					boolean lodVisible = false;
					for (final Mesh m : Utils.listMeshes(model, i, true)) {
						for (int j = 0; j < m.getNumGeometries(); ++j) {
							final GeometryData g = m.getGeometries().get(j);
							
							// Once the overlay is swapped in, getMaterial returns it, so the real
							// material is cached only while the geometry still shows its own.
							if (g.getMaterial() != this.cullMaterial) {
								this.geometryPreviewToMaterial.put(g, g.getMaterial());
							}
							final IMaterial mat = this.geometryPreviewToMaterial.get(g);
							
							boolean cullMaterial;
							if (isMaterialTabSelected) {
								cullMaterial = !this.disableCull && mat != currentMaterial;
							} else {
								final ModelOptions.GeometryId gid = this.findRef(g);
								cullMaterial = !this.disableCull && selectedGeometry != null && !selectedGeometry.equals(gid);
							}
							lodVisible |= !cullMaterial;
							
							g.setMaterialKey((cullMaterial ? this.cullMaterial : mat).getKey());
						}
					}
					// For example, with lods 0 to 2, where lod 0 shows nothing and lod 1 shows
					// something, the combo moves to 1. If no lod shows anything, anyVisibleLod
					// stays -1 and is passed on; the lod listener ignores negative indices.
					if (lodVisible && anyVisibleLod < 0) {
						anyVisibleLod = i;
					}
					if (i == curLod) {
						curLodVisible = lodVisible;
					}
				}
				if (curLodVisible == false) {
					this.lod.setSelectedIndex(anyVisibleLod);
				}
				// Shaders are regenerated after the keys change, so the new material assignment
				// can render.
				model.assets.generateShadersAsync(model);
			});
		}
	}
	
	@Override
	public void onSelectGeometryChange(ModelOptions.GeometryId geometryId) {
		syncPreview();
	}
	
	/**
	 * Connecting a repository material sets an AssetKey built from its id; a null connection
	 * restores the default key recorded at load. Either way, it is applied to every geometry of
	 * that id in its lod.
	 */
	@Override
	public void onConnectChange(ModelOptions.GeometryId geometryId, MaterialInRepo mir) {
		this.instanceForPreview.onLoad(modelLoaded -> {
			Model model = modelLoaded.getInternalModelIfLoaded();
			Object key;
			if (mir != null) {
				mir.getMaterial(this.worldEditorModule.getProject().getAssetRepository().getCurrentPlatform());
				key = new AssetKey(mir.getID());
			} else {
				key = this.edit.defaultKeys.get(geometryId);
			}
			for (GeometryData gd : findGeometries(model, geometryId)) {
				gd.setMaterialKey(key);
			}
		});
	}
	
	/**
	 * Builds the complete set of parameter differences between each edited material and its
	 * original, keyed by material name and parameter, and stores it in the model options.
	 * Materials with a replacement contribute no entries. For example, if only the diffuse colour
	 * of a material named Wood changed, the map holds one entry, under diffuse.write("Wood").
	 */
	private void save() {
		ModelOptions modelOptions = this.modelInRepo.getOptions();
		
		HashMap<String, String> materialDiff = new HashMap<>();
		for (int i = 0; i < this.mat.getNumElements(); ++i) {
			MaterialStandard element = this.mat.getElement(i);
			SurfaceStandard surfaceStandard = element.getSurfaceDefault();
			final String name = element.getName();
			
			if (this.edit.getMaterialStandardReplacement(element) == null) {
				
				// The original is found by name, so material names must stay unique within the
				// combo.
				SurfaceStandard orig = this.edit.getMaterialStandardOrig(name).getSurfaceDefault();
				
				if (!surfaceStandard.ambient.equals(orig.ambient)) {
					materialDiff.put(ModelOptions.MaterialParam.ambient.write(name), TagUtil.writeColor3(surfaceStandard.ambient));
				}
				if (!surfaceStandard.diffuse.equals(orig.diffuse)) {
					materialDiff.put(ModelOptions.MaterialParam.diffuse.write(name), TagUtil.writeColor3(surfaceStandard.diffuse));
				}
				if (!surfaceStandard.emission.equals(orig.emission)) {
					materialDiff.put(ModelOptions.MaterialParam.emission.write(name), TagUtil.writeColor3(surfaceStandard.emission));
				}
				if (!surfaceStandard.specular.equals(orig.specular)) {
					materialDiff.put(ModelOptions.MaterialParam.specular.write(name), TagUtil.writeColor3(surfaceStandard.specular));
				}
				// Floats are compared exactly, so any change at all, however small, is recorded.
				if (surfaceStandard.getShininess() != orig.getShininess()) {
					materialDiff.put(ModelOptions.MaterialParam.shininess.write(name), TagUtil.writeFloat(surfaceStandard.getShininess()));
				}
				if (surfaceStandard.getTransparency() != orig.getTransparency()) {
					materialDiff.put(ModelOptions.MaterialParam.transparency.write(name), TagUtil.writeFloat(surfaceStandard.getTransparency()));
				}
				if (surfaceStandard.isTwoSided() != orig.isTwoSided()) {
					materialDiff.put(ModelOptions.MaterialParam.twoSided.write(name), TagUtil.writeBool(surfaceStandard.isTwoSided()));
				}
				if (surfaceStandard.isReceiveLight() != orig.isReceiveLight()) {
					materialDiff.put(ModelOptions.MaterialParam.receiveLight.write(name), TagUtil.writeBool(surfaceStandard.isReceiveLight()));
				}
				if (surfaceStandard.isForceAlphaTest() != orig.isForceAlphaTest()) {
					materialDiff.put(ModelOptions.MaterialParam.forceAlphaTest.write(name), TagUtil.writeBool(surfaceStandard.isForceAlphaTest()));
				}
				if (surfaceStandard.isUseDiffuseAlpha() != orig.isUseDiffuseAlpha()) {
					materialDiff.put(ModelOptions.MaterialParam.useDiffuseAlpha.write(name), TagUtil.writeBool(surfaceStandard.isUseDiffuseAlpha()));
				}
				
				for (final Map.MapType type : Map.MapType.valuesCached()) {
					Map map = surfaceStandard.getMapList().get(type);
					if (!Objects.equals(map, orig.getMapList().get(type))) {
						// The map key carries the map type, so each differing type keeps its own
						// entry.
						materialDiff.put(ModelOptions.MaterialParam.map.write(name) + "/" + type.name(), ModelOptions.MaterialParam.writeMap(type, map));
					}
				}
				
			}
		}
		
		// The stored diff is replaced as a whole and listeners are notified only when it differs;
		// an empty result therefore also clears earlier entries.
		if (!modelOptions.materialDiff.equals(materialDiff)) {
			modelOptions.materialDiff.clear();
			modelOptions.materialDiff.putAll(materialDiff);
			
			this.modelInRepo.onOptionsChanged(new Array<>(), true);
			
		}
	}
	
	@Override
	public void beforeChange() {
		this.edit.beforeChange();
	}
	
	@Override
	public void afterChange() {
		this.edit.afterChange(getCurrentMaterial());
	}
	
	private MaterialStandard getCurrentMaterial() {
		return this.mat.getSelectedElement();
	}
	
	/**
	 * Teardown for the GL thread: it destroys the preview, the instance and the loaded model at
	 * once with the given api, then the overlay material.
	 */
	@Override
	public void destroy(IGLApi api) {
		if (this.edit != null) {
			this.edit.destroy();
			this.edit = null;
		}
		
		this.preview.destroy(api);
		this.geometryToIds.clear();
		this.geometryPreviewToMaterial.clear();
		
		if (this.instanceForPreview != null) {
			this.instanceForPreview.destroy(api);
			this.instanceForPreview = null;
		}
		if (this.asyncModel != null) {
			final Model model = this.asyncModel.getIfLoaded();
			if (model != null) {
				model.destroy(api);
			}
			this.asyncModel = null;
		}
		
		if (this.assets != null) {
			if (this.cullMaterial != null) {
				this.assets.materials.destroy(this.cullMaterial);
				this.cullMaterial = null;
			}
			// Runs after the overlay material is removed, so that its shader no longer counts as
			// referenced.
			this.assets.materials.destroyUnreferencedShader();
			this.assets = null;
		}
	}
	
	/**
	 * Teardown used by init, which may run off the GL thread. The instance is destroyed
	 * asynchronously, and the loaded model is captured in aModel and destroyed later on the GL
	 * thread. The field is cleared at once, so that a new load can start.
	 */
	private void destroy() {
		if (this.edit != null) {
			this.edit.destroy();
			this.edit = null;
		}
		
		this.preview.init(this.tool, null);
		this.geometryToIds.clear();
		this.geometryPreviewToMaterial.clear();
		
		if (this.instanceForPreview != null) {
			this.instanceForPreview.destroyAsync();
			this.instanceForPreview = null;
		}
		final AsyncModel aModel = this.asyncModel;
		this.asyncModel = null;
		
		if (this.assets != null) {
			if (this.cullMaterial != null) {
				this.assets.materials.destroy(this.cullMaterial);
				this.cullMaterial = null;
			}
			this.assets.materials.destroyUnreferencedShader();
			this.assets = null;
		}

		this.tool.runInGLThread(api -> {
			if (aModel != null) {
				final Model model = aModel.getIfLoaded();
				if (model != null) {
					model.destroy(api);
				}
			}
		});
		
	}
	
	/**
	 * Runs once after the widget XML is bound. It sets the translated texts and wires every
	 * listener to syncMaterial, syncPreview or the edit.
	 */
	@BindAutoInit
	public final void widgetAutoInit() {
		bindTo(this);
		
		this.tabpane.setTabTitle(0, TTxt.standard);
		this.tabpane.setTabTitle(1, TTxt.advanced);
		this.mattabs.setTabTitle(0, TTxt.properties);
		this.mattabs.setTabTitle(1, TTxt.maps);
		
		this.listlabel.setTextObject(WorldEditorTxt.geomMatAssociation);
		this.lodlabel.setTextObject(TTxt.lod);
		this.matlabel.setTextObject(TTxt.material);
		this.replace.setTextObject(WorldEditorTxt.replaceWith);
		this.revert.setTextObject(WorldEditorTxt.revertChanges);
		this.preview.setShowLoading(true);
		this.preview.setFocusable(true);
		this.params.setShowName(false);
		
		this.tabpane.addChangeListener(e -> {
			syncPreview();
		});
		
		// While the preview is dragged, the overlay is switched off so the full model is visible;
		// releasing the mouse restores it. Each handler syncs only when the flag actually changes.
		this.preview.addMouseMotionListener(new MouseMotionListener() {
			@Override
			public boolean mouseDragged(MouseEvent event) {
				if (!ModelMaterialStudioPanel.this.disableCull) {
					ModelMaterialStudioPanel.this.disableCull = true;
					syncPreview();
				}
				return false;
			}
			
			@Override
			public boolean mouseMoved(MouseEvent event) {
				return false;
			}
		});
		this.preview.addMouseListener(new MouseListener() {
			@Override
			public void mouseEntered(MouseEvent event) {
			}
			
			@Override
			public void mouseExited(MouseEvent event) {
			}
			
			@Override
			public boolean mouseReleased(MouseEvent event) {
				if (ModelMaterialStudioPanel.this.disableCull) {
					ModelMaterialStudioPanel.this.disableCull = false;
					syncPreview();
				}
				return false;
			}
			
			@Override
			public boolean mousePressed(MouseEvent event) {
				return false;
			}
			
			@Override
			public boolean mouseClicked(MouseEvent event) {
				return false;
			}
		});
		
		this.mat.addChangeListener(e -> {
			syncMaterial();
		});
		// Ticking the box enables the replacement combo and locks the material tabs; unticking it
		// clears the replacement and refreshes the editors.
		this.replace.addChangeListener(e -> {
			final boolean selected = this.replace.isSelected();
			this.replacewith.setEnabled(selected);
			this.mattabs.setEnabled(!selected);
			if (!selected) {
				final MaterialStandard materialStandard = getCurrentMaterial();
				this.edit.setMaterialStandardReplacement(materialStandard, null);
				syncMaterial();
			}
		});
		// Acts only while the combo reports that its value is adjusting; the NONE entry is stored
		// as no replacement.
		this.replacewith.addChangeListener(e -> {
			if (this.replacewith.isValueAdjusting()) {
				final MaterialStandard materialStandard = getCurrentMaterial();
				String value = this.replacewith.getSelectedElement();
				final String newName = Objects.equals(value, NONE) ? null : value;
				this.edit.setMaterialStandardReplacement(materialStandard, newName);
			}
			
		});
		this.params.addChangeEventListener(this);
		this.maps.addChangeEventListener(this);
		this.revert.addActionListener(e -> {
			final MaterialStandard materialStandard = getCurrentMaterial();
			this.edit.revertChanges(materialStandard);
			syncMaterial();
		});
		// Negative indices, from an empty combo or from syncPreview when nothing is visible, are
		// ignored.
		this.lod.addChangeListener(e -> {
			int i = this.lod.getSelectedIndex();
			if (i >= 0) {
				this.list.init(this.edit, i);
				this.instanceForPreview.setLodLevel(i);
			}
		});
		// On the material tab, picking a faint geometry selects its real material, which is found
		// through the cached map and only when it is a MaterialStandard; a geometry already
		// showing its own material is left alone. On the other tab, the picked geometry's id is
		// selected in the list.
		this.preview.setPickCallback(geometryData -> {
				if (this.tabpane.getTabSelectedIndex() == 0) {
					if (geometryData.getMaterial() == this.cullMaterial) {
						IMaterial material = this.geometryPreviewToMaterial.get(geometryData);
						if (material instanceof MaterialStandard) {
							this.mat.setSelectedElement((MaterialStandard) material);
						}
					}
				} else {
					final ModelOptions.GeometryId geometryId = this.findRef(geometryData);
					if (geometryId != null) {
						this.list.select(geometryId);
					}
				}
			});
	}
	
}
