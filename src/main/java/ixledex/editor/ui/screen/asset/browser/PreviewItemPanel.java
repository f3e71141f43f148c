/*
 * Base widget for one content-browser entry: a 3D panel that shows a loading indicator until the
 * subclass reports its asset loaded, then drives the camera manipulator and draws the subclass
 * preview, with a type label at the top right and a name label at the bottom. The static create
 * methods pick the concrete subclass from the asset's AssetType. The constructor calls the
 * subclass hooks createPopup and then registerWidgets, so those hooks cannot rely on subclass
 * constructor bodies or field initializers. Each frame, update rewrites the title while loading
 * and again after a Notifier refresh marks the asset rebuilt.
 */
package ixledex.editor.ui.screen.asset.browser;

import ixledex.assetrepo.IAssetListener;
import ixledex.assetrepo.MaterialGraphInRepo;
import ixledex.assetrepo.MaterialInRepo;
import ixledex.assetrepo.ModelInRepo;
import ixledex.assetrepo.MotionInRepo;
import ixledex.assetrepo.TextureInRepo;
import ixledex.assetrepo.asset.AssetNode;
import ixledex.assetrepo.asset.IAsset;
import ixledex.assetrepo.gameobject.GameObjectAsset;
import ixledex.assetrepo.retarget.RetargetInfo;
import ixledex.editor.Notifier;
import ixledex.editor.WorldEditorModule;
import ixledex.editor.WorldEditorTxt;
import ixledex.editor.ui.screen.asset.AssetType;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.i18n.LangString;
import ixledex.tool.plugin.inject.Inject;
import ixledex.tool.plugin.renderer.loading.LoadingProgress;
import ixledex.tool.plugin.renderer.with.WithCameraManipulator;
import ixledex.tool.plugin.ui.widget.Panel3D;

import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.font.Anchor;
import com.ixledex.io.Stream;
import com.ixledex.math.Color4;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.scene.SceneView;
import com.ixledex.shader.Shader;
import com.ixledex.spline.Spline;
import com.ixledex.ui.UI;
import com.ixledex.ui.layout.Constraint;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.MenuPopup;

/** Base for a single item in the content browser. Shows a preview and the name of the content */
public abstract class PreviewItemPanel<Asset extends IAsset> extends Panel3D implements Notifier.IAssetListener, IDestroyable {

	/**
	 * Set by the model and motion listener callbacks when this item's asset is refreshed, and
	 * consumed by the next update in which the asset is loaded.
	 */
	private boolean hasBeenRebuilt;
	private boolean selected;
	@Inject
	PluginTool tool;
	@Inject WorldEditorModule worldEditorModule;

	protected final WithCameraManipulator withCameraManipulator;
	final Asset asset;
	/** Removed from asset ids to show relative ids, without deep folders relative to preview asset*/
	final String relTo;

	/**
	 * Asks the next loaded update to write the title; starts true so the first loaded frame
	 * replaces the loading text with the asset name.
	 */
	private boolean textInit;
	private final Label typeL, titleL;
	private final MenuPopup menu;
	private final LoadingProgress loadingProgress;

	/**
	 * Uses a menu by default; the next overload fills in the asset repository's current platform,
	 * which only the Material item uses.
	 */
	public static <T extends IAsset> PreviewItemPanel create(WorldEditorModule worldEditorModule, T asset, boolean bordered, String relDir) {
		return create(worldEditorModule, asset, bordered, relDir, true);
	}

	public static <T extends IAsset> PreviewItemPanel create(WorldEditorModule worldEditorModule, T asset, boolean bordered, String relDir, boolean hasMenu) {
		return create(worldEditorModule, asset, worldEditorModule.getProject().getAssetRepository().getCurrentPlatform(), bordered, relDir, hasMenu);
	}

