package com.ixledex.model.reader;

/**
 * How a reader gets the normals of a model.
 */
public enum LightingMode {
	/** No normals; the model is not lit. */
	None,
	/** The format's own normals, or the reader's usual way to make them. */
	Default,
	/** One normal per face: flat shading. */
	PerFace,
	/** Normals averaged over the faces around each vertex position. */
	PerVertex,
	/** Averaged over the faces of the same smoothing group. */
	SmoothGroup,
	/** Averaged over neighbouring faces whose angle is under the smooth angle. */
	SmoothAngle,
	/** Averaged over neighbouring faces of the same smoothing group under the smooth angle. */
	SmoothGroupAndAngle;
}
