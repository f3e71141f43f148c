package com.ixledex.material;

import com.ixledex.io.ParserUtils;
import com.ixledex.io.log.Log;
import com.ixledex.material.graph.compiler.Attribute;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Vec2Array;
import com.ixledex.model.GeometryData;
import com.ixledex.model.VertexData;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.shader.Shader;
import com.ixledex.shader.ShaderIn;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <font color=#AAAAAA>3 D &nbsp;G L &nbsp;S H A D E R</font>
 * <br><br><span style='color:#33CC33; font-size:17px;'><b>M A T E R I A L &nbsp;S H A D E R</b><span><br>
 * Variable formatted shader glue, that generates shader programs at runtime.
 */
public final class MaterialShader implements Comparable<MaterialShader>
{	private final String name;
	private String vertexSource;
	private String fragmentSource;
	private final AtomicInteger refCounter;
	private Shader[] shaderCache = new Shader[15];
	private int maxLights;
	private int maxClipPlanes;
	private final AssetManager assets;
	private boolean tangentActive;
	private boolean dirty;

	/**
	 * <font color=#999999>Create an empty material shader</font><br>
	 *
	 * @param assets - the asset manager, can be null
	 * @param name - the shader name
	 */
	public MaterialShader(AssetManager assets, String name)
	{	super();
		this.assets = assets;
		this.name = name;
		refCounter = new AtomicInteger();
	}
	
	private static final String insertDefines(String source, String prepend)
	{	int i = source.indexOf("#version");
		StringBuilder buffer = new StringBuilder(source.length() + prepend.length());
		if (i != -1)
		{	i = source.indexOf("\n", i) + 1;
			buffer.append(source);
			buffer.insert(i, prepend);
		}
		else
		{	buffer.append(prepend);
			buffer.append(source);
		}
		return buffer.toString();
	}

	private static final void appendDefine(StringBuilder buffer, String key, int value)
	{	buffer.append("#define ");
		buffer.append(key);
		buffer.append(' ');
		buffer.append(value);
		buffer.append("\n");
	}

	private static final void appendDefine(StringBuilder buffer, String key)
	{	buffer.append("#define ");
		buffer.append(key);
		buffer.append("\n");
	}
	
	private int readDefine(String key)
	{	if (vertexSource == null)
			return 0;
		String regex = ".*[#]define " + key + " (\\d+).*";
		Matcher m = Pattern.compile(regex, Pattern.DOTALL).matcher(vertexSource);
		int maxLights = 0;
		if (m.matches())
		{	String max = m.group(1);
			maxLights = ParserUtils.parseInt(max);
		}
		return maxLights;
	}
	
