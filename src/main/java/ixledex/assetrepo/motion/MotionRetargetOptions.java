/*
 * Holds per-platform motion retarget build options in a map sorted by platform string, plus one
 * flag for whether the first frame is ignored.
 */
package ixledex.assetrepo.motion;

import java.util.TreeMap;

public class MotionRetargetOptions {
	public final TreeMap<String, MotionRetargetBuildOptions> platformOptions=new TreeMap<String, MotionRetargetBuildOptions>();
	private boolean ignoreFirstFrame;
	
	public final MotionRetargetBuildOptions getPlatformOptions(String platform) {
		// Returns null when no options are stored for the platform.
		return platformOptions.get(platform);
	}
	
	public final boolean isIgnoreFirstFrame() {
		return ignoreFirstFrame;
	}
	
	public final void setIgnoreFirstFrame(boolean ignoreFirstFrame) {
		this.ignoreFirstFrame=ignoreFirstFrame;
	}
}
