// Light accumulation of the deferred renderer: one quad per light, covering the screen rectangle
// of the light. The quad spans 0 to 1 in x and y and is mapped onto window (x, y, width, height in
// normalized device coordinates). With INSTANCED the light data comes as per instance attributes,
// else as uniforms.

attribute vec3 vertex;

#ifdef INSTANCED
attribute vec4 lightPos;
attribute vec4 lightColor;
attribute vec4 window;
attribute vec4 lightSpot;

varying vec4 vLightPos;
varying vec4 vLightColor;
varying vec4 vLightSpot;
#else
uniform vec4 window;
#endif

uniform mat4 projInv;

varying vec2 vUv;
varying vec3 vViewRay;

void main()
{
	vec2 ndc = window.xy + vertex.xy * window.zw;
	vUv = ndc * 0.5 + 0.5;
	vec4 nearPoint = projInv * vec4(ndc, -1.0, 1.0);
	vViewRay = nearPoint.xyz / nearPoint.w;
#ifdef INSTANCED
	vLightPos = lightPos;
	vLightColor = lightColor;
	vLightSpot = lightSpot;
#endif
	gl_Position = vec4(ndc, 0.0, 1.0);
}
