/*
 * Represents a named GLSL uniform with a typed value, a cached GL location and a dirty flag;
 * BuiltIn lists the engine's own uniforms with their type, precision, default value and array
 * length. The constructor creates a value that fits the type and marks the location pending.
 * updateLocation asks GL for the location once per pending period, and send hands the upload to
 * ShaderType. Renaming or resetLocation forces a new lookup. Setting a value changes the held
 * object in place and marks the uniform dirty.
 */
package com.ixledex.shader;

import com.ixledex.IxleDex;
import com.ixledex.material.Map.MapType;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.math.Int;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Mat4x4Array;
import com.ixledex.math.Percent;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec4;
import com.ixledex.opengl.IGL;
import com.ixledex.util.IValueCopy;

import java.util.Objects;

/**
 * GLSL shader uniform
 * @see Shader
 */
public final class ShaderUniform<T extends IValueCopy<T>> implements Cloneable, Comparable<ShaderUniform<?>> {
	
	/**
	 * arrayLength -1 means the uniform is not an array; skinMatrices is the only array, sized by
	 * IxleDex.MAX_NUM_HW_MATRICES. Sampler defaults hold the MapType ordinal, so each map kind is
	 * tied to a fixed texture unit.
	 */
	public enum BuiltIn{
		modelviewMatrix(ShaderType.mat4, Compiler.V_P, null, -1),
		projMatrix(ShaderType.mat4, Compiler.V_P, null, -1),
		modelviewProjMatrix(ShaderType.mat4, Compiler.V_P, null, -1),
		/**
		 * A mat3 uniform still holds a Mat4x4; ShaderType.send extracts its 3x3 part when
		 * uploading.
		 */
		normalMatrix(ShaderType.mat3, Compiler.N_P, null, -1), // INVERSE TRANSPOSE
		modelMatrix(ShaderType.mat4, Compiler.V_P, null, -1),
		lightingTwoSided(ShaderType.Int, ShaderPrecision.LOWP, null, -1),
		t(ShaderType.Float, ShaderPrecision.MEDIUMP, null, -1),

		time(ShaderType.Float, ShaderPrecision.MEDIUMP, null, -1),
		projPlanes(ShaderType.vec3, ShaderPrecision.HIGHP, null, -1),
		skinMatrices(ShaderType.mat4, Compiler.V_P, null, IxleDex.MAX_NUM_HW_MATRICES),
		
		/**
		 * TBN orientation flag.
		 */
		tbnOrientation(ShaderType.Int, ShaderPrecision.LOWP, null, -1),
		
		targetWeight0(ShaderType.Float, Compiler.W_P, null, -1),
		targetWeight1(ShaderType.Float, Compiler.W_P, null, -1),
		targetWeight2(ShaderType.Float, Compiler.W_P, null, -1),
		targetWeight3(ShaderType.Float, Compiler.W_P, null, -1),
		
		materialAmbiant(ShaderType.vec3, Compiler.C_P, new Vec3(0,0,0), -1),
		materialDiffuse(ShaderType.vec3, Compiler.C_P, new Vec3(0,0,0), -1),
		materialSpecular(ShaderType.vec3, Compiler.C_P, new Vec3(0,0,0), -1),
		materialEmission(ShaderType.vec3, Compiler.C_P, new Vec3(0,0,0), -1),
		materialAlpha(ShaderType.Float, Compiler.C_P, new Percent(1f), -1),
		
		globalAmbient(ShaderType.vec3, Compiler.C_P, new Vec3(0,0,0), -1),
		
		uniformColor(ShaderType.vec3, Compiler.C_P, new Vec3(1,1,1), -1),
		
