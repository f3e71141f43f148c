/*
 * Edits the model reader settings of an import dialog, built from the XML layout named below. init
 * binds the widgets, sets their localized texts, wires the listeners and must run before any other
 * method. Each file button asks modelImport to show a chooser and gets an IAnswer callback, which
 * stores the chosen Stream or File and mirrors its path into a text field. updateModel looks up
 * the ModelExt that matches the model stream's extension and shows or hides whole widget groups
 * from its flags. fromSettings fills the widgets from a ModelReaderSettings, and toSettings builds
 * a new ModelReaderSettings from the current widgets and stored streams.
 */
package ixledex.tool.ui.importer;

import ixledex.tool.api.IAnswer;
import ixledex.tool.io.FileUtils;
import ixledex.tool.plugin.i18n.LangListener;
import ixledex.tool.plugin.i18n.TTxt;

import com.ixledex.io.ParserUtils;
import com.ixledex.io.Stream;
import com.ixledex.io.event.ActionEvent;
import com.ixledex.io.event.ChangeEvent;
import com.ixledex.io.log.Log;
import com.ixledex.model.reader.AnimationSplitInfo;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.ui.layout.Constraint;
import com.ixledex.ui.widget.CheckBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.List;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.util.Array;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.StringTokenizer;
import java.util.function.Predicate;

/**
 * Fields marked with BindToName are resolved against this layout by the bindTo(this) call in init,
 * so no widget field may be touched before init has run.
 */
@WidgetXml("/ixledex/tool/ui/importer/reader-settings-panel.ui.xml")
public class ModelReaderSettingsPanel extends Panel implements LangListener {
	@BindToName("readersettings-animatedCB")
	private CheckBox animatedCB;
	@BindToName("readersettings-animatedL")
	private Label animatedL;
	/**
	 * Rows parsed from a split info file and shown in animationSplitList, or null when none are
	 * loaded; toSettings passes them on only while the split panel is visible.
	 */
	private AnimationSplitInfo[] animationSplit;
	@BindToName("readersettings-animationSplitIndexL")
	private Label animationSplitIndexL;
	@BindToName("readersettings-animationSplitIndexTF")
	private TextField animationSplitIndexTF;
	@BindToName("readersettings-animationSplitInfoB")
	private Label animationSplitInfoB;
	@BindToName("readersettings-animationSplitInfoFormatL")
	private Label animationSplitInfoFormatL;
	@BindToName("readersettings-animationSplitInfoL")
	private Label animationSplitInfoL;
	@BindToName("readersettings-animationSplitL")
	private Label animationSplitL;
	@BindToName("readersettings-animationSplitList")
	private List<AnimationSplitInfo> animationSplitList;
	@BindToName("readersettings-animationSplitP")
	private Panel animationSplitP;
	@BindToName("readersettings-animationsP")
	private Panel animationsP;
	@BindToName("readersettings-characterCB")
	private CheckBox characterCB;
	@BindToName("readersettings-characterP")
	private Panel characterP;
	@BindToName("readersettings-charaterL")
	private Label charaterL;
	@BindToName("readersettings-decryptB")
	private Label decryptB;
	/**
	 * Only the File is kept here; toSettings reads its bytes into the key, and fromSettings always
	 * clears it because settings carry key bytes but no file.
	 */
	File decryptFile;
	@BindToName("readersettings-decryptTF")
	TextField decryptTF;
	@BindToName("readersettings-heightmapP")
	private Panel heightmapP;
	@BindToName("readersettings-gridheightL")
	private Label heightmap_gridheightL;
	@BindToName("readersettings-gridheightTF")
	private TextField heightmap_gridheightTF;
	@BindToName("readersettings-gridwidthL")
	private Label heightmap_gridwidthL;
	@BindToName("readersettings-gridwidthTF")
	private TextField heightmap_gridwidthTF;
	@BindToName("readersettings-heightL")
	private Label heightmap_heightL;
	@BindToName("readersettings-heightTF")
	private TextField heightmap_heightTF;
	@BindToName("readersettings-maxfacesL")
	private Label heightmap_maxfacesL;
	@BindToName("readersettings-maxfacesTF")
	private TextField heightmap_maxfacesTF;
	@BindToName("readersettings-infoLabel")
	private Label infoLabel;
	@BindToName("readersettings-modelB")
	private Label modelB;
	@BindToName("readersettings-modelIdCB")
	private CheckBox modelIdCB;
	@BindToName("readersettings-modelIdTF")
	private TextField modelIdTF;
	/**
	 * Set once in init; all file dialogs, the open state sync and the language registry are
	 * reached through it.
	 */
	ModelImport modelImport;
	/**
	 * Drives getModelExt and so decides which widget groups updateModel shows; null selects
	 * ModelExt.defaultExt.
	 */
	Stream modelStream;
	@BindToName("readersettings-modelTF")
	private TextField modelTF;
	@BindToName("readersettings-openWeaponB")
	private Label openWeaponB;
	@BindToName("readersettings-qualityL")
	private Label qualityL;
	@BindToName("readersettings-qualityTF")
	private TextField qualityTF;
	/**
	 * Upper bound on animation slots, copied from the current ModelExt by updateModel and
	 * fromSettings; validateAnimations never grows the slot list past it.
	 */
	private int showNumAnimations;
	@BindToName("readersettings-skinL")
	private Label skinL;
	@BindToName("readersettings-skinTF")
	private TextField skinTF;
	@BindToName("readersettings-textureB")
	private Label textureB;
	Stream textureStream;
	@BindToName("readersettings-textureTF")
	TextField textureTF;
	Stream weaponStream;
	@BindToName("readersettings-weaponTF")
	TextField weaponTF;
	/**
	 * Animation slots in creation order: each widget's id is its index at creation, slot 0 holds
	 * the main animation stream, and later slots hold additional ones.
	 */
	private final Array<AnimationWidget> animations = new Array<AnimationWidget>();

