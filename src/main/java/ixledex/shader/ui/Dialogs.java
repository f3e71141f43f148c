/*
 * Holds a reusable dialog, keyed "uniformAlreayExist", that shows an OK message box saying the
 * uniform already exists.
 */
package ixledex.shader.ui;

import ixledex.tool.plugin.i18n.TTxt;
import ixledex.tool.plugin.ui.Dialog;
import ixledex.tool.plugin.ui.popup.MessageBox;

class Dialogs {

	public static final Dialog uniformAlreayExist = new Dialog("uniformAlreayExist", true, (tool, callback) ->
			MessageBox.show(tool, MessageBox.MessageType.Ok, callback, null, TTxt.uniformExists));
}
