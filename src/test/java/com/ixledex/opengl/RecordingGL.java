/*
 * Gives tests an IGL without a GL device. A dynamic proxy turns every interface call into a line
 * in calls, and answers only the queries the rendering code needs in order to go on. Shader
 * sources are kept per shader and joined into their program on attach, so attribute locations
 * exist only for names found in that program's sources. Tests set supported, uniforms and pixels
 * before rendering, then read calls or calls(prefix).
 */
package com.ixledex.opengl;

import com.ixledex.scene.ISceneTarget;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Test-only fake of the GL device: an {@link IGL} that records the calls made on it ("glEnable
 * 3042") and answers only what the code asks: the supported features, new object names, a
 * complete framebuffer status, every name a texture, the GL version "2.0", shaders that compile
 * and link with the active uniforms a test lists, a location for each uniform and for each
 * attribute named in the shader sources, and the pixels a test puts into glReadPixels.
 */
public final class RecordingGL {
	public final List<String> calls = new ArrayList<>();
	/**
	 * Mutable, so a test can add extensions such as mrt before the code under test asks for them.
	 */
	public final EnumSet<GLApiExt> supported = EnumSet.of(GLApiExt.va, GLApiExt.vbo, GLApiExt.fbo, GLApiExt.shader,
			GLApiExt.multiTexturing);
	public final GLc glc = new GLc(null);
	/** Fills the buffer of glReadPixels(x, y, w, h, format, type, ByteBuffer); nothing when null. */
	public Consumer<ByteBuffer> pixels;
	/** The active uniforms of every program, name to GL type, e.g. "colorTex" 35678 (sampler2D). */
	public final Map<String, Integer> uniforms = new LinkedHashMap<>();
	/**
	 * One location per name across all programs, numbered in order of first request, so a name
	 * gets the same location in every program.
	 */
	private final Map<String, Integer> locations = new HashMap<>();
	/** The sources of each shader and program. */
	private final Map<Integer, String> sources = new HashMap<>();
	/**
	 * The last object name handed out; glGen and glCreate calls get 1, 2, 3 and so on, never 0.
	 */
	private int names;

	public final IGL gl = (IGL) Proxy.newProxyInstance(IGL.class.getClassLoader(), new Class<?>[] { IGL.class },
			(proxy, m, args) -> {
				String name = m.getName();
				// These answers return before recording, so they never appear in calls. hashCode,
				// equals and toString are answered here so that the proxy works in collections and
				// messages.
				switch (name) {
					case "getGLc": return glc;
					case "isSupported": return supported.contains(args[0]);
					case "glGetString": return "2.0";
					case "glCheckFramebufferStatus": return IGL.GL_FRAMEBUFFER_COMPLETE;
					case "glIsTexture": return true;
					case "hashCode": return System.identityHashCode(proxy);
					case "equals": return proxy == args[0];
					case "toString": return "RecordingGL";
					default: break;
				}
				StringBuilder call = new StringBuilder(name);
				for (int i = 0; args != null && i < args.length; ++i) {
					// Buffers are recorded as buf, so the recorded text does not depend on their
					// content.
					call.append(' ').append(args[i] instanceof java.nio.Buffer ? "buf" : String.valueOf(args[i]));
				}
				calls.add(call.toString());
				if (name.equals("glShaderSource"))
					sources.put((Integer) args[0], (String) args[1]);
				if (name.equals("glAttachShader"))
					sources.merge((Integer) args[0], sources.getOrDefault(args[1], ""), String::concat);
				// An attribute that does not appear as a whole word in the program's sources gets
				// -1, as GL returns for an inactive attribute.
				if (name.equals("glGetAttribLocation") && !sources.getOrDefault(args[0], "").matches("(?s).*\\b" + args[1] + "\\b.*"))
					return -1;
				if (name.equals("glGetUniformLocation") || name.equals("glGetAttribLocation"))
					return locations.computeIfAbsent((String) args[1], k -> locations.size());
				if (name.equals("glGetProgram") && ((int) args[1] == IGL.GL_ACTIVE_UNIFORMS || (int) args[1] == IGL.GL_ACTIVE_UNIFORM_MAX_LENGTH))
					((IntBuffer) args[2]).put(0, (int) args[1] == IGL.GL_ACTIVE_UNIFORMS ? uniforms.size() : 32); // count, longest name
				if (name.equals("glGetActiveUniform")) {
					// The index picks the uniform in the insertion order of the LinkedHashMap.
					// Each is reported with size 1, its listed type, and its name bytes copied
					// into the name buffer.
					Map.Entry<String, Integer> u = new ArrayList<>(uniforms.entrySet()).get((int) args[1]);
					((IntBuffer) args[3]).put(0, u.getKey().length());
					((IntBuffer) args[4]).put(0, 1);
					((IntBuffer) args[5]).put(0, u.getValue());
					((ByteBuffer) args[6]).put(0, u.getKey().getBytes(), 0, u.getKey().length());
				}
				if ((name.equals("glGetShader") || name.equals("glGetProgram")) && (int) args[1] >= IGL.GL_COMPILE_STATUS && (int) args[1] <= IGL.GL_VALIDATE_STATUS)
					((IntBuffer) args[2]).put(0, 1); // compile, link and validate status
				if (name.equals("glReadPixels") && args[6] instanceof ByteBuffer) {
					ByteBuffer read = (ByteBuffer) args[6];
					// The buffer is zeroed from position to limit first, so the pixels consumer
					// only writes what should differ from 0.
					for (int i = read.position(); i < read.limit(); ++i)
						read.put(i, (byte) 0);
					if (pixels != null)
						pixels.accept(read);
				}
				Class<?> r = m.getReturnType();
				// Checked after the recording and source steps, so glCreateShader and
				// glCreateProgram are recorded and draw from the same counter as glGen names.
				if (name.startsWith("glGen") || name.startsWith("glCreate"))
					return ++names;
				// Any other call returns the zero value of a primitive return type, read from a
				// fresh one-element array, or null for void and object types.
				return r.isPrimitive() && r != void.class ? java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(r, 1), 0) : null;
			});

	/** @return an api of this GL for the target (may be null) */
	public IGLApi api(ISceneTarget target) {
		// Each call wraps the same proxy in a new IGLApi; the target is only handed back.
		return new IGLApi() {
			public IGL getGL() { return gl; }
			public ISceneTarget getSceneTarget() { return target; }
		};
	}

	/** @return the recorded calls whose text starts with the prefix */
	public List<String> calls(String prefix) {
		List<String> out = new ArrayList<>();
		for (String c : calls)
			if (c.startsWith(prefix))
				out.add(c);
		return out;
	}
}
