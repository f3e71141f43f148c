/*
 * Runs a model-import dialog. It loads its widget tree from a UI description, binds the annotated
 * fields by name, and converts between those widgets and a ModelReaderSettings that can carry up
 * to three extra LOD levels. A caller passes settings and an IAnswer through set. The open label's
 * action builds settings from the widgets and hands them to onValid, while hiding the dialog or
 * pressing Escape ends with onCancel. The callback is cleared after either outcome, so isActive
 * tells whether a request is still pending. Language changes refresh the LOD tab titles and the
 * labels of the option items.
 */
package ixledex.tool.ui.importer;

import ixledex.tool.api.IAnswer;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.i18n.LangListener;
import ixledex.tool.plugin.i18n.TTxt;
import ixledex.tool.plugin.ui.UiReader;
import ixledex.tool.ui.texeditor.TextureParamPanel;

import com.ixledex.io.event.KeyEvent;
import com.ixledex.io.event.KeyListener;
import com.ixledex.math.MathFunc;
import com.ixledex.model.reader.LightingMode;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.reader.Options;
import com.ixledex.model.util.Optimizer;
import com.ixledex.texture.TextureParam;
import com.ixledex.ui.widget.CheckBox;
import com.ixledex.ui.widget.CheckButton;
import com.ixledex.ui.widget.ComboBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.TabPanel;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.util.Array;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;

import java.io.File;
import java.util.function.Predicate;

/**
 * Registers itself as a language listener in the constructor, so onLangChanged can refresh text
 * that is resolved to plain strings instead of bound text objects.
 */
public class ModelImport implements LangListener {

	@BindToName("modelimport-open")
	private Label open;

	@BindToName("modelimport-tabs")
	private TabPanel tabs;

	@BindToName("modelimport-lods")
	private TabPanel lods;

	@BindToName("modelimport-advancedtab")
	private TabPanel advancedTabs;

	@BindToName("modelimport-bvlabel")
	private Label bvlabel;

	@BindToName("modelimport-box")
	private CheckBox box;

	@BindToName("modelimport-sphere")
	private CheckBox sphere;

	@BindToName("modelimport-cylinder")
	private CheckBox cylinder;

	@BindToName("modelimport-capsule")
	private CheckBox capsule;

	@BindToName("modelimport-optionspanel")
	private Panel optionspanel;

	@BindToName("modelimport-lightlabel")
	private Label lightLabel;

	@BindToName("modelimport-light")
	private ComboBox<LightingMode> lights;

	@BindToName("modelimport-smoothangle")
	private TextField smoothAngle;

	@BindToName("modelimport-smoothanglelabel")
	private Label smoothAngleLabel;

	@BindToName("modelimport-twosided")
	private CheckBox twoSided;

	@BindToName("modelimport-cullback")
	private CheckBox cullBack;

	@BindToName("modelimport-mapalpha")
	private CheckBox mapAlpha;

	@BindToName("modelimport-alphatest")
	private CheckBox alphaTest;

	@BindToName("modelimport-octree")
	private CheckBox octree;

	@BindToName("modelimport-octreepanel")
	private Panel octreePanel;

	@BindToName("modelimport-octreesubdivision")
	private TextField octreeSubdivisions;

	@BindToName("modelimport-faceperoctree")
	private TextField octreeFaces;

	@BindToName("modelimport-octreeminvol")
	private TextField octreeMinVolume;

	@BindToName("modelimport-octreeoptimize")
	private CheckButton octreeOptimize;
	
	@BindToName("modelimport-octreesubdivisionlabel")
	private Label octreeSubdivisionsL;
	
	@BindToName("modelimport-faceperoctreelabel")
	private Label facePerOctreeL;
	
	@BindToName("modelimport-octreeminvollabel")
	private Label minOctreeVolumeL;
	
	@BindToName("modelimport-octreeoptimizelabel")
	private Label octreeOptimizeL;

	@BindToName("modelimport-optimize")
	private CheckBox optimize;

	@BindToName("modelimport-textureparam")
	private TextureParamPanel texParams;

	@BindToName("modelimport-enginesettingspanel")
	private Panel engineSettingsPanel;