	/**
	 * Access a shader of this material shader.
	 *
	 * @param modelData - the current geometry data, can be null
	 * @param number_lights - number of active lights
	 * @param number_cliplanes - number of active cliplanes
	 * @return the shader
	 */
	public final Shader accessShader(GeometryData modelData, int number_lights, int number_cliplanes)
	{	if (dirty)
		{	dirty = false;
			// Shaders built from the previous sources are released before the limits are reread
			// from the new vertex source.
			unreferenceAssets();
			maxLights = readDefine("IXLEDEX_MAX_NUM_LIGHTS");
			maxClipPlanes = readDefine("IXLEDEX_MAX_NUM_CLIP_PLANES");
			// The cache keeps 16 slots per light and clip plane combination, indexed by the low
			// four flag bits. Example: 4 lights and 2 clip planes give ((5*3)-1)<<4 = 224, then
			// |0xf makes 239, the highest index.
			int length = (((maxLights + 1) * (maxClipPlanes + 1)) - 1) << 4;
			// Setting the low bits gives the highest index, and one more gives the length.
			length = (length | 0xf) + 1;
			if (shaderCache.length < length)
				shaderCache = new Shader[length];
		}
		Shader s = null;
		int	bones = 0;
		boolean	morphing = false;
		boolean	hasMorphTargets = false;
		boolean	multiTex = false;
		
		// initialization
		if(modelData!=null)
		{	VertexData vertData = modelData.getVertices();
			bones = vertData.hasSkinning()?1:0;
			morphing = vertData.hasMorphing();
			hasMorphTargets = vertData.hasMorphTargets();
			// Morph frames that share one texCoords array need no per-frame uv, so only reference
			// inequality sets multiTex.
			if(morphing)
			{	Vec2Array firstTexCoords = null;
				// check if more than one unique uv0 array exists
				for (VertexData vd : vertData.morph.getFrameVertexDatas())
				{	if(firstTexCoords==null)
					{	firstTexCoords=vd.texCoords;
					}
					else if(firstTexCoords!=vd.texCoords)
					{	multiTex=true;
						break;
				}	}
		}	}
		
		// This parameters control the generation of the shader
		number_lights = MathFunc.clamp(number_lights, 0, maxLights);
		number_cliplanes = MathFunc.clamp(number_cliplanes, 0, maxClipPlanes);
		// Bit 1 is skinning, 2 is morphing, 4 is morphing with more than one uv array, and 8 is
		// morph targets.
		int flags = ((hasMorphTargets?8:0) | (bones) | (morphing?2:0) | (multiTex?4:0));
		// Clip planes form the outer dimension and lights the inner one, so the index stays below
		// the length computed when the sources were set. Example: 4 max lights, 1 clip plane, 2
		// lights, flags 3 give ((5*1+2)<<4)|3 = 115.
		int index = (((((maxLights + 1) * number_cliplanes) + number_lights) << 4) | flags);
		
		synchronized(shaderCache)
		{	// lookup shadercache
			s = shaderCache[index];
		}
		if(s==null)
		{	// try to find shader file, if it is stored
			// The name with the cache index doubles as the stored asset file name.
			String fileName = new StringBuilder((name.length() + index> 9) ? 3 : 2)
				.append(name)
				.append("/")
				.append(index)
				.toString();
			s = assets != null ? assets.shaders.use(fileName) : null;
			if(s==null)
			{	// try to generate return value. If vertex and fragment are present, the generation is quite easy
				String vertex_code = vertexSource;
				String fragment_code = fragmentSource;
				if(vertex_code!=null && fragment_code!=null)
				{	if(bones!=0 || morphing || hasMorphTargets || maxLights!=0 || maxClipPlanes!=0)
					{	// some of the modifications below change the shader program,
						// including lighting, bones (skinning) and morphing; the counts are
						// defined even when 0, since GLSL ES rejects an undefined name in #if
						// prepend some defines to the shader code
						StringBuilder defineBuffer = new StringBuilder(64);
						appendDefine(defineBuffer, "IXLEDEX_NUM_LIGHTS", number_lights);
						appendDefine(defineBuffer, "IXLEDEX_NUM_CLIP_PLANES", number_cliplanes);

						if(bones!=0 || morphing || hasMorphTargets)
						{	// bones or morphing or morphtargets, the shader may want to process both normal and
							// tangent
							Attribute nrm = new Attribute(ShaderIn.normal.type,
														  ShaderIn.normal.precision,
														  -1,
														  ShaderIn.normal.name(),
														  null);
							// it's the shader's decision to actually use both normal and tangent
							boolean tan = vertex_code.contains(nrm.toString());

							if(bones!=0)
							{	appendDefine(defineBuffer, "IXLEDEX_SKINNING");
								if(tan)
								{	appendDefine(defineBuffer, "IXLEDEX_SKINNING_NRMTAN");
							}	}

							if(morphing)
							{	appendDefine(defineBuffer, "IXLEDEX_MORPHING");
								if(tan)
								{	appendDefine(defineBuffer, "IXLEDEX_MORPHING_NRMTAN");
								}
								if(multiTex)
								{	appendDefine(defineBuffer, "IXLEDEX_MORPHING_UV");
							}	}

							if(hasMorphTargets)
							{	appendDefine(defineBuffer, "IXLEDEX_MORPHTARGETS");
								if(tan)
								{	appendDefine(defineBuffer, "IXLEDEX_MORPHTARGETS_NRMTAN");
							}	}
						}

						// create the shader (insert defines as described above)
						String defines = defineBuffer.toString();
						// The same define block goes into both stages so they agree on counts and
						// features.
						vertex_code = insertDefines(vertex_code, defines);
						fragment_code = insertDefines(fragment_code, defines);
						s = new Shader(fileName, vertex_code, fragment_code);
					}
					else
					{	s = new Shader(fileName, vertex_code, fragment_code);
				}	}
				// store the shader
				if(s!=null && assets!=null)
					assets.shaders.use(s);
			}
			// If file or generated shader has been stored in our cache array, return the appropriate shader
			if(s!=null)
			{	// only store the new shader reference, if there was no concurrently stored one
				// Another thread may have filled the slot meanwhile. The first stored shader wins
				// and the duplicate is released.
				synchronized(shaderCache)
				{	Shader s2 = shaderCache[index];
					if(s2==null)
						s2 = shaderCache[index] = s;
					else
						s.release();
					s = s2;
		}	}	}
		return s;
	}