	/**
	 * A null relDir becomes "/", so items built here always have a non-null relTo. GameObject
	 * assets and any type without a case throw UnsupportedOperationException, which the tooltip
	 * catches.
	 */
	public static <T extends IAsset> PreviewItemPanel<?> create(WorldEditorModule worldEditorModule, T asset, String platform, boolean bordered, String relDir, boolean hasMenu) {

		final PreviewItemPanel i;
		relDir = relDir == null ? "/" : relDir;
		switch (AssetType.getType(worldEditorModule, asset)) {
			case Model:
				i = new PreviewItemModel(worldEditorModule, (ModelInRepo) asset, bordered, relDir);
				break;
			case MotionAsset:
			case MotionRetarget:
				i = new PreviewItemMotion(worldEditorModule, (MotionInRepo) asset, bordered, relDir);
				break;
			case Texture:
				i = new PreviewItemTexture(worldEditorModule, (TextureInRepo) asset, bordered, relDir);
				break;
			case Material:
				i = new PreviewItemMaterial(worldEditorModule, (MaterialInRepo) asset, platform, bordered, relDir);
				break;
			case MaterialGraph:
				i = new PreviewItemMaterialGraph(worldEditorModule, (MaterialGraphInRepo) asset, bordered, relDir);
				break;
			case AnimGraph:
				i = new PreviewItemAnimGraph(worldEditorModule, (AssetNode) asset, bordered, relDir);
				break;
			case GameObject:
				throw new UnsupportedOperationException();
			case GameObjectBank:
				i = new PreviewItemGameObject(worldEditorModule, (GameObjectAsset) asset, bordered, relDir);
				break;
			default:
				throw new UnsupportedOperationException();
		}
		// The popup from createPopup is dropped only after construction, so registerWidgets still
		// saw it.
		if (!hasMenu)
			i.setMenuPopup(null);
		return i;
	}

	public Asset getAsset() {
		return asset;
	}

	public boolean isSelected() {return selected;}

	PreviewItemPanel(WorldEditorModule worldEditorModule, Asset asset, boolean bordered, String relDir) {
		// Injection must come first: tool is read on the next line, and the subclass hooks called
		// below use worldEditorModule.
		worldEditorModule.getTool().inject(this);
		withCameraManipulator = new WithCameraManipulator(tool);

		this.asset = asset;
		this.relTo = relDir;
		this.textInit = true;

		if (bordered) {
			int inset = UI.scale(5);
			setStyle("panelWithBorder-default");
			setInsets(inset, inset, inset, inset);
			setClearDepth(true);
		}

		typeL = new Label();
		typeL.setLocation(UI.scale(-2), UI.scale(-2));
		typeL.setLocationAnchor(Anchor.TopRight);
		typeL.setLocationRefAnchor(Anchor.TopRight);
		typeL.setFontSize(UI.scale(12));

		titleL = new Label();
		titleL.setLocation(0, UI.scale(4));
		titleL.setLocationAnchor(Anchor.BotCenter);
		titleL.setLocationRefAnchor(Anchor.BotCenter);
		titleL.setAutoPack(true);

		Constraint core = getConstraint();
		core.fillWidth = true;
		core.fillHeight = true;
		core.weightX = 1;
		core.weightY = 1;

		// createPopup runs before registerWidgets so a subclass such as the texture item can add
		// entries to getMenuPopup() while registering widgets.
		menu = createPopup();
		if (menu != null)
			setMenuPopup(menu);

		loadingProgress = new LoadingProgress(false, false);
		loadingProgress.setIsLoading(()->!isLoaded());

		setAccurateMouseOver(false);

		registerWidgets();

		add(typeL);
		add(titleL);

		// Applies the unselected title look at construction, since setSelected only restyles on a
		// change.
		updateForSelected();
		withCameraManipulator.bindToWidget(this);

		worldEditorModule.getNotifier().addAssetListener(this);
	}

	final void setType(LangString method) { typeL.setTextObject(method); }

	public final void setSelected(boolean selected) {
		if (this.selected != selected) {
			this.selected = selected;
			updateForSelected();
		}
	}

	void updateForSelected() {
		titleL.setColor(selected ? Color4.GREEN : Color4.WHITE);
		titleL.setStyle(selected ? "labelWithBorder-default" : "label-default");
	}

	public void hideTitle(boolean hide) {
		titleL.setVisible(!hide);
	}

	@Override
	public void update(UI ui, long time) {
		update(time);

		// Example: frames 1 to 3 not loaded write the loading text every frame; frame 4 loaded
		// writes the asset name and clears the flag; frame 5 writes nothing. After a refresh, the
		// next loaded frame calls onRebuild, resets the camera, writes the name and keeps the flag
		// set, so the following frame writes it once more.
		boolean loaded = isLoaded();
		boolean textInit = true;
		if (loaded) {

			if (hasBeenRebuilt) {
				hasBeenRebuilt = false;
				onRebuild();
				withCameraManipulator.cameraInit();
				this.textInit = true;
			} else {
				textInit = this.textInit;
				this.textInit = false;
			}
		}
		if (textInit) {
			titleL.setText(getPreviewName());
		}

		if (selected) {
			if (isMouseOver()) {
				ui.isUnderPopupOrDialog(this);
			}
		} else {
			// An unselected item keeps its context menu hidden.
			if (menu != null)
				menu.setVisible(false);
		}
		super.update(ui, time);
	}

