package ixledex.assetrepo.retarget;

import com.ixledex.model.asset.AssetLibrary;

/**
 * The retarget infos of a repository, by id.
 */
public final class RetargetInfoLibrary extends AssetLibrary<String, RetargetInfo> {
	/**
	 * @param concurrent true if the library is used from several threads at once; an asset library
	 *            is safe for that in any case.
	 */
	public RetargetInfoLibrary(boolean concurrent) {
	}
}
