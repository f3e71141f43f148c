/*
 * Maps platform names to material build options; the TreeMap keeps platforms in sorted name order,
 * and getPlatformOptions does not follow copyOfPlatform.
 */
package ixledex.assetrepo.material;

import java.util.TreeMap;

public class MaterialOptions {
	public final TreeMap<String, MaterialBuildOptions> platformOptions=new TreeMap<String, MaterialBuildOptions>();
	
	/**
	 * Returns null when the platform has no build options.
	 */
	public final MaterialBuildOptions getPlatformOptions(String platform) {
		return platformOptions.get(platform);
	}
}