		/**
		 * The light material entries have no precision and no default value.
		 */
		lightMaterial0(ShaderType.LightMaterial, null, null, -1),
		lightMaterial1(ShaderType.LightMaterial, null, null, -1),
		lightMaterial2(ShaderType.LightMaterial, null, null, -1),
		lightMaterial3(ShaderType.LightMaterial, null, null, -1),
		clipPlane0(ShaderType.vec4, Compiler.N_P, null, -1),
		clipPlane1(ShaderType.vec4, Compiler.N_P, null, -1),
		clipPlane2(ShaderType.vec4, Compiler.N_P, null, -1),
		clipPlane3(ShaderType.vec4, Compiler.N_P, null, -1),
		clipPlane4(ShaderType.vec4, Compiler.N_P, null, -1),
		clipPlane5(ShaderType.vec4, Compiler.N_P, null, -1),
		
		diffuseMap(ShaderType.sampler2D, ShaderPrecision.NOP, new Int(MapType.Diffuse.ordinal()), -1),
		diffuse2Map(ShaderType.sampler2D, ShaderPrecision.NOP, new Int(MapType.Diffuse2.ordinal()), -1),

		normalMap(ShaderType.sampler2D, ShaderPrecision.NOP, new Int(MapType.Normal.ordinal()), -1),
		heightMap(ShaderType.sampler2D, ShaderPrecision.NOP, new Int(MapType.Height.ordinal()), -1),
		
		opacityMap(ShaderType.sampler2D, ShaderPrecision.NOP, new Int(MapType.Opacity.ordinal()), -1),
		
		reflectMap(ShaderType.sampler2D, ShaderPrecision.NOP, new Int(MapType.Reflect.ordinal()), -1),
		reflectCubemap(ShaderType.samplerCube, ShaderPrecision.NOP, new Int(MapType.Reflect.ordinal()), -1),
		
		refractMap(ShaderType.sampler2D, ShaderPrecision.NOP, new Int(MapType.Refract.ordinal()), -1),
		refractCubemap(ShaderType.samplerCube, ShaderPrecision.NOP, new Int(MapType.Refract.ordinal()), -1),
		
		specularMap(ShaderType.sampler2D, ShaderPrecision.NOP, new Int(MapType.Specular.ordinal()), -1),
		emissionMap(ShaderType.sampler2D, ShaderPrecision.NOP, new Int(MapType.Emission.ordinal()), -1),
		lightmapMap(ShaderType.sampler2D, ShaderPrecision.NOP, new Int(MapType.Lightmap.ordinal()), -1);

		
		public static final int MAX_NUM_LIGHTS = 4;
		private static final BuiltIn[] lightMaterials = {lightMaterial0, lightMaterial1, lightMaterial2, lightMaterial3};
		/**
		 * Valid indices are 0..3 (MAX_NUM_LIGHTS); anything else throws
		 * ArrayIndexOutOfBoundsException. clipPlane below works the same way with 0..5.
		 */
		public static final BuiltIn lightMaterial(int i){
			return lightMaterials[i];
		}
		
		public static final int MAX_NUM_CLIP_PLANES = 6;
		private static final BuiltIn[] clipPlanes = {clipPlane0, clipPlane1, clipPlane2, clipPlane3, clipPlane4, clipPlane5};
		public static final BuiltIn clipPlane(int i){
			return clipPlanes[i];
		}
		
		public final ShaderType type;
		public final ShaderPrecision precision;
		final IValueCopy<?> defaultValue;
		public final int arrayLength;
		private BuiltIn(ShaderType type, ShaderPrecision precision, IValueCopy<?> defaultValue, int arrayLength){
			this.type = type;
			this.precision = precision;
			this.defaultValue = defaultValue;
			this.arrayLength = arrayLength;
		}
	}
	/**
	 * Both Mat4x4 and Mat4x4Array map to mat4, never mat3. An unrecognised value gives null, and
	 * passing that null type to the constructor throws NullPointerException at its switch.
	 */
	public static final ShaderType detectType(IValueCopy<?> value){
		     if(value instanceof Int) return ShaderType.Int;
		else if(value instanceof Percent) return ShaderType.Float;
		else if(value instanceof Vec2) return ShaderType.vec2;
		else if(value instanceof Vec3) return ShaderType.vec3;
		else if(value instanceof Vec4) return ShaderType.vec4;
		else if(value instanceof Mat4x4) return ShaderType.mat4;
		else if(value instanceof Mat4x4Array) return ShaderType.mat4;
		return null;
	}
	

