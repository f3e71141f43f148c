/*
 * Shows one material for editing. The screen holds a rename widget, one tab per repository
 * platform each holding a MaterialBuildPanel, and a preview for the selected tab's platform. init
 * rebuilds the tabs from scratch. It wires each panel's callback so that an applied change first
 * notifies this panel's change tracker and then tells the material that its options changed for
 * that platform alone. Changing the tab rebuilds the preview. Asset notifications about this
 * material refresh the name on move or clear the inspector on remove.
 */
package ixledex.editor.ui.screen.asset.material;

import ixledex.assetrepo.AssetRepository;
import ixledex.assetrepo.IAssetListener;
import ixledex.assetrepo.MaterialInRepo;
import ixledex.assetrepo.material.MaterialOptions;
import ixledex.editor.Notifier;
import ixledex.editor.WorldEditorModule;
import ixledex.editor.WorldEditorTxt;
import ixledex.editor.gl.versioning.history.ChangeTracker;
import ixledex.editor.ui.screen.ScreenController;
import ixledex.editor.ui.screen.asset.browser.PreviewItemPanel;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.i18n.TTxt;
import ixledex.tool.plugin.inject.Inject;
import ixledex.tool.plugin.inject.Injectable;
import ixledex.tool.plugin.ui.UiReader;
import ixledex.tool.plugin.ui.widget.ChangeEventListener;
import ixledex.tool.ui.widget.NameWidget;

import com.ixledex.io.log.Log;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.ui.layout.Constraint;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.TabPanel;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.util.Array;

@Injectable
@WidgetXml("/ixledex/editor/ui/screen/asset/material/material-editor.ui.xml")
public class MaterialPanel extends Panel implements Notifier.IAssetListener, IDestroyable {
	
	/**
	 * Each call creates a new change tracker and removes and destroys the old tabs through the
	 * module before building new ones. The previously selected tab index is then restored.
	 * Platforms whose panel fails to load are skipped, and countTabs keeps titles aligned with the
	 * real tab positions. For example, with platforms a, b and c where b yields null, a sits at
	 * tab 0 and c at tab 1.
	 */
	public final void init(MaterialInRepo materialInRepo) {
		changeTracker	= module.newChangeTracker();
		this.materialInRepo	= materialInRepo;
		final int index = platforms.getTabSelectedIndex();
		while(platforms.getNumTabs()>0) {
			MaterialBuildPanel meb = (MaterialBuildPanel)platforms.removeTab(0);
			module.destroy(meb);
		}
		destroyPreview();
		syncName(); 
		if(this.materialInRepo!=null) {
			MaterialOptions options = materialInRepo.getOptions();
			String[] ps = module.getProject().getAssetRepository().getPlatforms();
			int countTabs = 0;
			for(final String platform : ps) {
				MaterialBuildPanel materialBuildPanel = UiReader.uiRead(module, MaterialBuildPanel.class, false);
				if(materialBuildPanel!=null) { 
					materialBuildPanel.init(materialInRepo, platform, options.getPlatformOptions(platform));
					materialBuildPanel.setCallback(new ChangeEventListener() {
						@Override
						public void beforeChange() {
							changeTracker.onChange();
						}
						@Override
						public void afterChange() {
							// Only the platform of the tab that applied the change is reported.
							Array<String> platforms = new Array<>();
							platforms.add(platform);
							MaterialPanel.this.materialInRepo.onOptionsChanged(platforms);
						}
					});
					platforms.addTab(materialBuildPanel, null);
					platforms.setTabTitle(countTabs, platform);
					countTabs++;
				}
			}
			platforms.setTabSelected(index);
		}
		module.getNotifier().addAssetListener(this);
	}