	@Override
	public final int compareTo(MaterialShader other)
	{	return this.name.compareTo(other.getName());
	}

	public final AssetManager getAssets()
	{	return assets;
	}

	/**
	 * <font color=#999999>Gets the fragment shader code.</font><br>
	 *
	 * @return the fragment shader code
	 */
	public final String getFragment()
	{	return fragmentSource;
	}

	/**
	 * <font color=#999999>Gets the shader name.</font><br>
	 *
	 * @return the shader name
	 */
	public final String getName()
	{	return name;
	}

	/**
	 * <font color=#999999>Gets the reference counter.</font><br>
	 *
	 * @return the RefCount
	 */
	public final int getRefCount()
	{	return refCounter.get();
	}

	/**
	 * <font color=#999999>Gets the vertex shader code.</font><br>
	 *
	 * @return the vertex shader code
	 */
	public final String getVertex()
	{	return vertexSource;
	}

	/**
	 * is this input active
	 *
	 * @param input ShaderInput
	 * @return true/false
	*/
	public final boolean isInputActive(ShaderIn input)
	{	// tangent state is cached when the sources are set
		// Tangent state is computed once in set, so this avoids a string search per call.
		if (input == ShaderIn.tangent)
			return tangentActive;
		return isInputDeclared(input);
	}
	
	public final boolean isInputDeclared(ShaderIn input)
	{	String vertexSource = this.vertexSource;
		if (vertexSource == null)
			return false;
		// Matches only declarations written with single spaces as precision, type, name, after
		// either "attribute" or "in".
		String declaration = " " + input.precision + " " + input.type + " " + input.name();
		return vertexSource.contains("attribute" + declaration) || vertexSource.contains("in" + declaration);
	}
	
	/**
	 * Drops all cached shaders without releasing them.
	 */
	public final void onContextLost()
	{	synchronized(shaderCache)
		{	Arrays.fill(shaderCache, null);
		}
	}
	
	/**
	 * Decrements the reference counter.
	 *
	 * @return the new reference count
	 */
	public final int release()
	{	int cnt = refCounter.decrementAndGet();
		// A negative count means more releases than uses. It is logged but not corrected.
		if (cnt < 0)
			Log.println(name + " with negative refCount: " + cnt);
		return cnt;
	}
	
	/**
	 * Sets the both shader sources.
	 *
	 * @param vertexSource the shader source code of the vertex shader
	 * @param fragmentSource the shader source code of the fragment shader
	 */
	public final void set(String vertexSource, String fragmentSource)
	{	this.vertexSource = vertexSource;
		this.fragmentSource = fragmentSource;
		unreferenceAssets();
		tangentActive = isInputDeclared(ShaderIn.tangent);
		// The cache is resized and limits reread lazily on the next accessShader call.
		dirty=true;
	}
	
	/** For debugging. */
	@Override
	public final String toString()
	{	return name;
	}

	/**
	 * <font color=#999999>Releases and clears all cached shaders.</font>
	 */
	public final void unreferenceAssets()
	{	synchronized(shaderCache)
		{	for(int i=0; i<shaderCache.length; i++)
			{	Shader s = shaderCache[i];
				if(s!=null)
					s.release();
				shaderCache[i]=null;
	}	}	}
	
	/**
	 * <font color=#999999>Increments the internal reference counter.</font><br>
	 *
	 * @return the new reference count
	 */
	public final int use()
	{	return refCounter.incrementAndGet();
	}
}
