/*
 * Shows read-only facts about a texture, such as name, GL id, target, size, alpha mode and format,
 * above a preview area. init fills the fields from the texture's current TextureID or clears them
 * when none is loaded. update polls the texture every frame and reruns init when the loaded
 * TextureID object changes. The remaining public methods only toggle which rows are visible.
 */
package ixledex.tool.ui.texeditor;

import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.i18n.TTxt;

import com.ixledex.texture.Texture;
import com.ixledex.texture.TextureID;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.ComboBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;

@WidgetXml("/ixledex/tool/ui/texeditor/tex-preview.ui.xml")
public class TexturePreview extends Panel {

	@BindToName("texpreview-namelabel")
	private Label nameL;

	@BindToName("texpreview-name")
	private TextField name;

	@BindToName("texpreview-idlabel")
	private Label idL;

	@BindToName("texpreview-id")
	private TextField id;

	@BindToName("texpreview-formatlabel")
	private Label formatL;

	@BindToName("texpreview-format")
	private ComboBox<TextureParamEnums.FormatEnum> format;

	@BindToName("texpreview-alphalabel")
	private Label alphaL;

	@BindToName("texpreview-alpha")
	private TextField alpha;

	@BindToName("texpreview-targetlabel")
	private Label targetL;

	@BindToName("texpreview-target")
	private TextField target;

	@BindToName("texpreview-size2")
	private TextField size2;

	@BindToName("texpreview-sizelabel")
	private Label sizeL;

	@BindToName("texpreview-size")
	private TextField size;

	@BindToName("texpreview-sizepanel")
	private Panel sizepanel;

	@BindToName("texpreview-previewarea")
	private TexturePreviewArea previewArea;

	private PluginTool tool;
	private Texture texture;
	/**
	 * Remembers the TextureID that the fields were filled from; update compares it by identity.
	 */
	private TextureID textureID;

	public final void init(PluginTool tool, Texture texture) {
		this.tool = tool;
		this.texture = texture;
		this.textureID = texture!=null ? texture.get() : null;

		boolean visible = texture!=null && textureID!=null;
		if (visible) {
			TextureParamEnums.TargetEnum te = TextureParamEnums.TargetEnum.get(textureID.target);
			// A target missing from TargetEnum is shown as hex, for example "0x" followed by its
			// hex digits.
			String targetName = te==null ? "0x"+Integer.toHexString(textureID.target) : te.name();
			name.setText(textureID.getName());
			id.setText(Integer.toString(textureID.id));
			target.setText(targetName);
			size.setText(textureID.getWidth()+" x "+textureID.getHeight()+" pixels");
			// Integer division truncates: 1536 bytes shows "1 kb", and anything under 1024 bytes
			// shows "0 kb".
			size2.setText((textureID.getSizeInBytes()/1024)+" kb");
			alpha.setText(textureID.getAlphaChannelMode().toString());
			format.setSelectedElement(TextureParamEnums.FormatEnum.get(textureID.getFormat()));
		}
		else {
			name.setText(null);
			id.setText(null);
			target.setText(null);
			size.setText(null);
			size2.setText(null);
			alpha.setText(null);
		}
		updatePreview();
	}

	/**
	 * Hides the name, format, byte size, target and id rows; the alpha, pixel size and preview
	 * rows are left as they are.
	 */
	public final void setSmall(boolean small) {
		boolean shows = !small;
		nameL.setVisible(shows);
		name.setVisible(shows);
		formatL.setVisible(shows);
		format.setVisible(shows);
		size2.setVisible(shows);
		setShowTarget(shows);
		setShowID(shows);
	}

	public final void setShowID(boolean enabled) {
		idL.setVisible(enabled);
		id.setVisible(enabled);
	}

	private void setShowTarget(boolean enabled) {
		targetL.setVisible(enabled);
		target.setVisible(enabled);
	}

	public final void setShowAlpha(boolean enabled) {
		alphaL.setVisible(enabled);
		alpha.setVisible(enabled);
	}

	public final void setShowSize(boolean enabled) {
		sizeL.setVisible(enabled);
		sizepanel.setVisible(enabled);
	}

	public final void setShowPreview(boolean enabled) {
		previewArea.setVisible(enabled);
	}

	private void updatePreview() {
		// The preview area is shown once a texture exists, even before its data is loaded.
		boolean visible = texture!=null;
		previewArea.init(tool, visible ? texture : null);
		previewArea.setVisible(visible);
	}

	@Override
	public void update(UI ui, long tpf) {
		Texture texture = this.texture;
		if (texture!=null) {
			TextureID id = texture.get();
			// A changed identity covers both the first load and a reload that replaces the
			// TextureID; init then refreshes every field and reinitialises the preview.
			if (textureID!=id) {
				this.textureID = id;
				init(tool, this.texture);
			}
		}
		super.update(ui, tpf);
	}

	public final void setShowLoading(boolean enabled) {
		previewArea.setShowLoading(enabled);
	}

	@BindAutoInit
	public final void widgetAutoInit() {

		bindTo(this);

		targetL.setTextObject(TTxt.target);
		idL.setTextObject(TTxt.id);
		formatL.setTextObject(TTxt.format);
		alphaL.setTextObject(TTxt.alpha);
		sizeL.setTextObject(TTxt.size);
		nameL.setTextObject(TTxt.name);
		format.setElements(TextureParamEnums.FormatEnum.values());
	}
}
