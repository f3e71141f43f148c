package com.ixledex.shader;

import com.ixledex.util.Array;
import com.ixledex.util.IValueCopy;

/**
 * Shader state container
 * @see Shader
 */
public final class ShaderState {

	private final Array<ShaderUniform<?>> uniforms = new Array<>();
	
	/**
	 * A uniform with the same name already present is returned instead, and the argument is not
	 * added.
	 */
	public final <T extends IValueCopy<T>> ShaderUniform<T> addUniform(ShaderUniform<T> uniform){
		ShaderUniform<T> sv = getUniform(uniform.getName());
		if(sv != null) return sv;
		uniforms.add(uniform);
		// Forces the new uniform to look up its location and resend its value.
		uniform.resetLocation();
		return uniform;
	}

	public final int getNumUniforms(){
		return uniforms.size();
	}

	@SuppressWarnings("unchecked")
	public final <T extends IValueCopy<T>> ShaderUniform<T> getUniform(int i){
		return (ShaderUniform<T>)uniforms.get(i);
	}

	/**
	 * O(n) search of a shader value.
	 * @param name ShaderUniform name
	 * @return Null if the shader value is not found
	 */
	@SuppressWarnings("unchecked")
	public final <T extends IValueCopy<T>> ShaderUniform<T> getUniform(String name){
		for(int i = 0; i < uniforms.size(); i++){
			ShaderUniform<T> sv = (ShaderUniform<T>)uniforms.get(i);
			if(name.equals(sv.getName())){
				return sv;
			}
		}
		return null;
	}

	protected final int indexOf(ShaderUniform<?> sv){
		return uniforms.indexOf(sv);
	}
	
	protected final boolean removeUniform(ShaderUniform<?> sv){
		return uniforms.remove(sv);
	}

	/**
	 * Convenient method to add or update shader state.
	 * @param name ShaderUniform name
	 * @param value ShaderUniform value
	 * @return The added or updated uniform
	 */
	@SuppressWarnings("unchecked")
	public final <T extends IValueCopy<T>> ShaderUniform<T> setOrAddUniform(String name, T value){
		ShaderUniform<T> ctu = getUniform(name);
		if(ctu == null){
			// detectType returns null for value types it does not know, which the constructor
			// rejects.
			ctu = new ShaderUniform<T>(name, ShaderUniform.detectType(value));
			addUniform(ctu);
		}
		// Also applied to an existing uniform, overwriting its value.
		ctu.setValue(value);
		return ctu;
	}

	/**
	 * Value synchronization. Copies each source value into the uniform of the same name in this container;
	 * values without a matching uniform here, or that fail to copy, are skipped.
	 * @param src Source of values
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public final void syncValues(ShaderState src){
		for(int i = 0; i < src.uniforms.size(); i++){
			ShaderUniform<?> sourceValue = src.uniforms.get(i);
			// targetValue is null when this container lacks the name; the call then throws and the
			// catch skips it.
			ShaderUniform targetValue = getUniform(sourceValue.getName());
			// Failures, including type mismatches, are silently ignored so one bad value does not
			// stop the rest.
			try{
				targetValue.setValue(sourceValue.getValue());
			}
			catch(Throwable t){
			}
		}
	}
}