	/**
	 * The order matters: bindTo must come first, the split defaults are set before listeners
	 * exist, and the language listener is added last so no callback reaches a half-built panel.
	 */
	final void init(final ModelImport modelImport) {
		this.modelImport = modelImport;
		this.bindTo(this);
		this.characterCB.setTextObject(TTxt.loadCharacter);
		this.modelB.setTextObject(TTxt.openModel);
		this.modelIdCB.setTextObject(TTxt.optModelId);
		this.animatedL.setTextObject(TTxt.animation);
		this.animatedCB.setTextObject(TTxt.animated);
		this.animationSplitL.setTextObject(TTxt.animationSplit);
		this.animationSplitIndexL.setTextObject(TTxt.index);
		this.animationSplitInfoL.setTextObject(TTxt.info);
		this.animationSplitInfoB.setTextObject(TTxt.splitInfoFrom);
		this.animationSplitInfoFormatL.setTextObject(TTxt.splitInfoFormat);
		this.textureB.setTextObject(TTxt.openTexture);
		this.decryptB.setTextObject(TTxt.decryptKey);
		this.charaterL.setTextObject(TTxt.character);
		this.skinL.setTextObject(TTxt.skin);
		this.qualityL.setTextObject(TTxt.quality);
		this.heightmap_heightL.setTextObject(TTxt.heightmapHeight);
		this.heightmap_gridwidthL.setTextObject(TTxt.heightmapGridW);
		this.heightmap_gridheightL.setTextObject(TTxt.heightmapGridD);
		this.heightmap_maxfacesL.setTextObject(TTxt.heightmapMaxFaces);

		// Zero is also the index toSettings writes when the split panel is hidden.
		this.animationSplitIndexTF.setText("0");
		this.setAnimationSplit((AnimationSplitInfo[]) null);

		this.registerListeners();
		this.updateModel();
		this.onLangChanged();
		modelImport.tool.getLang().addLangListener(this);
	}

