/*
 * Edits a TextureParam through widgets bound from the panel's UI description and applies each edit
 * to the texture. widgetAutoInit labels the widgets, fills the combo boxes and registers one
 * listener per widget; init later stores the texture and parameter and copies the parameter's
 * values into the widgets through initUi, which reads those bound widgets, so binding has to come
 * first. Each listener compares the widget value with the parameter, then calls beforeChange,
 * changes the shared TextureParam in place and calls one of two routes. loadParam reapplies
 * sampling state on the GL thread; reloadTexture queues a full re-read of the texture.
 */
package ixledex.tool.ui.texeditor;

import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.i18n.TTxt;
import ixledex.tool.ui.texeditor.TextureParamEnums.MagFilterEnum;
import ixledex.tool.ui.texeditor.TextureParamEnums.MinFilterEnum;
import ixledex.tool.ui.texeditor.TextureParamEnums.TargetEnum;
import ixledex.tool.ui.texeditor.TextureParamEnums.WrapEnum;

import com.ixledex.io.log.Log;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.opengl.GLApiExt;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.texture.Dds.DdsFormat;
import com.ixledex.texture.Dds.DdsSwizzling;
import com.ixledex.texture.Texture;
import com.ixledex.texture.TextureID;
import com.ixledex.texture.TextureLoader;
import com.ixledex.texture.TextureParam;
import com.ixledex.threading.Task;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.CheckButton;
import com.ixledex.ui.widget.ComboBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;

@WidgetXml("/ixledex/tool/ui/texeditor/tex-param.ui.xml")
public class TextureParamPanel extends Panel {

	private PluginTool tool;
	private AssetManager assets;
	private Texture texture;
	/**
	 * Mutated in place by every listener; initUi disables most editing widgets when it is null,
	 * and the listeners read it without a null check.
	 */
	private TextureParam textureParam = null;
	private TextureParamCallback callback;

	@BindToName("texparams-target")
	private ComboBox<TargetEnum> target;

	@BindToName("texparams-targetlabel")
	private Label targetLabel;

	@BindToName("texparams-mipmap")
	private CheckButton mipmap;

	@BindToName("texparams-mipmaplabel")
	private Label mipmapLabel;

	@BindToName("texparams-aniso")
	private TextField aniso;

	@BindToName("texparams-anisolabel")
	private Label anisoLabel;

	@BindToName("texparams-magfilter")
	private ComboBox<MagFilterEnum> magFilter;

	@BindToName("texparams-magfilterlabel")
	private Label magFilterLabel;

	@BindToName("texparams-minfilter")
	private ComboBox<MinFilterEnum> minFilter;

	@BindToName("texparams-minfilterlabel")
	private Label minFilterLabel;

	@BindToName("texparams-lodbias")
	private TextField lodbias;

	@BindToName("texparams-lodbiaslabel")
	private Label lodbiasLabel;

	@BindToName("texparams-wraps")
	private ComboBox<WrapEnum> wrapS;

	@BindToName("texparams-wrapslabel")
	private Label wrapSLabel;

	@BindToName("texparams-wrapt")
	private ComboBox<WrapEnum> wrapT;

	@BindToName("texparams-wraptlabel")
	private Label wrapTLabel;

	@BindToName("texparams-bits")
	private ComboBox<Integer> channelBits;

	@BindToName("texparams-bitslabel")
	private Label channelBitsLabel;

	@BindToName("texparams-treshold")
	private TextField threshold;

	@BindToName("texparams-tresholdlabel")
	private Label tresholdLabel;

	@BindToName("texparams-compression")
	private ComboBox<DdsFormat> compression;

	@BindToName("texparams-compressionlabel")
	private Label compressionLabel;

	@BindToName("texparams-swizzle")
	private ComboBox<DdsSwizzling> swizzle;

	@BindToName("texparams-swizzlelabel")
	private Label swizzleLabel;

	/**
	 * Set in widgetAutoInit and consumed once in renderGL, because the lod bias extension check
	 * needs the GL API that only the render pass provides.
	 */
	private boolean syncLodBiasSupport;

	/**
	 * Can be called again to point the panel at another texture; initUi then refreshes every
	 * widget from the new parameter or resets them when it is null.
	 */
	public final void init(PluginTool tool, AssetManager assets, Texture texture, TextureParam textureParam) {
		this.tool = tool;
		this.assets = assets;
		this.texture = texture;
		this.textureParam = textureParam;
		initUi();
	}