	/**
	 * Stays true from resetLocation until updateLocation has queried GL.
	 */
	private boolean locationPending;
	private String name;
	private final ShaderType type;
	private final int arrayLength;
	T value;
	/**
	 * -2 until a lookup happens, then GL's answer, which is -1 if the program has no such uniform.
	 */
	int location;
	/**
	 * Set whenever the value or the location changes, since the GL side may then differ from the
	 * held value.
	 */
	boolean dirty;

	public ShaderUniform(String name, ShaderType type){
		this(name, type, -1);
	}

	@SuppressWarnings("unchecked")
	public ShaderUniform(String name, ShaderType type, int arrayLength){
		this.name = name;
		this.type = type;
		this.arrayLength = arrayLength;
		IValueCopy<?> v;
		switch(type){
		default: throw new IllegalArgumentException();
		case Int: v = new Int(); break;
		case Float: v = new Percent(); break;
		case vec2: v = new Vec2(); break;
		case vec3: v = new Vec3(); break;
		case vec4: v = new Vec4(); break;
		case mat3:
		case mat4: v = arrayLength > 0 ? new Mat4x4Array(arrayLength) : new Mat4x4(); break;
		case LightMaterial: v = new LightMaterial(); break;
		case sampler2D:
		case sampler3D:
		case samplerCube: v = new Int(); break;
		}
		value = (T)v;
		resetLocation();
	}

	/**
	 * Sets location to -2 and forces a new lookup on the next updateLocation; a struct value is
	 * told so that it drops its member locations too.
	 */
	final void resetLocation(){
		locationPending = true;
		dirty = true;
		location = -2;
		if(value instanceof ShaderStructValue){
			((ShaderStructValue)value).reset();
		}
	}

	final void send(IGL gl){
		type.send(gl, this);
	}

	/**
	 * Queries GL only while a lookup is pending, so repeated calls with the same program cost
	 * nothing. Struct values get this uniform and the program so that they can look up their
	 * members.
	 */
	final void updateLocation(IGL gl, int program){
		if(locationPending){
			location = gl.glGetUniformLocation(program, name);
			locationPending = false;
			dirty = true;
			if(value instanceof ShaderStructValue){
				((ShaderStructValue)value).syncLocation(gl, this, program);
			}
		}
	}

	@Override
	public final int compareTo(ShaderUniform<?> o){
		// Orders by name alone, so two uniforms with the same name compare as 0.
		return getName().compareTo(o.getName());
	}

	public final int getArrayLength(){
		return arrayLength;
	}

	public final String getName(){
		return name;
	}

	public final ShaderType getType(){
		return type;
	}

	public final T getValue(){
		return value;
	}

	/**
	 * The cached location was found under the old name, so it has to be looked up again.
	 */
	public final void setName(String name){
		this.name = name;
		resetLocation();
	}

	/**
	 * Values equal by Objects.equals are skipped and the uniform is not marked dirty.
	 */
	public final void setValue(T value){
		if(!Objects.equals(this.value, value)){
			this.updateValue(value);
		}
	}

	@Override
	public final String toString(){
		return getName();
	}

	/**
	 * Update shader value.
	 * @param v ShaderUniform value
	 */
	public final void updateValue(T v){
		// set is called on the held object instead of replacing the reference, so value stays the
		// object made in the constructor. Passing that same object skips the copy but still marks
		// the uniform dirty, which suits values edited in place.
		if(value != v){
			value.set(v);
		}
		dirty = true;
	}
}
