/*
 * Holds the process-wide engine state behind the single instance returned by get(): rendering
 * defaults, workers, a key store for encrypted streams, surface types, key frame compression
 * limits and the model readers. Settings live in volatile fields, so a value set on one thread is
 * seen by the others without locking. Surface types sit in a concurrent map beside a name list
 * that is guarded by its own lock, which keeps the names in registration order. GL resources
 * released on any thread wait in a queue until a renderer calls flushRecycle on its GL thread;
 * that call also refreshes the cached GLSL version.
 */
package com.ixledex;

import com.ixledex.io.Stream;
import com.ixledex.material.ISurfaceType;
import com.ixledex.material.SurfaceTypes;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.model.Model;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.reader.IModelReader;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.reader.ac3d.Ac3dReader;
import com.ixledex.model.reader.ase.AseReader;
import com.ixledex.model.reader.bonzai.JmaReader;
import com.ixledex.model.reader.bonzai.JmfReader;
import com.ixledex.model.reader.bvh.BvhReader;
import com.ixledex.model.reader.dae.ColladaReader;
import com.ixledex.model.reader.ds3.Ds3Reader;
import com.ixledex.model.reader.fbx.FbxReader;
import com.ixledex.model.reader.heightmap.HeightmapReader;
import com.ixledex.model.reader.kmz.KmzReader;
import com.ixledex.model.reader.lwo.LwoReader;
import com.ixledex.model.reader.md2.Md2Reader;
import com.ixledex.model.reader.md3.Md3Reader;
import com.ixledex.model.reader.md5.Md5Reader;
import com.ixledex.model.reader.mdl7.Mdl7Reader;
import com.ixledex.model.reader.ms3d.Ms3dReader;
import com.ixledex.model.reader.obj.ObjReader;
import com.ixledex.model.reader.osgjs.OsgjsReader;
import com.ixledex.model.reader.stl.StlReader;
import com.ixledex.model.reader.x3d.X3dReader;
import com.ixledex.opengl.GLApiExt;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.shader.ShaderGeneratorConfig;
import com.ixledex.threading.IWorker;
import com.ixledex.threading.WorkerDispatcher;
import com.ixledex.util.Array;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Function;

/**
 * The engine: its settings, workers, surface types and model readers, shared by the whole process.
 */
public final class IxleDex {
	/**
	 * The most bone matrices a skinned batch may use, as the shaders declare them; a platform
	 * sets its own limit before the shaders are built.
	 */
	public static int MAX_NUM_HW_MATRICES = 32;
	
	/**
	 * Per key frame compression level (0 light, 1 medium, 2 heavy): the largest position change
	 * merged away.
	 */
	private static final float[] POSITION_MERGE_DISTANCE = { 0.0001f, 0.001f, 0.01f };
	/** Per compression level: the largest change of a percent or scale factor merged away. */
	private static final float[] PERCENT_MERGE_DISTANCE = { 0.0001f, 0.001f, 0.01f };
	/** Per compression level: the largest rotation, in radians, merged away. */
	private static final float[] ANGLE_MERGE_DISTANCE = { 0.0005f, 0.005f, 0.02f };
	
	/**
	 * Built when the class initializes, so the constructor's default surface types are registered
	 * before any caller can reach the instance.
	 */
	private static final IxleDex INSTANCE = new IxleDex();
	
	/**
	 * The model readers, in the order they are asked; created on the first read.
	 */
	private static final class ModelReaders {
		/**
		 * The holder class is initialized only on first use, which happens in read, so no reader
		 * is built until a model is read. The JVM runs that initialization once, even across
		 * threads. The first reader whose isSupported accepts the settings wins, so a reader's
		 * place in this list decides which one handles a format that two of them accept.
		 */
		static final Array<IModelReader> ALL = Array.of(new JmfReader(), new JmaReader(), new ObjReader(),
				new Ds3Reader(), new ColladaReader(), new FbxReader(), new Ac3dReader(), new AseReader(),
				new BvhReader(), new KmzReader(), new LwoReader(), new Md2Reader(), new Md3Reader(), new Md5Reader(),
				new Mdl7Reader(), new Ms3dReader(), new OsgjsReader(), new StlReader(), new X3dReader(),
				// images read as height maps come last, after every model format
				new HeightmapReader());
	}
	
	
	/**
	 * Read without locks by the getters; requestWorker and setWorker lock the instance to create
	 * or replace it.
	 */
	private volatile IWorker worker;
	private volatile IWorker internalWorker;
	private volatile Function<Stream, byte[]> keyStore;
	