	private void registerListeners() {
		// Either outcome changes modelStream, then syncs the dialog's open state and reruns
		// updateModel, because the model's extension decides which widgets are shown.
		this.modelB.addActionListener((final ActionEvent event) -> {
			final IAnswer<File> answer = new IAnswer<File>() {
				@Override
				public void onCancel() {
					ModelReaderSettingsPanel.this.modelStream = null;
					ModelReaderSettingsPanel.this.modelImport.syncOpenState(ModelReaderSettingsPanel.this.isReaderSettingsValid());
					ModelReaderSettingsPanel.this.updateModel();
				}

				@Override
				public void onValid(final File file) {
					// Stores the filter the dialog had selected in ModelExt, which the next open
					// call passes back as the preselected filter.
					ModelExt.setSelectedFileFilter(ModelReaderSettingsPanel.this.modelImport.getSelectedFileFilter());
					final Stream stream = new Stream(file.getPath());
					ModelReaderSettingsPanel.this.modelStream = stream;
					ModelReaderSettingsPanel.this.modelImport.syncOpenState(ModelReaderSettingsPanel.this.isReaderSettingsValid());
					ModelReaderSettingsPanel.this.updateModel();
				}
			};
			modelImport.openModel(answer, ModelExt.getFileFilters(), ModelExt.getSelectedFileFilter());
		});
		// The text field follows the box only while the box is enabled; when setIdEditable
		// disabled it, updateModel keeps the field disabled instead.
		this.modelIdCB.addChangeListener((final ChangeEvent event) -> {
			if (ModelReaderSettingsPanel.this.modelIdCB.isEnabled())
				ModelReaderSettingsPanel.this.modelIdTF.setEnabled(ModelReaderSettingsPanel.this.modelIdCB.isSelected());
		});
		// Toggling the box shows or hides the split widgets through updateModel.
		this.animatedCB.addChangeListener((final ChangeEvent event) -> ModelReaderSettingsPanel.this.updateModel());
		// Cancel clears the split list; a chosen file is parsed by setAnimationSplit(File).
		this.animationSplitInfoB.addActionListener((final ActionEvent event) -> {
			modelImport.openAnimationSplit(new IAnswer<File>() {
				@Override
				public void onCancel() {
					ModelReaderSettingsPanel.this.setAnimationSplit((AnimationSplitInfo[]) null);
				}

				@Override
				public void onValid(final File file) {
					ModelReaderSettingsPanel.this.setAnimationSplit(file);
				}
			});
		});
		this.textureB.addActionListener((final ActionEvent event) -> modelImport.openImage(new IAnswer<File>() {
			@Override
			public void onCancel() {
				ModelReaderSettingsPanel.this.textureStream = null;
				ModelReaderSettingsPanel.this.textureTF.setText("");
			}

			@Override
			public void onValid(final File file) {
				final Stream stream = new Stream(file.getPath());
				ModelReaderSettingsPanel.this.textureStream = stream;
				ModelReaderSettingsPanel.this.textureTF.setText(stream.getPath());
			}
		}));
		// Only the file reference is stored here; its contents are read when toSettings runs.
		this.decryptB.addActionListener((final ActionEvent event) -> modelImport.open(new IAnswer<File>() {
			@Override
			public void onCancel() {
				ModelReaderSettingsPanel.this.decryptFile = null;
				ModelReaderSettingsPanel.this.decryptTF.setText("");
			}

			@Override
			public void onValid(File file) {
				ModelReaderSettingsPanel.this.decryptFile = file;
				ModelReaderSettingsPanel.this.decryptTF.setText(ModelReaderSettingsPanel.this.decryptFile.getAbsolutePath());
			}
		}));
		this.characterCB.addChangeListener((final ChangeEvent event) -> updateCharacterState());
		// The weapon chooser offers just the one filter for the current model's ModelExt and
		// passes no preselected filter.
		this.openWeaponB.addActionListener((final ActionEvent event) -> {
			final ModelExt ext = ModelReaderSettingsPanel.this.getModelExt();
			final Array<Predicate<File>> filter = new Array<Predicate<File>>();
			filter.add(ModelExt.getFileFilter(ext));
			modelImport.openModel(new IAnswer<File>() {
				@Override
				public void onCancel() {
					ModelReaderSettingsPanel.this.weaponStream = null;
					ModelReaderSettingsPanel.this.weaponTF.setText("");
				}

				@Override
				public void onValid(final File file) {
					final Stream stream = new Stream(file.getPath());
					ModelReaderSettingsPanel.this.weaponStream = stream;
					ModelReaderSettingsPanel.this.weaponTF.setText(stream.getPath());
				}
			}, filter, null);
		});
	}

