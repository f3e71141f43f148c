/*
 * Hover tooltip that builds a bordered, selected, title-less preview item for one asset when
 * shown, and disposes of it when hidden or when a different asset is set. init must be called
 * before showing, since setVisible(true) builds the preview from the stored module and asset.
 */
package ixledex.editor.ui.screen.asset.browser;

import ixledex.assetrepo.asset.IAsset;
import ixledex.editor.WorldEditorModule;
import ixledex.editor.ui.screen.editor.EditorPanel;

import com.ixledex.font.Anchor;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.ui.layout.Constraint;
import com.ixledex.ui.layout.LinearLayout;
import com.ixledex.ui.widget.Panel;

public class PreviewItemTooltip extends Panel implements IDestroyable {

	private IAsset current;
	private PreviewItemPanel<?> preview;
	private WorldEditorModule tool;

	public PreviewItemTooltip() {
		setSize(EditorPanel.MOUSE_ANCHOR_OFFSET.getWidth() + 200, EditorPanel.MOUSE_ANCHOR_OFFSET.getHeight() + 200);
		setLayout(new LinearLayout());
		getConstraint().anchor = Anchor.BotLeft;
		setInsets(EditorPanel.MOUSE_ANCHOR_OFFSET);
		// Calls the base directly to skip the override's attach and detach logic.
		super.setVisible(false);
	}

	public final void init(WorldEditorModule tool, IAsset asset) {
		this.tool = tool;
		if (this.current != asset) {
			this.current = asset;
			detachPreview(null);
		}
		setVisible(false);
	}

	@Override
	public void setVisible(boolean visible) {
		if (visible == isVisible())
			return;
		// If no preview can be built the tooltip stays hidden.
		if (visible && !attachPreview())
			return;
		super.setVisible(visible);
		if (!visible)
			detachPreview(null);
	}

	private boolean attachPreview() {
		IAsset asset = current;

		PreviewItemPanel panel;
		// Any Throwable, including a null asset or an unsupported asset type, makes showing fail.
		try {
			panel = PreviewItemPanel.create(tool, asset, true, asset.getRelDir());
		} catch (Throwable t) {
			return false;
		}

		panel.setInsets(0, 0, 0, 0);

		panel.setSelected(true);
		panel.hideTitle(true);

		Constraint constraint = panel.getConstraint();
		constraint.fillWidth = true;
		constraint.fillHeight = true;
		constraint.weightX = 1;
		constraint.weightY = 1;

		add(panel);
		this.preview = panel;
		return true;
	}

	private void detachPreview(IGLApi api) {
		if (preview != null) {
			removeAll();
			PreviewItemPanel preview = this.preview;
			this.preview = null;
			// With a GL api the preview is destroyed at once; otherwise it is passed to the
			// module's destroy.
			if (api != null)
				preview.destroy(api);
			else
				preview.worldEditorModule.destroy(preview);
		}
	}

	@Override
	public void destroy(IGLApi api) {
		detachPreview(api);
	}
}
