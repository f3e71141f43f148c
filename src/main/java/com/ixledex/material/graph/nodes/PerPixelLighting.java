/*
 * Generates GLSL text, as a material-graph node, for one light's fragment-shader lighting term.
 * getBlock runs first: it checks the scope and the enabled terms, registers the light, and
 * declares the struct, uniform, inputs and shared compiler variables the code will read. getCode
 * then reads back those same variables, checks their types and assembles the source. Both methods
 * test the same flag combinations, so a dependency added in one must be matched in the other. The
 * static attenuationCode helper is shared with PerVertexLighting.
 */
package com.ixledex.material.graph.nodes;

import com.ixledex.light.LightAttenuationFunction;
import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.BuiltInStruct;
import com.ixledex.material.graph.compiler.CodeBlock;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.LazyCode;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;
import com.ixledex.material.graph.compiler.WrongFieldValueException;
import com.ixledex.material.graph.compiler.WrongInputTypeException;
import com.ixledex.material.graph.compiler.WrongShaderScopeException;
import com.ixledex.shader.ShaderPrecision;
import com.ixledex.shader.ShaderType;
import com.ixledex.shader.ShaderUniform;

public class PerPixelLighting extends GraphNode implements LazyCode
{

	/**
	 * Selects the light. Index 2 reads uniforms named lightMaterial2_..., such as
	 * lightMaterial2_diffuse, and entry 2 of the compiler's per-light arrays, such as
	 * halfVectorsEyeFrag[2].
	 */
	private int							lightIndex;
	private boolean						ambient;
	private boolean						diffuse;
	private boolean						specular;
	/**
	 * When set, the normal is flipped by the sign of the face side even with no twoSided input
	 * connected; a connected input takes precedence over this flag.
	 */
	private boolean						twoSided;
	private boolean						attenuateDistance;
	private LightAttenuationFunction	attenuationFunction;
	private boolean						attenuateSpot;

	public PerPixelLighting()
	{
		// Input order fixes the indices that the compiler calls below use: 0 is normal, 1 is
		// specFactor, 2 is twoSided. By default only the diffuse term is on, with no attenuation.
		super( "color" );
		setInputs( new GraphInput[] { new GraphInput( "normal" ), // 0
				new GraphInput( "(specFactor)" ), // 1
				new GraphInput( "(twoSided)" ) } ); // 2
		lightIndex = 0;
		ambient = false;
		diffuse = true;
		specular = false;
		twoSided = false;
		attenuateDistance = false;
		attenuationFunction = LightAttenuationFunction.exponential;
		attenuateSpot = false;
	}

	/**
	 * Returns one statement assigning att from a local dist, so it must be emitted only after dist
	 * is declared, which happens only with distance attenuation on. Linear: dist 5 with x 0.1
	 * gives clamp(0.5) = 0.5. Exponential, and any other value: attenuation (1, 0, 0.04) dotted
	 * with (1, 5, 25) is 2, so att is 0.5.
	 */
	static String attenuationCode( String attenuationVar, LightAttenuationFunction attenuationFunction )
	{
		switch( attenuationFunction )
		{
			case linear:
				return "	att = clamp(1.0 - dist * " + attenuationVar + ".x, 0.0, 1.0);\n";
			case exponential:
				return "	att = 1.0 / dot(" + attenuationVar + ", vec3(1.0, dist, dist * dist));\n";
			default:
				return "	att = 1.0 / dot(" + attenuationVar + ", vec3(1.0, dist, dist * dist));\n";
		}
	}

	public LightAttenuationFunction getAttenuationFunction()
	{
		return attenuationFunction;
	}

	@Override
	public ShaderScope getBestScope()
	{
		return getResultScope();
	}

	@Override
	public Block getBlock( Compiler compiler, ShaderScope requestedScope )
	{
		// Only Fragment scope is accepted. Each dependsOn below uses the same test as the getCode
		// block that reads that compiler variable.
		if( requestedScope != getResultScope() )
			throw new WrongShaderScopeException( this );

		// Inputs 1 and 2 are fetched with true and their names are null-checked below; input 0 is
		// fetched with false and used without a check.
		final String normalVar = compiler.getInputVariableName( this, 0, false );
		final String specularityVar = compiler.getInputVariableName( this, 1, true );
		final String twoSidedVar = compiler.getInputVariableName( this, 2, true );

		final String thisOutputVar = compiler.getOutputVariableName( this );

		// At least one term is required, since the color expression in getCode would otherwise be
		// empty parentheses.
		if( !ambient && !diffuse && !specular )
			throw new WrongFieldValueException( this, "ambient|diffuse|specular" );
		compiler.registerLight( lightIndex );

		final CodeBlock fragmentBlock = new CodeBlock( this );
		fragmentBlock.structures.add( BuiltInStruct.lightMaterialStruct( lightIndex ).structCode );
		fragmentBlock.uniforms.put( ShaderUniform.BuiltIn.lightMaterial( lightIndex ).name(), null );

		fragmentBlock.variables.add( normalVar );
		if( diffuse || specular )
		{
			if( twoSidedVar != null )
				fragmentBlock.variables.add( twoSidedVar );
			if( twoSided || twoSidedVar != null )
				fragmentBlock.dependsOn( compiler, compiler.faceSide );
		}
		if( specular )
		{
			fragmentBlock.dependsOn( compiler, compiler.halfVectorsEyeFrag[ lightIndex ] );
			if( specularityVar != null )
				fragmentBlock.variables.add( specularityVar );
		}
		// Distance attenuation needs this direction's length even with diffuse and specular off;
		// the spot test uses the modelview direction instead.
		if( diffuse || specular || attenuateDistance )
			fragmentBlock.dependsOn( compiler, compiler.lightsDirEye[ lightIndex ] );
		if( attenuateSpot )
			fragmentBlock.dependsOn( compiler, compiler.lightsDirMv[ lightIndex ] );
		fragmentBlock.declarations.add( thisOutputVar );

		Block result = new Block();
		result.fragment = fragmentBlock;
		return result;
	}

