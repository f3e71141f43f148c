/*
 * Exposes the current level, the number of levels and the distance each level covers, so a caller
 * can pick and set a level from the view distance.
 */
package com.ixledex.visibility;

/** A boundable with levels of detail, chosen by its distance to the view. */
public interface ILod extends IBoundable {

	/** @return the distance covered by each level of detail. */
	float getLodDistance();

	int getLodLevel();

	int getNumLodLevels();

	void setLodLevel(int lodLevel);

}