	/**
	 * Only lod0Panel decides whether the open action is enabled. The other three are read in a
	 * chain in which each one needs the one before it to be valid.
	 */
	@BindToName("modelimport-lod0")
	private ModelReaderSettingsPanel lod0Panel;

	@BindToName("modelimport-lod1")
	private ModelReaderSettingsPanel lod1Panel;

	@BindToName("modelimport-lod2")
	private ModelReaderSettingsPanel lod2Panel; 

	@BindToName("modelimport-lod3")
	private ModelReaderSettingsPanel lod3Panel;

	final PluginTool tool;

	private Panel contents;

	/**
	 * Non-null only while a request is pending. close sets it to null after notifying, so a second
	 * close does nothing.
	 */
	private IAnswer<ModelReaderSettings> callback;

	public PluginTool getTool() {
		return tool;
	}

	/**
	 * The callback is stored before the widgets are loaded. Passing null settings loads default
	 * options instead of values.
	 */
	public final void set(ModelReaderSettings settings, IAnswer<ModelReaderSettings> callback, TextureParam param) {
		this.callback = callback;
		fromSettings(settings, param);
	}

	/**
	 * Read by fromSettings only when no settings are given. If this is also null, a fresh
	 * ModelReaderSettings supplies the options.
	 */
	private Options defaultOptions;

	public final void setDefaultOptions(Options def) {
		defaultOptions = def;
	}

	public void setIdEditable(boolean editable) {
		lod0Panel.setIdEditable(editable);
		lod1Panel.setIdEditable(editable);
		lod2Panel.setIdEditable(editable);
		lod3Panel.setIdEditable(editable);
	}

	public final boolean isActive() {
		return callback != null;
	}

	public final void onHide() {
		close(null);
	}

	/**
	 * Non-null settings count as a confirmed result and null as a cancel. Either way, the callback
	 * is told at most once per set.
	 */
	private void close(ModelReaderSettings settings) {
		if (callback != null) 
			if (settings != null)
				callback.onValid(settings);
			else
				callback.onCancel();

		callback = null;
	}

	final void openModel(IAnswer<File> file, Array<Predicate<File>> filter, Predicate<File> defaultFilter) {
		tool.getHud().openFile(file, filter, defaultFilter, false);
	}
	
	final void openAnim(IAnswer<File> file, final String ext) {
		// Accepts directories so the browser can still navigate. Files match when their name ends
		// with ext, ignoring case: ext "FBX" accepts "walk.fbx". toString returns the bare
		// extension.
		Predicate<File> f = new Predicate<File>() {
			@Override
			public boolean test(File t) {
				return t.isDirectory() ? true : t.getName().toLowerCase().endsWith(ext.toLowerCase());
			}
			
			@Override
			public String toString() {
				return ext;
			}
		};
		
		// The same predicate is both the only filter offered and the default one.
		Array<Predicate<File>> filter = new Array<Predicate<File>>(1);
		filter.add(f);
		
		tool.getHud().openFile(file, filter, f, false);
	}

	final void openImage(IAnswer<File> file) {
		tool.getHud().openFile(file, null);
	}

	final void openAnimationSplit(IAnswer<File> file) {
		tool.getHud().openFile(file, "txt", TTxt.animationSplitTxt.get());
	}

	final void open(IAnswer<File> file) {
		tool.getHud().openFile(file, null);
	}

	public Predicate<File> getSelectedFileFilter() {
		return tool.getHud().getFileBrowserComponent().getSelectedFileFilter();
	}

	public Panel getContents() {
		return contents;
	}

