/*
 * Generates GLSL text for a single light's lighting term, evaluated in the vertex shader. getBlock
 * checks the enabled terms, registers the light, and declares the struct, uniform, optional
 * twoSided input and shared vertex variables. getCode reads those back and builds the source.
 * Unlike the fragment node, the normal comes from the compiler's nMvVert variable rather than an
 * input, and there is no specular factor input. The spot test also reuses the normalized light
 * direction rather than a separate one.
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
import com.ixledex.shader.ShaderPrecision;
import com.ixledex.shader.ShaderType;
import com.ixledex.shader.ShaderUniform;

public class PerVertexLighting extends GraphNode implements LazyCode
{

	/**
	 * Names the lightMaterial<index> uniforms and indexes halfVectorsMvVert and lightsDirMvVert;
	 * index 0 reads lightMaterial0_diffuse.
	 */
	private int	lightIndex;
	private boolean ambient;
	private boolean diffuse;
	private boolean specular;
	private boolean twoSided;
	private boolean attenuateDistance;
	private LightAttenuationFunction attenuationFunction;
	private boolean attenuateSpot;

	public PerVertexLighting()
	{
		super( "color" );
		// The only input, index 0, is twoSided; by default only the diffuse term is on, with no
		// attenuation.
		setInputs( new GraphInput[] { new GraphInput( "(twoSided)" ) } ); // 0
		lightIndex = 0;
		ambient = false;
		diffuse = true;
		specular = false;
		twoSided = false;
		attenuateDistance = false;
		attenuationFunction = LightAttenuationFunction.exponential;
		attenuateSpot = false;
	}

	@Override
	public ShaderScope getBestScope()
	{
		return getResultScope();
	}

	/**
	 * Throws when ambient, diffuse and specular are all off, since the color expression would be
	 * empty. nMvVert is always a dependency because getCode always reads it; the other dependsOn
	 * tests match those in getCode.
	 */
	@Override
	public Block getBlock( Compiler compiler, ShaderScope requestedScope )
	{
		Variable thisOutputVar = compiler.getOrCreateOutputVariable( this, ShaderType.vec3, Compiler.C_P );
		final String twoSidedVar = compiler.getInputVariableName( this, 0, true );
		if( !ambient && !diffuse && !specular )
			throw new WrongFieldValueException( this, "ambient|diffuse|specular" );
		compiler.registerLight( lightIndex );

		final CodeBlock vertexBlock = new CodeBlock( this );
		vertexBlock.dependsOn( compiler, compiler.nMvVert );

		vertexBlock.structures.add( BuiltInStruct.lightMaterialStruct( lightIndex ).structCode );
		vertexBlock.uniforms.put( ShaderUniform.BuiltIn.lightMaterial( lightIndex ).name(), null );

		if( diffuse || specular )
		{
			if( twoSidedVar != null )
				vertexBlock.variables.add( twoSidedVar );
			if( twoSided || twoSidedVar != null )
				vertexBlock.dependsOn( compiler, compiler.faceSide );
		}
		if( specular )
		{
			vertexBlock.dependsOn( compiler, compiler.halfVectorsMvVert[ lightIndex ] );
		}
		// Spot attenuation is included here, unlike the fragment node, because the spot test uses
		// ld_, which is built from this direction.
		if( diffuse || specular || attenuateDistance || attenuateSpot )
		{
			vertexBlock.dependsOn( compiler, compiler.lightsDirMvVert[ lightIndex ] );
		}
		vertexBlock.declarations.add( thisOutputVar.name );

		Block result = new Block();
		result.vertex = vertexBlock;
		return result;
	}

	/**
	 * Assumes getBlock ran first. The output is declared before the opening brace so it outlives
	 * the scope, while the temporaries stay local.
	 */
	@Override
	public String getCode( Compiler compiler, Block block, ShaderScope requestedScope )
	{
		final Variable normalVar = compiler.getVariable( compiler.nMvVert );
		final String halfVectorMvVar = specular ? compiler.getVariable( compiler.halfVectorsMvVert[ lightIndex ] ).name : null;
		final String twoSidedVar;
		final String faceSideVar;
		{
			if( diffuse || specular )
			{
				Variable cv = compiler.getInputVariable( this, 0, true );
				if( cv != null )
				{
					// twoSided is read only when diffuse or specular is on. With input 1 the
					// normal is multiplied by the face sign, and with 0 it is used unchanged.
					if( cv.type != ShaderType.Int && cv.type != ShaderType.Float )
						throw new WrongInputTypeException( this, 0 ); // TODO generalize as isNumeric:boolean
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
		final String lightsDirMvVar = diffuse || specular || attenuateDistance || attenuateSpot ? compiler.getVariable( compiler.lightsDirMvVert[ lightIndex ] ).name : null;
		final Variable thisOutputVar = compiler.getOrCreateOutputVariable( this, ShaderType.vec3, Compiler.C_P );

		final StringBuilder code = new StringBuilder();
		code.append( "	" ).append( thisOutputVar.declaration() ).append( "; {\n" ); // begin scope

		final String normalCode = normalVar.name;
		final String spotDirection = "lightMaterial" + lightIndex + "_spotDirection";
		final String lightAmbient = "lightMaterial" + lightIndex + "_ambient";
		final String lightDiffuse = "lightMaterial" + lightIndex + "_diffuse";
		final String lightSpecular = "lightMaterial" + lightIndex + "_specular";
		final String lightShininess = "lightMaterial" + lightIndex + "_shininess";
		final String lightPositionW = "lightMaterial" + lightIndex + "_position.w";
		final String lightAttenuation = "lightMaterial" + lightIndex + "_attenuation";
		final String isSpot = "lightMaterial" + lightIndex + "_spot";
		final String spotCosCutoff = "lightMaterial" + lightIndex + "_spotCosCutoff";
		final String spotExponent = "lightMaterial" + lightIndex + "_spotExponent";

		// The trailing #else and #endif pair with the conditional LIGHT_START emits, leaving the
		// zero vector in the other branch. With distance attenuation, dist is reused to normalize:
		// a direction of length 4 is divided by 4.
		code.append( Compiler.LIGHT_START( lightIndex ) )
				.append( diffuse || specular || attenuateDistance || attenuateSpot ? ( attenuateDistance ? "	" + Compiler.V_P + " float dist = length(" + lightsDirMvVar
						+ ");\n" + "	" + Compiler.V_P + " vec3 ld_ = " + lightsDirMvVar + " / dist;\n" : "	" + Compiler.V_P + " vec3 ld_ = normalize(" + lightsDirMvVar
						+ ");\n" ) : "" );

		code.append( diffuse || specular ? ( "	" + Compiler.N_P + " vec3 nForLight;\n" + ( twoSidedVar != null ? "	nForLight = mix(1.0, sign(" + faceSideVar
				+ "), float(" + twoSidedVar + ")) * " + normalCode + ";\n" : ( twoSided ? "	nForLight = sign(" + faceSideVar + ") * " : "	nForLight = " )
				+ normalCode + ";\n" ) ) : "" );

		code.append( diffuse ? "	" + Compiler.N_P + " float nDotL = max(dot(nForLight, ld_), 0.0);\n" : "" );

		// With no factor input, the specular term in the sum is just nDotHv *
		// lightMaterial<index>_specular.
		code.append( specular ? "	" + Compiler.N_P + " float nDotHv = max(dot(nForLight, normalize(" + halfVectorMvVar + ")), 0.0);\n" + "	nDotHv = pow(nDotHv, "
				+ lightShininess + ");\n" : "" );

		// Exponential attenuation (1, 0.5, 0) at dist 2 gives 1/(1 + 1) = 0.5, and a position w of
		// 0 resets att to 1.0. spotEffect negates the dot of the spot direction with ld_; step
		// drops the factor to 0 below spotCosCutoff, and isSpot blends between att and that
		// factor.
		code.append( attenuateDistance || attenuateSpot ? ( "	" + ShaderPrecision.MEDIUMP + " float att = 1.0;\n" //
				+ ( attenuateDistance ? PerPixelLighting.attenuationCode( lightAttenuation, this.attenuationFunction ) : "" ) //
				+ "	att = mix(1.0, att, " + lightPositionW + ");\n" //
				+ ( attenuateSpot ? "	" + ShaderPrecision.MEDIUMP + " float spotEffect = -dot(" + spotDirection + ", ld_);\n" //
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
				.append( specular ? ( ambient || diffuse ? " +\n\t\t" : "" ) + "nDotHv * " + lightSpecular : "" ) //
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

	public LightAttenuationFunction getAttenuationFunction()
	{
		return attenuationFunction;
	}

	@Override
	public ShaderScope getResultScope()
	{
		// Vertex scope is both the result scope and, through getBestScope, the preferred one.
		return ShaderScope.Vertex;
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
