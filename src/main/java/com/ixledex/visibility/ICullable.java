/*
 * Adds visibility and a culled mark to a boundable, so a cull pass can skip hidden objects and
 * mark those outside the frustum.
 */
package com.ixledex.visibility;

/** A boundable that can be hidden and culled. */
public interface ICullable extends IBoundable {

	boolean isCulled();

	boolean isVisible();

	void setCulled(boolean culled);

}
