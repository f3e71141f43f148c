/*
 * Generates fragment-shader code that shifts a uv coordinate along the view direction by stepping
 * through a height map until a sample rises above the current depth, with optional fading by eye
 * distance and optional rewriting of the fragment depth. getBlock validates the fields and
 * registers the inputs, sampler, dependencies and depth output the snippet uses, requesting only
 * the uv input and output when bumpScale is zero. getCode assembles the snippet, taking the search
 * loop from buildSearchCode through a linearSearch overload and the depth lines from correctDepth
 * and writeDepth. The generated pieces share fixed GLSL names such as lowerUv, lowerH and
 * vertexEyeZ, so the pieces that declare them must come before the lines that use them.
 */
package com.ixledex.material.graph.nodes;

import com.ixledex.material.Map;
import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.LazyCode;
import com.ixledex.material.graph.compiler.Output;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.material.graph.compiler.WrongFieldValueException;
import com.ixledex.material.graph.compiler.WrongInputTypeException;
import com.ixledex.material.graph.compiler.WrongShaderScopeException;
import com.ixledex.shader.ShaderPrecision;
import com.ixledex.shader.ShaderType;
import com.ixledex.shader.ShaderUniform;

/**
 * SteepParallax offsets the uv coordinates by a linear search through a height map.
 * Optionally output depth correction and view distance based LOD is available.
 *
 */
public class SteepParallax extends GraphNode implements LazyCode {
	/** the map used as height map */
	private Map.MapType heightMap;
	/** the height map's channel to be used (R, G, B or A) */
	private int heightMapChannel;
	/** (DEFAULT: 0.06) the scale of the height map */
	private float bumpScale;
	/** (DEFAULT: 24) the number of linear search steps; the bigger this value the higher the quality */
	private int linearSteps;
	/** (DEFAULT: 0) the eye distance up to which the full parallax is rendered */
	private float lodDistance;
	/** (DEFAULT: 0) the distance over which the parallax fades out beyond the LOD distance */
	private float lodFadeRange;
	/** whether the offset is left undivided by the eye vector's z */
	private boolean offsetLimiting;
	/** whether the height is inverted first */
	private boolean inverseHeight;
	/** whether the search starts with the uv coordinates being pushed upwards */
	private boolean upward;
	/** whether the fragment depth is corrected */
	private boolean depthCorrection;

	/**
	 * Creates a node with default parameters
	 */
	public SteepParallax() {
		super("uv");
		setInputs(new GraphInput[]{new GraphInput("uv")});

		this.heightMap = Map.MapType.Height;
		this.heightMapChannel = 0;
		this.offsetLimiting = true;
		this.upward = false;
		this.inverseHeight = false;
		this.linearSteps = 24;
		this.bumpScale = 0.06f;
		this.lodDistance = 0;
		this.lodFadeRange = 0;
		this.depthCorrection = false;
	}

