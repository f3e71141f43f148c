/*
 * Holds the export options shared by the format panels and turns the chosen widget state into
 * ModelWriterSettings. It then writes the model with the writer given to init and returns
 * ModelReaderSettings that point at what was written. A format panel calls init to set the
 * extension, the writer and which feature groups apply, while widgetAutoInit binds the XML widgets
 * and sets defaults and listeners. Only an output file picked in the save dialog makes isValid
 * true, and export returns null when no file is chosen or writing fails.
 */
package ixledex.tool.plugin.ui.component.model.export;

import ixledex.tool.api.IAnswer;
import ixledex.tool.io.FileUtils;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.event.OnLangChangedEvent;
import ixledex.tool.plugin.i18n.TTxt;
import ixledex.tool.plugin.inject.EventListener;
import ixledex.tool.plugin.inject.Inject;
import ixledex.tool.plugin.inject.Injectable;
import ixledex.tool.plugin.service.log.PluginLogger;

import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;
import com.ixledex.material.Map.MapType;
import com.ixledex.math.Size;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.reader.LightingMode;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.util.Optimizer;
import com.ixledex.model.writer.IModelWriter;
import com.ixledex.model.writer.ModelWriterSettings;
import com.ixledex.ui.widget.CheckBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.RadioButton;
import com.ixledex.ui.widget.RadioGroup;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.util.Array;

import java.io.File;
import java.util.HashSet;
import java.util.StringTokenizer;

@Injectable
@WidgetXml("/ixledex/tool/plugin/ui/component/model/export/export-panel.ui.xml")
class ExportPanel extends Panel {

    /**
     * Separates map type names in the map filter field, as in two names joined by ";".
     */
    private static final String mapTypeSeparator = ";";
    /**
     * Separates width and height in the max size field, as in the default "1024x1024".
     */
    private static final String sizeSeparator = "x";

    private IModelWriter writer;
    /**
     * Feature flags from init. Each one controls both whether its widget is shown and whether its
     * selection reaches the settings in export, so a selected but hidden checkbox has no effect.
     */
    private boolean encrypt, compressedFile, animationSeparate, lzma, allowOptimize;
    private String extensionLC;

    @BindToName("exportpanel-rmshadervertexattribs")
    private CheckBox rmshadervertexattribs;

    @BindToName("exportpanel-rmhiden")
    private CheckBox rmhiden;

    @BindToName("exportpanel-rmshadertex")
    private CheckBox rmshadertex;

    @BindToName("exportpanel-rmtex")
    private CheckBox rmtex;

    @BindToName("exportpanel-key")
    TextField key;

    @BindToName("exportpanel-keyLabel")
    private Label keyLabel;

    protected int globalGridY;
    /**
     * Key file chosen through the key label's dialog, whose bytes become the key at export time;
     * it is reset to null when that dialog is cancelled.
     */
    private File encryptFile;

    @BindToName("exportpanel-fileComp")
    private CheckBox fileComp;

    @BindToName("exportpanel-lzma")
    private CheckBox lzmaComp;

    @BindToName("exportpanel-comp")
    private Label comp;

    @BindToName("exportpanel-comp0")
    private RadioButton comp0;

    @BindToName("exportpanel-comp1")
    private RadioButton comp1;

    @BindToName("exportpanel-comp2")
    private RadioButton comp2;

    @BindToName("exportpanel-comp3")
    private RadioButton comp3;

    @BindToName("exportpanel-optimizepanel")
    private Panel optimizepanel;

    @BindToName("exportpanel-optionsLabel")
    private Label optionsLabel;

    @BindToName("exportpanel-optimize")
    private CheckBox optimize;

    @BindToName("exportpanel-separateanim")
    private CheckBox separateanim;

    @BindToName("exportpanel-optimizetexpanel")
    private Panel optimizetexpanel;

    @BindToName("exportpanel-optimizetex")
    private CheckBox optimizetex;

    @BindToName("exportpanel-texfmtLabel")
    private Label texfmtLabel;

    private ModelExportPanel modelExporter;
    /**
     * Target of the write. It is null until a save file is picked, and it is cleared by
     * setModelExporter and each time the output label is clicked.
     */
    private Stream modelFile;

    @BindToName("exportpanel-outputLabel")
    private Label outputLabel;

    @BindToName("exportpanel-output")
    private TextField output;

