#version 430
// Fits the depth partitions and the box of each partition around the visible pixels of the depth
// buffer (reduceTex), for the partitioned shadow map. ShadowMap builds one program per pass from
// this source, selected by a define:
//   PASS_CLEAR         resets the results; one invocation
//   PASS_REDUCTION     least and greatest depth below 1 (the background); 64 x 64 pixels a group
//   PASS_PARTITIONING  the depth of each partition bound, split logarithmically; one group a bound
//   PASS_TIGHT_BOX     the box of each partition (NUM_PARTITIONS) around its pixels, in world space,
//                      or in light space (viewInv per partition) with VIEW_ORTHO; 64 x 64 pixels a
//                      group
// The results are read back from the storage buffer at binding 0. Depths and box coordinates are
// kept as the bits of floats from 0 to 1, which order like the floats, so atomicMin and atomicMax
// can gather them; box coordinates c are stored as c / (2 * FLOAT_QUANTIZE_MAX) + 0.5.
// plane turns a depth into an eye space z: plane.y / (depth + plane.x), or with CAM_ORTHO
// plane.y * depth + plane.x.

layout(std430, binding = 0) buffer ShadowBoxes
{
	uint depthMin;
	uint depthMax;
	float partitionDepths[5];
	float padding;
	uint boxMin[12];
	uint boxMax[12];
};

float toViewZ(vec2 plane, float depth)
{
#ifdef CAM_ORTHO
	return plane.y * depth + plane.x;
#else
	return plane.y / (depth + plane.x);
#endif
}

#ifdef PASS_CLEAR
layout(local_size_x = 1) in;

void main()
{
	depthMin = floatBitsToUint(1.0);
	depthMax = floatBitsToUint(0.0);
	for (int i = 0; i < 12; i++)
	{
		boxMin[i] = floatBitsToUint(1.0);
		boxMax[i] = floatBitsToUint(0.0);
	}
}
#endif

#ifdef PASS_REDUCTION
layout(local_size_x = 16, local_size_y = 16) in;

uniform sampler2D reduceTex;
// the last texel in x and y
uniform vec2 reduceTexSize;

void main()
{
	ivec2 base = ivec2(gl_GlobalInvocationID.xy) * 4;
	ivec2 last = ivec2(reduceTexSize);
	float least = 1.0;
	float greatest = 0.0;
	for (int y = 0; y < 4; y++)
	{
		for (int x = 0; x < 4; x++)
		{
			ivec2 texel = base + ivec2(x, y);
			if (texel.x > last.x || texel.y > last.y)
				continue;
			float depth = texelFetch(reduceTex, texel, 0).r;
			if (depth < 1.0)
			{
				least = min(least, depth);
				greatest = max(greatest, depth);
			}
		}
	}
	if (least <= greatest)
	{
		atomicMin(depthMin, floatBitsToUint(least));
		atomicMax(depthMax, floatBitsToUint(greatest));
	}
}
#endif

#ifdef PASS_PARTITIONING
layout(local_size_x = 1) in;

uniform vec2 plane;

void main()
{
	uint bound = gl_WorkGroupID.x;
	uint partitions = gl_NumWorkGroups.x - 1u;
	float near = -toViewZ(plane, uintBitsToFloat(depthMin));
	float far = -toViewZ(plane, uintBitsToFloat(depthMax));
	float depth;
	if (bound == 0u)
		depth = near;
	else if (bound == partitions)
		depth = far;
	else
		depth = near * pow(far / near, float(bound) / float(partitions));
	partitionDepths[bound] = depth;
}
#endif

#ifdef PASS_TIGHT_BOX
layout(local_size_x = 16, local_size_y = 16) in;

uniform sampler2D reduceTex;
// the last texel in x and y
uniform vec2 reduceTexSize;
uniform vec2 plane;
uniform mat4 projInv;
#ifdef VIEW_ORTHO
uniform mat4 viewInv[4];
#define VIEW_INV(p) viewInv[p]
#else
uniform mat4 viewInv;
#define VIEW_INV(p) viewInv
#endif

void main()
{
	vec3 least[NUM_PARTITIONS];
	vec3 greatest[NUM_PARTITIONS];
	for (int p = 0; p < NUM_PARTITIONS; p++)
	{
		least[p] = vec3(1.0);
		greatest[p] = vec3(0.0);
	}

	ivec2 base = ivec2(gl_GlobalInvocationID.xy) * 4;
	ivec2 last = ivec2(reduceTexSize);
	for (int y = 0; y < 4; y++)
	{
		for (int x = 0; x < 4; x++)
		{
			ivec2 texel = base + ivec2(x, y);
			if (texel.x > last.x || texel.y > last.y)
				continue;
			float depth = texelFetch(reduceTex, texel, 0).r;
			if (depth >= 1.0)
				continue;

			float z = toViewZ(plane, depth);
			int p;
			for (p = NUM_PARTITIONS - 1; p > 0; --p)
			{
				if (-z >= partitionDepths[p])
					break;
			}

			vec2 ndc = vec2(texel) / reduceTexSize * 2.0 - 1.0;
			vec4 ray = projInv * vec4(ndc, 0.0, 1.0);
#ifdef CAM_ORTHO
			vec3 position = vec3(ray.xy / ray.w, z);
#else
			vec3 position = ray.xyz * (z / ray.z);
#endif
			vec3 world = (VIEW_INV(p) * vec4(position, 1.0)).xyz;
			vec3 quantized = clamp(world / (2.0 * float(FLOAT_QUANTIZE_MAX)) + 0.5, 0.0, 1.0);
			least[p] = min(least[p], quantized);
			greatest[p] = max(greatest[p], quantized);
		}
	}

	for (int p = 0; p < NUM_PARTITIONS; p++)
	{
		if (least[p].x > greatest[p].x)
			continue;
		for (int c = 0; c < 3; c++)
		{
			atomicMin(boxMin[p * 3 + c], floatBitsToUint(least[p][c]));
			atomicMax(boxMax[p * 3 + c], floatBitsToUint(greatest[p][c]));
		}
	}
}
#endif
