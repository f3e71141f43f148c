/*
 * Answers a texture selection request. It shows a file chooser and, once a file is picked, queues
 * a task that loads the texture into the event's assets with the viewer's default texture
 * parameters. On success the callback receives the texture. A null result calls onCancel and shows
 * a load-failure message with the file name on the HUD. Cancelling the chooser also calls
 * onCancel.
 */
package ixledex.viewer.action.ui;

import ixledex.tool.api.IAnswer;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.action.ui.OpenFileAction;
import ixledex.tool.plugin.event.SelectTextureCallbackEvent;
import ixledex.tool.plugin.i18n.TTxt;
import ixledex.tool.plugin.ui.Hud;
import ixledex.tool.ui.texeditor.TextureEditor;
import ixledex.viewer.ViewerModule;

import com.ixledex.texture.Texture;
import com.ixledex.texture.TextureParam;
import com.ixledex.threading.Task;

import java.io.File;

public class SelectTextureAction extends OpenFileAction<ViewerModule> {

	private final SelectTextureCallbackEvent event;

	public SelectTextureAction(SelectTextureCallbackEvent event) {
		this.event = event;
	}

	@Override
	protected Hud.OpenFile openFile(final ViewerModule viewerModule) {
		return new Hud.OpenFile(new IAnswer<File>(){

			@Override
			public void onValid(final File file) {
				final PluginTool tool = viewerModule.getTool();
				// The loading runs in a task queued on the tool's action queue, not inside the
				// chooser callback itself.
				tool.getActions().queueAction(new Task<>(task->{
					TextureParam param = viewerModule.getSettings().getTextureParam();
					Texture texture = TextureEditor.useTexture(event.getAssets(), file, param);
					if(texture != null) {
						event.getCallback().onValid(texture);
					} else {
						event.getCallback().onCancel();
						tool.getHud().show(TTxt.failToLoadTexture.get(file.getName()));
					}
					// The task reports TRUE whether or not the texture loaded; failure is
					// signalled only through the callback and the HUD.
					return Boolean.TRUE;
				}));
			}

			@Override
			public void onCancel() {
				event.getCallback().onCancel();
			}
			
		}, null);
	}

}