	public ModelImport(final PluginTool tool) {
		this.tool = tool;

		// Must be built before reload, which iterates it. The checkboxes are added to optionspanel
		// in this array order.
		options = new OptionItem [] {
			new OptionItem(OptionItem.OptionItemEnum.reader3dsSwapPos),
			new OptionItem(OptionItem.OptionItemEnum.readerFbxExtractTexture),
			new OptionItem(OptionItem.OptionItemEnum.readerFbxHighAccuracyDoubleConversion),
			new OptionItem(OptionItem.OptionItemEnum.readerFbxNormals),
			new OptionItem(OptionItem.OptionItemEnum.readerFbxFixSkin),
			new OptionItem(OptionItem.OptionItemEnum.readerMd3SwapPos),
			new OptionItem(OptionItem.OptionItemEnum.readerObjMergeMesh),
			new OptionItem(OptionItem.OptionItemEnum.readerObjMultipleSmoothGroup),
			new OptionItem(OptionItem.OptionItemEnum.readerObjNormals),
			new OptionItem(OptionItem.OptionItemEnum.readerDaeNormals),
			new OptionItem(OptionItem.OptionItemEnum.readerDaeNormalsFix),
			new OptionItem(OptionItem.OptionItemEnum.ignoreBlackMaterialFix),
		};
		
		// Also built before reload, which adds each item's checkbox to the engine settings panel.
		settings = new EngineSettingItem [] {
			EngineSettingItem.alphaCoverage,
			EngineSettingItem.writerNormals,
			EngineSettingItem.writer3dsSwapPos,
		};

		// Runs only after both arrays exist. The language listener is added last, once every
		// widget is bound.
		reload();
		tool.getLang().addLangListener(this);
	}

	private void reload() {
		contents = (Panel) UiReader.uiRead(tool, "/ixledex/tool/ui/importer/model-import.ui.xml", true);
		// Must come before any use of a bound field below, or those fields are still null.
		contents.bindTo(this);
		contents.addKeyListener(new KeyListener() {

			@Override
			public boolean keyPressed(KeyEvent event) {
				// 27 = escape key
				if (event.getKeyCode() == 27) {
					onHide();
					return true;
				}
				
				return false;
			}
			
		});
		// Each LOD panel gets a reference to this dialog.
		lod0Panel.init(this);
		lod1Panel.init(this);
		lod2Panel.init(this);
		lod3Panel.init(this);

		// The additional widgets of these checkboxes are cast to Label so their text can be set
		// further down.
		Label twoS = (Label) twoSided.getAdditionalWidget();
		Label cullBack = (Label) this.cullBack.getAdditionalWidget();
		Label mapAlpha = (Label) this.mapAlpha.getAdditionalWidget();
		Label alphaTest = (Label) this.alphaTest.getAdditionalWidget();

		Label octreeL = (Label) octree.getAdditionalWidget();
		Label optimize = (Label) this.optimize.getAdditionalWidget();

		for (OptionItem op : options) {
			CheckBox chk = op.getWidget();
			optionspanel.add(chk);
		}

		lights.setElements(LightingMode.values());
		// Default selection. fromSettings replaces it when settings are given.
		lights.setSelectedElement(LightingMode.Default);

		// texture param
		texParams.init(tool, null, null, null);
		texParams.setTargetVisible(false);

		// settings
		for (EngineSettingItem di : settings) {
			CheckBox chk = di.getWidget();
			engineSettingsPanel.add(chk);
		}

		// set defaults
		lods.setTabTitle(0, TTxt.lodBase);

		advancedTabs.setTabTitle(0, TTxt.lighting);
		advancedTabs.setTabTitle(1, TTxt.material);
		advancedTabs.setTabTitle(2, TTxt.visibility);
		advancedTabs.setTabTitle(3, TTxt.optimization);
		advancedTabs.setTabTitle(4, TTxt.options);

		tabs.setTabTitle(0, TTxt.model);
		tabs.setTabTitle(1, TTxt.advanced);
		tabs.setTabTitle(2, TTxt.texParam);
		tabs.setTabTitle(3, TTxt.engineParams);

		open.setTextObject(TTxt.openModel);

		bvlabel.setTextObject(TTxt.bvgen);
		box.setTextObject(TTxt.box);
		sphere.setTextObject(TTxt.sphere);
		cylinder.setTextObject(TTxt.cylinder);
		capsule.setTextObject(TTxt.capsule);

		// Box is the only bounding volume selected until settings say otherwise.
		box.setSelected(true);
		sphere.setSelected(false);
		cylinder.setSelected(false);
		capsule.setSelected(false);

		lightLabel.setTextObject(TTxt.lighting);
		smoothAngleLabel.setTextObject(TTxt.lightingSmoothAngle);
		twoS.setTextObject(TTxt.twoSided);
		cullBack.setTextObject(TTxt.cullBack);
		mapAlpha.setTextObject(TTxt.useTextureA);
		alphaTest.setTextObject(TTxt.forceATest);

		octreeL.setTextObject(TTxt.spacePartioning);
		optimize.setTextObject(TTxt.optimize);
		
		octreeSubdivisionsL.setTextObject(TTxt.maxSubdivision);
		facePerOctreeL.setTextObject(TTxt.maxFaces);
		minOctreeVolumeL.setTextObject(TTxt.minVolume);
		octreeOptimizeL.setTextObject(TTxt.optimize);

		registerListeners();
		// Called once here so LOD tab titles 1 to 3 and the item labels are filled from the start.
		onLangChanged();
	}

