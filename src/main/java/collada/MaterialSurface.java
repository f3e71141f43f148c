package collada;

import com.ixledex.material.ISurface;
import com.ixledex.material.MapList;
import com.ixledex.material.MaterialShader;
import com.ixledex.model.GeometryData;
import com.ixledex.shader.Shader;
import com.ixledex.shader.ShaderState;

/** This surface implementation holds a material shader, a shader-state and
    a list of maps that together form the surface-description.*/
public abstract class MaterialSurface implements ISurface
{

    //Constructors

	/** Constructor.*/
	public MaterialSurface()
	{
        this.mapList = new MapList();
        this.shaderState = new ShaderState();
	}

    //Methods

	/** Copies the source surface to this surface.*/
	public final void copyFrom(final MaterialSurface source)
	{
		//copy the maps of the source to this surface
        this.mapList.set(source.mapList);
		//use the shader of the source
        this.setShader(source.getShader());
		//copy the shader-state values of the source
        this.shaderState.syncValues(source.shaderState);
	}
	/** Clones this surface.*/
	@Override public abstract MaterialSurface clone();
	@Override public MapList getMapList()
	{
	    return this.mapList;
	}
	/** Returns the material shader assigned to this surface.*/
	@Override public MaterialShader getShader()
	{
		return this.shader;
	}
	/** Returns a reference to the shader-state managed by this surface.*/
	public ShaderState getShaderState()
	{
	    return this.shaderState;
	}
    /** ISurface implementation: Returns the shader that the assigned material
		shader provides for the given geometry, group and instance, with its
		state synchronized to the shader-state of this surface. If no shader
		is assigned or none is provided, a NULL pointer is returned.*/
	@Override public final Shader getSurfaceShader(final GeometryData geometry,final int groupIdx,final int instanceIdx)
	{
		// The returned shader is shared, and its state is overwritten with this surface's values
		// on every call.
		if(this.shader==null) return null;
		//get shader for the geometry
		Shader shader = this.shader.accessShader(geometry,groupIdx,instanceIdx);
		if(shader!=null)
			shader.getState().syncValues(this.shaderState);
		return shader;
	}
	/** Defines the shader that is used by this surface. If there was already
    	a shader, the old shader is released and that new shader-object is
      	referenced.*/
	@Override public final void setShader(final MaterialShader shader)
	{
		// The new shader is used before the old one is released. This way, reassigning a shader to
		// a surface that already holds it cannot drop that shader's count to zero in between.
		// Setting the same shader again does nothing.
		if(this.shader!=shader)
		{
			final MaterialShader oldShader = this.shader;
			this.shader = shader;
			if(this.shader!=null)
				this.shader.use();
			if(oldShader!=null)
				oldShader.release();
		}
	}
	/** This method releases the maps and the shader used by the surface.*/
	@Override public final void unreferenceAssets()
	{
        this.mapList.unreferenceAssets();
		// Passing null releases the current shader and leaves the surface with no shader, so
		// getSurfaceShader returns null afterwards.
		this.setShader(null);
	}

	//Members

	private MaterialShader shader;
    protected final MapList mapList;
	private final ShaderState shaderState;

}
