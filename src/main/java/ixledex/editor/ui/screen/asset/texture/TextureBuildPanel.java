/*
 * Edits one platform's texture build options through checkboxes and a "WxH" size field, and writes
 * them back only when the user presses apply. init copies the options into the widgets; each user
 * edit runs trackChanges, which compares the widgets with the stored options and enables apply and
 * revert only when they differ. Apply goes through saveBuildOptions, which wraps the write in the
 * callback's beforeChange and onTextureParamChange. Revert simply reruns init with the same
 * options. update polls the texture so that alpha-test availability and the default size follow a
 * reloaded texture. init relies on the widgets that widgetAutoInit binds.
 */
package ixledex.editor.ui.screen.asset.texture;

import ixledex.assetrepo.texture.TextureBuildOptions;
import ixledex.editor.WorldEditorModule;
import ixledex.editor.WorldEditorTxt;
import ixledex.tool.plugin.i18n.TTxt;
import ixledex.tool.ui.texeditor.TextureParamPanel;

import com.ixledex.io.ParserUtils;
import com.ixledex.io.event.ActionEvent;
import com.ixledex.io.event.ChangeEvent;
import com.ixledex.math.Size;
import com.ixledex.texture.Texture;
import com.ixledex.texture.TextureID;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.CheckBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;

import java.util.Objects;

/**
 * Per-platform texture build options panel
 *
 */
@WidgetXml(value = "/ixledex/editor/ui/screen/asset/texture/texture-build-options.ui.xml")
public class TextureBuildPanel extends Panel {

    @BindToName("texturebuild-alphaTest")
    private CheckBox alphatest;

    @BindToName("texturebuild-apply")
    private Label apply;

    /**
     * Informed around each save; when null, saveBuildOptions still writes the options but reports
     * nothing.
     */
    private TextureParamPanel.TextureParamCallback callback;

    @BindToName("texturebuild-compression")
    private CheckBox compression;

    @BindToName("texturebuild-compressionEs")
    private CheckBox compressionEs;

    @BindToName("texturebuild-forceGrey")
    private CheckBox forcegrey;

    @BindToName("texturebuild-lzma")
    private CheckBox lzma;

    @BindToName("texturebuild-normalmap")
    private CheckBox normalmap;
    @BindToName("texturebuild-removeAlpha")

    private CheckBox removealpha;
    @BindToName("texturebuild-revert")

    private Label revert;
    @BindToName("texturebuild-size")

    private CheckBox size;
    @BindToName("texturebuild-sizevalue")

    private TextField sizevalue;

    /**
     * Polled by update; its current TextureID supplies the alpha-blend check and the fallback size
     * text.
     */
    private Texture texture;

    /**
     * Edited in place by saveBuildOptions; when null the panel is inert and trackChanges never
     * enables apply or revert.
     */
    private TextureBuildOptions textureBuildOptions;
    /**
     * Last ID seen; update compares it by reference to detect a reload.
     */
    private TextureID textureID;

    private WorldEditorModule tool;

    public final void init(WorldEditorModule tool, Texture texture, TextureBuildOptions textureBuildOptions) {
        this.tool = tool;
        this.texture = texture;
        // A null texture leaves no ID, so alpha test is disabled and size text falls back to the
        // placeholder.
        this.textureID = texture != null ? texture.get() : null;
        this.textureBuildOptions = textureBuildOptions;
        // set from data
        if (textureBuildOptions != null) {
            // The checkbox only reflects whether an override size exists; initForTextureID fills
            // in the text.
            size.setSelected(textureBuildOptions.size != null);

            compression.setSelected(textureBuildOptions.textureCompressed);
            compressionEs.setSelected(textureBuildOptions.openGLEs);
            normalmap.setSelected(textureBuildOptions.normalMap);
            lzma.setSelected(textureBuildOptions.lzma);
            alphatest.setSelected(textureBuildOptions.alphaTest);
            removealpha.setSelected(textureBuildOptions.removeAlpha);
            forcegrey.setSelected(textureBuildOptions.forceGrey);

            // A normal map locks force-grey and remove-alpha, the same rule trackChanges applies
            // on edits, although here their stored values are left selected.
            boolean nmap = normalmap.isSelected();
            forcegrey.setEnabled(!nmap);
            removealpha.setEnabled(!nmap);
        }
        // non set: disable
        else {
            size.setSelected(false);
            // Without options the ID is dropped so parseSize falls back to the placeholder; update
            // sets it again once it sees the texture's current ID differ.
            this.textureID = null;

            compression.setSelected(false);
            compressionEs.setSelected(false);
            normalmap.setSelected(false);
            lzma.setSelected(false);
            alphatest.setSelected(false);
            removealpha.setSelected(false);
            forcegrey.setSelected(false);

            forcegrey.setEnabled(true);
            removealpha.setEnabled(true);
        }
        // Must run after textureBuildOptions and textureID are assigned above, because it reads
        // both.
        initForTextureID();

        // buttons disabled
        apply.setEnabled(false);
        revert.setEnabled(false);
    }