    @BindToName("exportpanel-rmmapsLabel")
    private Label rmmapsLabel;

    @BindToName("exportpanel-rmmaps")
    private TextField rmmaps;

    @BindToName("exportpanel-maxsizeLabel")
    private Label maxsizeLabel;

    @BindToName("exportpanel-maxsize")
    private TextField maxsize;

    @BindToName("exportpanel-texpow2")
    private CheckBox texpow2;

    @BindToName("exportpanel-texmergediffop")
    private CheckBox texmergediffop;

    @BindToName("exportpanel-texfmt")
    private TextField texfmt;

    @BindToName("exportpanel-texrmalpha")
    private CheckBox texrmalpha;

    @Inject
    PluginTool tool;
    @BindToName("exportpanel-texcomp")
    private CheckBox texcomp;

    @BindToName("exportpanel-glescomp")
    private CheckBox glescomp;

    @BindToName("exportpanel-texrename")
    private CheckBox texrename;

    @BindToName("exportpanel-extrainfo")
    Label extrainfo;

    /**
     * Called for each export, which starts with no output file chosen.
     */
    public void setModelExporter(ModelExportPanel modelExporter) {
        this.modelExporter = modelExporter;
        modelFile = null;
        output.setText("");
    }

    public String getExtensionLC() {
        return extensionLC;
    }

    void init(String extension, IModelWriter writer, boolean encrypt, boolean compressedFile, boolean animationSeparate, boolean lzma, boolean allowOptimize) {
        this.extensionLC = extension;
        this.writer = writer;
        this.encrypt = encrypt;
        this.compressedFile = compressedFile;
        this.animationSeparate = animationSeparate;
        this.lzma = lzma;
        this.allowOptimize = allowOptimize;

        // Widgets for features the format lacks are hidden.
        separateanim.setVisible(animationSeparate);
        fileComp.setVisible(compressedFile);
        lzmaComp.setVisible(lzma);
        keyLabel.setVisible(encrypt);
        key.setVisible(encrypt);

        optimize.setVisible(allowOptimize);
        optimizetex.setVisible(allowOptimize);

        // Refreshes the output label so its text includes the extension set here.
        onLangChanged();
    }

    public final boolean isValid() {
        return modelFile != null;
    }

    public final ModelReaderSettings export(Model model) {
        // Read once into a local so the checks and the write below all use the same stream.
        final Stream modelFile = this.modelFile;
        if (modelFile == null) {
            return null;
        }

        final ModelWriterSettings settings = new ModelWriterSettings();
        settings.stream = modelFile;

        final File encryptFile = this.encryptFile;
        // The key is read only when the format supports encryption and a key file was chosen. A
        // read failure is logged and the export carries on with no key instead of failing.
        if (encrypt && encryptFile != null) {
            try {
                settings.key = FileUtils.fileToByte(encryptFile);
            } catch (Throwable ex) {
                Log.printStack(ex);
                settings.key = null;
            }
        } else {
            settings.key = null;
        }

        // Each of these needs both the format flag and the ticked checkbox.
        settings.compressed = compressedFile && fileComp.isSelected();
        settings.lzmaCompression = lzma && lzmaComp.isSelected();

        if (allowOptimize && optimize.isSelected()) {
            // Starts from optimizer options chosen for this model, then overrides the four removal
            // switches from their checkboxes.
            settings.optimizer = Optimizer.getBestOptions(model);
            settings.optimizer.setRemoveUnusedShaderVertexAttributes(rmshadervertexattribs.isSelected());
            settings.optimizer.setRemoveHiddenObject(rmhiden.isSelected());
            settings.optimizer.setRemoveAdvancedMaps(rmshadertex.isSelected());
            settings.optimizer.setRemoveMapNotLoaded(rmtex.isSelected());
            // The radio buttons map to levels as comp0 to -1, comp1 to 0, comp2 to 1 and comp3 to
            // 2, and comp0 is the default.
            int compLevel = -1;
            if (comp1.isSelected()) {
                compLevel = 0;
            } else if (comp2.isSelected()) {
                compLevel = 1;
            } else if (comp3.isSelected()) {
                compLevel = 2;
            }
            settings.optimizer.setAnimationCompressionLevel(compLevel);
        } else {
            settings.optimizer = null;
        }

        if (allowOptimize && optimizetex.isSelected()) {
            // Empty format and size fields give null. An unparseable size also gives null, and the
            // map filter gives a possibly empty array. The defaults are "dds", "1024x1024" and
            // "Height".
            settings.setTextureWriterOptions(
                    toFormat(texfmt.getText()),
                    texcomp.isSelected(),
                    glescomp.isSelected(),
                    texpow2.isSelected(),
                    toSize(maxsize.getText()),
                    texrmalpha.isSelected(),
                    texmergediffop.isSelected(),
                    toMapType(rmmaps.getText()),
                    null,
                    texrename.isSelected());
        } else {
            settings.textureWriterOptions = null;
        }

        final boolean motions = animationSeparate && separateanim.isSelected();
        // With separate animation on, motion files are placed at the model stream's location.
        settings.motionsDir = motions ? new Stream(modelFile.getLocation()) : null;

        // Clears culling on the whole model tree, which changes the caller's model before it is
        // written.
        setDefaultCulling(model);

        try {
            writer.write(model, settings);
            // Read after the write so it holds the motion streams the writer reports for this
            // export.
            final Array<Stream> motionsOut = settings.motionsOut;

            final ModelReaderSettings readerSettings = new ModelReaderSettings();
            readerSettings.stream = settings.stream;
            readerSettings.animated = model.isAnimated();
            readerSettings.lighting = LightingMode.Default;
            readerSettings.key = settings.key;

            // The first motion stream becomes the main animation stream and the rest go to
            // animationAdditional. Three outputs, for example, give one main stream and an array
            // of two; remove(0) shortens the settings' own list.
            if (!motionsOut.isEmpty()) {
                readerSettings.animationStream = motionsOut.remove(0);

                if (!motionsOut.isEmpty()) {
                    final Stream[] array = new Stream[motionsOut.size()];
                    motionsOut.toArray(array);
                    readerSettings.animationAdditional = array;
                }
            }

            return readerSettings;
        } catch (Throwable ex) {
            tool.getLogger().logException(PluginLogger.LogMessage.Error, ex);
            return null;
        }
    }

