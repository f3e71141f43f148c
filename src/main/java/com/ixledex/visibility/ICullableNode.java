/*
 * Lets a cull pass walk a hierarchy: each node gives its cullable children and its local matrix,
 * which the pass combines on the way down.
 */
package com.ixledex.visibility;

import com.ixledex.math.Mat4x4;

/** A cullable with cullable children, placed by its own matrix. */
public interface ICullableNode extends ICullable {

	Iterable<? extends ICullable> getCullableNodes();

	/**
	 * Copies the local matrix of the node into out.
	 * 
	 * @return out, or null when the matrix is the identity (out is then set to the identity)
	 */
	Mat4x4 getMatrix(Mat4x4 out);

}
