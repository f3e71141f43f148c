package ixledex.tool.plugin.ui;

import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.i18n.TTxt;
import ixledex.tool.plugin.module.AboutConfiguration;
import ixledex.tool.plugin.ui.popup.AboutPanel;
import ixledex.tool.plugin.ui.popup.MessageBox;
import ixledex.tool.plugin.ui.popup.MessageBox.MessageCallback;

import com.ixledex.util.Array;

/**
 * Dialogs que l'ont peux afficher à l'utilisateur.<br>
 */
public final class Dialog{
	/**
	 * Registry filled by the constructor, so it holds every Dialog ever built, in creation order,
	 * including any made outside this class.
	 */
	private static final Array<Dialog> DIALOGS = new Array<>();

	/**
	 * Linear lookup by exact, case-sensitive name; on duplicate names the earliest registered
	 * wins. Throws IllegalArgumentException when no dialog matches.
	 */
	public static Dialog valueOf(String name){
		for(Dialog dialog : DIALOGS)
			if(dialog.name.equals(name))
				return dialog;
		throw new IllegalArgumentException(name);
	}

	/**
	 * FenĂªtre "a propos".
	 */
	public static final Dialog about = new Dialog("about", true, (tool, callback) -> {
		AboutConfiguration aboutConfig = tool.getCurrentConfiguration().about();
		AboutPanel            panel   = UiReader.uiRead(tool, AboutPanel.class, false);
		panel.init(tool, aboutConfig.header(), aboutConfig.url(), aboutConfig.email());
		MessageBox.show(tool, panel, MessageBox.MessageType.Ok, null, null);
	});
	/**
	 * Afficher une fenĂªtre afin de demander Ă  l'utilisateur si il veux ouvrir le dossier de traduction.
	 */
	public static final Dialog askForTrad = new Dialog("askForTrad", false, (tool, callback) -> MessageBox.show(tool, MessageBox.MessageType.YesNoAlwaysno, callback, null,
																											  TTxt.askForTrad));
	/**
	 * Action annulĂ©.
	 */
	public static final Dialog abord = new Dialog("abord", true, (tool, callback) -> MessageBox.show(tool, MessageBox.MessageType.OkDontshowagain, callback, null,
																									 TTxt.actionAborded));
	/**
	 * Afficher un message comme quoi l'action n'est pas supportĂ© par le logiciel.
	 */
	public static final Dialog notSupported = new Dialog("notSupported", true, (tool, callback) -> MessageBox.show(tool, MessageBox.MessageType.OkDontshowagain, callback, null,
																												   TTxt.actionNotSupported));
	/**
	 * Afficher un fenĂªtre afin de demander Ă  l'utilisateur de contactĂ© le support.
	 */
	public static final Dialog contactSupport = new Dialog("contactSupport", true, (tool, callback) -> MessageBox.show(tool, MessageBox.MessageType.OkDontshowagain, callback, null,
																													   TTxt.contactSupport));
	/**
	 * Fermer le logiciel.
	 */
	public static final Dialog quit = new Dialog("quit", true, (tool, callback) -> MessageBox.show(tool, MessageBox.MessageType.YesNoAlwaysyes, callback, null,
																								   TTxt.quit));
	/**
	 * Fermer le projet actuel sans sauvegarder ses modifications.
	 */
	public static final Dialog closeWithoutSave = new Dialog("closeWithoutSave", true, (tool, callback) -> MessageBox.show(tool, MessageBox.MessageType.YesNoAlwaysyes, callback, null,
																														   TTxt.closeWithoutSave));
	/**
	 * Fermer le logiciel sans sauvegarder ses modifications.
	 */
	public static final Dialog quitWithoutSave = new Dialog("quitWithoutSave", true, (tool, callback) -> MessageBox.show(tool, MessageBox.MessageType.YesNoAlwaysyes, callback, null,
																														 TTxt.quitWithoutSave));
	/**
	 * 3dModel sans mesh.
	 */
	public static final Dialog emptyModel = new Dialog("emptyModel", true, (tool, callback) -> MessageBox.show(tool, MessageBox.MessageType.OkDontshowagain, callback, null,
																											  TTxt.modelEmpty));
	/**
	 * Erreur lors du chargement du model.
	 */
	public static final Dialog modelErrorNotFound = new Dialog("modelErrorNotFound", true, (tool, callback) -> MessageBox.show(tool, MessageBox.MessageType.OkDontshowagain, callback, null,
																																 TTxt.modelNotFoundOrError));

	/**
	 * Identifier used by valueOf; it should stay unique across DIALOGS.
	 */
	public final String        name;
	/**
	 * Result reported when the dialog is suppressed, and whether "never again" counts as a yes
	 * (see Hud.askDialog).
	 */
	public final boolean       defaultValue;
	public final DialogAction  action;

	/**
	 * Registration happens in the constructor, so the static dialogs above are in DIALOGS only
	 * once this class is initialised.
	 */
	public Dialog(String name, boolean def, DialogAction action){
		this.name = name;
		this.defaultValue = def;
		this.action = action;
		DIALOGS.add(this);
	}

	/**
	 * Shows the dialog; the callback receives the user's choice and may be null.
	 */
	public interface DialogAction{
		void ask(PluginTool tool, MessageCallback callback);
	}

}
