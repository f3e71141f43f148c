/*
 * Owns one OpenGL shader program together with its uniform state. Subclasses compile sources with
 * createAndLoadShader, pass the shader handles to createAndLinkProgram, and then, with the program
 * bound, call initStateAndSamplers. That call discovers the active uniforms into the ShaderState,
 * gives free texture units to samplers and indexes the built-in uniforms. Later, sendUniforms
 * uploads whichever values are dirty. The program handle is 0 after a failed load or an unload,
 * and isLoaded tests exactly that; use and release keep a reference count.
 */
package com.ixledex.shader;

import com.ixledex.io.log.Log;
import com.ixledex.math.Int;
import com.ixledex.memory.BufferAllocator;
import com.ixledex.memory.BufferPool;
import com.ixledex.opengl.GLApiExt;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.util.Array;
import com.ixledex.util.IValueCopy;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class AbstractShader implements Comparable<AbstractShader> {
	
	private final String name;
	private final AtomicInteger refCount;
	private final ShaderState state;
	/**
	 * Maps each BuiltIn ordinal to that uniform's position in state, or to -1 when the current
	 * program has no such uniform.
	 */
	private final int[] uniformIndices;
	private int program = 0;
    /**
     * Holds the latest compiler or linker log that reported something; each new log replaces it,
     * and it is null when that log was empty.
     */
    private String loadError;
	
	public AbstractShader(String name)
	{
		this.name = name;
		refCount = new AtomicInteger();
		program = 0;
		loadError = null;
		state  = new ShaderState();
		uniformIndices = new int[ShaderUniform.BuiltIn.values().length];
        // Filling with -1 means no built-in resolves until initStateAndSamplers runs.
        Arrays.fill(uniformIndices, -1);
	}
	
	private final void logShaderInfo(IGL gl, int shader) {
        handleInfoLog(gl.glGetShaderInfoLog(shader));
	}
	private final void handleInfoLog(String info) {
        loadError = info;
        // An empty log, or exactly the text No errors. followed by a newline, counts as no error
        // and leaves loadError null.
        if (loadError != null && (loadError.length() == 0 || loadError.equals("No errors.\n"))) {
            loadError = null;
        } 
        if (loadError != null) {
            Log.println(loadError);
        }
    }
	private final boolean removeUniform(ShaderUniform<?> rmUni)
    {
        for (int i = 0; i < state.getNumUniforms(); i++)
        {
            ShaderUniform<?> uni = state.getUniform(i);
            if (uni == rmUni)
            {
                state.removeUniform(uni);
                // Keeps uniformIndices aligned with state after the removal at position i: entries
                // equal to i become -1 and higher entries drop by one. For example, removing
                // position 2 turns 2 into -1 and 5 into 4, and leaves 1 alone.
                for (int j = 0; j < uniformIndices.length; j++)
                {
                    if (uniformIndices[j] == i)
                    {
                        uniformIndices[j] = -1;
                    }
                    else if (uniformIndices[j] > i)
                    {
                        uniformIndices[j]--;
                    }
                }
                return true;
            }
        }
        // Returns false when the uniform is not in state, leaving the table untouched.
        return false;
    }
	private final void logProgramInfo(IGL gl, int program) {
        handleInfoLog(gl.glGetProgramInfoLog(program));
    }
	
	public final void bind(IGL gl) {
		gl.glUseProgram(program);
	}
	
	@Override
	public final int compareTo(AbstractShader o) {
		return name.compareTo(o.getName());
	}
	
	/**
	 * On success the program field holds the linked program; on link failure it becomes 0.
	 */
	protected final void createAndLinkProgram(IGL gl, int[] shaders) {
		int program = gl.glCreateProgram();
        // When no program can be created, the shaders are still deleted and the program field
        // keeps its previous value.
        if (program == 0) {
            for (int i = 0; i < shaders.length; i++) {
                gl.glDeleteShader(shaders[i]);
            }
            return;
        }
        
        for (int i = 0; i < shaders.length; i++) {
            gl.glAttachShader(program, shaders[i]);
            // Under OpenGL rules, deleting a shader that is attached only flags it, and it is
            // freed with the program, so callers must not reuse these handles.
            gl.glDeleteShader(shaders[i]);
        }
        
        gl.glLinkProgram(program);
        IntBuffer linkStatus = BufferPool.useIntBuffer(4);
        gl.glGetProgram(program, IGL.GL_LINK_STATUS, linkStatus);
        // A zero link status is a failure: the log goes to loadError, the program is deleted, and
        // 0 is stored.
        if (linkStatus.get(0) == 0) {
            Log.println("Fail to link program");
            logProgramInfo(gl, program);
            gl.glDeleteProgram(program);
            program = 0;
        }
        this.program = program;
	}
	
	/**
	 * Returns the compiled shader handle, or 0 when creation or compilation failed.
	 */
	protected final int createAndLoadShader(IGL gl, int type, String source) {
		IntBuffer intBuf = BufferPool.useIntBuffer(4);
        
        int shader = gl.glCreateShader(type);
        if (shader == 0) {
            return 0;
        } 
        
        gl.glShaderSource(shader, source);
        gl.glCompileShader(shader);
        gl.glGetShader(shader, IGL.GL_COMPILE_STATUS, intBuf);
        if (intBuf.get(0) == 0) {
            Log.println("Shader code compilation failed:");
            logShaderInfo(gl, shader);
            gl.glDeleteShader(shader);
            return 0;
        } 
        // The log is read even after a successful compile, so warnings still reach loadError and
        // the console.
        logShaderInfo(gl, shader);
        if (loadError != null) {
            Log.println("Shader code compiles with warnings");
        }
        return shader;
	}
	
	/**
	 * Hands out the pending log once; a second call returns null until another log arrives.
	 */
	public final String getLoadError() {
        String r = loadError;
        loadError = null;
        return r;
    }
	
	public final String getName() {
		return name;
	}
	
	public final int getProgram() {
		return program;
	}
	
	public final int getRefCount() {
		return refCount.get();
	}
	
	public ShaderState getState() {
		return state;
	}
	
	/**
	 * Unchecked cast, so the caller's T must match the built-in's value type; returns null when
	 * the program lacks this built-in.
	 */
	public final <T extends IValueCopy<T>> ShaderUniform<T> getUniform(ShaderUniform.BuiltIn builtInName) {
        int idx = uniformIndices[builtInName.ordinal()];
        if (idx != -1)
        {
            return (ShaderUniform<T>)state.getUniform(idx);
        }
        return null;
    }
	
	/**
	 * Returns -1 when the current program does not use this built-in.
	 */
	public final int getUniformLocation(ShaderUniform.BuiltIn builtInName) {
        int idx = uniformIndices[builtInName.ordinal()];
        if (idx != -1) return state.getUniform(idx).location;
        return -1;
	}
	
	/**
	 * The program must be bound, because sampler units are sent with glUniform. Returns true when
	 * any newly created uniform received a valid location.
	 */
	protected final boolean initStateAndSamplers(IGL gl)
	{
		int programID = getProgram();
        // Old locations and built-in indices are cleared first, so nothing from a previous program
        // carries over.
        for (int i = 0; i < state.getNumUniforms(); i++)
        {
            state.getUniform(i).resetLocation();
        }
        for (ShaderUniform.BuiltIn builtInEn : ShaderUniform.BuiltIn.values())
        {
            uniformIndices[builtInEn.ordinal()] = -1;
        }

        IntBuffer intBuf1 = BufferPool.useIntBuffer(4);
        gl.glGetProgram(programID, IGL.GL_ACTIVE_UNIFORM_MAX_LENGTH, intBuf1);
        // A length of zero means there are no active uniforms, and the query loop is skipped; the
        // light-struct probing below still runs.
        int uniformNameLength = intBuf1.get(0);
        boolean needSampBind = false;
        
        Array<ShaderUniform> unusedSamplers = new Array<ShaderUniform>();
        Set<Integer> usedUnitIds = new HashSet<Integer>();
        if (uniformNameLength > 0)
        {
            // One extra byte leaves room for the terminating null the driver writes.
            int bufSize = uniformNameLength + 1;
            ByteBuffer uniNameBuf = BufferPool.useByteBuffer(bufSize);
            IntBuffer uniTypeBuf = BufferPool.useIntBuffer(1);
            IntBuffer sizeBuf = BufferPool.useIntBuffer(1);
            
            gl.glGetProgram(programID, IGL.GL_ACTIVE_UNIFORMS, intBuf1);
            int numUniforms = intBuf1.get(0);
            for (int i = 0; i < numUniforms; i++)
            {
                // intBuf1 is reused to receive the name length, which then bounds the string read
                // from uniNameBuf.
                gl.glGetActiveUniform(programID, i, bufSize, intBuf1, sizeBuf, uniTypeBuf, uniNameBuf);
                String name = BufferAllocator.toString(uniNameBuf, 0, intBuf1.get(0));
                
                ShaderType uniType = null;
                int glType = uniTypeBuf.get(0);
                // Maps the GL type code to a ShaderType; any code not listed leaves uniType null,
                // and that uniform is ignored.
                switch (glType)
                {
                    case 5124: 
                        uniType = ShaderType.Int;
                        break;
                    case 5126: 
                        uniType = ShaderType.Float;
                        break;
                    case 35664: 
                        uniType = ShaderType.vec2;
                        break;
                    case 35665: 
                        uniType = ShaderType.vec3;
                        break;
                    case 35666: 
                        uniType = ShaderType.vec4;
                        break;
                    case 35675: 
                        uniType = ShaderType.mat3;
                        break;
                    case 35676: 
                        uniType = ShaderType.mat4;
                        break;
                    case 35678: 
                        uniType = ShaderType.sampler2D;
                        break;
                    case 35679: 
                        uniType = ShaderType.sampler3D;
                        break;
                    case 35680: 
                        uniType = ShaderType.samplerCube;
                }
                
                int arraySize = sizeBuf.get(0);
                if (uniType != null)
                {
                    // Array uniforms are reported with [0] appended, so lights[0] is stored as
                    // lights.
                    if (name.endsWith("[0]"))
                    {
                        name = name.substring(0, name.length() - 3);
                    }
                    // Sizes 0 and 1 are both stored as -1, which marks a non-array uniform.
                    if (arraySize <= 1)
                    {
                        arraySize = -1;
                    }

                    boolean isNewUniform = false;

                    ShaderUniform uniform = state.getUniform(name);
                    // An existing entry is reused only when its name, type and array length all
                    // match; otherwise a new uniform is created and added.
                    if (uniform == null || uniform.getType() != uniType || uniform.getArrayLength() != arraySize)
                    {
                        uniform = new ShaderUniform(name, uniType, arraySize);
                        state.addUniform(uniform);
                        isNewUniform = true;
                    }

                    if (isNewUniform)
                    {
                        uniform.updateLocation(gl, programID);
                        // The flag is set for any new uniform that has a location, not only for
                        // samplers.
                        needSampBind |= (uniform.location >= 0);

                        boolean hasValue = false;
                        try {
                            // valueOf throws IllegalArgumentException for a name that is not a
                            // built-in; the exception is caught, and the uniform simply gets no
                            // default.
                            ShaderUniform.BuiltIn builtIn = ShaderUniform.BuiltIn.valueOf(name);
                            if (builtIn.defaultValue != null) {
                                uniform.setValue(builtIn.defaultValue);
                                hasValue = true;
                            }
                        }
                        catch (IllegalArgumentException ex) {}

                        // Samplers with a built-in default reserve their unit, while the rest wait
                        // for automatic assignment.
                        if (uniType.isTextureUnit())
                        {
                            if (!hasValue)
                            {
                                unusedSamplers.add(uniform);
                            }
                            else
                            {
                                usedUnitIds.add(((Int)uniform.getValue()).get());
                            }
                        }
                    }
                }
            }
        }
        if (needSampBind)
        {
            // Each unassigned sampler gets the lowest unit not yet taken: with units 0 and 2
            // reserved, two samplers receive 1 and 3.
            int nextUnitId = 0;
            for (ShaderUniform unusedSampler : unusedSamplers)
            {
                while (usedUnitIds.contains(nextUnitId))
                {
                    nextUnitId++;
                }
                usedUnitIds.add(nextUnitId);
                unusedSampler.setValue(new Int(nextUnitId));
                if (unusedSampler.location >= 0)
                {
                    gl.glUniform(unusedSampler.location, nextUnitId);
                }
            }
        }
        // Every uniform, old or new, has its location refreshed for this program.
        for (int i = 0; i < state.getNumUniforms(); i++)
        {
            state.getUniform(i).updateLocation(gl, programID);
        }
        Array<String> lightStructPrefixes = new Array<String>();
        for (ShaderUniform.BuiltIn builtInEn : ShaderUniform.BuiltIn.values())
        {
            ShaderUniform uniform = state.getUniform(builtInEn.name());
            // A light-material built-in is a struct: a location for its name plus _position proves
            // that the struct is present, even though no uniform with the bare name was reported.
            if (builtInEn.type == ShaderType.LightMaterial)
            {
                String paramName = builtInEn.name() + "_";
                if (uniform == null)
                {
                    if (gl.glGetUniformLocation(programID, paramName + "position") >= 0)
                    {
                        uniform = new ShaderUniform(builtInEn.name(), ShaderType.LightMaterial);
                        state.addUniform(uniform);
                    }
                }
                if (uniform != null)
                {
                    lightStructPrefixes.add(paramName);
                }
            }
            if (uniform != null)
            {
                // The index is recorded before member cleanup, and removeUniform below shifts
                // these indices as members are removed.
                uniformIndices[builtInEn.ordinal()] = state.indexOf(uniform);
            }
        }
        for (String pre : lightStructPrefixes) {
            // The struct's individual members reported by the query all start with the prefix and
            // are removed, so only the aggregate uniform remains. Walking backwards means each
            // removal leaves the positions still to visit unchanged.
            for (int i = state.getNumUniforms() - 1; i >= 0; i--) {
                ShaderUniform uniform = state.getUniform(i);
                if (uniform.getName().startsWith(pre)) {
                    removeUniform(uniform);
                }
            }
        }
        return needSampBind;
	}
	
	public final boolean isLoaded()
	{
		return program != 0;
	}
	
	/**
	 * Only forgets the handle and makes no GL call, so isLoaded reports false afterwards.
	 */
	public final void onContextLost() {
		program = 0;
	}
	
	public final int release()
	{
		// Returns the new count; going below zero is logged but not prevented.
		int cnt = refCount.decrementAndGet();
		if (cnt < 0)
		{
			Log.println(name + " with negative refCount: " + cnt);
		}
		return cnt;
	}
	
	public final void sendUniforms(IGL gl)
	{
		for (int i = 0; i < state.getNumUniforms(); i++)
        {
			ShaderUniform uniform = state.getUniform(i);
            // The location is refreshed on every send. Only dirty uniforms that have a value are
            // uploaded, and dirty is cleared before the upload.
            uniform.updateLocation(gl, program);
            if (uniform.dirty && uniform.value != null) {
                uniform.dirty = false;
                uniform.send(gl);
            }
        }
	}
	
	@Override
	public final String toString()
	{
		return name;
	}
	
	public final void unbind(IGL gl)
	{
		gl.glUseProgram(0);
	}
	
	public final void unload(IGLApi renderer)
    {
        IGL gl = renderer.getGL();
        // Does nothing when shaders are unsupported; otherwise it unbinds any program and deletes
        // this one.
        if (!gl.isSupported(GLApiExt.shader)) {
            return;
        }
        gl.glUseProgram(0);
        if (program != 0) {
            gl.glDeleteProgram(program);
            program = 0;
        }
    }
	
	public final int use()
	{
		// Returns the count after incrementing.
		return refCount.incrementAndGet();
	}
	
	protected final void validateProgram(IGL gl)
	{
		// A failed validation deletes the program and sets it to 0, so callers check getProgram
		// afterwards.
		gl.glValidateProgram(program);
		
		IntBuffer linkStatus = BufferPool.useIntBuffer(4);
        gl.glGetProgram(program, IGL.GL_VALIDATE_STATUS, linkStatus);
        if (linkStatus.get(0) == 0) {
            Log.println("Fail to validate program");
            logProgramInfo(gl, program);
            gl.glDeleteProgram(program);
            program = 0;
        }
	}
}