	/**
	 * Lock-free, so any thread may add; only flushRecycle removes and destroys the entries.
	 */
	private final ConcurrentLinkedQueue<IDestroyable> recycled = new ConcurrentLinkedQueue<>();
	/**
	 * Compared by identity in flushRecycle, so the GLSL version is queried again only when a
	 * different context flushes.
	 */
	private volatile IGL lastContext;
	private volatile int glslVersion = 110;
	
	private final Map<String, ISurfaceType> surfaceTypes = new ConcurrentHashMap<>();
	/**
	 * Not thread-safe by itself; every access takes the lock on this list.
	 */
	private final Array<String> surfaceTypeNames = new Array<>();
	
	private volatile ShaderGeneratorConfig.LightingAlgo defaultLightingAlgo = ShaderGeneratorConfig.LightingAlgo.PerPixel;
	private volatile float defaultLodDistance = 100f;
	private volatile int textureAlphaTestTreshold = 128;
	private volatile boolean useAlphaToCoverage;
	// 3DS files are Z up, as the 3DS reader reads them by default (Options), so they open again as written.
	private volatile boolean writer3dsSwapPosition = true;
	private volatile boolean writerExportNormals = true;
	private volatile boolean multipleRenderingContext = true;
	/**
	 * Final and set to true, with no setter, so isParallelizeOnMultipleThreads always returns
	 * true.
	 */
	private final boolean parallelizeOnMultipleThreads = true;
	
	
	private IxleDex() {
		SurfaceTypes.registerDefaultSurfaceTypes(this);
	}
	
	
	public static IxleDex get() {
		return INSTANCE;
	}
	
	
	private static int level(float[] table, int compressionLevel) {
		// Clamps rather than throws: level 5 reads entry 2 and level -1 reads entry 0 of a
		// three-entry table.
		return MathFunc.clamp(compressionLevel, 0, table.length - 1);
	}
	
	
	/**
	 * Registers a surface type under a name, replacing one of the same name.
	 */
	public void addSurfaceType(String name, ISurfaceType type) {
		// The lock keeps the map and the name list in step. Only the put that returns null adds
		// the name, so the name is never listed twice, and a name that is replaced keeps its first
		// position.
		synchronized (surfaceTypeNames) {
			if (surfaceTypes.put(name, type) == null) {
				surfaceTypeNames.add(name);
			}
		}
	}
	
	/**
	 * Destroys the GL resources handed to {@link #recycle(IDestroyable)}, with the context now
	 * rendering. Renderers call this when they start.
	 */
	public void flushRecycle(IGLApi context) {
		IGL gl = context.getGL();
		// When several contexts take turns flushing, the cached version always belongs to the one
		// that flushed last.
		if (gl != lastContext) {
			lastContext = gl;
			glslVersion = GLApiExt.getGlslVersion(gl);
		}
		IDestroyable d;
		// Drains until the queue is empty, so the resources recycled while this loop runs are
		// destroyed in the same call.
		while ((d = recycled.poll()) != null) {
			d.destroy(context);
		}
	}
	
	public ShaderGeneratorConfig.LightingAlgo getDefaultLightingAlgo() {
		return defaultLightingAlgo;
	}
	
	/**
	 * Returns the distance at which models switch to their next level of detail, unless they set
	 * their own.
	 */
	public float getDefaultLodDistance() {
		return defaultLodDistance;
	}
	
	/**
	 * Returns the GLSL version of the context that rendered last (110 for 1.10, 130 for 1.30, ...);
	 * 110 before any, and -1 for a context without shaders.
	 */
	public int getGlslVersion() {
		return glslVersion;
	}
	
	/**
	 * Returns the worker of the engine's own background work; {@code null} if none is set.
	 */
	public IWorker getInternalWorker() {
		return internalWorker;
	}
	