	// steps down the height field until the sampled height is above the current depth
	private static final String buildSearchCode(Compiler compiler, String begin, String map, String channel, String preH, String startUv, String deltaUv, boolean incDiff) {
		// begin is negative, so each iteration lowers lowerD from 1.0 by one step and moves
		// lowerUv by deltaUv times that step, against deltaUv; with 24 steps begin is about
		// -0.0417 and lowerD reaches about 0 after 24 iterations.
		final String dist = "linearSize";
		final String uvSize = "linearUvSize";
		final StringBuilder code = new StringBuilder();

		code.append("\t").append(ShaderPrecision.HIGHP).append(" float ").append(dist).append(" = ").append(begin).append(";\n");
		code.append("\t").append(ShaderPrecision.HIGHP).append(" vec2 ").append(uvSize).append(" = ").append(deltaUv).append(" * ").append(dist).append(";\n");

		code.append("\t").append(ShaderPrecision.HIGHP).append(" float ").append("lowerD").append(" = 1.0;\n");
		code.append("\t").append(ShaderPrecision.HIGHP).append(" vec2 ").append("lowerUv").append(" = ").append(startUv).append(";\n");
		// preH is prefixed to the texture call, so passing '1.0 - ' inverts every sampled height.
		code.append("\t").append(ShaderPrecision.HIGHP).append(" float ").append("lowerH").append(" = ").append(preH).append(compiler.texture2DFunc()).append("(").append(map).append(", ").append("lowerUv").append(").").append(channel).append(";\n");

		// With incDiff the previous sample is kept in upperD, upperUv and upperH, so the hit lies
		// between the upper and lower samples; getCode passes false, so these are not emitted for
		// this node.
		if(incDiff) {
			code.append("\t").append(ShaderPrecision.HIGHP).append(" float ").append("upperD").append(" = 1.0;\n");
			code.append("\t").append(ShaderPrecision.HIGHP).append(" vec2 ").append("upperUv").append(" = ").append(startUv).append(";\n");
			code.append("\t").append(ShaderPrecision.HIGHP).append(" float ").append("upperH").append(" = ").append("lowerH").append(";\n");
		}

		// The loop runs while the sampled height is at or below the current depth, leaving lowerUv
		// and lowerH at the first sample above it.
		code.append("\t").append("while(").append("lowerH").append(" <= ").append("lowerD").append(") {\n");

		if(incDiff) {
			code.append("\t").append("\t").append("upperD").append(" = ").append("lowerD").append(";\n");
			code.append("\t").append("\t").append("upperUv").append(" = ").append("lowerUv").append(";\n");
			code.append("\t").append("\t").append("upperH").append(" = ").append("lowerH").append(";\n");
		}

		code.append("\t").append("\t").append("lowerD").append(" += ").append(dist).append(";\n");
		code.append("\t").append("\t").append("lowerUv").append(" += ").append(uvSize).append(";\n");
		code.append("\t").append("\t").append("lowerH").append(" = ").append(preH).append(compiler.texture2DFunc()).append("(").append(map).append(", ").append("lowerUv").append(").").append(channel).append(";\n");

		code.append("\t").append("}\n");

		return code.toString();
	}

	/**
	 * Emits a line adding bumpScale times height times vEye.z times the z of normalize(nEye) to
	 * vertexEyeZ; a scale of exactly 1 drops the factor, while 0.06 yields '0.06 * '.
	 */
	protected static String correctDepth(String vertexEyeZ, String nEye, String vEye, String height, float bumpScale) {
		return "\t" + vertexEyeZ + " += " + (bumpScale == 1 ? "" : bumpScale + " * ") + height + " * " + vEye + ".z * normalize(" + nEye + ").z;\n";
	}

	/**
	 * Bakes the step count in as a constant: 24 steps give Float.toString(-1f / 24), about
	 * -0.041666668.
	 */
	protected static final String linearSearch(Compiler compiler, int linearSteps, String map, String channel, String preH, String startUv, String deltaUv, boolean incDiff) {
		return buildSearchCode(compiler, Float.toString(-1f / linearSteps), map, channel, preH, startUv, deltaUv, incDiff);
	}

	/**
	 * Reads the step count from the named shader value at run time, converted with float().
	 */
	protected static final String linearSearch(Compiler compiler, String linearStepsUni, String map, String channel, String preH, String startUv, String deltaUv, boolean incDiff) {
		return buildSearchCode(compiler, "-1.0 / float(" + linearStepsUni + ")", map, channel, preH, startUv, deltaUv, incDiff);
	}

	protected static void outputDepth(CodeBlock block) {
		block.outputs.add(new Output(ShaderType.Float, ShaderPrecision.HIGHP, -1, "gl_FragDepth", null));
	}

	/**
	 * Uses the projPlanes uniform, which getBlock requests together with the gl_FragDepth output
	 * whenever depth correction is on.
	 */
	protected static String writeDepth(String vertexEyeZ) {
		return "\tgl_FragDepth = projPlanes.z * (" + vertexEyeZ + " + projPlanes.x) / " + vertexEyeZ + ";\n";
	}