	private void registerListeners() {
		open.addActionListener(event -> {
			close(toSettings());
		});

		octree.addChangeListener(event -> {
			octreePanel.setVisible(octree.isSelected());
		});
	}

	@Override
	public void onLangChanged() {
		// These titles take strings resolved with get(), so they must be reset on every language
		// change. Tab 0 uses a text object and is set once in reload.
		lods.setTabTitle(1, TTxt.lodi.get(1));
		lods.setTabTitle(2, TTxt.lodi.get(2));
		lods.setTabTitle(3, TTxt.lodi.get(3));
		for (OptionItem i : options) i.updateLang();
		for (EngineSettingItem i : settings) i.updateLang();
	}

	/**
	 * Enables the open action only when the base LOD panel holds valid reader settings.
	 */
	final void syncOpenState(boolean forceValid) {
		open.setEnabled(lod0Panel.isReaderSettingsValid());
	}

	private void fromSettings(ModelReaderSettings s, TextureParam param) {
		// Selects the first tab and the base LOD every time, so the dialog always opens on the
		// model page.
		tabs.setTabSelected(0);
		lods.setTabSelected(0);
		if (s != null) {
			lod0Panel.fromSettings(s);
			lod1Panel.fromSettings(s.lod1);
			lod2Panel.fromSettings(s.lod2);
			lod3Panel.fromSettings(s.lod3);
			fromSettings(s);
		} else {
			Options op = defaultOptions != null ? defaultOptions : new ModelReaderSettings().options;
			for (OptionItem i : options) i.init(op);
		}

		// Reinitialises the texture panel with the given param, which may be null.
		texParams.init(tool, null, null, param);
		syncOpenState(lod0Panel.isReaderSettingsValid());
	}

	private void fromSettings(ModelReaderSettings s) {
		lights.setSelectedElement(s.lighting);
		// The angle is stored in radians and shown in degrees.
		smoothAngle.setText(Float.toString(MathFunc.toDegrees(s.lightingSmoothAngle)));
		// boundingVolumeGenerated is a bit mask, and each checkbox shows whether its type's flag
		// is set.
		box.setSelected(VolumeOptions.isOfType(s.boundingVolumeGenerated, VolumeType.BOX));
		sphere.setSelected(VolumeOptions.isOfType(s.boundingVolumeGenerated, VolumeType.SPHERE));
		cylinder.setSelected(VolumeOptions.isOfType(s.boundingVolumeGenerated, VolumeType.CYLINDER));
		capsule.setSelected(VolumeOptions.isOfType(s.boundingVolumeGenerated, VolumeType.CAPSULE));
		octreeSubdivisions.setText(Integer.toString(s.octreeMaxSubdivisions));
		octreeFaces.setText(Integer.toString(s.octreeMaxFaces));
		octreeMinVolume.setText(Float.toString(s.octreeMinVolume));
		octreeOptimize.setSelected(s.octreeOptimizeMesh);
		// Panel visibility is set directly, alongside the checkbox state.
		octreePanel.setVisible(s.spacePartitioning);
		octree.setSelected(s.spacePartitioning);
		// The box is checked whenever any optimizer is present. The optimizer's own parameters are
		// not reflected in the dialog.
		optimize.setSelected(s.optimizer != null);

		twoSided.setSelected(s.options.isTwoSided());
		cullBack.setSelected(s.options.isCullBackFace());
		mapAlpha.setSelected(s.options.isUseDiffuseAlpha());
		alphaTest.setSelected(s.options.isForceAlphaTest());

		for (OptionItem i : options) i.init(s.options);
	}