    private void initForTextureID() {
        if (textureBuildOptions != null) {
            // Alpha test is offered only when the current ID reports an alpha blend channel; a
            // null ID disables it.
            alphatest.setEnabled(textureID != null && textureID.isAlphaBlendChannel());

            // Prefers the override size, then the texture's own dimensions, then the placeholder;
            // an override of 512 by 256 shows "512x256".
            String val = textureBuildOptions.size != null
                    ? textureBuildOptions.size.width + "x" + textureBuildOptions.size.height
                    : textureID != null
                    ? textureID.getWidth() + "x" + textureID.getHeight()
                    : WorldEditorTxt.wxh.toString();
            sizevalue.setText(val);
        } else {
            alphatest.setEnabled(false);
            sizevalue.setText(WorldEditorTxt.wxh.toString());
        }
    }

    public void setCallback(TextureParamPanel.TextureParamCallback callback) {

        this.callback = callback;
    }

    /**
     * Runs on each user edit. It enforces the normal-map rule first, so the comparison sees the
     * cleared checkboxes, then enables apply and revert only if any widget differs from the stored
     * options.
     */
    private void trackChanges() {
        boolean change = false;
        if (textureBuildOptions != null) {
            boolean nmap = normalmap.isSelected();
            forcegrey.setEnabled(!nmap);
            removealpha.setEnabled(!nmap);
            if (nmap) {
                forcegrey.setSelected(false);
                removealpha.setSelected(false);
            }

            // Returns null when the size box is unchecked or the text fails to parse, so an
            // unparsable entry compares as having no override.
            Size size = parseSize();

            boolean compr = compression.isSelected();
            boolean comprEs = compressionEs.isSelected();
            boolean lzm = lzma.isSelected();
            boolean alpha = alphatest.isSelected();
            boolean removealph = removealpha.isSelected();
            boolean forcegr = forcegrey.isSelected();

            // Objects.equals treats two nulls as equal, so an unchecked size box matches options
            // that have no override.
            if (!Objects.equals(textureBuildOptions.size, size)
                    || textureBuildOptions.textureCompressed != compr
                    || textureBuildOptions.openGLEs != comprEs
                    || textureBuildOptions.normalMap != nmap
                    || textureBuildOptions.lzma != lzm
                    || textureBuildOptions.alphaTest != alpha
                    || textureBuildOptions.removeAlpha != removealph
                    || textureBuildOptions.forceGrey != forcegr) {

                change = true;
            }
        }

        // buttons
        apply.setEnabled(change);
        revert.setEnabled(change);
    }

    /**
     * Copies every widget value into the options object. beforeChange runs before any field
     * changes and onTextureParamChange after all of them, so the owner sees the two states on
     * either side.
     */
    private void saveBuildOptions() {
        if (textureBuildOptions == null) {
            return;
        }

        if (callback != null) {
            callback.beforeChange();
        }

        // An unchecked box or invalid text stores null, which removes any override size.
        Size size = parseSize();

        boolean compr = compression.isSelected();
        boolean comprEs = compressionEs.isSelected();
        boolean nmap = normalmap.isSelected();
        boolean lzm = lzma.isSelected();
        boolean alpha = alphatest.isSelected();
        boolean removealph = removealpha.isSelected();
        boolean forcegr = forcegrey.isSelected();

        textureBuildOptions.size = size;
        textureBuildOptions.textureCompressed = compr;
        textureBuildOptions.openGLEs = comprEs;
        textureBuildOptions.normalMap = nmap;
        textureBuildOptions.lzma = lzm;
        textureBuildOptions.alphaTest = alpha;
        textureBuildOptions.removeAlpha = removealph;
        textureBuildOptions.forceGrey = forcegr;

        if (callback != null) {
            callback.onTextureParamChange();
        }

        // buttons
        apply.setEnabled(false);
        revert.setEnabled(false);
    }

