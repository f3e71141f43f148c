// Full screen quad with the view ray of each pixel: the quad spans -1 to 1 in x and y and is
// drawn without any matrix. vUv is the screen position in 0 to 1, vViewRay the eye space point
// of the pixel on the near plane (projInv is the inverse projection), so that the eye space
// position at depth z is vViewRay * (z / vViewRay.z), or vec3(vViewRay.xy, z) for an
// orthographic projection.

attribute vec3 vertex;

uniform mat4 projInv;

varying vec2 vUv;
varying vec3 vViewRay;

void main()
{
	vUv = vertex.xy * 0.5 + 0.5;
	vec4 nearPoint = projInv * vec4(vertex.xy, -1.0, 1.0);
	vViewRay = nearPoint.xyz / nearPoint.w;
	gl_Position = vec4(vertex.xy, 0.0, 1.0);
}
