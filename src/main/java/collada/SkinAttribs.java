package collada;

import com.ixledex.IxleDex;

final class SkinAttribs
{
	final int[] boneIndices;
	int vertexCount;
	int matrixCount;
	int weightCount;
	int dataA, dataB;
	int dataC, dataD;

	/**
	 * Rejects bone lists longer than the hardware matrix limit.
	 */
	SkinAttribs(int[] boneIndices)
	{
		this.boneIndices = boneIndices;
		if (boneIndices.length > IxleDex.MAX_NUM_HW_MATRICES)
			throw new IllegalArgumentException(boneIndices.length + " > " + IxleDex.MAX_NUM_HW_MATRICES);
	}
}
