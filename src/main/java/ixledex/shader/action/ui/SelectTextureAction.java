/*
 * Opens a file chooser and, when a file is chosen, queues a task that loads the texture through
 * TextureEditor.useTexture with the event's assets. A loaded texture goes to the event callback's
 * onValid. A null result is reported as onCancel plus a HUD message naming the file, and closing
 * the chooser also reports onCancel.
 */
package ixledex.shader.action.ui;

import ixledex.shader.ShaderModule;
import ixledex.tool.api.IAnswer;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.action.ui.OpenFileAction;
import ixledex.tool.plugin.event.SelectTextureCallbackEvent;
import ixledex.tool.plugin.i18n.TTxt;
import ixledex.tool.plugin.ui.Hud;
import ixledex.tool.ui.texeditor.TextureEditor;

import com.ixledex.texture.Texture;
import com.ixledex.threading.Task;

import java.io.File;

public class SelectTextureAction extends OpenFileAction<ShaderModule> {

	private final SelectTextureCallbackEvent event;

	public SelectTextureAction(SelectTextureCallbackEvent event) {
		this.event = event;
	}

	@Override
	protected Hud.OpenFile openFile(ShaderModule shaderModule) {
		PluginTool tool = shaderModule.getTool();
		return new Hud.OpenFile(new IAnswer<File>() {
			@Override
			public void onValid(File file) {
				tool.getActions().queueAction(new Task<>(task -> {
					Texture loadedTexture = TextureEditor.useTexture(event.getAssets(), file, null);
					// A null texture counts as a failed load, so the requester is told onCancel
					// rather than receiving nothing.
					if (loadedTexture != null)
						event.getCallback().onValid(loadedTexture);
					else {
						event.getCallback().onCancel();
						tool.getHud().show(TTxt.failToLoadTexture.get(file.getName()));
					}
					return true;
				}));
			}

			@Override
			public void onCancel() {
				event.getCallback().onCancel();
			}
		}, null);
	}
}