	/**
	 * The info label falls back to empty text when the current ModelExt has no description key,
	 * and the file filters are refreshed so their texts follow the new language.
	 */
	@Override
	public final void onLangChanged() {
		final ModelExt ext = this.getModelExt();
		this.infoLabel.setText(ext.formatDescriptionKey == null ? "" : ext.formatDescriptionKey.get());
		ModelExt.updateFileFilters();
		this.openWeaponB.setText(TTxt.openWeaponx.get("MD3"));
	}

	/**
	 * Valid means a model stream is chosen; as a side effect, modelTF is rewritten to match, which
	 * the model button callbacks rely on.
	 */
	public final boolean isReaderSettingsValid() {
		final boolean isValid = this.modelStream != null;
		if (isValid)
			this.modelTF.setText(this.modelStream.getPath());
		else
			this.modelTF.setText("");
		return isValid;
	}

	/**
	 * Entries are tried in ModelExt.exts order, and the first one whose extension matches
	 * case-insensitively, or is the wildcard "*", wins. For a stream ending in ".X", the list [x,
	 * *] gives the x entry, but [*, x] gives the wildcard.
	 */
	final ModelExt getModelExt() {
		if (this.modelStream == null)
			return ModelExt.defaultExt;

		final String extension = this.modelStream.getExtension();
		for (final ModelExt modelExt : ModelExt.exts) {
			if (modelExt.extension.equalsIgnoreCase(extension))
				return modelExt;
			if (modelExt.extension.equals("*"))
				return modelExt;
		}
		return ModelExt.defaultExt;
	}

	/**
	 * The split label and panel appear only when the ModelExt allows animation and the animated
	 * box is checked.
	 */
	final void updateModel() {
		final ModelExt ext = this.getModelExt();

		final boolean showModelId = ext.showModelId;
		final boolean showTexture = ext.showTexture;
		final boolean showHeightmap = ext.showHeightmap;
		final boolean showDecrypt = ext.showDecrypt;
		final boolean showAnimated = ext.showAnimated;
		this.showNumAnimations = ext.showNumAnimations;

		this.modelIdCB.setVisible(showModelId);
		this.modelIdTF.setVisible(showModelId);
		this.textureB.setVisible(showTexture);
		this.textureTF.setVisible(showTexture);
		this.decryptTF.setVisible(showDecrypt);
		this.decryptB.setVisible(showDecrypt);
		this.animatedCB.setVisible(showAnimated);
		this.animatedL.setVisible(showAnimated);
		this.animationSplitL.setVisible(showAnimated && this.animatedCB.isSelected());
		this.animationSplitP.setVisible(showAnimated && this.animatedCB.isSelected());

		// One empty slot is created when the ModelExt takes animations and none exist; slots that
		// already exist are kept as they are, and all are removed when it takes none.
		if (this.showNumAnimations > 0) {
			if (this.animations.isEmpty())
				this.addAnimation();
		} else
			this.removeAnimations();

		// The character panel is shown only for the md3 extension, compared case-insensitively.
		this.characterP.setVisible(ext.extension.equalsIgnoreCase("md3"));
		// Enabled only when the box is both selected and enabled.
		this.modelIdTF.setEnabled(!this.modelIdCB.isSelected() || !this.modelIdCB.isEnabled() ? false : true);
		this.heightmapP.setVisible(showHeightmap);
	}

