package com.ixledex.model.reader;

/**
 * Options for model reader.
 */
public final class Options {
	/**
	 * A bit field in which each option uses one fixed bit index from 0 to 16. Bits 10 and above 16
	 * are not used by any accessor here.
	 */
	private int flags;
	
	/**
	 * The 3DS swap, MD3 swap and DAE normals options are on by default, so a fresh instance has
	 * bits 3, 8 and 9 set.
	 */
	protected Options() {
		// set defaults
		setReader3dsSwapPosition(true);
		setReaderMd3SwapPosition(true);
		setReaderDaeNormals(true);
	}
	
	private final void setFlag(int index, boolean value) {
		if (value)
			flags |= (1 << index);
		else
			flags &= ~(1 << index);
	}
	
	private final boolean isFlagSet(int index) {
		return (flags & (1 << index)) != 0;
	}
	
	@Override
	public final boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		
		Options options = (Options) o;
		return
				flags == options.flags;
	}
	
	/**
	 * Options value
	 * @return options flags int value
	 */	
	public final int getOptions() {
		return flags;
	}
	
	@Override
	public final int hashCode() {
		return flags;
	}
	
	/**
	 * Whether back face culling is enabled on the model.
	 * @return true if set option
	 */
	public final boolean isCullBackFace() {
		return isFlagSet(11);
	}
	
	public final boolean isForceAlphaTest() {
		return isFlagSet(1);
	}
	
	public final boolean isIgnoreBlackMaterialFix() {
		return isFlagSet(15);
	}
	
	/**
	 * Reader_3ds. Swap position.
	 * 
	 * @return true if set option
	 */
	public final boolean isReader3dsSwapPosition() {
		return isFlagSet(8);
	}
	
	/**
	 * Reader_dae. Fix badly sided normals.
	 */
	public final boolean isReaderDaeFixBadsidedNormals() {
		return isFlagSet(4);
	}
	
	/**
	 * Reader_dae. Normals.
	 */
	public final boolean isReaderDaeNormals() {
		return isFlagSet(3);
	}
	
	/**
	 * Reader_fbx. Extract texture from model.
	 */
	public final boolean isReaderFbxExtractTexture() {
		return isFlagSet(5);
	}
	
	/**
	 * Reader_fbx. Fix skeleton.
	 */
	public final boolean isReaderFbxFixSkeleton() {
		return isFlagSet(14);
	}
	
	/**
	 * Reader_fbx. More accurate double conversion.
	 */
	public final boolean isReaderFbxHighAccuracyDoubleConversion() {
		return isFlagSet(16);
	}
	
	/**
	 * Reader_fbx. Normals.
	 */
	public final boolean isReaderFbxNormals() {
		return isFlagSet(13);
	}
	
	/**
	 * Reader_md3. Swap position.
	 * 
	 * @return true if set option
	 */
	public final boolean isReaderMd3SwapPosition() {
		return isFlagSet(9);
	}
	
	/**
	 * Reader_obj. Merge submeshes.
	 */
	public final boolean isReaderObjMergeSubmeshes() {
		return isFlagSet(6);
	}
	
	/**
	 * Reader_obj. Multiple smooth groups.
	 */
	public final boolean isReaderObjMultipleSmoothGroups() {
		return isFlagSet(7);
	}
	
	/**
	 * Reader_obj. Normals.
	 */
	public final boolean isReaderObjNormals() {
		return isFlagSet(12);
	}

	public final boolean isTwoSided() {
		return isFlagSet(2);
	}

	public final boolean isUseDiffuseAlpha() {
		return isFlagSet(0);
	}
	
	/**
	 * Copies every flag bit, so unnamed bits set through setOptions are copied too.
	 */
	protected final void set(Options options) {
		this.flags = options.flags;
	}

	public final void setCullBackFace(boolean value) {
		setFlag(11, value);
	}

	public final void setForceAlphaTest(boolean value) {
		setFlag(1, value);
	}
	
	public final void setIgnoreBlackMaterialFix(boolean value) {
		setFlag(15, value);
	}
	
	/**
	 * Set flags from value
	 * @param value options value
	 */
	public final void setOptions(int value) {
		flags = value;
	}
	
	public final void setReader3dsSwapPosition(boolean value) {
		setFlag(8, value);
	}
	
	public final void setReaderDaeFixBadsidedNormals(boolean value) {
		setFlag(4, value);
	}
	
	public final void setReaderDaeNormals(boolean value) {
		setFlag(3, value);
	}
	
	public final void setReaderFbxExtractTexture(boolean value) {
		setFlag(5, value);
	}
	
	public final void setReaderFbxFixSkeleton(boolean value) {
		setFlag(14, value);
	}
	
	public final void setReaderFbxHighAccuracyDoubleConversion(boolean value) {
		setFlag(16, value);
	}
	
	public final void setReaderFbxNormals(boolean value) {
		setFlag(13, value);
	}
	
	public final void setReaderMd3SwapPosition(boolean value) {
		setFlag(9, value);
	}
	
	public final void setReaderObjMergeSubmeshes(boolean value) {
		setFlag(6, value);
	}
	
	public final void setReaderObjMultipleSmoothGroups(boolean value) {
		setFlag(7, value);
	}
	
	public final void setReaderObjNormals(boolean value) {
		setFlag(12, value);
	}

	public final void setTwoSided(boolean value) {
		setFlag(2, value);
	}
	
	public final void setUseDiffuseAlpha(boolean value) {
		setFlag(0, value);
	}
}
