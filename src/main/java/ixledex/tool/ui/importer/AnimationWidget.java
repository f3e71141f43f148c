/*
 * A read-only text field and a button-styled label let the user pick one animation file for the
 * model import panel. The chosen file is held as a Stream, and whether one is held is what isValid
 * reports to the owning panel's validateAnimations.
 */
package ixledex.tool.ui.importer;

import ixledex.tool.api.IAnswer;
import ixledex.tool.plugin.i18n.LangListener;
import ixledex.tool.plugin.i18n.TTxt;

import com.ixledex.io.Stream;
import com.ixledex.io.event.ActionEvent;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.TextField;

import java.io.File;

class AnimationWidget extends Panel implements LangListener{
	Stream animStream = null;
	private final ModelReaderSettingsPanel panel;
	
	public final int id;
	final TextField animationTF;
	final Label animationB;
	/**
	 * Runs onLangChanged once before registering as a listener, so the label has text straight
	 * away; that call needs the panel's current format to have a non-null animExtension.
	 */
	AnimationWidget(ModelReaderSettingsPanel panel, int id){
		this.panel = panel;
		this.id = id;
		
		this.animationTF = new TextField();
		animationTF.setEditable(false);
		
		this.animationB = new Label();
		animationB.setStyle("labelWithButton-default");
		animationB.addActionListener((ActionEvent e)->{
			// Read on each click, so the chooser always filters by the format selected at that
			// moment.
			String animExtension = panel.getModelExt().animExtension;
			
			panel.modelImport.openAnim(new IAnswer<File>() {
				@Override
				public void onValid(File selectedFile) {
					Stream animStream = new Stream(selectedFile.getPath());
					AnimationWidget.this.animStream = animStream;
					animationTF.setText(animStream.getPath());
					panel.validateAnimations();
				}
				
				@Override
				public void onCancel() {
					animStream = null;
					animationTF.setText("");
				}
				
			}, animExtension);
		});
		
		onLangChanged();
		panel.modelImport.tool.getLang().addLangListener(this);
	}
	@Override
	public final void onLangChanged() {
		ModelExt modelExt = panel.getModelExt();
		// id is zero-based, so widget 0 is shown as animation 1.
		animationB.setText( TTxt.openAnimi.get(id + 1, modelExt.animExtension.toUpperCase()) );
	}

	public final void reset() {
		animationTF.setText("");
		animStream = null;
	}

	public final boolean isValid() {
		return animStream != null;
	}

}