    /**
     * Recurses through the meshes of every LOD level and then through each child model.
     */
    private static void setDefaultCulling(Model model) {
        model.setCulled(false);
        for (int a = 0; a < model.getNumLodLevels(); a++) {
            for (Mesh mesh : model.getMeshes(a)) {
                setDefaultCulling(mesh);
            }
        }
        for (Model child : model.getChilds()) {
            setDefaultCulling(child);
        }
    }

    /**
     * Recurses through each child mesh, so nested meshes are cleared too.
     */
    private static void setDefaultCulling(Mesh mesh) {
        mesh.setCulled(false);
        for (Mesh child : mesh.getChilds()) {
            setDefaultCulling(child);
        }
    }

    private static String toFormat(String text) {
        // An empty field means no format is forced.
        return text.length() == 0 ? null : text;
    }

    /**
     * Parses "WxH" with StringTokenizer, so "1024x1024" gives a size of 1024 by 1024. "512xx256"
     * still gives 512 by 256 because empty tokens are skipped, and tokens after the second are
     * ignored. "1024" alone fails on the second token, is logged and returns null, and so does any
     * non-numeric part.
     */
    private static Size toSize(String text) {
        if (text.length() == 0) {
            return null;
        }
        try {
            final StringTokenizer tokenizer = new StringTokenizer(text, sizeSeparator);
            final int x = Integer.parseInt(tokenizer.nextToken());
            final int y = Integer.parseInt(tokenizer.nextToken());
            return new Size(x, y);
        } catch (Throwable ex) {
            Log.printStack(ex);
            return null;
        }
    }

    /**
     * Splits on ";" and converts each token with MapType.valueOf, which needs an exact constant
     * name. Unknown names are logged and skipped, and the HashSet drops duplicates, so
     * "Height;Height" yields one entry. The array's order is not defined, and empty text yields an
     * empty array rather than null.
     */
    private static MapType[] toMapType(String text) {
        final HashSet<MapType> types = new HashSet<>();
        final StringTokenizer tokenizer = new StringTokenizer(text, mapTypeSeparator);
        while (tokenizer.hasMoreTokens()) {
            final String token = tokenizer.nextToken();
            try {
                final MapType mapType = MapType.valueOf(token);
                if (mapType != null) {
                    types.add(mapType);
                }
            } catch (Throwable ex) {
                Log.printStack(ex);
            }
        }
        final MapType[] array = new MapType[types.size()];
        types.toArray(array);
        return array;
    }

