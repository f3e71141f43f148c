/*
 * A panel built from UI XML that switches the edited level's clip plane on and off and sets its
 * height. The slider's percent is mapped onto a Y value between the bottom and top of the level's
 * axis-aligned bounding box, and that Y is passed to editor.clipPlaneManager. The checkbox turns
 * the plane on or off and also enables or disables the slider. update reapplies the height while
 * the tool's worker is busy.
 */
package ixledex.editor.ui.screen.editor.options.clip;

import ixledex.assetrepo.ModelInRepo;
import ixledex.editor.WorldEditorModule;
import ixledex.editor.gl.level.Level;
import ixledex.editor.ui.screen.editor.Editor;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.i18n.TTxt;
import ixledex.tool.plugin.inject.Inject;
import ixledex.tool.plugin.inject.Injectable;
import ixledex.viewer.ViewerTxt;

import com.ixledex.io.event.ChangeEvent;
import com.ixledex.math.Interpolator;
import com.ixledex.ui.widget.CheckBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.Slider;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;
import com.ixledex.visibility.Volumes;

/**
 * Edits the clip plane of the edited level.
 */
@Injectable
@WidgetXml("/ixledex/editor/ui/screen/editor/options/clip/clipplane-panel.ui.xml")
public class ClipPlaneEditor extends Panel {
	
	@Inject
	private Editor editor;
	
	@BindToName("clipplane-enabled")
	private CheckBox enabled;
	
	@BindToName("clipplane-enabledLabel")
	private Label enabledLabel;
	
	@BindToName("clipplane-height")
	private Slider height;
	
	@BindToName("clipplane-heightLabel")
	private Label heightLabel;
	
	
	public ModelInRepo modelForEdition;
	
	public int editMode;
	
	public ClipPlaneEditor() {
		editMode = 0;
	}
	
	@Inject
	private PluginTool tool;
	
	@Inject
	private WorldEditorModule worldEditorModule;
	
	@BindAutoInit
	public final void widgetAutoInit() {
		
		bindTo(this);
		
		// label annotations
		enabledLabel.setTextObject(TTxt.enabled);
		heightLabel.setTextObject(ViewerTxt.height);
		
		// events
		enabled.addChangeListener((ChangeEvent pEvent) -> {
			// The height is pushed before the plane is switched on or off, so the manager already
			// has a current Y.
			refreshPlaneHeight();
			editor.clipPlaneManager.setEnabled(enabled.isSelected());
		});
		height.addChangeListener((ChangeEvent pEvent) -> refreshPlaneHeight());
	}
	
	/**
	 * Keeps the clip plane height up to date while the worker is busy.
	 */
	public final void update() {
		// Only while the worker is busy; at other times the height changes only through widget
		// events.
		if (tool.getWorker().isWorking()) refreshPlaneHeight();
	}
	
	private void refreshPlaneHeight() {
		
		// This runs before the early returns, so the slider follows the checkbox even when there
		// is no level or no box.
		height.setEnabled(enabled.isSelected());
		
		Level level = worldEditorModule.getEditLevel();
		if (level == null) return;
		
		Box asBox = Volumes.asBox(level.get().getVolume(VolumeOptions.axisAligned(VolumeType.BOX)));
		if (asBox == null) return;
		
		// For a box from y -10 to 30 with the slider at 0.25, a linear blend gives -10 + 0.25 * 40
		// = 0.
		float y = Interpolator.interpolate(asBox.getMin().y, asBox.getMax().y, height.getPercent());
		editor.clipPlaneManager.setPlaneY(y);
	}
	
	public final boolean isClipPlaneEnabled() {
		return enabled.isSelected();
	}
	
	public final void setClipPlaneEnabled(boolean pValue) {
		enabled.setSelected(pValue);
	}
	
	public final float getClipPlanePercent() {
		return height.getPercent();
	}
	
	public final void setClipPlanePercent(float pValue) {
		height.setPercent(pValue);
	}
}