	@Override
	public ShaderScope getBestScope() {
		return getResultScope();
	}

	@Override
	public final Block getBlock(Compiler compiler, ShaderScope currentScope) {
		final ShaderScope resultScope = getResultScope();
		if(currentScope != resultScope)
			throw new WrongShaderScopeException(this);

		final Block block = new Block();
		final String inVar = compiler.getInputVariableName(this, 0, false);
		final String outVar = compiler.getOutputVariableName(this);

		// A negative scale or step count, or a channel outside 0 to 3, is reported by field name
		// before any code is built.
		if(bumpScale < 0)
			throw new WrongFieldValueException(this, "bumpScale");
		if(linearSteps < 0)
			throw new WrongFieldValueException(this, "linearSteps");
		if(heightMapChannel < 0 || heightMapChannel > 3)
			throw new WrongFieldValueException(this, "heightMapChannel");

		final String heightMapUnit = compiler.getTexture2DUnit(block, heightMap);
		if(heightMapUnit == null)
			throw new WrongFieldValueException(this, "heightMap");

		final CodeBlock fragment = new CodeBlock(this);
		// With bumpScale 0 getCode emits a plain copy, so the eye vector, sampler and depth
		// resources are requested only when there is an offset to compute.
		if(bumpScale != 0) {
			fragment.dependsOn(compiler, compiler.vEyeFrag);
			fragment.uniforms.put(heightMapUnit, null);

			if(depthCorrection) {
				fragment.dependsOn(compiler, compiler.vMvFrag);
				fragment.uniforms.put(ShaderUniform.BuiltIn.projPlanes.name(), null);
				outputDepth(fragment);
			}
		}

		fragment.variables.add(inVar);
		fragment.declarations.add(outVar);

		block.fragment = fragment;
		return block;
	}

	public final float getBumpScale() {
		return bumpScale;
	}

