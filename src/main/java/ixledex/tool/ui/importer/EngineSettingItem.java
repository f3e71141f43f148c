/*
 * Binds three global engine flags to checkboxes. Ticking a box writes its flag through set, and
 * updateLang relabels each box in the current language and re-reads the flag so the box matches
 * the stored value.
 */
package ixledex.tool.ui.importer;

import ixledex.tool.plugin.i18n.TTxt;

import com.ixledex.IxleDex;
import com.ixledex.io.event.ChangeEvent;
import com.ixledex.ui.widget.CheckBox;
import com.ixledex.ui.widget.Label;

/**
 * Each constant owns one checkbox that reads and writes a global IxleDex setting; the three
 * switches must list every constant.
 */
enum EngineSettingItem{

	alphaCoverage,
	writerNormals,
	writer3dsSwapPos;
	
	/**
	 * Enum constants are created once, so each flag has exactly one checkbox, built together with
	 * its listener when the enum is first loaded.
	 */
	private final CheckBox widget = new CheckBox(new Label());
	EngineSettingItem(){
		widget.addChangeListener((ChangeEvent e)->{
			set(widget.isSelected());
		});
	}
	public final CheckBox getWidget() {
		return widget;
	}
	public final void updateLang() {
		String text;
		switch(this) {
		case alphaCoverage: text = TTxt.useAlphaCoverage.get(); break;
		case writerNormals: text = TTxt.writeNormals.get(); break;
		case writer3dsSwapPos: text = TTxt.swapPosWritex.get("3ds"); break;
		default: throw new RuntimeException();
		}
		getWidget().setText(text);
		
		// Without this, the box would keep its old state even after the global flag changed.
		getWidget().setSelected(get());
	}
	private boolean get() {
		switch(this) {
		case alphaCoverage: return IxleDex.get().isUseAlphaToCoverage();
		case writerNormals: return IxleDex.get().isWriterExportNormals();
		case writer3dsSwapPos: return IxleDex.get().isWriter3dsSwapPosition();
		default: throw new RuntimeException();
		}
	}
	private void set(boolean value) {
		switch(this) {
		case alphaCoverage: IxleDex.get().setUseAlphaToCoverage(value); break;
		case writerNormals: IxleDex.get().setWriterExportNormals(value); break;
		case writer3dsSwapPos: IxleDex.get().setWriter3dsSwapPosition(value); break;
		default: throw new RuntimeException();
		}
	}
}
