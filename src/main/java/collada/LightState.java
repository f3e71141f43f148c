/*
 * Holds mutable per-light data: a transform, position and direction vectors, spot direction and
 * color arrays of three floats each, and ambient and diffuse light models, all allocated once by
 * the constructor.
 */
package collada;

import com.ixledex.math.Mat4x4;
import com.ixledex.math.Vec3;
import com.ixledex.opengl.LightModel;

public final class LightState
{
	public final Mat4x4 transform;
	public final Vec3 position;
	public final float[] spotDirection;
	public final Vec3 direction;
	public final float[] colorBuffer;
	public final LightModel ambientModel;
	public final LightModel diffuseModel;
	/**
	 * Being a boxed Boolean, this starts as null until assigned.
	 */
	public Boolean enabled;
	public boolean spot;
		
	public LightState()
	{
		this.transform = new Mat4x4();
		this.position = new Vec3();
		this.spotDirection = new float[3];
		this.direction = new Vec3();
		this.colorBuffer = new float[3];
		this.ambientModel = new LightModel();
		this.diffuseModel = new LightModel();
	}
}
