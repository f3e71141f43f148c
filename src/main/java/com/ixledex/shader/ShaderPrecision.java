package com.ixledex.shader;

/**
 * GLES 2.0 defines three precision qualifiers for float and integer data types - highp, mediump, lowp.
 */
public enum ShaderPrecision {

	/**
	 * NOP prints as an empty string, so no precision qualifier is emitted.
	 */
	HIGHP("HIGHP"), MEDIUMP("MEDIUMP"), LOWP("LOWP"), NOP("");
	
	private final String glsl;
	
	private ShaderPrecision(String smb){
		this.glsl = smb;
	}
	
	/**
	 * Returns the higher precision: lower ordinal ranks higher, so HIGHP beats MEDIUMP, and NOP
	 * loses to all.
	 */
	public static final ShaderPrecision max(ShaderPrecision p1, ShaderPrecision p2){
		return p1.ordinal() < p2.ordinal() ? p1 : p2;
	}
	
	@Override
	public final String toString(){
		return glsl;
	}
}