	public void setCallback(TextureParamCallback callback) {
		this.callback = callback;
	}

	/**
	 * Hides the target and the options for encoding the texture data (channel bits, threshold,
	 * compression, swizzling), leaving the sampling options such as filters, wrap modes,
	 * anisotropy and lod bias.
	 */
	public void setOpenGLParamsOnly() {
		setTargetVisible(false);
		channelBitsLabel.setVisible(false);
		channelBits.setVisible(false);
		tresholdLabel.setVisible(false);
		threshold.setVisible(false);
		compressionLabel.setVisible(false);
		compression.setVisible(false);
		swizzleLabel.setVisible(false);
		swizzle.setVisible(false);
	}

	public void setTargetVisible(boolean visible) {
		targetLabel.setVisible(visible);
		target.setVisible(visible);
	}

	public void setMipmapVisible(boolean visible) {
		mipmapLabel.setVisible(visible);
		mipmap.setVisible(visible);
	}

	private void beforeChange() {
		if (callback!=null) {
			callback.beforeChange();
		}
	}

	/**
	 * Used for edits that only change sampling state. If the callback returns true it has applied
	 * the change itself and nothing else happens. The fields are copied to locals so the GL task
	 * captures the current texture and parameter. The task does nothing until the texture is
	 * loaded, because get returns null before that. On the GL thread the texture is bound, so the
	 * parameters are applied to it, and then unbound.
	 */
	private void loadParam() {
		if (callback!=null) {
			if (callback.onTextureParamChange()) {
				return;
			}
		}
		Texture texture = this.texture;
		TextureParam textureParam = this.textureParam;
		if (texture==null || textureParam==null) {
			return;
		}
		TextureID id = texture.get();
		if (id==null) {
			return;
		}
		tool.runInGLThread(api -> {
			TextureLoader loader = new TextureLoader();
			IGL gl = api.getGL();
			id.bind(gl);
			loader.loadTextureParams(api, id, textureParam);
			id.unbind(gl);
		});
	}

	/**
	 * Used for edits that change how the texture data is built (target, mipmap, channel bits,
	 * threshold, compression, swizzling). The same callback rule applies, and nothing happens
	 * before the texture is loaded. Otherwise an action task re-reads the texture through the
	 * asset manager's texture finder with the edited parameter.
	 */
	private void reloadTexture() {
		if (callback!=null) {
			if (callback.onTextureParamChange()) {
				return;
			}
		}
		AssetManager assets = this.assets;
		Texture texture = this.texture;
		TextureParam textureParam = this.textureParam;
		if (assets==null || texture==null || textureParam==null) {
			return;
		}
		if (texture.get()==null) {
			return;
		}
		tool.getActions().queueAction(new Task<>(task -> {
			assets.textures.read(assets.getTextureFinder(), texture, textureParam, true);
			return true;
		}));
	}

	@Override
	protected void renderGL(UI ui) {
		// Runs once after widgetAutoInit. The lod bias widgets stay visible only if the GL context
		// supports the lod bias texture parameter.
		if (syncLodBiasSupport) {
			syncLodBiasSupport = false;
			IGLApi gl = ui.getSpriteRenderer().getGLApi();
			boolean lodSupport = gl.getGL().isSupported(GLApiExt.textureParamLodBias);
			lodbiasLabel.setVisible(lodSupport);
			lodbias.setVisible(lodSupport);
		}
		super.renderGL(ui);
	}