	private void updateCharacterState() {
		final boolean isChecked = this.characterCB.isSelected();
		this.qualityTF.setEnabled(isChecked);
		this.skinTF.setEnabled(isChecked);
		this.openWeaponB.setEnabled(isChecked);
	}

	/**
	 * The new slot's id is the current slot count. Its button sits in column 0 and fills its cell,
	 * its text field sits in column 1 and takes the extra width, and both use the negated id as
	 * gridY.
	 */
	private void addAnimation() {
		final AnimationWidget w = new AnimationWidget(this, this.animations.size());
		this.animations.add(w);
		final Constraint buttonCons = w.animationB.getConstraint();
		buttonCons.gridX = 0;
		buttonCons.gridY = -w.id;
		buttonCons.fillWidth = true;
		buttonCons.fillHeight = true;
		final Constraint textFieldCons = w.animationTF.getConstraint();
		textFieldCons.gridX = 1;
		textFieldCons.gridY = -w.id;
		textFieldCons.weightX = 1;
		textFieldCons.fillWidth = true;

		this.animationsP.add(w.animationB);
		this.animationsP.add(w.animationTF);
		w.onLangChanged();
	}

	private void removeAnimations() {
		this.animations.clear();
		this.animationsP.removeAll();
	}

	/**
	 * Adds one slot only when every existing slot is valid and the count is below the cap. With a
	 * cap of 3 and two valid slots, a third is added; if any slot is invalid, nothing is added; an
	 * empty list with a positive cap gets its first slot.
	 */
	final void validateAnimations() {
		boolean needsAdding = false;
		for (final AnimationWidget w : this.animations) {
			if (!w.isValid()) {
				needsAdding = true;
				break;
			}
		}
		if (!needsAdding)
			if (this.animations.size() < this.showNumAnimations)
				this.addAnimation();
	}

	/**
	 * A null argument is treated as a fresh ModelReaderSettings with its default values.
	 */
	public final void fromSettings(ModelReaderSettings settings) {
		if (settings == null)
			settings = new ModelReaderSettings();
		if (settings.stream != null) {
			this.modelStream = settings.stream;
			this.modelTF.setText(settings.stream.getPath());
		} else {
			this.modelStream = null;
			this.modelTF.setText("");
		}

		if (settings.id != null) {
			this.modelIdCB.setSelected(true);
			this.modelIdTF.setText(settings.id);
		} else {
			this.modelIdCB.setSelected(false);
			this.modelIdTF.setText("");
		}

		this.animatedCB.setSelected(settings.animated);
		this.animationSplitIndexTF.setText(Integer.toString(settings.animationSplitIndex));
		this.setAnimationSplit(settings.animationSplit);

		// Existing slots are reset but not removed, so no stale stream survives into the restored
		// state.
		for (final AnimationWidget w : this.animations)
			w.reset();
		// The cap is recomputed from the model stream that was just restored.
		this.showNumAnimations = this.getModelExt().showNumAnimations;
		if (this.showNumAnimations > 0) {
			// offset is the last filled slot index; it starts at -1 so that, without a main
			// stream, the first additional stream lands in slot 0. With a main stream, three
			// additional streams and a cap of 3, slots 0 to 2 are filled and the third additional
			// stream stops the loop at offset 3.
			int offset = -1;
			if (settings.animationStream != null) {
				while (this.animations.size() <= 0)
					this.addAnimation();
				final AnimationWidget w = this.animations.get(0);
				w.animationTF.setText(settings.animationStream.getPath());
				w.animStream = settings.animationStream;
				offset = 0;
			}

			if (settings.animationAdditional != null) {
				for (final Stream stream : settings.animationAdditional) {
					++offset;
					if (offset >= this.showNumAnimations)
						break;
					while (this.animations.size() <= offset)
						this.addAnimation();
					final AnimationWidget w = this.animations.get(offset);
					w.animationTF.setText(stream.getPath());
					w.animStream = stream;
				}
			}
		}

		if (settings.textureStream != null) {
			this.textureStream = settings.textureStream;
			this.textureTF.setText(this.textureStream.getPath());
		} else {
			this.textureStream = null;
			this.textureTF.setText("");
		}
		// A key cannot be turned back into a file, so the decrypt field always starts empty.
		this.decryptTF.setText("");
		this.decryptFile = null;

		this.characterCB.setSelected(settings.character);
		// Keeps the quality, skin and weapon widgets' enabled state in line with the restored box.
		this.updateCharacterState();

		if (settings.character) {
			if (settings.weaponStream != null)
				this.weaponTF.setText(settings.weaponStream.getPath());
			else
				this.weaponTF.setText("");
			this.weaponStream = settings.weaponStream;
			this.qualityTF.setText(settings.qualityName);
			this.skinTF.setText(settings.skinName);
		} else {
			this.weaponTF.setText("");
			this.weaponStream = null;
			this.qualityTF.setText("");
			this.skinTF.setText("");
		}

		this.heightmap_heightTF.setText(Float.toString(settings.heightmapHeight));
		this.heightmap_gridwidthTF.setText(Float.toString(settings.heightmapGridWidth));
		this.heightmap_gridheightTF.setText(Float.toString(settings.heightmapGridDepth));
		this.heightmap_maxfacesTF.setText(Integer.toString(settings.heightmapOctreeMaxFaces));

		// Runs last so visibility matches the restored model stream and animated box.
		this.updateModel();
	}

