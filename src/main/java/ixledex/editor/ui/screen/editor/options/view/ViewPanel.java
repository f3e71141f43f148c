/*
 * Keeps a pair of radio buttons in step with the editor settings' camera type. Selecting a button
 * writes VolumeManipulator or FreeCamera into the settings, and opening or closing a project reads
 * the stored type back into the buttons. The widget binder fills the two button fields and calls
 * widgetAutoInit, which groups the buttons. After that, init must supply the module before any
 * project event or button change, because both paths read its settings.
 */
package ixledex.editor.ui.screen.editor.options.view;

import ixledex.editor.Notifier;
import ixledex.editor.Settings;
import ixledex.editor.WorldEditorModule;
import ixledex.tool.plugin.i18n.TTxt;
import ixledex.tool.plugin.renderer.with.WithCameraSelector;

import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.RadioButton;
import com.ixledex.ui.widget.RadioGroup;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;

@WidgetXml("/ixledex/editor/ui/screen/editor/options/view/view-panel.ui.xml")
public class ViewPanel extends Panel implements Notifier.IProjectListener
{
	@BindToName("view-manipulator")
	private RadioButton 	manipulator;
	@BindToName("view-view")
	private RadioButton 	view;
	private WorldEditorModule tool;
	
	
	public ViewPanel()
	{}
	
	
	/**
	 * Init with editor, automatically registers for {@link Notifier.ProjectState} 
	 * event notifications.
	 * 
	 * @param 	tool not null
	 */
	public final void init(WorldEditorModule tool)
	{
		this.tool = tool;
		tool.getNotifier().addProjectListener(this);
	}



	@Override
	public void onProjectStateChanged(Notifier.ProjectState state)
	{
		// Only Opened and Closed refresh the buttons; every other state leaves them as they are.
		switch(state)
		{
			case Closed:
			case Opened:
				updateForProject();
				break;
			default:
				break;
		}
	}


	
	/**
	 * With no settings the whole panel is disabled and the selection is left untouched; otherwise
	 * the stored camera type picks which button is selected.
	 */
	private void updateForProject()
	{
		Settings settings = tool.getSettings();
		boolean b = settings != null;
		setEnabled(b);
		if(b)
		{
			switch(settings.getCameraType())
			{
				case FreeCamera:
					view.setSelected(true);
					break;
				case VolumeManipulator:
					manipulator.setSelected(true);
					break;
			}
		}
	}
	
	
	
	@BindAutoInit
	public final void widgetAutoInit()
	{
		bindTo(this);
		
		manipulator.setTextObject(TTxt.manipulatorCamera);
		view.setTextObject(TTxt.freeCamera);
		
        RadioGroup g = new RadioGroup();
        g.add(manipulator);
        g.add(view);
        
        // Each listener writes only while its own button is selected, so a change on the
        // unselected button writes nothing.
        manipulator.addChangeListener(e -> 
		{
			Settings settings = tool.getSettings();
			if(manipulator.isSelected())
				settings.setCameraType(WithCameraSelector.CameraType.VolumeManipulator);
		});
		view.addChangeListener(e -> 
		{
			Settings settings = tool.getSettings();
			if(view.isSelected())
				settings.setCameraType(WithCameraSelector.CameraType.FreeCamera);
		});
	}
}