	/**
	 * The field is cleared before the old preview is destroyed, and the label is reset to the
	 * generic preview text.
	 */
	private void destroyPreview() {
		PreviewItemPanel<?> pip = this.previewItemPanel;
		this.previewItemPanel = null;
		preview.removeAll();
		if(pip!=null)module.destroy(pip);
		previewlabel.setTextObject(TTxt.preview);
	}
	
	/**
	 * The preview is built for the selected tab's platform and fills the preview area. Any failure
	 * while creating it is logged, and the label still switches to name that platform.
	 */
	private void	setPreview			() {
		destroyPreview();
		MaterialBuildPanel buildPanel = (MaterialBuildPanel)platforms.getTabSelected();
		if(materialInRepo!=null && buildPanel!=null) {
			final String p = buildPanel.getPlatform();
			try {
				previewItemPanel = PreviewItemPanel.
						create(module, materialInRepo, p, true, materialInRepo.getRelDir(), true);
				previewItemPanel.setInsets(0, 0, 0, 0);
				previewItemPanel.setSelected(true);
				previewItemPanel.hideTitle(true);
				Constraint c = previewItemPanel.getConstraint();
				c.fillWidth		= true;
				c.fillHeight	= true;
				c.weightX		= 1.0f;
				c.weightY		= 1.0f;
				preview.add(previewItemPanel);
			} catch(Throwable th) {
				Log.printStack(th);
			}
			previewlabel.setTextObject(WorldEditorTxt.previewPlatformx.get(p));
		}
	}
	
	private void				syncName() {
		id  .initName();
	}

	/**
	 * Destroys the preview directly and each platform panel through the module.
	 */
	@Override
	public void destroy(IGLApi gl) {
		if(previewItemPanel!=null)previewItemPanel.destroy(gl);
		for(int i=0; i<platforms.getNumTabs(); i++) {
			MaterialBuildPanel platformMaterialPanel = (MaterialBuildPanel)platforms.getTab(i);
			module.destroy(platformMaterialPanel);
		}
	}
	
	/**
	 * Reacts only when the event concerns the displayed material instance. A move refreshes the
	 * name, and a remove makes the inspector show no material.
	 */
	@Override
	public void onMaterialUpdate(MaterialInRepo material, MaterialInRepo newMaterial, IAssetListener.SyncEvent state) {
		if(material==materialInRepo)switch(state) {
			case move:
				syncName();
				break;
			case remove:
				screenController.inspectMaterial(null, false);
				break;
			default:
				break;
		}
	}

	@BindAutoInit
	public final void						widgetAutoInit		(){
		bindTo(this);
		platformslabel			.setTextObject(WorldEditorTxt.optionsPerPlatform);
		// Every tab change rebuilds the preview for the newly selected platform.
		platforms				.addChangeListener((e)->setPreview());
		// A name is valid only if it passes the repository's ID rule and no material already has
		// it, so the material's own current name is rejected as well.
		id						.setRenamer(new NameWidget.IRenamer() {
			@Override
			public String getName() {
				return materialInRepo!=null?materialInRepo.getID():null;
			}
			@Override
			public boolean isValid(String name) {
				return AssetRepository.isValidNameID(name) && module.getProject().getAssetRepository().findMaterial(name)==null;
			}
			@Override
			public void rename(String target) {
				module.getActions().renameMaterial(materialInRepo, target);
			}
			@Override
			public String getNamePrepender() {
				return null;
			}
		});
	}

	@Inject
	private PluginTool			tool;
	@Inject
	private WorldEditorModule module;
	
	@Inject
	private ScreenController	screenController;
	@BindToName("material-id")
	private NameWidget id;
	@BindToName("material-platforms")
	private TabPanel platforms;
	@BindToName("material-platformslabel")
	private Label platformslabel;
	@BindToName("material-preview")		
	private Panel preview;
	@BindToName("material-previewlabel")
	private Label previewlabel;
	private MaterialInRepo materialInRepo;
	private ChangeTracker changeTracker;
	private PreviewItemPanel<?> previewItemPanel;
}