	@BindAutoInit
	public final void widgetAutoInit() {

		bindTo(this);

		channelBitsLabel.setTextObject(TTxt.channelBits);
		targetLabel.setTextObject(TTxt.target);
		mipmapLabel.setTextObject(TTxt.mipmap);
		anisoLabel.setTextObject(TTxt.anisotropic);
		magFilterLabel.setTextObject(TTxt.magFilter);
		minFilterLabel.setTextObject(TTxt.minFilter);
		wrapSLabel.setTextObject(TTxt.wrapS);
		wrapTLabel.setTextObject(TTxt.wrapT);
		tresholdLabel.setTextObject(TTxt.alphaTestThreshold);
		compressionLabel.setTextObject(TTxt.compression);
		swizzleLabel.setTextObject(TTxt.swizzling);
		lodbiasLabel.setTextObject(TTxt.lodBias);

		// The swizzle list starts with NoSwizzling only; updateSwizzling replaces it with the
		// choices for the selected compression format.
		target.setElements(TargetEnum.values());
		minFilter.setElements(MinFilterEnum.values());
		magFilter.setElements(MagFilterEnum.values());
		wrapS.setElements(WrapEnum.values());
		wrapT.setElements(WrapEnum.values());
		channelBits.setElements(new Integer[]{-1,2,4,5,8});
		compression.setElements(DdsFormat.values());
		swizzle.setElements(new DdsSwizzling[]{ DdsSwizzling.NoSwizzling });

		syncLodBiasSupport = true;

		registerListeners();
	}

	private void registerListeners() {
		target.addChangeListener(e -> {
			// Each listener acts only while the widget reports isValueAdjusting and ignores other
			// change events. Each one skips beforeChange and the reapply when the new value equals
			// the stored one.
			if (!target.isValueAdjusting()) {
				return;
			}
			// change target
			TargetEnum selectedElement = target.getSelectedElement();
			if (selectedElement!=null) {
				int glEnum = selectedElement.getGLEnum();
				if (textureParam.getTarget()!=glEnum) {
					beforeChange();
					textureParam.setTarget(glEnum);
					reloadTexture();
				}
			}
		});
		mipmap.addChangeListener(e -> {
			if (!mipmap.isValueAdjusting()) {
				return;
			}
			boolean selected = mipmap.isSelected();
			// Turning mipmaps off can leave a mipmap min filter in the parameter, so the filter is
			// remapped and the combo updated before the reload. syncForMipmapState runs even
			// without a change so the lod bias field follows the checkbox.
			if (textureParam.isMipmap() != selected) {
				// change mipmap feature
				beforeChange();
				textureParam.setMipmap(selected);
				MinFilterEnum mfe = fixMinFilter(MinFilterEnum.get(textureParam.getMinFilter()));
				textureParam.setMinFilter(mfe.getGLEnum());
				minFilter.setSelectedElement(mfe);
				reloadTexture();
			}
			syncForMipmapState();
		});
		aniso.addChangeListener(e -> {
			if (!aniso.isValueAdjusting()) {
				return;
			}
			// The current degree is the fallback, so text that yields it causes no change.
			float degree = aniso.getTextAsFloatOrSet(textureParam.getAnisotropicDegree());
			if (textureParam.getAnisotropicDegree() != degree) {
				// change anisotropic degree
				beforeChange();
				textureParam.setAnisotropicDegree(degree);
				loadParam();
			}
		});
		minFilter.addChangeListener(e -> {
			if (!minFilter.isValueAdjusting()) {
				return;
			}
			MinFilterEnum selectedElement = minFilter.getSelectedElement();
			if (selectedElement!=null) {
				// Example: mipmaps off and the user picks LinearMipmapLinear; fixMinFilter returns
				// Linear, so reset is true, Linear is stored, the combo is set back to Linear and
				// the HUD explains that mipmap filters need mipmapping.
				MinFilterEnum mfe = fixMinFilter(selectedElement);
				boolean reset = selectedElement != mfe;
				// change min filter
				int glEnum = mfe.getGLEnum();
				if (textureParam.getMinFilter()!=glEnum) {
					beforeChange();
					textureParam.setMinFilter(glEnum);
					loadParam();
				}
				if (reset) {
					minFilter.setSelectedElement(mfe);
					tool.getHud().show(TTxt.filterForMipmap);
				}
			}
		});
		magFilter.addChangeListener(e -> {
			if (!magFilter.isValueAdjusting()) {
				return;
			}
			MagFilterEnum selectedElement = magFilter.getSelectedElement();
			if (selectedElement!=null) {
				// change mag filter
				int glEnum = selectedElement.getGLEnum();
				if (textureParam.getMagFilter()!=glEnum) {
					beforeChange();
					textureParam.setMagFilter(glEnum);
					loadParam();
				}
			}
		});
		wrapS.addChangeListener(e -> {
			if (!wrapS.isValueAdjusting()) {
				return;
			}
			WrapEnum selectedElement = wrapS.getSelectedElement();
			if (selectedElement!=null) {
				// change wrap s
				int glEnum = selectedElement.getGLEnum();
				if (textureParam.getWrapS()!=glEnum) {
					beforeChange();
					textureParam.setWrapS(glEnum);
					loadParam();
				}
			}
		});
		wrapT.addChangeListener(e -> {
			if (!wrapT.isValueAdjusting()) {
				return;
			}
			WrapEnum selectedElement = wrapT.getSelectedElement();
			if (selectedElement!=null) {
				// change wrap t
				int glEnum = selectedElement.getGLEnum();
				if (textureParam.getWrapT()!=glEnum) {
					beforeChange();
					textureParam.setWrapT(glEnum);
					loadParam();
				}
			}
		});
		lodbias.addChangeListener(e -> {
			if (!lodbias.isValueAdjusting()) {
				return;
			}
			// As with the anisotropic field, the stored bias is the fallback value.
			float lodBias = lodbias.getTextAsFloatOrSet(textureParam.getLodBias());
			if (textureParam.getLodBias() != lodBias) {
				// change lod bias
				beforeChange();
				textureParam.setLodBias(lodBias);
				loadParam();
			}
		});
		channelBits.addChangeListener(e -> {
			if (!channelBits.isValueAdjusting()) {
				return;
			}
			int bits = channelBits.getSelectedElement();
			if (textureParam.getNumChannelBits() != bits) {
				// change num channel bits
				beforeChange();
				textureParam.setNumChannelBits(bits);
// todo: reload for this operation or add parameter in callback
				reloadTexture();
			}
		});
		threshold.addChangeListener(e -> {
			if (!threshold.isValueAdjusting()) {
				return;
			}
			int threshold = this.threshold.getTextAsIntOrSet(textureParam.getAlphaTestThreshold());
			if (textureParam.getAlphaTestThreshold() != threshold) {
				// change alpha test threshold
				beforeChange();
				textureParam.setAlphaTestThreshold(threshold);
// todo: reload for this operation or add parameter in callback
				reloadTexture();
			}
		});
		compression.addChangeListener(e -> {
			if (!compression.isValueAdjusting()) {
				return;
			}
			DdsFormat selectedElement = compression.getSelectedElement();
			// The swizzle list depends on the format, so updateSwizzling rebuilds it first. The
			// combo's selection is then written back, so the parameter holds a swizzling from the
			// new format's list.
			if (textureParam.getCompression() != selectedElement.getFourCC()) {
				// change compression format
				beforeChange();
				textureParam.setCompression(selectedElement.getFourCC());
				// fix swizzling & update texture
				updateSwizzling();
				DdsSwizzling sel = swizzle.getSelectedElement();
				textureParam.setCompressionSwizzling(sel.getRgbBitCount());
				reloadTexture();
			}
		});
		swizzle.addChangeListener(e -> {
			if (!swizzle.isValueAdjusting()) {
				return;
			}
			DdsSwizzling selectedElement = swizzle.getSelectedElement();
			// The parameter stores a swizzling by its RGB bit count, and the comparison uses the
			// same value.
			if (textureParam.getCompressionSwizzling() != selectedElement.getRgbBitCount()) {
				// change swizzling format
				beforeChange();
				textureParam.setCompressionSwizzling(selectedElement.getRgbBitCount());
// todo: reload for this operation or add parameter in callback
				reloadTexture();
			}
		});
	}