	/**
	 * Relies on getBlock having rejected the all-terms-off case. The output is declared before the
	 * opening brace, so it stays visible after the scope closes, while ld_, nForLight and att stay
	 * local.
	 */
	@Override
	public String getCode( Compiler compiler, Block block, ShaderScope requestedScope )
	{
		final String normalVar;
		{
			Variable cv = compiler.getInputVariable( this, 0, false );
			// The normal must be vec3; specFactor must be Float and twoSided Int or Float, each
			// checked only when its term is used.
			if( cv.type != ShaderType.vec3 )
				throw new WrongInputTypeException( this, 0 );
			normalVar = cv.name;
		}
		final String halfVectorEyeVar;
		final String specularityVar;
		{
			if( specular )
			{
				Variable cv = compiler.getVariable( compiler.halfVectorsEyeFrag[ lightIndex ] );
				halfVectorEyeVar = cv.name;
				cv = compiler.getInputVariable( this, 1, true );
				if( cv != null )
				{
					if( cv.type != ShaderType.Float )
						throw new WrongInputTypeException( this, 1 );
					specularityVar = cv.name;
				}
				else
				{
					specularityVar = null;
				}
			}
			else
			{
				halfVectorEyeVar = null;
				specularityVar = null;
			}
		}
		final String twoSidedVar;
		final String faceSideVar;
		{
			if( diffuse || specular )
			{
				Variable cv = compiler.getInputVariable( this, 2, true );
				if( cv != null )
				{
					if( cv.type != ShaderType.Int && cv.type != ShaderType.Float )
						throw new WrongInputTypeException( this, 2 ); // TODO generalize as isNumeric:boolean
					twoSidedVar = cv.name;
				}
				else
				{
					twoSidedVar = null;
				}
				if( twoSided || twoSidedVar != null )
				{
					cv = compiler.getVariable( compiler.faceSide );
					faceSideVar = cv.name;
				}
				else
				{
					faceSideVar = null;
				}
			}
			else
			{
				twoSidedVar = null;
				faceSideVar = null;
			}
		}
		final String lightsDirEyeVar;
		{
			if( diffuse || specular || attenuateDistance )
			{
				Variable cv = compiler.getVariable( compiler.lightsDirEye[ lightIndex ] );
				lightsDirEyeVar = cv.name;
			}
			else
				lightsDirEyeVar = null;
		}
		final String lightsDirMvVar;
		{
			if( attenuateSpot )
			{
				Variable cv = compiler.getVariable( compiler.lightsDirMv[ lightIndex ] );
				lightsDirMvVar = cv.name;
			}
			else
				lightsDirMvVar = null;
		}
		final Variable thisOutputVar = compiler.getOrCreateOutputVariable( this, ShaderType.vec3, Compiler.C_P );

		final StringBuilder code = new StringBuilder();
		code.append( "	" ).append( thisOutputVar.declaration() ).append( "; {\n" ); // begin scope

		final String normalCode = normalVar;
		final String lightAmbient = "lightMaterial" + lightIndex + "_ambient";
		final String lightDiffuse = "lightMaterial" + lightIndex + "_diffuse";
		final String lightSpecular = "lightMaterial" + lightIndex + "_specular";
		final String lightShininess = "lightMaterial" + lightIndex + "_shininess";
		final String lightPositionW = "lightMaterial" + lightIndex + "_position.w";
		final String lightAttenuation = "lightMaterial" + lightIndex + "_attenuation";
		final String isSpot = "lightMaterial" + lightIndex + "_spot";
		final String spotDirection = "lightMaterial" + lightIndex + "_spotDirection";
		final String spotCosCutoff = "lightMaterial" + lightIndex + "_spotCosCutoff";
		final String spotExponent = "lightMaterial" + lightIndex + "_spotExponent";

		// When dist is already computed, dividing by it gives the unit direction without a second
		// normalize. The #else and #endif appended at the end pair with the conditional
		// LIGHT_START emits, so the output is the zero vector in the other branch.
		code.append( Compiler.LIGHT_START( lightIndex ) )
				.append( diffuse || specular || attenuateDistance ? ( attenuateDistance ? "	" + Compiler.V_P + " float dist = length(" + lightsDirEyeVar
						+ ");\n" + "	" + Compiler.V_P + " vec3 ld_ = " + lightsDirEyeVar + " / dist;\n" : "	" + Compiler.V_P + " vec3 ld_ = normalize(" + lightsDirEyeVar
						+ ");\n" ) : "" );

		// With a twoSided input, mix picks between 1.0 and the face sign. Input 0 leaves the
		// normal unchanged and 1 flips it on back faces; 0.5 on a back face gives mix(1, -1, 0.5)
		// = 0.
		code.append( diffuse || specular ? ( "	" + Compiler.N_P + " vec3 nForLight;\n" + ( twoSidedVar != null ? "	nForLight = mix(1.0, sign(" + faceSideVar
				+ "), float(" + twoSidedVar + ")) * " + normalCode + ";\n" : ( twoSided ? "	nForLight = sign(" + faceSideVar + ") * " : "	nForLight = " )
				+ normalCode + ";\n" ) ) : "" );

		code.append( diffuse ? "	" + Compiler.N_P + " float nDotL = max(dot(nForLight, ld_), 0.0);\n" : "" );

		// Negative dots clamp to 0 before the power; a dot of 0.9 with shininess 2 gives 0.81.
		code.append( specular ? "	" + Compiler.N_P + " float nDotHv = max(dot(nForLight, normalize(" + halfVectorEyeVar + ")), 0.0);\n" + "	nDotHv = pow(nDotHv, "
				+ lightShininess + ");\n" : "" );

		// mix with position.w keeps att for w 1 and resets it to 1.0 for w 0. step returns 0 below
		// the cutoff, so cutoff 0.9 with spotEffect 0.8 gives attSpotFactor 0. The color is att
		// times the enabled terms, with a plus added only after an earlier term; diffuse alone
		// gives nDotL * lightMaterial0_diffuse.
		code.append( attenuateDistance || attenuateSpot ? ( "	" + ShaderPrecision.MEDIUMP + " float att = 1.0;\n" //
				+ ( attenuateDistance ? PerPixelLighting.attenuationCode( lightAttenuation, this.attenuationFunction ) : "" ) //
				+ "	att = mix(1.0, att, " + lightPositionW + ");\n" //
				+ ( attenuateSpot ? "	" + ShaderPrecision.MEDIUMP + " float spotEffect = -dot(" + spotDirection + ", normalize(" + lightsDirMvVar + "));\n" //
						+ "	" + ShaderPrecision.MEDIUMP + " float attSpotFactor = max(att * step(" + spotCosCutoff + ", spotEffect) * pow(spotEffect, "
						+ spotExponent + "), 0.0);\n" //
						+ "	att = mix(att, attSpotFactor, " + isSpot + ");\n" : "" ) ) : "" );

		// calculate color
		code.append( "	" ) //
				.append( thisOutputVar.name ) //
				.append( " = " ) //
				.append( attenuateDistance || attenuateSpot ? "att * " : "" ) //
				.append( "(\n\t\t" ) //
				.append( ambient ? lightAmbient : "" ) //
				.append( diffuse ? ( ambient ? " +\n\t\t" : "" ) + "nDotL * " + lightDiffuse : "" ) //
				.append( specular ? ( ambient || diffuse ? " +\n\t\t" : "" )
						+ ( specularityVar != null ? "nDotHv * " + specularityVar + " * " + lightSpecular : "nDotHv * " + lightSpecular ) : "" ) //
				.append( "\n	);\n" ) //
				.append( "#else\n" ) //
				.append( "	" ) //
				.append( thisOutputVar.name ) //
				.append( " = " ) //
				.append( thisOutputVar.type ) //
				.append( "(0.0);\n" ) //
				.append( "#endif\n" );

		code.append( "	}\n" ); // end scope
		return code.toString();
	}

