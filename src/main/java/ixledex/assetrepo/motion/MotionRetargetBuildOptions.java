/*
 * A single per-platform motion retarget build switch, false by default.
 */
package ixledex.assetrepo.motion;

public class MotionRetargetBuildOptions {
	/** Writes the retargeted motion of this platform lzma compressed. */
	public boolean lzma;
}
