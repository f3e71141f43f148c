/*
 * Menu widget built from the shader-menu XML, with compile, export and import entries bound by
 * name. Its auto-init hook sets localized labels, and UiController attaches listeners through the
 * getters.
 */
package ixledex.shader.ui;

import ixledex.tool.plugin.i18n.TTxt;

import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;

@WidgetXml("/ixledex/shader/ui/shader-menu.ui.xml")
public class ShaderMenu extends Menu {

	@BindToName("shadermenu-compil")
	private Menu compil;

	@BindToName("shadermenu-export")
	private Menu menu_export;

	@BindToName("shadermenu-import")
	private Menu menu_import;

	public Menu getMenu_export() {
		return menu_export;
	}

	public Menu getMenu_import() {
		return menu_import;
	}

	
	public Menu getCompil() {
		return compil;
	}
	
	/**
	 * bindTo must run first so the three entry fields are filled before their labels are set.
	 */
	@BindAutoInit
	public final void widgetAutoInit() {
		bindTo(this);
		
		setTextObject(TTxt.menu);
		{
			menu_export.setTextObject(TTxt.export);
			menu_import.setTextObject(TTxt.import_);
			compil.setTextObject(TTxt.compile);
		}
	}
}