	@Override
	public String getCode(Compiler compiler, Block block, ShaderScope currentScope) {
		final Variable vTexCoord = compiler.getInputVariable(this, 0, false);

		if(vTexCoord.type != ShaderType.vec2)
			throw new WrongInputTypeException(this, 0);

		// The output keeps the precision of the input uv.
		final Variable result = compiler.getOrCreateOutputVariable(this, ShaderType.vec2, vTexCoord.precision);

		if(bumpScale == 0)
			return "\t" + result.declaration() + " = " + vTexCoord + "; \n";

		final Variable vEyeFrag = compiler.getVariable(compiler.vEyeFrag);
		final Variable vMvFrag = depthCorrection ? compiler.getVariable(compiler.vMvFrag) : null;

		final String heightUnit = compiler.getTexture2DUnit(block, heightMap);
		final String heightSwizz;
		// Channel 0 to 3 selects the swizzle r, g, b or a; any other value throws.
		switch(heightMapChannel) {
			case 0:
				heightSwizz = "r";
				break;
			case 1:
				heightSwizz = "g";
				break;
			case 2:
				heightSwizz = "b";
				break;
			case 3:
				heightSwizz = "a";
				break;
			default:
				throw new WrongFieldValueException(this, "heightMapChannel");
		}

		final String heightPreOp = inverseHeight ? "1.0 - " : "";

		// LOD is on only when lodDistance exceeds 0.01; lodFactor then falls from 1 to 0 between
		// lodDistance and lodDistance plus lodFadeRange, e.g. with 10 and 5 a fragment 12.5 units
		// away gets 0.5, halving the offset.
		final boolean lod = lodDistance > 0.01f;
		final String lodFactor = lod ? "lodFactor * " : "";

		final StringBuilder code = new StringBuilder();

		code.append("\t").append(result.declaration()).append("; {\n");

		code.append(lod ? "\t" + ShaderPrecision.HIGHP + " float lodFactor = 1.0 - smoothstep(" + lodDistance + ", " + (lodDistance + lodFadeRange) + ", length(" + vEyeFrag + "));\n" : "");

		code.append(depthCorrection ? "\t" + ShaderPrecision.HIGHP + " float vertexEyeZ = " + vMvFrag + ".z;\n" : "");

		code.append("\t").append(ShaderPrecision.HIGHP).append(" vec3 EYE = -normalize(").append(vEyeFrag).append(");\n");

		// Deye is the uv shift across the whole depth range from 1 to 0; the search walks against
		// it in step-sized fractions.
		code.append("\t").append(ShaderPrecision.HIGHP).append(" vec2 Deye = EYE.xy * ").append(lodFactor).append(bumpScale).append(";\n");

		// Without offset limiting the shift is divided by EYE.z, so an EYE.z of 0.5 doubles it and
		// grazing views grow it further.
		code.append(offsetLimiting ? "" : "\tDeye /= EYE.z;\n");

		code.append(upward ? "\t\t" + result + " = " + vTexCoord + " + Deye;\n" : "\t\t" + result + " = " + vTexCoord + ";\n");

		// When lodFactor is 0 the search is skipped and the result keeps its start uv.
		code.append(lod ? "\tif(lodFactor > 0.0) {;\n" : "");

/*	linear search */
		code.append(linearSearch(compiler, linearSteps, heightUnit, heightSwizz, heightPreOp, result.name, "Deye", false));

		// The output takes the uv of the first sample that rose above the depth.
		code.append("\t").append(result).append(" = lowerUv;\n");

		// The height below the top, 1.0 - lowerH, scaled by lodFactor when LOD is on, shifts
		// vertexEyeZ only inside the LOD branch, so skipped fragments keep the unshifted z.
		code.append(depthCorrection ? correctDepth("vertexEyeZ", vMvFrag.name, "EYE", lodFactor + "(1.0 - lowerH)", bumpScale) : "");

/*		end if 'lod' */
		code.append(lod ? "\t}\n" : "");

		// The depth is written outside the LOD branch, so with correction on gl_FragDepth is set
		// for every fragment, including those where the search was skipped.
		code.append(depthCorrection ? writeDepth("vertexEyeZ") : "");

		code.append("\t").append("}");

		return code.toString();
	}


	public final Map.MapType getHeightMap() {
		return heightMap;
	}

	public final int getHeightMapChannel() {
		return heightMapChannel;
	}

	public final int getLinearSteps() {
		return linearSteps;
	}

	public final float getLodDistance() {
		return lodDistance;
	}

	public final float getLodFadeRange() {
		return lodFadeRange;
	}

	@Override
	public ShaderScope getResultScope() {
		return ShaderScope.Fragment;
	}

	public final boolean isDepthCorrection() {
		return depthCorrection;
	}

	public final boolean isInverseHeight() {
		return inverseHeight;
	}

	public final boolean isOffsetLimiting() {
		return offsetLimiting;
	}

	public final boolean isUpward() {
		return upward;
	}

	public final void setBumpScale(float bumpScale) {
		this.bumpScale = bumpScale;
	}

	public final void setDepthCorrection(boolean depthCorrection) {
		this.depthCorrection = depthCorrection;
	}

	public final void setHeightMap(Map.MapType heightMap) {
		this.heightMap = heightMap;
	}

	public final void setHeightMapChannel(int heightMapChannel) {
		this.heightMapChannel = heightMapChannel;
	}

	public final void setInverseHeight(boolean inverseHeight) {
		this.inverseHeight = inverseHeight;
	}

	public final void setLinearSteps(int linearSteps) {
		this.linearSteps = linearSteps;
	}

	public final void setLodDistance(float lodDistance) {
		this.lodDistance = lodDistance;
	}

	public final void setLodFadeRange(float lodFadeRange) {
		this.lodFadeRange = lodFadeRange;
	}

	public final void setOffsetLimiting(boolean offsetLimiting) {
		this.offsetLimiting = offsetLimiting;
	}

	public final void setUpward(boolean upward) {
		this.upward = upward;
	}
}
