/*
 * Builds the language menu: five grouped radio buttons for auto-detect, English, French, German
 * and dev, plus an entry that runs AskForTradAction for the current locale on the current module.
 * Selecting a button sets the tool's language. onLangChanged runs once at setup and on each
 * OnLangChangedEvent; it selects the matching button and disables the translation entry while the
 * dev language is active.
 */
package ixledex.tool.plugin.ui;

import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.action.impl.AskForTradAction;
import ixledex.tool.plugin.event.OnLangChangedEvent;
import ixledex.tool.plugin.i18n.LangCode;
import ixledex.tool.plugin.i18n.TTxt;
import ixledex.tool.plugin.inject.EventListener;
import ixledex.tool.plugin.inject.PostConstruct;

import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.RadioButton;
import com.ixledex.ui.widget.RadioGroup;

class LangMenu extends Menu{

	public LangMenu(PluginTool tool){
		this.tool = tool;
	}

	@PostConstruct
	private void postConstruct(){
		langDetect = new RadioButton();
		langDetect.setAdditionalWidget(new Label());
		langDetect.setCheckStyle("menuRadioButton-default");
		// Auto-detect starts selected; the onLangChanged call at the end then moves the selection
		// to the tool's actual language.
		langDetect.setSelected(true);
		// Each listener acts only when its own button becomes selected, so the button the group
		// deselects sets no language.
		langDetect.addChangeListener(event -> {
			if(langDetect.isSelected())
				tool.getLang().setLang(LangCode.auto_detect);
		});
		langEn = new RadioButton();
		langEn.setAdditionalWidget(new Label());
		langEn.setCheckStyle("menuRadioButton-default");
		langEn.addChangeListener(event -> {
			if(langEn.isSelected())
				tool.getLang().setLang(LangCode.en);
		});
		langFr = new RadioButton();
		langFr.setAdditionalWidget(new Label());
		langFr.setCheckStyle("menuRadioButton-default");
		langFr.addChangeListener(event -> {
			if(langFr.isSelected())
				tool.getLang().setLang(LangCode.fr);
		});
		langDe = new RadioButton();
		langDe.setAdditionalWidget(new Label());
		langDe.setCheckStyle("menuRadioButton-default");
		langDe.addChangeListener(event -> {
			if(langDe.isSelected())
				tool.getLang().setLang(LangCode.de);
		});
		langDev = new RadioButton();
		langDev.setAdditionalWidget(new Label());
		langDev.setCheckStyle("menuRadioButton-default");
		langDev.addChangeListener(event -> {
			if(langDev.isSelected())
				tool.getLang().setLang(LangCode.dev);
		});
		editTrad = new Menu();
		editTrad.addActionListener(event -> new AskForTradAction(tool.getLang().getLocale()).run(tool.getCurrentModule()));
		editTrad.setTextObject(TTxt.editTrad);
		setTextObject(TTxt.lang);
		langDetect.setTextObject(TTxt.default_);
		langEn.setText("English");
		langFr.setText("Français");
		langDe.setText("Deutsch");
		langDev.setText("Dev");
		{
			// Putting the five buttons in one group keeps a single language selected at a time.
			RadioGroup group = new RadioGroup();
			group.add(langDetect);
			group.add(langEn);
			group.add(langFr);
			group.add(langDe);
			group.add(langDev);
		}
		add(langDetect);
		add(langEn);
		add(langFr);
		add(langDe);
		add(langDev);
		addSeparator();
		add(editTrad);
		onLangChanged();
	}

	@EventListener(OnLangChangedEvent.class)
	public void onLangChanged(){
		LangCode langCode = tool.getLang().getLangCode();
		// A null code leaves both the selection and the translation entry as they are.
		if(langCode == null)
			return;
		switch(langCode){
		case auto_detect:
			langDetect.setSelected(true);
			break;
		case en:
			langEn.setSelected(true);
			break;
		case fr:
			langFr.setSelected(true);
			break;
		case de:
			langDe.setSelected(true);
			break;
		case dev:
			langDev.setSelected(true);
			break;
		// Any code without a button here leaves the selection unchanged, but the translation entry
		// is still updated below.
		default:
			break;
		}
		editTrad.setEnabled(langCode != LangCode.dev);
	}

	private final PluginTool tool;

	private RadioButton langDetect;
	private RadioButton langEn;
	private RadioButton langFr;
	private RadioButton langDe;
	private RadioButton langDev;
	private Menu editTrad;
}