	private void initUi() {
		// Mipmapping can be edited only for the Texture2D target. Without a parameter the text
		// fields show neutral defaults: anisotropy 1, lod bias 0, threshold 0.
		boolean hasParam = textureParam!=null;
		target.setEnabled(hasParam);
		mipmap.setEnabled(hasParam && textureParam.getTarget()==TargetEnum.Texture2D.getGLEnum());
		aniso.setEnabled(hasParam);
		minFilter.setEnabled(hasParam);
		magFilter.setEnabled(hasParam);
		wrapS.setEnabled(hasParam);
		wrapT.setEnabled(hasParam);
		threshold.setEnabled(hasParam);
		lodbias.setEnabled(hasParam);
		channelBits.setEnabled(hasParam);
		compression.setEnabled(hasParam);
		if (hasParam) {
			target.setSelectedElement(TargetEnum.get(textureParam.getTarget()));
			mipmap.setSelected(textureParam.isMipmap());
			aniso.setText(Float.toString(textureParam.getAnisotropicDegree()));
			minFilter.setSelectedElement(MinFilterEnum.get(textureParam.getMinFilter()));
			magFilter.setSelectedElement(MagFilterEnum.get(textureParam.getMagFilter()));
			wrapS.setSelectedElement(WrapEnum.get(textureParam.getWrapS()));
			wrapT.setSelectedElement(WrapEnum.get(textureParam.getWrapT()));
			lodbias.setText(Float.toString(textureParam.getLodBias()));
			channelBits.setSelectedElement(textureParam.getNumChannelBits());
			threshold.setText(Integer.toString(textureParam.getAlphaTestThreshold()));
			compression.setSelectedElement(DdsFormat.get(textureParam.getCompression()));
		}
		else {
			aniso.setText(Float.toString(1f));
			lodbias.setText("0");
			threshold.setText("0");
		}
		// Runs after the compression and mipmap widgets are set, since both methods read those
		// widgets.
		updateSwizzling();
		syncForMipmapState();
	}

