/*
 * Collects a source file and a normal-map flag for importing a texture, as the content of an
 * OK/Cancel message box. init(callback, existing) resets the fields, and init(box) receives the
 * box. update turns the path text into a Stream and marks the box valid only when the path is
 * non-empty. When the user chooses, onChoose calls apply, which passes a TextureSettings to the
 * callback or cancels.
 */
package ixledex.editor.ui.screen.asset.texture;

import ixledex.editor.WorldEditorModule;
import ixledex.tool.api.IAnswer;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.i18n.TTxt;
import ixledex.tool.plugin.inject.Inject;
import ixledex.tool.plugin.inject.Injectable;
import ixledex.tool.plugin.ui.Hud;
import ixledex.tool.plugin.ui.popup.MessageBox;

import com.ixledex.io.Stream;
import com.ixledex.io.event.ActionEvent;
import com.ixledex.ui.widget.CheckBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;

import java.io.File;

/**
 * Texture import dialog content
 *
 */
@Injectable
@WidgetXml(value = "/ixledex/editor/ui/screen/asset/texture/textureimport-panel.ui.xml")
public class TextureImportPanel extends Hud.MessageBoxContent {

    private MessageBox box;
    private IAnswer<TextureSettings> callback;
    private Stream curStream;
    private Stream existing;
    @BindToName("textureimport-normalmap")
    private CheckBox normalMapCB;
    @BindToName("textureimport-open")
    private Label streamB;
    @BindToName("textureimport-texture")
    private Label streamLabelL;
    @BindToName("textureimport-stream")
    TextField streamTF;
    @Inject
    private PluginTool tool;
    @Inject
    private WorldEditorModule worldEditorModule;

    @Override
    public MessageBox.MessageType getMessageType() {
        return MessageBox.MessageType.OkCancel;
    }

    /**
     * When replacing an existing texture its path is prefilled and the normal-map option is forced
     * off and hidden.
     */
    final void init(IAnswer<TextureSettings> callback, Stream existingTexture) {
        this.callback = callback;
        this.existing = existingTexture;
        if (existingTexture != null) {
            streamTF.setText(existingTexture.getPath());
            normalMapCB.setSelected(false);
            normalMapCB.setVisible(false);
        } else {
            streamTF.setText(null);
            normalMapCB.setSelected(false);
            normalMapCB.setVisible(true);
        }
        update();
    }

    @Override
    public void init(MessageBox box) {
        this.box = box;
        update();
    }

    /**
     * Runs after each path change and from both init methods. box may still be null here, in which
     * case only curStream is refreshed.
     */
    final void update() {
        String path = streamTF.getText();
        boolean str = path != null && path.length() > 0;
        this.curStream = str ? new Stream(path) : null;

        if (this.box != null) {
            box.setValid(str);
        }
    }

    @Override
    public boolean onChoose(MessageBox.MessageType messageType, MessageBox.MessageResult messageResult) {
        // Only Yes and No are handled; any other result throws IllegalStateException.
        switch (messageResult) {
            case Yes:
                apply(true);
                break;

            case No:
                apply(false);
                break;

            default: {
                throw new IllegalStateException();
            }
        }

        return true;
    }

    /**
     * Re-reads the text field first, so a typed path that no update has seen is still used. A Yes
     * with an empty path falls through to onCancel.
     */
    private void apply(boolean ok) {
        update();

        if (ok && this.curStream != null) {
            TextureSettings settings = new TextureSettings();
            settings.stream = curStream;
            settings.normalMap = normalMapCB.isSelected();

            callback.onValid(settings);
        } else {
            callback.onCancel();
        }
    }

    @BindAutoInit
    public final void widgetAutoInit() {
        bindTo(this);
        streamLabelL.setTextObject(TTxt.texture);
        streamB.setTextObject(TTxt.open);
        normalMapCB.setTextObject(TTxt.normalMap);

        // Picking a file fills the path and cancelling clears it; both refresh validity. When
        // replacing a texture, the file dialog is filtered by the existing stream's name after
        // trimExtension.
        streamB.addActionListener((ActionEvent event) -> {
            IAnswer<File> ans = new IAnswer<File>() {
                @Override
                public void onValid(File object) {
                    streamTF.setText(object.getPath());
                    update();
                }

                @Override
                public void onCancel() {
                    streamTF.setText(null);
                    update();
                }
            };
            Stream existingTexture = TextureImportPanel.this.existing;
            if (existingTexture != null) {
                String filter = existingTexture.trimExtension().getName();
                tool.getHud().openFileFiltered(ans, TTxt.texture, filter);
            } else {
                tool.getHud().openFile(ans, TTxt.texture);
            }
        });
    }
}