	/**
	 * Returns the largest change of a percent value that key frame compression merges away.
	 * 
	 * @param compressionLevel
	 * 		0 light, 1 medium, 2 heavy
	 */
	public float getPercentMergeDistance(int compressionLevel) {
		// Level 1 returns 0.001; level 7 is clamped to 2 and returns 0.01.
		return PERCENT_MERGE_DISTANCE[level(PERCENT_MERGE_DISTANCE, compressionLevel)];
	}
	
	/**
	 * Returns the largest change of a position that key frame compression merges away.
	 * 
	 * @param compressionLevel
	 * 		0 light, 1 medium, 2 heavy
	 */
	public float getPositionMergeDistance(int compressionLevel) {
		return POSITION_MERGE_DISTANCE[level(POSITION_MERGE_DISTANCE, compressionLevel)];
	}
	
	/**
	 * Returns the surface type of that name; {@code null} if none is registered.
	 */
	public ISurfaceType getSurfaceType(String name) {
		return surfaceTypes.get(name);
	}
	
	/**
	 * Returns the names of the registered surface types, in the order they were registered.
	 */
	public String[] getSurfaceTypeNames() {
		synchronized (surfaceTypeNames) {
			// Copied under the lock, so the returned array does not change with later
			// registrations.
			return surfaceTypeNames.toArray(new String[surfaceTypeNames.size()]);
		}
	}
	
	/**
	 * Returns the alpha, from 0 to 255, under which a texel counts as transparent for alpha
	 * testing.
	 */
	public int getTextureAlphaTestTreshold() {
		return textureAlphaTestTreshold;
	}
	
	/**
	 * Returns the worker of the application's background work; {@code null} if none is set.
	 */
	public IWorker getWorker() {
		return worker;
	}
	
	/**
	 * Tells if two transforms are close enough for key frame compression to merge them: their
	 * positions, rotations and scales differ by no more than the limits of the level.
	 * 
	 * @param compressionLevel
	 * 		0 light, 1 medium, 2 heavy
	 */
	public boolean isMerge(int compressionLevel, Transform a, Transform b) {
		float maxDistance = getPositionMergeDistance(compressionLevel);
		float maxPercent = getPercentMergeDistance(compressionLevel);
		float maxAngle = ANGLE_MERGE_DISTANCE[level(ANGLE_MERGE_DISTANCE, compressionLevel)];
		
		// The checks run in order, and each one rejects on its own, so the three must all pass. At
		// level 0 (0.0001), positions 0.00005 apart pass and positions 0.0002 apart return false.
		if (a.getPosition(new Vec3()).distance(b.getPosition(new Vec3())) > maxDistance) {
			return false;
		}
		Vec3 scaleA = a.getScale(new Vec3());
		Vec3 scaleB = b.getScale(new Vec3());
		// Each axis uses an absolute difference, not a ratio. At level 1 (0.001), scales 1.0 and
		// 1.0008 merge, and so do 10.0 and 10.0008.
		if (MathFunc.abs(scaleA.x - scaleB.x) > maxPercent || MathFunc.abs(scaleA.y - scaleB.y) > maxPercent
				|| MathFunc.abs(scaleA.z - scaleB.z) > maxPercent) {
			return false;
		}
		// q and -q are the same rotation; the angle between two unit quaternions is 2 acos|q1.q2|
		Quat qa = a.getRotation(new Quat());
		Quat qb = b.getRotation(new Quat());
		// Taking the absolute value of the dot product makes q and -q compare as the same
		// rotation.
		float dot = MathFunc.abs(qa.getX() * qb.getX() + qa.getY() * qb.getY() + qa.getZ() * qb.getZ() + qa.getW() * qb.getW());
		// Rounding can push the dot product slightly above 1. Math.acos would then return NaN, and
		// a NaN angle fails every comparison, so the clamp is needed. For example, a dot of
		// 0.99999 gives an angle of about 0.0089 rad: too large at level 1 (0.005) but merged at
		// level 2 (0.02).
		float angle = 2f * (float) Math.acos(MathFunc.clamp(dot, 0f, 1f));
		return angle <= maxAngle;
	}
	