	public final int getLightIndex()
	{
		return lightIndex;
	}

	@Override
	public ShaderScope getResultScope()
	{
		return ShaderScope.Fragment;
	}

	public final boolean isAmbient()
	{
		return ambient;
	}

	public boolean isAttenuateDistance()
	{
		return attenuateDistance;
	}

	public final boolean isAttenuateSpot()
	{
		return attenuateSpot;
	}

	public final boolean isDiffuse()
	{
		return diffuse;
	}

	public final boolean isSpecular()
	{
		return specular;
	}

	public final boolean isTwoSided()
	{
		return twoSided;
	}

	public final void setAmbient( final boolean na )
	{
		ambient = na;
	}

	public void setAttenuateDistance( boolean aAttenuateDistance )
	{
		attenuateDistance = aAttenuateDistance;
	}

	public final void setAttenuateSpot( final boolean na )
	{
		attenuateSpot = na;
	}

	public void setAttenuationFunction( LightAttenuationFunction aAttenuationFunction )
	{
		attenuationFunction = aAttenuationFunction;
	}

	public final void setDiffuse( final boolean na )
	{
		diffuse = na;
	}

	public final void setLightIndex( final int na )
	{
		lightIndex = na;
	}

	public final void setSpecular( final boolean na )
	{
		specular = na;
	}

	public final void setTwoSided( final boolean na )
	{
		twoSided = na;
	}	

}