    @BindAutoInit
    public final void widgetAutoInit() {
        bindTo(this);

        optionsLabel.setTextObject(TTxt.options);
        optimize.setTextObject(TTxt.optimize);
        optimizetex.setTextObject(TTxt.optimizeTex);

        keyLabel.setTextObject(TTxt.encryptKey);
        fileComp.setTextObject(TTxt.compressFile);
        lzmaComp.setTextObject(TTxt.lzmaCompression);

        comp.setTextObject(TTxt.animCompression);
        comp0.setTextObject(TTxt.compressionNone);
        comp1.setTextObject(TTxt.compressionLight);
        comp2.setTextObject(TTxt.compressionMedium);
        comp3.setTextObject(TTxt.compressionHeavy);

        rmshadervertexattribs.setTextObject(TTxt.rmUnusedShaderAttrib);
        rmhiden.setTextObject(TTxt.rmHidden);
        rmshadertex.setTextObject(TTxt.rmShaderMap);
        rmtex.setTextObject(TTxt.rmUnloadedMap);

        texfmtLabel.setTextObject(TTxt.textureExt);
        maxsizeLabel.setTextObject(TTxt.textureMaxSize);
        rmmapsLabel.setTextObject(TTxt.filterMaps);

        texcomp.setTextObject(TTxt.defaultCompression);
        glescomp.setTextObject(TTxt.openglEsCompression);

        texpow2.setTextObject(TTxt.sizePowTwo);
        texrmalpha.setTextObject(TTxt.rmUnusedAlpha);
        texmergediffop.setTextObject(TTxt.mergeDiffuseAlpha);
        texrename.setTextObject(TTxt.texRename);

        separateanim.setTextObject(TTxt.separateAnimation);

        // The group makes the four compression buttons exclusive, and comp0 starts selected, which
        // gives level -1.
        final RadioGroup radioGroupComp = new RadioGroup();
        radioGroupComp.add(comp0);
        radioGroupComp.add(comp1);
        radioGroupComp.add(comp2);
        radioGroupComp.add(comp3);
        comp0.setSelected(true);

        // Each options sub-panel starts hidden and its listener keeps it visible only while its
        // checkbox is ticked.
        optimizepanel.setVisible(false);
        optimize.addChangeListener(e -> optimizepanel.setVisible(optimize.isSelected()));

        optimizetexpanel.setVisible(false);
        optimizetex.addChangeListener(e -> optimizetexpanel.setVisible(optimizetex.isSelected()));

        // Clicking the output label first drops the current file and rechecks exportability, so
        // isValid stays false until the dialog returns a file. modelExporter must already be set
        // by setModelExporter.
        outputLabel.addActionListener(e -> {
            modelFile = null;
            output.setText("");
            modelExporter.checkExportable();
            tool.getHud().saveFileDialog(file -> {
                final String path = file.getPath();
                modelFile = new Stream(path);
                output.setText(path);
                modelExporter.checkExportable();
            }, TTxt.saveModelx.get(extensionLC), extensionLC);
        });

        // The key file is picked through the exporter's open dialog; a cancel clears both the file
        // and the shown path.
        keyLabel.addActionListener(e -> {
            modelExporter.open(new IAnswer<File>() {
                @Override
                public void onValid(File answer) {
                    encryptFile = answer;
                    key.setText(answer.getAbsolutePath());
                }

                @Override
                public void onCancel() {
                    encryptFile = null;
                    key.setText("");
                }
            }, TTxt.chooseEncryptFile);
        });

        // GLES compression can be changed only while default texture compression is ticked.
        texcomp.addChangeListener(e -> {
            glescomp.setEnabled(texcomp.isSelected());
        });

        // Default texture options, set after the listeners so the GLES checkbox state follows
        // texcomp.
        texcomp.setSelected(true);
        texpow2.setSelected(true);
        texrmalpha.setSelected(true);
        texmergediffop.setSelected(true);

        texfmt.setText("dds");
        maxsize.setText("1024" + sizeSeparator + "1024");
        rmmaps.setText(MapType.Height.name());

        onLangChanged();
    }

    @EventListener(OnLangChangedEvent.class)
    public void onLangChanged() {
        outputLabel.setText(TTxt.selectModelx.get(extensionLC));
    }
}