	/**
	 * Builds a fresh object each call; any field not written below keeps the ModelReaderSettings
	 * default, such as the heightmap values while their panel is hidden.
	 */
	public ModelReaderSettings toSettings() {
		final ModelReaderSettings settings = new ModelReaderSettings();
		settings.stream = this.modelStream;
		settings.animated = this.animatedCB.isSelected();
		settings.textureStream = this.textureStream;

		if (this.modelIdCB.isSelected()) {
			settings.id = this.modelIdTF.getText();
			// An empty id is treated the same as an unchecked box.
			if (settings.id.length() == 0)
				settings.id = null;
		} else
			settings.id = null;

		if (this.animationSplitP.isVisible()) {
			// The settings' own default index is passed as the fallback for unparsable text.
			settings.animationSplitIndex = this.animationSplitIndexTF.getTextAsIntOrSet(settings.animationSplitIndex);
			settings.animationSplit = this.animationSplit;
		} else {
			settings.animationSplitIndex = 0;
			settings.animationSplit = null;
		}

		if (this.animations.isEmpty()) {
			settings.animationStream = null;
			settings.animationAdditional = null;
		} else {
			final AnimationWidget w = this.animations.get(0);
			// A valid first slot forces animated to true even when the box is unchecked. Invalid
			// later slots are skipped, so slots [valid, invalid, valid] yield one additional
			// stream. If slot 0 is invalid, neither animation field is written.
			if (w.isValid()) {
				settings.animated = true;
				settings.animationStream = w.animStream;

				final Array<Stream> array = new Array<Stream>();
				for (int i = 1; i < this.animations.size(); ++i) {
					final AnimationWidget w2 = this.animations.get(i);
					if (w2.isValid())
						array.add(w2.animStream);
				}

				if (!array.isEmpty()) {
					settings.animationAdditional = new Stream[array.size()];
					array.toArray(settings.animationAdditional);
				} else
					settings.animationAdditional = null;

				// Key, character, weapon, quality, skin and heightmap fields are still read below
				// when the first animation slot is valid.
			}
		}

		// A failed read is logged and leaves the key null instead of aborting the export.
		if (this.decryptFile != null)
			try {
				settings.key = FileUtils.fileToByte(this.decryptFile);
			} catch (final Throwable e) {
				Log.printStack(e);
				settings.key = null;
			}
		else
			settings.key = null;

		// Requires the box to be checked and the character panel to be visible and enabled, which
		// updateModel allows only for md3 models.
		settings.character = this.characterCB.isSelected() && this.characterP.isVisible() && this.characterP.isEnabled()
				? true
				: false;

		if (settings.character) {
			// The model stream is replaced by one in the same location, with the character name
			// built from the chosen part file.
			settings.stream = new Stream(settings.stream.getLocation(),
					this.convertToCharacterName(settings.stream.getName()));
			settings.weaponStream = this.weaponStream;
			settings.qualityName = this.qualityTF.getText();
			settings.skinName = this.skinTF.getText();
		} else {
			settings.weaponStream = null;
			settings.qualityName = null;
			settings.skinName = null;
		}

		// The heightmap values are read only while their panel is shown and enabled; each passes
		// the current default as its fallback.
		if (this.heightmapP.isVisible() && this.heightmapP.isEnabled()) {
			settings.heightmapHeight = this.heightmap_heightTF.getTextAsFloatOrSet(settings.heightmapHeight);
			settings.heightmapGridWidth = this.heightmap_gridwidthTF.getTextAsFloatOrSet(settings.heightmapGridWidth);
			settings.heightmapGridDepth = this.heightmap_gridheightTF.getTextAsFloatOrSet(settings.heightmapGridDepth);
			settings.heightmapOctreeMaxFaces = this.heightmap_maxfacesTF
					.getTextAsIntOrSet(settings.heightmapOctreeMaxFaces);
		}

		return settings;
	}

