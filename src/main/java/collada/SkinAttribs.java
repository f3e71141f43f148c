/*
 * Counts and offsets of one skin packet with the bone indices it uses; construction fails when
 * there are more bones than IxleDex.MAX_NUM_HW_MATRICES.
 */
package collada;

import com.ixledex.IxleDex;

final class SkinAttribs
{
	final int[] boneIndices;
	int count;
	int matrixCount;
	int vertexCount;
	int indexOffset, matrixOffset;
	int matrixIdOffset, weightOffset;

	SkinAttribs(int[] boneIndices)
	{
		this.boneIndices = boneIndices;
		if (boneIndices.length > IxleDex.MAX_NUM_HW_MATRICES)
			throw new IllegalArgumentException(boneIndices.length + " > " + IxleDex.MAX_NUM_HW_MATRICES);
	}
}
