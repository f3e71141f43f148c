/*
 * Lists the GLSL uniform types and how each one uploads a value through IGL. ShaderUniform.send
 * delegates here, passing itself so that its value and cached location can be read. It also gives
 * each type's size in floats and its GLSL spelling.
 */
package com.ixledex.shader;

import com.ixledex.math.Int;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Mat4x4Array;
import com.ixledex.math.Percent;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec4;
import com.ixledex.memory.BufferPool;
import com.ixledex.opengl.GLc;
import com.ixledex.opengl.IGL;
import com.ixledex.util.IValueCopy;

import java.nio.Buffer;
import java.nio.FloatBuffer;

public enum ShaderType {
	Int, Float,
	vec2, vec3, vec4,
	mat3, mat4,
	sampler2D, sampler3D, samplerCube,
	// struct type; its value sends its own members
	LightMaterial;
	
	/**
	 * Only LightMaterial reaches the default branch, so any constant not listed below counts as a
	 * struct.
	 */
	public final boolean isStruct(){
		switch(this){
		default: return true;
		case Int:
		case Float:
		case vec2:
		case vec3:
		case vec4:
		case mat3:
		case mat4:
		case sampler2D:
		case sampler3D:
		case samplerCube:
			return false;
		}
	}
	
	public final boolean isTextureUnit(){
		return this == sampler2D || this == sampler3D || this == samplerCube;
	}
	
	protected final void send(IGL gl, ShaderUniform<?> uni){
		IValueCopy<?> value = uni.getValue();
		// A struct value uploads its own members, so it returns before the location check.
		if(value instanceof ShaderStructValue){
			((ShaderStructValue)value).send(gl);
			return;
		}
		int loc = uni.location;
		// -2 means the location was never looked up (see ShaderUniform.resetLocation), and -1 is
		// what GL returns for an unknown name; in both cases nothing is uploaded.
		if(loc < 0) return;
		GLc glc = gl.getGLc();
		switch(this){
		default:
		case LightMaterial:
			return;
		case Int:
		case sampler2D:
		case sampler3D:
		case samplerCube:
			// Sampler uniforms upload an Int that is the texture unit index.
			gl.glUniform(loc, ((Int)value).get());
			return;
		case Float: gl.glUniform(loc, ((Percent)value).get()); return;
		case vec2: Vec2 v2=(Vec2)value; gl.glUniform(loc, v2.x, v2.y); return;
		case vec3: Vec3 v3=(Vec3)value; gl.glUniform(loc, v3.x, v3.y, v3.z); return;
		case vec4: Vec4 v4=(Vec4)value; gl.glUniform(loc, v4.x, v4.y, v4.z, v4.w); return;
		case mat3:
			// Each matrix in the array takes 16 floats starting at i<<4, and the upper-left 3x3 is
			// copied as three runs of 3. For example, matrix 2 reads floats 32-34, 36-38 and
			// 40-42, and the buffer holds 9*numMat floats.
			if(value.getClass()==Mat4x4Array.class){
				Mat4x4Array array = (Mat4x4Array)value;
				int numMat = array.length;
				FloatBuffer buf = BufferPool.useFloatBuffer(9 * numMat);
				for(int i=0; i<numMat; i++){
					buf.put(array.raw(), i << 4, 3);
					buf.put(array.raw(), (i << 4) + 4, 3);
					buf.put(array.raw(), (i << 4) + 8, 3);
				}
				((Buffer)buf).rewind();
				gl.glUniformMatrix3(loc, numMat, false, buf);
			}
			else gl.glUniformMatrix3(loc, 1, false, glc.wrapMat3((Mat4x4)value));
			return;
		case mat4:
			if(value.getClass()==Mat4x4Array.class){
				Mat4x4Array array = (Mat4x4Array)value;
				int numMat = array.length;
				// Whole 4x4 matrices are copied, 16 floats each (numMat<<4).
				FloatBuffer buf = BufferPool.useFloatBuffer(numMat<<4);
				buf.put(array.raw());
				((Buffer)buf).rewind();
				gl.glUniformMatrix4(loc, numMat, false, buf);
			}
			else gl.glUniformMatrix4(loc, 1, false, glc.wrapMat4((Mat4x4)value));
			return;
		}
	}
	
	/**
	 * Sampler types fall to the default branch and throw.
	 */
	public final int sizeInFloats(){
		switch(this){
		default: throw new RuntimeException();
		case Int:
		case Float:  return 1;
		case vec2:   return 2;
		case vec3:   return 3;
		case vec4:   return 4;
		case mat3:   return 9;
		case mat4:   return 16;
		case LightMaterial: return 24;
		}
	}
	
	@Override
	public final String toString(){
		switch(this){
		default: return name();
		case Int: return "int";
		case Float:  return "float";
		}
	}
}