	/**
	 * While not loaded only the loading indicator is drawn; once loaded the camera manipulator is
	 * updated and rendered, then the subclass preview is drawn.
	 */
	public final void render(IGLApi api, SceneView sceneView) {
		if (!isLoaded()) {
			loadingProgress.update(tool.getTimer());
			loadingProgress.render(api, sceneView.getViewport(), tool.getUI());
			return;
		}
		withCameraManipulator.update(sceneView);
		withCameraManipulator.render(api, sceneView);
		renderPreview(api, sceneView);
	}

	/**
	 * Failure wins over loading; otherwise the progress timer is advanced so the loading text
	 * stays current, and the subclass name is used once loaded.
	 */
	private String getPreviewName() {
		if (isFailed())
			return WorldEditorTxt.errorX.get(WorldEditorTxt.pleaseReimport);
		else {
			loadingProgress.update(tool.getTimer());
			return isLoaded() ? getPreviewName(asset) : WorldEditorTxt.buildLoadingWaitX.get(loadingProgress.getText());
		}
	}

	/**
	 * Returns id unchanged when relTo is null; otherwise delegates to Stream.relativize against
	 * relTo and turns backslashes into forward slashes.
	 */
	final String relativize(String id) {
		if (relTo == null)
			return id;
		Stream path = new Stream(id);
		path = path.relativize(new Stream(relTo));
		id = path.getPath();
		return id.replace("\\", "/");
	}

	//------------------------------------------------ IAssetListener ----------------------------------------------------

	@Override
	public void onModelUpdate(ModelInRepo srcAsset, ModelInRepo destAsset, IAssetListener.SyncEvent what) {
		// Compares by reference, so only a refresh of this exact asset object marks the item; the
		// rebuild itself waits for update.
		if (srcAsset == asset && what == IAssetListener.SyncEvent.refresh) {
			hasBeenRebuilt = true;
		}
	}

	/**
	 * Events for other asset kinds leave the preview unchanged.
	 */
	@Override
	public void onAnimGraphUpdate(AssetNode<AnimGraph> srcAsset, AssetNode<AnimGraph> destAsset, IAssetListener.SyncEvent what) {

	}

	@Override
	public void onGameObjectUpdate(GameObjectAsset asset, IAssetListener.SyncEvent what) {

	}

	@Override
	public void onMaterialGraphUpdate(MaterialGraphInRepo srcAsset, MaterialGraphInRepo destAsset, IAssetListener.SyncEvent what) {

	}

	@Override
	public void onMaterialUpdate(MaterialInRepo srcAsset, MaterialInRepo destAsset, IAssetListener.SyncEvent what) {

	}

	@Override
	public void onMotionUpdate(MotionInRepo srcAsset, MotionInRepo destAsset, IAssetListener.SyncEvent what) {
		if (srcAsset == asset && what == IAssetListener.SyncEvent.refresh) {
			hasBeenRebuilt = true;
		}
	}

	@Override
	public void onRetargetInfoUpdate(AssetNode<RetargetInfo> srcAsset, AssetNode<RetargetInfo> destAsset, IAssetListener.SyncEvent what) {

	}

	@Override
	public void onShaderUpdate(AssetNode<Shader> srcAsset, AssetNode<Shader> destAsset, IAssetListener.SyncEvent what) {

	}

	@Override
	public void onSplineUpdate(AssetNode<Spline> srcAsset, AssetNode<Spline> destAsset, IAssetListener.SyncEvent what) {

	}

	@Override
	public void onTextureUpdate(TextureInRepo srcAsset, TextureInRepo destAsset, IAssetListener.SyncEvent what) {

	}

	//------------------------------------------------- visible for extend ---------------------------------------

	protected abstract MenuPopup createPopup();

	/**
	 * Called from the base constructor, before subclass field initializers and constructor bodies
	 * run; fields set here must be declared without initializers.
	 */
	protected abstract void registerWidgets();

	protected abstract String getPreviewName(Asset asset);

	protected abstract void update(long time);

	protected void renderPreview(IGLApi api, SceneView sceneView) {}

	protected abstract boolean isLoaded();

	/**
	 * Called from update on the first loaded frame after a refresh, before the camera is reset.
	 */
	protected abstract void onRebuild();

	protected abstract boolean isFailed();
}