	private void syncForMipmapState() {
		// Lod bias is editable only when a parameter exists and mipmapping is checked.
		boolean enable = textureParam!=null && mipmap.isSelected();
		lodbias.setEnabled(enable);
	}

	private void updateSwizzling() {
		DdsFormat selectedElement = compression.getSelectedElement();
		boolean swizzlingEnabled = true;
		DdsSwizzling[] swizzleElements;
		// The default branch logs and then falls through into the uncompressed group, so an
		// unlisted format gets only NoSwizzling with the combo disabled. Only ATI2 and DXT5 offer
		// real swizzling choices.
		switch (selectedElement) {
			default:
				Log.println("Format not supported: "+selectedElement);
			case NoCompression:
			case DXT1:
			case DXT3:
			case ATI1:
			case ETC1:
				swizzleElements = new DdsSwizzling[]{ DdsSwizzling.NoSwizzling };
				swizzlingEnabled = false;
				break;
			case ATI2:
				swizzleElements = new DdsSwizzling[] {
					DdsSwizzling.NoSwizzling,
					// swizzle
					DdsSwizzling.A2XY
				};
				break;
			case DXT5:
				swizzleElements = new DdsSwizzling[] {
					DdsSwizzling.NoSwizzling,
					// swizzle
					DdsSwizzling.RBxG,
					DdsSwizzling.RGxB,
					DdsSwizzling.RxBG,
					DdsSwizzling.xGBR,
					DdsSwizzling.xGxR,
					DdsSwizzling.xRBG,
					DdsSwizzling.A2D5
				};
				break;
		}
		swizzle.setEnabled(swizzlingEnabled);
		swizzle.setElements(swizzleElements);
		// The stored swizzling is reselected in the rebuilt list; without a parameter the first
		// entry, NoSwizzling, is chosen.
		if (textureParam!=null) {
			swizzle.setSelectedElement(DdsSwizzling.get(textureParam.getCompressionSwizzling()));
		}
		else {
			swizzle.setSelectedIndex(0);
		}
	}

	/**
	 * When mipmaps are off, each mipmap min filter maps to its base filter: NearestMipmapNearest
	 * and NearestMipmapLinear become Nearest, while LinearMipmapNearest and LinearMipmapLinear
	 * become Linear. With mipmaps on, or for a base filter, the input is returned unchanged.
	 */
	private MinFilterEnum fixMinFilter(MinFilterEnum mfe) {
		if (!textureParam.isMipmap()) {
			switch (mfe) {
				case NearestMipmapNearest:
				case NearestMipmapLinear:
					return MinFilterEnum.Nearest;
				case LinearMipmapNearest:
				case LinearMipmapLinear:
					return MinFilterEnum.Linear;
			}
		}
		return mfe;
	}

	/**
	 * Every listener calls beforeChange before it mutates the parameter, and calls
	 * onTextureParamChange afterwards through loadParam or reloadTexture.
	 */
	public interface TextureParamCallback {
		/**
		 * Called before something is changed within texture parameter
		 */
		void beforeChange();
		/**
		 * Called after something is changed within texture parameter is done and the TextureParam is not applied to the Texture.
		 * Return true, if application is done within here; else false is returned for default application after this method is called.
		 */
		boolean onTextureParamChange();
	}
}