    /**
     * Splits the text at the first "x": "1024x512" gives width 1024 and height 512. Text without
     * an "x" makes substring(0, -1) throw. That, and any failure while parsing, is caught: the
     * field is reset to the texture's size or the placeholder and null is returned.
     */
    private Size parseSize() {
        if (size.isSelected()) {
            String txt = sizevalue.getText();
            int ix = txt.indexOf("x");
            try {
                int w = ParserUtils.parseInt(txt.substring(0, ix));
                int h = ParserUtils.parseInt(txt.substring(ix + 1));
                return new Size(w, h);
            } catch (Throwable t) {
                String val = textureBuildOptions != null && textureID != null
                        ? textureID.getWidth() + "x" + textureID.getHeight()
                        : WorldEditorTxt.wxh.toString();
                sizevalue.setText(val);
            }
        }
        return null;
    }

    /**
     * Called repeatedly by the UI. initForTextureID runs only when the texture hands back a
     * different TextureID object, and it then rewrites the size field from the options or the new
     * dimensions.
     */
    @Override
    public void update(UI ui, long updateTimer) {
        if (texture != null) {
            TextureID texturNow = texture.get();
            if (textureID != texturNow) {
                textureID = texturNow;
                initForTextureID();
            }
        }

        super.update(ui, updateTimer);
    }

    /**
     * Binds the named widgets, sets their labels and wires listeners. The change listeners forward
     * to trackChanges only while the widget reports isValueAdjusting.
     */
    @BindAutoInit
    public final void widgetAutoInit() {
        bindTo(this);

        size.setTextObject(TTxt.size);
        compression.setTextObject(TTxt.textureCompression);
        compressionEs.setTextObject(TTxt.textureCompressionEs);
        normalmap.setTextObject(TTxt.normalMap);
        lzma.setTextObject(TTxt.lzmaCompression);
        alphatest.setTextObject(TTxt.alphaTest);
        removealpha.setTextObject(WorldEditorTxt.removeAlpha);
        forcegrey.setTextObject(WorldEditorTxt.forceGrey);
        apply.setTextObject(TTxt.apply);
        revert.setTextObject(TTxt.revert);

        // The size text is editable only while the override box is checked.
        size.addChangeListener((ChangeEvent event) -> {
            sizevalue.setEnabled(size.isSelected());
            if (size.isValueAdjusting()) {
                trackChanges();
            }
        });
        sizevalue.addChangeListener((ChangeEvent event) -> {
            if (sizevalue.isValueAdjusting()) {
                trackChanges();
            }
        });

        // ES compression can be toggled only while compression is checked; its selected state is
        // kept and still saved.
        compression.addChangeListener((ChangeEvent event) -> {
            compressionEs.setEnabled(compression.isSelected());
            if (compression.isValueAdjusting()) {
                trackChanges();
            }
        });
        compressionEs.addChangeListener((ChangeEvent event) -> {
            if (compressionEs.isValueAdjusting()) {
                trackChanges();
            }
        });

        normalmap.addChangeListener((ChangeEvent event) -> {
            if (normalmap.isValueAdjusting()) {
                trackChanges();
            }
        });
        lzma.addChangeListener((ChangeEvent event) -> {
            if (lzma.isValueAdjusting()) {
                trackChanges();
            }
        });
        alphatest.addChangeListener((ChangeEvent event) -> {
            if (alphatest.isValueAdjusting()) {
                trackChanges();
            }
        });
        removealpha.addChangeListener((ChangeEvent event) -> {
            if (removealpha.isValueAdjusting()) {
                trackChanges();
            }
        });
        forcegrey.addChangeListener((ChangeEvent event) -> {
            if (forcegrey.isValueAdjusting()) {
                trackChanges();
            }
        });

        apply.addActionListener((ActionEvent event) -> {
            saveBuildOptions();
        });
        // Reloads the widgets from the unchanged options object, which discards unapplied edits.
        revert.addActionListener((ActionEvent event) -> {
            init(tool, texture, textureBuildOptions);
        });
    }
}
