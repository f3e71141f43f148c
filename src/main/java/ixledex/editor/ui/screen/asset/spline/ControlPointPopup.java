/*
 * Right-click menu for a spline control point that offers duplicate, insert before, insert after
 * and delete, each passed as a keyframe action to the spline editor's doAction. Delete first goes
 * through the module's confirmation: on confirm it removes the point, and on cancel it shows the
 * abort dialog. init injects the dependencies and binds the point, so it must come before the
 * popup is shown or clicked, because the listeners use the injected fields.
 */
package ixledex.editor.ui.screen.asset.spline;

import ixledex.editor.WorldEditorModule;
import ixledex.editor.ui.screen.ScreenController;
import ixledex.tool.api.IAnswer;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.i18n.TTxt;
import ixledex.tool.plugin.inject.Inject;
import ixledex.tool.plugin.ui.Dialog;
import ixledex.tool.ui.widget.KeyFramePanel;

import com.ixledex.math.Point;
import com.ixledex.spline.ControlPoint;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.MenuPopup;

public class ControlPointPopup extends MenuPopup {

	@Inject
	private PluginTool tool;

	@Inject
	private WorldEditorModule worldEditorModule;

	@Inject
	private ScreenController screenController;

	private ControlPoint controlPoint;

	public ControlPointPopup() {
		Menu duplicate, insertBefore, insertAfter, delete;

		add(duplicate = new Menu());
		add(insertBefore = new Menu());
		add(insertAfter = new Menu());
		addSeparator();
		add(delete = new Menu());

		duplicate.setTextObject(TTxt.duplicate);
		insertBefore.setTextObject(TTxt.insertBefore);
		insertAfter.setTextObject(TTxt.insertAfter);
		delete.setTextObject(TTxt.delete);

		// These lambdas read the controlPoint field when they fire, so they act on the point from
		// the latest init call.
		duplicate.addActionListener(e -> controlPointAction(controlPoint, KeyFramePanel.KeyFrameAction.duplicate));
		insertBefore.addActionListener(e -> controlPointAction(controlPoint, KeyFramePanel.KeyFrameAction.insertBefore));
		insertAfter.addActionListener(e -> controlPointAction(controlPoint, KeyFramePanel.KeyFrameAction.insertAfter));
		delete.addActionListener(e -> worldEditorModule.getActions().removeControlPointConfirm(controlPoint, new IAnswer<Void>() {

			@Override
			public void onValid(Void value) {
				controlPointAction(controlPoint, KeyFramePanel.KeyFrameAction.removeSelected);
			}

			@Override
			public void onCancel() {
				// On cancel the point stays in place, and the HUD shows the abort dialog instead.
				tool.getHud().showDialog(Dialog.abord);
			}


		}));

	}

	private void controlPointAction(ControlPoint point, KeyFramePanel.KeyFrameAction action) {
		screenController.getSplineEditor().doAction(point, action);
	}

	/**
	 * Injection happens here, not in the constructor, so tool, worldEditorModule and
	 * screenController stay null until init has run.
	 */
	public final void init(WorldEditorModule tool, ControlPoint controlPoint) {
		tool.getTool().inject(this);
		this.controlPoint = controlPoint;
	}

	@Override
	public boolean showPopup(UI ui, Point screenPos) {
		// With no control point bound, the popup is not shown and false is returned.
		if (controlPoint == null) {
			return false;
		}
		return super.showPopup(ui, screenPos);
	}

}
