/*
 * Read-only lookups for plugins: platforms from the project's asset repository, plus models,
 * motions, textures and the asset manager through the module. The constructor is package-private,
 * so only this package creates it.
 */
package ixledex.editor.plugin;

import ixledex.assetrepo.AssetRepository;
import ixledex.assetrepo.ModelInRepo;
import ixledex.assetrepo.MotionInRepo;
import ixledex.assetrepo.TextureInRepo;
import ixledex.editor.WorldEditorModule;

import com.ixledex.model.asset.AssetManager;

public class RepositoryApi
{
	private final WorldEditorModule tool;



	RepositoryApi( WorldEditorModule tool )
	{
		this.tool = tool;
	}



	public final String[] getPlatforms()
	{
		AssetRepository rep;

		// Needs an open project.
		rep = tool.getProject().getAssetRepository();
		return rep.getPlatforms();
	}



	public AssetManager getAssets()
	{
		return tool.getAssets();
	}



	public ModelInRepo getModelInRepo( String path )
	{
		return tool.getModelInRepo( path );
	}



	public MotionInRepo getMotionInRepo( String path )
	{
		return tool.getMotionInRepo( path );
	}



	public TextureInRepo getTextureInRepo( String path )
	{
		return tool.getTextureInRepo( path );
	}



	/**
	 * Static conversion that does not touch the project.
	 */
	public String fileToId( String path )
	{
		return AssetRepository.toPathId( path );
	}
}
