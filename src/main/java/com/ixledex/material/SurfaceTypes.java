/*
 * Registers four named surface types with the engine and defines how each one builds a shader and
 * a surface. MaterialStandard.getOrCreateSurface looks a type up by name and passes the material's
 * default surface to createSurface as the reference. The standard type copies every map from that
 * reference. The no-material type keeps one colour map, taking opacity first and diffuse
 * otherwise.
 */
package com.ixledex.material;

import com.ixledex.IxleDex;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.shader.ShaderGenerator;
import com.ixledex.shader.ShaderParam;

public final class SurfaceTypes
{	/**
	 * The default surface type.
	 */
	public static final String SURFACE_DEFAULT = "surface";
	
	/**
	 * A surface type whose shaders are generated without material parameters. Its surfaces keep only
	 * the opacity or the diffuse map.
	 */
	public static final String SURFACE_NO_MATERIAL = "noMaterial";
	
	public static final String SURFACE_MRT = "mrt";
	
	public static final String SURFACE_MRT_WT_DERIVATIVES = "mrtWtDerivatives";
	
	/**
	 * The default and the two MRT names share StandardSurfaceType and differ only in its flags, so
	 * "mrtWtDerivatives" is the only one that sets both.
	 */
	public static void registerDefaultSurfaceTypes(IxleDex engine)
	{	engine.addSurfaceType(SurfaceTypes.SURFACE_DEFAULT,			new StandardSurfaceType(false, false));
		engine.addSurfaceType(SurfaceTypes.SURFACE_NO_MATERIAL,		new NoMaterialSurfaceType());
		engine.addSurfaceType(SurfaceTypes.SURFACE_MRT,				new StandardSurfaceType(true, false));
		engine.addSurfaceType(SurfaceTypes.SURFACE_MRT_WT_DERIVATIVES,	new StandardSurfaceType(true, true));
	}
	
	/**
	 * Surface type using the standard shader, optionally with multiple render targets.
	 */
	final static class StandardSurfaceType implements ISurfaceType
	{	private final boolean mrt;
		private final boolean mrtDerivatives;
		
		public StandardSurfaceType(boolean mrt, boolean mrtDerivatives)
		{	this.mrt = mrt;
			this.mrtDerivatives = mrtDerivatives;
		}
		
		@Override
		public final MaterialShader createShader(AssetManager assets, ShaderGenerator shaderGenerator, SurfaceStandard surface)
		{	ShaderParam params = ShaderParam.standard(surface);
			// The flags are applied after ShaderParam.standard reads the surface, so one surface
			// gives a different generated shader under each standard type.
			params.mrt = this.mrt;
			params.mrtDerivatives = this.mrtDerivatives;
			return shaderGenerator.generate(assets, params);
		}
		
		@Override
		public final Surface createSurface(ISurface reference)
		{	Surface result = new Surface();
			// With a null reference, the result keeps its initial map list and the alpha mode No.
			if (reference != null)
			{	MapList srcMapList = reference.getMapList();
				MapList dstMapList = result.getMapList();
				dstMapList.set(srcMapList);
			}
			return result;
		}
	}
	
	final static class NoMaterialSurfaceType implements ISurfaceType
	{	@Override
		public final MaterialShader createShader(AssetManager assets, ShaderGenerator shaderGenerator, SurfaceStandard surface)
		{	return shaderGenerator.generate(assets, ShaderParam.noMaterial(surface));// no material
		}
		
		@Override
		public final Surface createSurface(ISurface reference)
		{	Surface result = new Surface();
			if (reference != null)
			{	MapList mapList = reference.getMapList();
				Map mapDiffuse = mapList.get(Map.MapType.Diffuse);
				Map mapOpacity = mapList.get(Map.MapType.Opacity);
				MapList dstMapList = result.getMapList();
				// Cleared first, so the result holds at most the one map chosen below.
				dstMapList.clear();
				
				Map mapColor = null;
				// Opacity wins when both maps exist, and a clone is stored rather than the
				// reference's own Map object.
				if(mapOpacity!=null)
					mapColor = mapOpacity.clone();
				else if(mapDiffuse!=null)
					mapColor = mapDiffuse.clone();
				if(mapColor!=null)
					dstMapList.put(mapColor);
			}
			return result;
		}
	}
}
