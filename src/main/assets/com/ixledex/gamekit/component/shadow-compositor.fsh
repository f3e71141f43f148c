// Composition of the shadow pipeline, drawn over the screen: the color of each pixel from the
// G-buffer (diffuseSpecTex: diffuse color, specular in a; normalPosTex: encoded normal in xy,
// eye space z in z, see N_DECOMPRESS and VZ_DECOMPRESS), lit by one light and darkened by the
// shadow (shadowMapTex: 1 lit, 0 in shadow).
//
// lightPosOrDir: eye space position (w 1), or direction towards the light (w 0)
// lightColorShininess: light color, w the shininess
// textured, lighting, shadowing: 1 to use the diffuse color, the light and the shadow
// shadowOpacity: how dark the shadow is, 0 to 1

#ifdef GL_ES
precision highp float;
#endif

uniform sampler2D shadowMapTex;
uniform sampler2D normalPosTex;
uniform sampler2D diffuseSpecTex;

uniform vec4 lightPosOrDir;
uniform vec4 lightColorShininess;
uniform int textured;
uniform int lighting;
uniform int shadowing;
uniform float shadowOpacity;

varying vec2 vUv;
varying vec3 vViewRay;

// the share of the diffuse color shown where the light doesn't reach
const float AMBIENT = 0.2;

void main()
{
	vec4 diffuseSpec = texture2D(diffuseSpecTex, vUv);
	vec4 normalPos = texture2D(normalPosTex, vUv);
	float z = VZ_DECOMPRESS(normalPos);
	// the background keeps the cleared depth of 0
	if (z >= 0.0)
	{
		gl_FragColor = vec4(diffuseSpec.rgb, 1.0);
		return;
	}

	vec3 albedo = textured != 0 ? diffuseSpec.rgb : vec3(1.0);
	float shadow = 1.0;
	if (shadowing != 0)
		shadow = mix(1.0, texture2D(shadowMapTex, vUv).r, shadowOpacity);

	vec3 color;
	if (lighting != 0)
	{
		vec3 normal;
		N_DECOMPRESS(normal, normalPos.xy);
		vec3 position = vViewRay * (z / vViewRay.z);
		vec3 l = lightPosOrDir.w == 0.0 ? normalize(lightPosOrDir.xyz) : normalize(lightPosOrDir.xyz - position);
		float diffuse = max(dot(normal, l), 0.0);
		float specular = 0.0;
		if (diffuse > 0.0)
			specular = pow(max(dot(reflect(-l, normal), normalize(-position)), 0.0), lightColorShininess.w) * diffuseSpec.a;
		color = albedo * AMBIENT + lightColorShininess.rgb * (albedo * diffuse + specular) * shadow;
	}
	else
	{
		color = albedo * shadow;
	}

	gl_FragColor = vec4(color, 1.0);
}