	/**
	 * Tells if the engine may split long computations over the threads of its internal worker.
	 */
	public boolean isParallelizeOnMultipleThreads() {
		return parallelizeOnMultipleThreads;
	}
	
	public boolean isUseAlphaToCoverage() {
		return useAlphaToCoverage;
	}
	
	/**
	 * Tells if the 3DS writer swaps the Y and Z axes of positions.
	 */
	public boolean isWriter3dsSwapPosition() {
		return writer3dsSwapPosition;
	}
	
	/**
	 * Tells if writers export vertex normals.
	 */
	public boolean isWriterExportNormals() {
		return writerExportNormals;
	}
	
	/**
	 * Reads a model with the first model reader supporting its settings.
	 * 
	 * @throws IOException
	 * 		if no reader supports the format, or reading fails
	 */
	public Model read(AssetManager assets, ModelReaderSettings settings) throws IOException {
		Array<IModelReader> readers = ModelReaders.ALL;
		// An exception from the chosen reader's read leaves the method; no later reader is tried.
		for (int i = 0; i < readers.size(); i++) {
			IModelReader reader = readers.get(i);
			if (reader.isSupported(settings)) {
				// A model is created only once a reader has accepted the settings, and a new one
				// for each call.
				Model model = new Model(assets);
				// a reader keeps the file it reads in its fields, so it reads one model at a time
				synchronized (reader) {
					reader.read(model, settings);
				}
				return model;
			}
		}
		// The message names the extension and the stream, so a failed lookup can be traced to its
		// input.
		throw new IOException("No reader for the format \"" + settings.getFormatExtension() + "\" of " + settings.stream);
	}
	
	/**
	 * Hands over GL resources no longer used, to be destroyed by the next renderer that starts,
	 * on its GL thread.
	 */
	public void recycle(IDestroyable destroyable) {
		// Safe to call from a thread without a GL context; nothing is destroyed here, only queued
		// until flushRecycle runs.
		recycled.add(destroyable);
	}
	
	/**
	 * Returns the key of an encrypted stream, from the key store; {@code null} if there is no key
	 * store or it has no key for the stream.
	 */
	public byte[] requestKey(Stream stream) {
		// Copied into a local first, so a concurrent setKeyStore(null) between the check and the
		// call cannot make apply run on null.
		Function<Stream, byte[]> store = keyStore;
		return store == null ? null : store.apply(stream);
	}
	
	/**
	 * Returns the worker of the application's background work, creating one with a thread per
	 * processor if none is set.
	 */
	public synchronized IWorker requestWorker() {
		// Synchronized with setWorker, so two first callers cannot each create a dispatcher; both
		// get the same worker.
		if (worker == null) {
			// One thread per processor that the JVM reports at the moment of the first request.
			worker = new WorkerDispatcher(Runtime.getRuntime().availableProcessors());
		}
		return worker;
	}
	
	public void setInternalWorker(IWorker internalWorker) {
		this.internalWorker = internalWorker;
	}
	
	/**
	 * Sets where the keys of encrypted streams come from.
	 */
	public void setKeyStore(Function<Stream, byte[]> keyStore) {
		this.keyStore = keyStore;
	}
	
	/**
	 * Records whether several GL contexts may render, or a single one.
	 */
	public void setMultipleRenderingContext(boolean multipleRenderingContext) {
		this.multipleRenderingContext = multipleRenderingContext;
	}
	
	public void setUseAlphaToCoverage(boolean useAlphaToCoverage) {
		this.useAlphaToCoverage = useAlphaToCoverage;
	}
	
	/**
	 * Locks like requestWorker, so a worker set here is not overwritten by a dispatcher created at
	 * the same moment.
	 */
	public synchronized void setWorker(IWorker worker) {
		this.worker = worker;
	}
	
	public void setWriter3dsSwapPosition(boolean writer3dsSwapPosition) {
		this.writer3dsSwapPosition = writer3dsSwapPosition;
	}
	
	public void setWriterExportNormals(boolean writerExportNormals) {
		this.writerExportNormals = writerExportNormals;
	}
}
