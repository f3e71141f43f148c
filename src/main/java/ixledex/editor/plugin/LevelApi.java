/*
 * Gives plugins the current level asset and exports of a model or motion for a platform, each
 * export handing back the asynchronous task from the project's asset repository.
 */
package ixledex.editor.plugin;

import ixledex.assetrepo.ModelInRepo;
import ixledex.assetrepo.MotionInRepo;
import ixledex.assetrepo.gameobject.LevelAsset;
import ixledex.editor.WorldEditorModule;
import ixledex.editor.gl.level.Level;

import com.ixledex.threading.Task;

import java.io.File;

public class LevelApi
{
	private final WorldEditorModule tool;



	LevelApi( WorldEditorModule tool )
	{
		this.tool = tool;
	}



	public LevelAsset getLevel()
	{
		Level level = tool.getLevel();
		// Returns null when the module has no level loaded.
		return level == null ? null : level.get();
	}



	public Task<?> export( ModelInRepo model, String platform, File dest )
	{
		Task<?> task;

		// Needs an open project; the caller decides whether to wait on or track the returned task.
		task = tool.getProject().getAssetRepository().export( dest, model, true, platform ).getAsyncTask();
		return task;
	}



	public Task<?> export( MotionInRepo motion, String platform, File dest )
	{
		Task<?> data = tool.getProject().getAssetRepository().export( dest, motion, platform ).getAsyncTask();
		return data;
	}
}