	/**
	 * Builds the base settings from lod0, then attaches lod1, lod2 and lod3 only as long as each
	 * earlier level was valid. For example, if lod1 is invalid and lod2 is valid, only the base
	 * level is kept. The shared widget values are then written into every level, and null levels
	 * are skipped.
	 */
	private ModelReaderSettings toSettings() {
		ModelReaderSettings s = lod0Panel.toSettings();

		if (lod1Panel.isReaderSettingsValid()) {
			s.lod1 = lod1Panel.toSettings();

			if (lod2Panel.isReaderSettingsValid()) {
				s.lod2 = lod2Panel.toSettings();

				if (lod3Panel.isReaderSettingsValid()) {
					s.lod3 = lod3Panel.toSettings();
				}
			}
		}

		toSettings(s);
		toSettings(s.lod1);
		toSettings(s.lod2);
		toSettings(s.lod3);

		return s;
	}

	private void toSettings(ModelReaderSettings s) {
		if (s == null)
			return;

		s.lighting = lights.getSelectedElement();
		// Typed in degrees and converted to radians, so 90 becomes about 1.5708.
		s.lightingSmoothAngle = MathFunc.toRadians(smoothAngle.getTextAsFloatOrSet(0f));
		// Cleared before OR-ing, so leftover flags do not survive. Box plus sphere gives BOX |
		// SPHERE.
		s.boundingVolumeGenerated = 0;
		if (box.isSelected()) 			s.boundingVolumeGenerated |= VolumeType.BOX.volumeOptions;
		if (sphere.isSelected()) 		s.boundingVolumeGenerated |= VolumeType.SPHERE.volumeOptions;
		if (cylinder.isSelected()) 		s.boundingVolumeGenerated |= VolumeType.CYLINDER.volumeOptions;
		if (capsule.isSelected()) 		s.boundingVolumeGenerated |= VolumeType.CAPSULE.volumeOptions;

		s.spacePartitioning = octree.isSelected();
		if (s.spacePartitioning) {
			// The current value of the field is passed as the fallback argument for its text read.
			s.octreeMaxSubdivisions = octreeSubdivisions.getTextAsIntOrSet(s.octreeMaxSubdivisions);
			s.octreeMaxFaces = octreeFaces.getTextAsIntOrSet(s.octreeMaxFaces);
			s.octreeMinVolume = octreeMinVolume.getTextAsFloatOrSet(s.octreeMinVolume);
			s.octreeOptimizeMesh = octreeOptimize.isSelected();
		} else {
			// With partitioning off, the three limits become -1 and mesh optimisation is marked
			// true.
			s.octreeMaxSubdivisions = -1;
			s.octreeMaxFaces = -1;
			s.octreeMinVolume = -1f;
			s.octreeOptimizeMesh = true;
		}

		// Option items store their values first, and the four material flags are written after
		// them.
		for (OptionItem i : options) i.store(s.options);

		s.options.setTwoSided(twoSided.isSelected());
		s.options.setCullBackFace(cullBack.isSelected());
		s.options.setUseDiffuseAlpha(mapAlpha.isSelected());
		s.options.setForceAlphaTest(alphaTest.isSelected());

		if (optimize.isSelected()) {
			// The optimizer depends on s.animated, and its vertex-range flag follows the FBX
			// high-accuracy option stored just above.
			s.optimizer = Optimizer.getBestOptions(s.animated);
			s.optimizer.setOptimizeVertexRange(s.options.isReaderFbxHighAccuracyDoubleConversion());
		} else
			s.optimizer = null;
	}

	/**
	 * Both arrays are assigned once in the constructor and reused by reload and onLangChanged.
	 */
	private final OptionItem [] options;
	private final EngineSettingItem [] settings;

	/**
	 * Always reports Escape as not handled here. The key listener on contents is what reacts to
	 * Escape.
	 */
	public final boolean onEscape() {
		return false;
	}

}
