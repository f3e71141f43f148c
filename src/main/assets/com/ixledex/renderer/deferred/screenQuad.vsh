// Full screen quad: the quad spans -1 to 1 in x and y and is drawn without any matrix.
// vUv is the screen position in 0 to 1.

attribute vec3 vertex;

varying vec2 vUv;

void main()
{
	vUv = vertex.xy * 0.5 + 0.5;
	gl_Position = vec4(vertex.xy, 0.0, 1.0);
}