	// Reduces a part file name such as "name_part.ext" to "name.ext"; head/upper/lower parts give ".ext".
	private String convertToCharacterName(final String name) {
		final Stream stream = new Stream(name);
		final String extension = stream.getExtension();
		final String temp = name.substring(0, name.lastIndexOf("."));

		String characterName;
		// For example, "lara_upper.md3" gives temp "lara_upper", finds "_" at index 4 and returns
		// "lara.md3", while "lara.md3" has no underscore and returns ".md3".
		if (!temp.startsWith("head") && !temp.startsWith("upper") && !temp.startsWith("lower")) {
			final int idx = temp.indexOf("_");
			characterName = idx != -1 ? temp.substring(0, idx) : "";
		} else
			characterName = "";

		return characterName + "." + extension;
	}

	/**
	 * Each kept line is a double-quoted name followed by three ints and a float, separated by
	 * whitespace, so "walk" 0 20 1 15.5 gives the name walk, the ints 0, 20 and 1, and 15.5. Blank
	 * lines and lines not starting with a quote are skipped, tokens past the fourth are ignored,
	 * and a row with too few or bad numbers is logged and dropped. A line with no closing quote
	 * ends the read, keeping the rows parsed before it.
	 */
	private void setAnimationSplit(final File file) {
		final Array<AnimationSplitInfo> array = new Array<AnimationSplitInfo>();
		try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0)
					continue;
				if (line.charAt(0) != '"')
					continue;
				final int idx = line.indexOf('"', 1);
				final String name = line.substring(1, idx);
				line = line.substring(idx + 1);
				final StringTokenizer t = new StringTokenizer(line);
				try {
					array.add(new AnimationSplitInfo(name, ParserUtils.parseInt(t.nextToken()),
							ParserUtils.parseInt(t.nextToken()), ParserUtils.parseInt(t.nextToken()),
							ParserUtils.parseFloat(t.nextToken())));
				} catch (final Throwable e) {
					Log.printStack(e);
				}
			}
		} catch (final Throwable e) {
			Log.printStack(e);
		}

		AnimationSplitInfo[] split;
		// An empty result becomes null, so the list shows no rows and toSettings passes no split.
		if (!array.isEmpty()) {
			split = new AnimationSplitInfo[array.size()];
			array.toArray(split);
		} else
			split = null;
		this.setAnimationSplit(split);
	}

	private void setAnimationSplit(final AnimationSplitInfo[] split) {
		this.animationSplit = split;
		this.animationSplitList.setElements(split);
	}

	/**
	 * Only the check box changes here; the id field's enabled state follows on the next box change
	 * or updateModel.
	 */
	public void setIdEditable(final boolean editable) {
		this.modelIdCB.setEnabled(editable);
	}
}
