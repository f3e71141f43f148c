// Light accumulation of the deferred renderer: the diffuse and specular factors of one light at
// each pixel, from the normal and eye space depth of the G-buffer (normalPosTex: encoded normal in
// xy, eye space z in z; see N_DECOMPRESS and VZ_DECOMPRESS). The factors are added up over the
// lights: rgb the light color times the diffuse factor, a the specular factor.
//
// lightPos: eye space position, w the linear attenuation (1 / radius)
// lightColor: color, w the shininess
// lightSpot: eye space spot direction, w the cosine of the cutoff angle (SPOT)

#ifdef GL_ES
precision highp float;
#endif

uniform sampler2D normalPosTex;

#ifdef INSTANCED
varying vec4 vLightPos;
varying vec4 vLightColor;
varying vec4 vLightSpot;
#define LIGHT_POS vLightPos
#define LIGHT_COLOR vLightColor
#define LIGHT_SPOT vLightSpot
#else
uniform vec4 lightPos;
uniform vec4 lightColor;
uniform vec4 lightSpot;
#define LIGHT_POS lightPos
#define LIGHT_COLOR lightColor
#define LIGHT_SPOT lightSpot
#endif

varying vec2 vUv;
varying vec3 vViewRay;

void main()
{
	vec4 normalPos = texture2D(normalPosTex, vUv);
	float z = VZ_DECOMPRESS(normalPos);
	// the background keeps the cleared depth of 0
	if (z >= 0.0)
		discard;

	vec3 normal;
	N_DECOMPRESS(normal, normalPos.xy);
	vec3 position = vViewRay * (z / vViewRay.z);

	vec3 toLight = LIGHT_POS.xyz - position;
	float distance = length(toLight);
	vec3 l = toLight / distance;
	float attenuation = clamp(1.0 - distance * LIGHT_POS.w, 0.0, 1.0);
#ifdef SPOT
	if (LIGHT_SPOT.w > -1.0 && dot(-l, normalize(LIGHT_SPOT.xyz)) < LIGHT_SPOT.w)
		attenuation = 0.0;
#endif

	float diffuse = max(dot(normal, l), 0.0);
	float specular = 0.0;
	if (diffuse > 0.0)
		specular = pow(max(dot(reflect(-l, normal), normalize(-position)), 0.0), max(LIGHT_COLOR.w, 1.0));

	gl_FragColor = vec4(LIGHT_COLOR.rgb * (diffuse * attenuation), specular * attenuation);
}
