// Shadow of one partition of a partitioned shadow map, drawn over the screen: for each pixel the
// eye space position is rebuilt from the depth of the G-buffer (depthTex), moved into the shadow
// map of the partition (eyeToLightCS: eye space to shadow map space, 0 to 1 in x, y and depth) and
// compared with the depth stored there. The output is 1 where lit and 0 in shadow; pixels outside
// the depth range of the partition (partitionRange: near, far distance) output 0, background pixels 1,
// and the partitions are added up.
//
// The shadow map holds, by filter: SM_SSM and SM_PCF the depth; SM_VSM the depth and its square;
// SM_ESM exp(ESM_EXPONENT * depth); SM_SEVSM exp(EVSM_EXPONENTS_POS * depth) and its square;
// SM_EVSM exp(EVSM_EXPONENTS_POS * depth), -exp(EVSM_EXPONENTS_NEG * depth) and their squares
// (exponential depths are taken of depth * 2 - 1).

#if defined(GL_ES) && defined(SM_PARALLELTEST)
#extension GL_OES_standard_derivatives : enable
#endif

#ifdef GL_ES
precision highp float;
#endif

uniform sampler2D shadowMapTex;
uniform sampler2D depthTex;
#ifdef SM_DERIVATIVE
uniform sampler2D derivativeTex;
#endif

uniform mat4 eyeToLightCS;
uniform vec2 plane;
uniform vec2 partitionRange;
uniform vec3 lightDir;

varying vec2 vUv;
varying vec3 vViewRay;

#ifdef SM_DERIVATIVE
// the change of the shadow map coordinate to the next pixel in x and y
vec2 smGradX;
vec2 smGradY;
#define SM_SAMPLE(uv) textureGrad(shadowMapTex, uv, smGradX, smGradY)
#else
#define SM_SAMPLE(uv) texture2D(shadowMapTex, uv)
#endif

// eye space z of a depth of the G-buffer (plane: see ShadowMap.setPartitionPlane)
float toViewZ(float depth)
{
#ifdef CAM_ORTHO
	return plane.y * depth + plane.x;
#else
	return plane.y / (depth + plane.x);
#endif
}

vec3 toViewPosition(vec3 ray, float z)
{
#ifdef CAM_ORTHO
	return vec3(ray.xy, z);
#else
	return ray * (z / ray.z);
#endif
}

vec3 toShadowMap(vec3 position)
{
	vec4 p = eyeToLightCS * vec4(position, 1.0);
	return p.xyz / p.w;
}

#if defined(SM_VSM) || defined(SM_SEVSM) || defined(SM_EVSM)
// share of the light that passes occluders of the given mean and mean square
float chebyshev(vec2 moments, float t, float minVariance)
{
	if (t <= moments.x)
		return 1.0;
	float variance = max(moments.y - moments.x * moments.x, minVariance);
	float d = t - moments.x;
	float p = variance / (variance + d * d);
	return clamp((p - LIGHT_BLEED) / (1.0 - LIGHT_BLEED), 0.0, 1.0);
}
#endif

#if defined(SM_SSM) || defined(SM_PCF)
float depthTest(vec2 uv, float reference)
{
	return reference <= SM_SAMPLE(uv).r ? 1.0 : 0.0;
}
#endif

// 1 lit, 0 in shadow, for a receiver at depth z of the shadow map
float visibility(vec2 uv, float z)
{
#if defined(SM_SSM) || defined(SM_PCF)
	float reference = z;
#ifdef SM_DEPTHSCALE
	reference *= SM_SCALE;
#endif
	reference -= SM_BIAS;
#ifdef SM_PCF
	float lit = 0.0;
	float first = -0.5 * float(PCF_SAMPLES - 1);
	for (int y = 0; y < PCF_SAMPLES; y++)
	{
		for (int x = 0; x < PCF_SAMPLES; x++)
		{
			vec2 offset = (vec2(first) + vec2(float(x), float(y))) * (PCF_RADIUS / float(SM_SIZE));
			lit += depthTest(uv + offset, reference);
		}
	}
	return lit / float(PCF_SAMPLES * PCF_SAMPLES);
#else
	return depthTest(uv, reference);
#endif
#elif defined(SM_VSM)
	return chebyshev(SM_SAMPLE(uv).rg, z, VSM_MIN_VARIANCE);
#elif defined(SM_ESM)
	float occluder = SM_SAMPLE(uv).r;
	return clamp(occluder * exp(-ESM_EXPONENT * (z * 2.0 - 1.0)), 0.0, 1.0);
#elif defined(SM_SEVSM)
	float warped = exp(EVSM_EXPONENTS_POS * (z * 2.0 - 1.0));
	return chebyshev(SM_SAMPLE(uv).rg, warped, EVSM_DERIVATION * warped * warped);
#elif defined(SM_EVSM)
	vec4 moments = SM_SAMPLE(uv);
	float positive = exp(EVSM_EXPONENTS_POS * (z * 2.0 - 1.0));
	float negative = -exp(EVSM_EXPONENTS_NEG * (z * 2.0 - 1.0));
	float litPositive = chebyshev(moments.xz, positive, EVSM_DERIVATION * positive * positive);
	float litNegative = chebyshev(moments.yw, negative, EVSM_DERIVATION * negative * negative);
	return min(litPositive, litNegative);
#else
	return 1.0;
#endif
}

void main()
{
	float depth = texture2D(depthTex, vUv).r;
#ifdef SM_BACKGROUNDTEST
	if (depth >= 1.0)
	{
		gl_FragColor = vec4(1.0);
		return;
	}
#endif

	float z = toViewZ(depth);
#ifdef SM_PARTITIONTEST
	if (-z < partitionRange.x || -z > partitionRange.y)
	{
		gl_FragColor = vec4(0.0);
		return;
	}
#endif

	vec3 position = toViewPosition(vViewRay, z);
	vec3 shadowCoord = toShadowMap(position);
#ifdef SM_FRUSTUMTEST
	if (any(lessThan(shadowCoord, vec3(0.0))) || any(greaterThan(shadowCoord, vec3(1.0))))
	{
		gl_FragColor = vec4(1.0);
		return;
	}
#endif

#ifdef SM_DERIVATIVE
	// eye space depth of the next pixels in x and y
	vec2 nextZ = vec2(z) + texture2D(derivativeTex, vUv).rg;
	smGradX = toShadowMap(toViewPosition(vViewRay + dFdx(vViewRay), nextZ.x)).xy - shadowCoord.xy;
	smGradY = toShadowMap(toViewPosition(vViewRay + dFdy(vViewRay), nextZ.y)).xy - shadowCoord.xy;
#endif

	float lit;
#ifdef SM_PARALLELTEST
	// surfaces facing away from a directional light are in their own shadow
	vec3 normal = normalize(cross(dFdx(position), dFdy(position)));
	if (dot(normal, lightDir) <= 0.0)
		lit = 0.0;
	else
#endif
	lit = visibility(shadowCoord.xy, shadowCoord.z);

	gl_FragColor = vec4(lit, lit, lit, 1.0);
}
