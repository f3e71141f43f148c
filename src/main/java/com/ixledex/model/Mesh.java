package com.ixledex.model;

import com.ixledex.IxleDex;
import com.ixledex.animation.Animation;
import com.ixledex.animation.KeyFrame;
import com.ixledex.animation.KeyFrameTransform;
import com.ixledex.animation.KeyRange;
import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.animation.graph.AnimNode;
import com.ixledex.io.IByteInputStream;
import com.ixledex.io.IByteOutputStream;
import com.ixledex.io.log.Log;
import com.ixledex.math.ITransformable;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Percent;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.model.asset.AssetKey;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.renderer.Renderer;
import com.ixledex.util.Array;
import com.ixledex.util.IMutableTree;
import com.ixledex.util.Iterables;
import com.ixledex.visibility.ICullable;
import com.ixledex.visibility.ICullableNode;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.OrientedVolume;
import com.ixledex.visibility.VolumeCache;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

import collada.TangentBasisCalculator;
import collada.VolumeBuilder;

/** A drawable that holds GeometryData, may have transforms and childs and can be linked to a joint.
 *
 * All data of the Mesh is mutable.
 * Group by adding a Mesh as child of another mesh.
 * @see Model
 */
public final class Mesh
	implements
		ITransformable,
		IDestroyable,
		IMutableTree<Mesh>,
		ICullableNode,
		Cloneable,
		Comparable<Mesh>
{
	/** Name of the Mesh. */
	public String name;
	
	/** Childs of the Mesh. */
	private Array<Mesh> childs = new Array<>(0);
	
	/** Geometries of the Mesh. */
	Array<GeometryData> geometries = new Array<>(0);
	
	/** Transformation of the Mesh or null if there are no transform. */
	private KeyFrame<Transform> transforms;
	
	/** Key range of the Animation for the Mesh. */
	private KeyRange<Transform> keyRange;
	
	/** The skin Transform manipulation (from Model). */
	private final Transform skinTransform = new Transform();
	
	/** Cached matrix from the Transform. */
	private final Mat4x4 cachedMatrix = new Mat4x4();
	
	/** Whether the cached matrix is up to date or not. */
	private boolean matrixCached = false;

	/** Last skin matrix of the linked joint, null if the Mesh is not linked. */
	private Mat4x4 matrix;
	
	/** Cached Transformation.
	    The transform contains the transform from the transform keys and the skin transform manipulation. */
	private final Transform transform = new Transform();

	/** Whether the cached transformation is identity or not. If true the transform field must not be used. */
	private boolean identityTransform = true;
	
	/** Lazily recalculated bounding volume cache. */
	private final VolumeCache volumeCache = new VolumeCache();
	
	/** Renderer animation update of the last skin matrix check. Used to prevent excessive update. */
	private long lastAnimUpdate;
	
	/** Flags of the Mesh: 0x20 visible, 0x40 culled, 0x80 draw bounding volume, 0x100 transform dirty,
	 *  0x200 hierarchy changed, 0x400 visibility changed, 0x800 culling changed. */
	private int flags = 0x20;

	/** Linked joint of the Mesh (Joint name from the model skeleton). */
	private String linkToJoint;
	
	/** Duplicates sharing data with this Mesh, null if there are none. */
	private volatile WeakHashMap<Mesh, Object> sharingMeshes;
	
	/** Original Mesh this Mesh was duplicated from, null if it is no duplicate. */
	private Mesh parent;
	
	/** The flag the geometries were copied with when the Mesh was duplicated. */
	private boolean geometryCopied;

	public Mesh()
	{
		super();
		
		init();
	}

	final void init()
	{
		invalidate(false);
		onHierarchyChanged();
		
		lastAnimUpdate = -1;
		
		for( int i=0; i<geometries.size(); i+=1 )
		{
			GeometryData data = geometries.get(i);

			data.reset();
		}

		for( int i=0; i<childs.size(); i+=1 )
		{
			Mesh child = childs.get(i);

			child.init();
		}
	}
	
	/** Marks the transform dirty and optionally resets the key range. */
	private final void invalidate(boolean resetKeyRange)
	{
		if( resetKeyRange )
		{
			if( keyRange != null )
			{
				keyRange.reset();
			}
		}
		
		flags |= 0x100;
	}

	/** Adds a geometry to the `Mesh`. */
	public final void addGeometry(GeometryData geometry)
	{
		geometries.add(geometry);
	}
	
	/** @see #addGeometry(GeometryData) */
	@Override
	public final void addChild(Mesh child)
	{
		if( child == this )
		{
			throw new IllegalArgumentException();
		}
		
		childs.add(child);
	}

	@Override
	public final Mesh getChild(int index)
	{
		return childs.get(index);
	}
	
	/** @return The groups elements of the mesh.
	 *          The order is not specified.
	 *          The mesh hierarchy might be changed by add, remove or set operations. */
	public final Array<Mesh> getChilds()
	{
		return childs;
	}
	
	/** @return The childs and geometries of the Mesh. */
	@Override
	public final Iterable<? extends ICullable> getCullableNodes()
	{
		if( childs.isEmpty() )
		{
			return geometries;
		}
		
		if( geometries.isEmpty() )
		{
			return childs;
		}
		
		return Iterables.concat(childs, geometries);
	}
	
	@Override
	public final int getNumChilds()
	{
		return childs.size();
	}
	
	/** @return Replaces the groups for the mesh, the old array will be returned. */
	public final Array<Mesh> setChilds(Array<Mesh> childs)
	{
		Array<Mesh> oldChilds = this.childs;
		this.childs = childs != null ? childs : new Array<Mesh>(0);
		
		return oldChilds;
	}
	
	/** Removes a child from the mesh.
	 * 
	 * @see #addChild(Mesh)
	 * @return Whether the child was part of the mesh or not. */
	public final boolean removeChild(Mesh child)
	{
		return childs.remove(child);
	}

	/** @return The geometries of the `Mesh`. The order is not specified. The Geometries might be changed by add,
	 *          remove or set operations. */
	public final Array<GeometryData> getGeometries()
	{
		return geometries;
	}

	public final int getNumGeometries()
	{
		return geometries.size();
	}
	
	public final int getNumFaces()
	{
		int numFaces = 0;

		for( int i=0; i<geometries.size(); i+=1 )
		{
			GeometryData geometry = geometries.get(i);
			FaceData faceData = geometry.getFaceData();
			
			numFaces += faceData.getNumFaces();
		}
		
		return numFaces;
	}
	
	public final int getNumVertices()
	{
		int vertices = 0;

		for( int i=0; i<geometries.size(); i+=1 )
		{
			FaceData faceData = geometries.get(i).getFaceData();
			
			vertices += faceData.getNumVertices();
		}
		
		return vertices;
	}
	
	public final int getNumIndices()
	{
		int indices = 0;

		for( int i=0; i<geometries.size(); i+=1 )
		{
			FaceData faceData = geometries.get(i).getFaceData();
			
			indices += faceData.getNumIndices();
		}
		
		return indices;
	}

	/** Replaces the geometries for the `Mesh`, the old array will be returned.
	 * @see #getGeometries()
	 * 
	 * @param geometries The new geometries of the `Mesh`. */
	public final Array<GeometryData> setGeometries(Array<GeometryData> geometries)
	{
		Array<GeometryData> oldArray = this.geometries;
		this.geometries = geometries != null ? geometries : new Array<>(0);
		
		return oldArray;
	}
	
	/** Removes a geometry from the mesh.
	 * 
	 * @see #addGeometry(GeometryData)
	 * @return Whether the geometry was part of the mesh or not. */
	public final boolean removeGeometry(GeometryData geometry)
	{
		return geometries.remove(geometry);
	}
	
	@Override
	public final void transform(Transform transform)
	{
		if( this.transforms == null )
		{
			this.transforms = new KeyFrame<>(1);
		}
		
		if( transforms.isEmpty() )
		{
			transforms.insert(0, transform);
		}
		else
		{
			KeyFrameTransform.multiply(transforms, transform, false);
		}
		
		invalidate(true);
	}

	@Override
	public final void setTransform(Transform transform)
	{
		if( transform != null )
		{
			KeyFrame<Transform> transforms = new KeyFrameTransform(1);
			transforms.insert(0, transform);
			
			setTransforms(transforms);
		}
		else
		{
			setTransforms(null);
		}
	}
	
	public final KeyFrame<Transform> getTransforms()
	{
		return transforms;
	}

	/** Replaces the current transformation with the new transformation. Discards the old transformation. */
	public final void setTransforms(KeyFrame<Transform> transforms)
	{
		this.transforms = transforms;
		
		invalidate(true);
	}

	/** @return The transformation of the `Mesh` or null if it is the identity. The mesh
	 *          transformation is influenced by the skinning of a linked joint. */
	public final Transform getTransform()
	{
		if( identityTransform )
		{
			return null;
		}
		
		return transform;
	}
	
	@Override
	public final Transform getTransform(Transform transform)
	{
		Transform mat = getTransform();
		
		if( mat == null )
		{
			transform.setIdentity();
			
			return null;
		}
		else
		{
			transform.set(mat);
			
			return transform;
		}
	}
	
	/** @return The matrix of a linked mesh. The result contains the transformation (animation) and skinning matrix
	 *  multiplied. */
	@Override
	public final Mat4x4 getMatrix(Mat4x4 matrix)
	{
		Mat4x4 mat = getMatrix();
		
		if( mat == null )
		{
			matrix.setIdentity();
			
			return null;
		}
		else
		{
			matrix.set(mat);
			
			return matrix;
		}
	}
	
	/** @return The matrix of a linked mesh. The result contains the transformation (animation) and skinning matrix
	 *  multiplied. <b>It is not allowed to modify (or modifying objects behind) the returned
	 *  Mat4x4! Use getMatrix(Mat4x4) instead.</b> */
	public final Mat4x4 getMatrix()
	{
		if( identityTransform )
		{
			return null;
		}
		
		if( !matrixCached )
		{
			matrixCached = true;
			
			transform.getMatrix(cachedMatrix);
		}
		
		return cachedMatrix;
	}

	@Override
	public final IVolume<?> getVolume(int volumeOptions)
	{
		volumeOptions = VolumeOptions.withDefaultType(volumeOptions, VolumeType.BOX);

		// A leaf Mesh has no childs, so the non-culled and sub-object options give the same
		// volume; clearing them lets all such requests share one cache entry.
		if( childs.isEmpty() )
		{
			if( VolumeOptions.hasNonCulledFlag(volumeOptions) && isCulled() )
			{
				return null;
			}
			
			/* Clear the subObjects flag to allow caching even if the caller
			 * accept node objects.
			 */
			volumeOptions = VolumeOptions.withoutNonCulledFlag(volumeOptions);
			volumeOptions = VolumeOptions.withoutSubObjectsFlag(volumeOptions);
		}

		final boolean nonCulled = VolumeOptions.hasNonCulledFlag(volumeOptions);
		final boolean visible = VolumeOptions.hasVisibleFlag(volumeOptions);
		
		if( visible && !isVisible() )
		{
			return null;
		}
		if( nonCulled && isCulled() )
		{
			return null;
		}
		
		boolean aabv = (volumeOptions & 0x10000000) != 0;
		// The volume needs orienting only when the caller did not ask for an oriented-flag result
		// and the Mesh has a non-identity transform.
		boolean oriented = !VolumeOptions.hasOrientedFlag(volumeOptions) && !identityTransform;
		boolean meshOnly = !VolumeOptions.hasSubObjectsFlag(volumeOptions);
		int defCacheId = VolumeCache.bvId(volumeOptions, oriented & aabv, aabv, nonCulled, visible, meshOnly);

		IVolume<?> bv = volumeCache.get(defCacheId);
		
		if( bv == null )
		{
			bv = volumeCache.set(
				defCacheId,
				VolumeBuilder.createMeshVolume(volumeOptions, this, aabv, oriented & aabv, meshOnly, visible, nonCulled)
			);
		}

		// An untransformed local volume gets wrapped with the Mesh matrix and cached under its own
		// id, apart from the local one.
		if( oriented & !aabv )
		{
			int orientedCacheId = VolumeCache.bvId(volumeOptions, /*oriented=*/true, /*aabv=*/false, nonCulled, visible, meshOnly);

			/* Wrap the untransformed volume with the matrix of the Mesh. */
			bv = volumeCache.set(orientedCacheId, OrientedVolume.of(bv, getMatrix()));
		}
		
		return bv;
	}
	
	/** Invalidates the animated transforms and the skinned or morphed geometries of the hierarchy.
	 * 
	 * @return Whether anything animated was found or not. */
	final boolean updateSkinning()
	{
		boolean dirty = false;

		if( transforms != null )
		{
			invalidate( false );
			
			dirty = true;
		}
		
		for( int i=0; i<geometries.size(); i+=1 )
		{
			GeometryData geometry = geometries.get(i);
			VertexData vertexData = geometry.faceData.vertexData;
			boolean skinDirty = vertexData.hasSkinning() || vertexData.hasMorphing() || vertexData.hasMorphTargets();
			if( skinDirty )
			{
				geometry.invalidateSkinning();
			}
			
			dirty |= skinDirty;
		}

		for( int i=0; i<childs.size(); i+=1 )
		{
			Mesh mesh = childs.get(i);
			
			dirty |= mesh.updateSkinning();
		}
		
		return dirty;
	}

	/** Updates the transform, the morph targets and the cached volumes of the hierarchy.
	 * 
	 * @return The consumed flags of the Mesh, its geometries and childs. */
	final int update(Model model)
	{
		/* Evaluate the animation */
		AnimationContext ctx = model.getAnimationContext();
		
		/* Detect skinning dirty state (linked flag) */
		boolean dirtyTransform;
		
		if( linkToJoint != null && model.skeleton != null && model.skinMatrices != null )
		{
			/* Check the skin matrix only once per animation update. */
			boolean update = model.rendererData == null || model.rendererData.lastAnimUpdate != lastAnimUpdate;
			
			if( update )
			{
				if( model.rendererData != null )
				{
					lastAnimUpdate = model.rendererData.lastAnimUpdate;
				}
				
				int jointID = model.skeleton.jointNameToID(linkToJoint);
				
				// jointNameToID must return a valid index into skinMatrices, otherwise this
				// throws.
				Mat4x4 skinMatrix = model.skinMatrices[jointID];
				
				if( matrix == null )
				{
					matrix = new Mat4x4();
				}
				
				// The transform only becomes dirty when the joint matrix really changed, so a
				// joint at rest does not trigger volume recalculation.
				if( !matrix.equals(skinMatrix) )
				{
					dirtyTransform = true;
					
					matrix.set(skinMatrix);
					
					skinTransform.setMatrix(skinMatrix);
				}
				else
				{
					dirtyTransform = false;
				}
			}
			else
			{
				dirtyTransform = false;
			}
		}
		else
		{
			//test if previously linked, if yes, remove transform
			if( matrix != null )
			{
				skinTransform.setIdentity();

				matrix = null;
				// Reset so that a later relink reads the skin matrix on its first update.
				lastAnimUpdate = -1;

				/* Previously linked? Certainly dirty. */
				dirtyTransform = true;
			}
			else
			{
				dirtyTransform = false;
			}
		}
		
		if( dirtyTransform )
		{
			invalidate(false);
		}
		
		/* Consume the dirty flags. */
		int modelFlags = this.flags;
		// Keep only the bits below 0x100 (visible, culled, draw bounding volume); the four change
		// flags 0x100..0x800 are consumed here and come back in the return value.
		this.flags = modelFlags & ~0xf00;

		if( (modelFlags & 0x200) != 0 )
		{
			/* Hierarchy changed, drop all cached volumes. */
			volumeCache.clear();
		}
		
		if( (modelFlags & 0x100) != 0 )
		{
			boolean dirty = dirtyTransform;
			
			if( transforms != null )
			{
				if( this.keyRange == null )
				{
					this.keyRange = new KeyRange<>();
				}
				
				AnimNode pnode = null;
				AnimGraph animGraph = ctx.getAnimGraph();
				
				if( animGraph != null )
				{
					pnode = animGraph.getKeyFrameNode();
				}
	
				/* If the key range was changed, the bounding volumes
				 * have to be recalculated. */
				dirty |= transforms.getKeyRange(this.keyRange, pnode);
			}
			else
			{
				// Transforms were removed since the last update; a leftover key range means the
				// transform still holds the old animated value.
				dirty |= this.keyRange != null;
				
				this.keyRange = null;
			}
			
			if( dirty )
			{
				volumeCache.resetAABV(true);
			}

			if( dirty )
			{
				if( this.keyRange == null )
				{
					transform.set(skinTransform);
				}
				else
				{
					keyRange.getValue(transform);
	
					// Final transform = skin transform * animated transform, so the joint skinning
					// applies on top of the Mesh animation.
					transform.multiply(skinTransform, transform);
				}

				// Cache the identity check so getTransform and getMatrix can return null without
				// testing the transform each time.
				identityTransform = transform.isIdentity();
				// The matrix is rebuilt lazily by getMatrix from the new transform.
				matrixCached = false;
			}
		}
		
		// 0xc00 is visibility changed (0x400) or culling changed (0x800); only volumes that depend
		// on those flags are reset.
		if( (modelFlags & 0xc00) != 0 )
		{
			volumeCache.resetVisibleBV();
		}
		
		int geoFlags = 0;
		
		for( int i=0; i<geometries.size(); i+=1 )
		{
			GeometryData geo = geometries.get(i);

			geo.model = model;
			geo.mesh = this;

			/* Resolve material for the geometry. */
			geo.getMaterial();
			
			/* Perform morph update */
			ctx = model.getAnimationContext();
			
			int flags = geo.flags;

			/* Consume the flags. */
			geo.flags &= ~(0x200 | 0x100);

			if( (flags & 0x200) != 0 )
			{
				if( geo.rendererData != null )
				{
					geo.rendererData.updateVtx();
				}
			}
			
			if( (flags & 0x100) != 0 )
			{
				if( geo.vertexDataRange == null )
				{
					geo.vertexDataRange = new KeyRange<>();
				}
				
				AnimGraph animGraph = ctx.getAnimGraph();
				AnimNode node = null;
				
				if( animGraph != null )
				{
					node = animGraph.getKeyFrameNode();
				}
				
				boolean dirtyAnim = geo.currentVertices.fillKeyRange(geo.vertexDataRange, node);
				
				VertexData vertexData = geo.getVertices(); 
				
				if( vertexData.hasMorphTargets() )
				{
					MorphTargets morphTargets = vertexData.morphTargets;
					
					int numTargets = morphTargets.vertexDatas.size();

					// The per-geometry name and weight arrays have one slot per morph target and
					// are recreated whenever the target count changes.
					if( geo.morphNames == null || geo.morphNames.length != numTargets )
					{
						geo.morphNames = new String[numTargets];
					}
					
					if( geo.morphWeights == null || geo.morphWeights.length != numTargets )
					{
						geo.morphWeights = new float[numTargets];
					}

					// A changed target count also rebuilds the weight map with one zero Percent
					// per target name.
					if( morphTargets.flags == null || morphTargets.flags.length != numTargets )
					{
						morphTargets.flags = new boolean[numTargets];
						
						morphTargets.weights.clear();

						for( String name : morphTargets.vertexDatas.keySet() )
						{
							morphTargets.weights.put(name, new Percent());
						}
					}
					
					// Four slots: the shader side gets at most the four strongest morph targets.
					if( geo.skinNames == null )
					{
						geo.skinNames = new String[4];
					}
					if( geo.skinWeights == null )
					{
						geo.skinWeights = new float[4];
					}
	
					String[] names = geo.morphNames;
					float[] weights = geo.morphWeights;
					String[] skinNames = geo.skinNames;
					float[] skinWeights = geo.skinWeights;
					
					AnimGraph morphGraph = ctx.getAnimGraph();
					
					// With an anim graph, the graph sets the weights; without one, all morph
					// weights are cleared.
					if( morphGraph != null )
					{
						// Reset main morph weights because the graph is setting weights directly.
						for( Percent weight : morphTargets.weights.values() )
						{
							weight.set(0f);
						}
						
						morphGraph.getTargets(model, morphTargets.weights);
						
						dirtyAnim = false;
						int index = 0;
						// Index follows the iteration order of the weights map, which must line up
						// with the slot order of names and weights.
						for( Map.Entry<String, Percent> entry : morphTargets.weights.entrySet() )
						{
							String name = entry.getKey();
							float weight = entry.getValue().get();
							
							VertexData target = morphTargets.getTargetVertexData(name);
							
							if( weight <= 0 || target == null )
							{
								/* Ignore zero weights and missing targets. */
								name = null;
								weight = 0;
							}

							dirtyAnim |= weights[index] != weight || !Objects.equals(names[index], name);
							names[index] = name;
							weights[index] = weight;
							// Flags mark targets that are not candidates: zero weight here, or
							// already picked below.
							morphTargets.flags[index] = weight == 0;
							
							index += 1;
						}
						
						if( dirtyAnim )
						{
							/* Pick up to 4 of the strongest targets. */
							int total = names.length;
							int max = MathFunc.min( 4, total );
							
							int pick;
							
							for( pick=0; pick<max; pick+=1 )
							{
								int min = -1;
								float minWeight = 0;
								
								for( int t=0; t<total; t+=1 )
								{
									if( morphTargets.flags[t] )
									{
										continue;
									}
									
									// Despite its name, min holds the index of the largest
									// remaining weight.
									if( min == -1 || minWeight < weights[t] )
									{
										minWeight = weights[t];
										min = t;
									}
								}
								
								if( min == -1 || minWeight == 0 )
								{
									break;
								}
								
								morphTargets.flags[min] = true;
								skinNames[pick] = names[min];
								skinWeights[pick] = minWeight;
							}
							
							// Clear the slots after the last pick so no target from the previous
							// frame remains.
							for( int t=pick; t<4; t+=1 )
							{
								skinNames[t] = null;
								skinWeights[t] = 0;
							}
						}
					}
					else
					{
						int numMorphs = morphTargets.getNumTargets();
						dirtyAnim = false;
						
						for( int t=0; t<numMorphs; t+=1 )
						{
							String name = null;
							float weight = 0;
	
							// Any slot that was non-null or non-zero makes the animation dirty
							// once; it stays clean after that.
							dirtyAnim |= weights[t] != weight || names[t] != name;
							
							names[t] = name;
							weights[t] = weight;
						}
						
						if( dirtyAnim )
						{
							Arrays.fill(skinNames, null);
							Arrays.fill(skinWeights, 0);
						}
					}
				}
				
				if( dirtyAnim && geo.rendererData != null )
				{
					geo.rendererData.updateAnim();
				}
				// Skinned geometry moves every update, so its cached geometry volumes are always
				// dropped.
				if( geo.faceData.vertexData.hasSkinning() | dirtyAnim )
				{
					geo.cachedBox = null;
					geo.cachedSphere = null;
					geo.cachedCylinder = null;
					geo.cachedCapsule = null;
					
					geo.faceData.vertexData.hasSkinning();
				}
			}
			
			// Bit 0x1000 of a geometry is kept in geo.flags and is not passed up to the caller.
			geoFlags |= (flags & ~0x1000);
		}
		
		// A vertex or animation change in any geometry invalidates every cached volume of this
		// Mesh.
		if( (geoFlags & (0x200 | 0x100)) != 0 )
		{
			volumeCache.clear();
		}

		int groupsFlags = 0;
		
		/* The final iterator to update the children of the Mesh. */
		for( int i=0; i<childs.size(); i+=1 )
		{
			Mesh child = childs.get(i);
			
			groupsFlags |= child.update(model);
		}
		
		// A change anywhere below only invalidates the volumes that include sub objects; volumes
		// of this Mesh alone stay cached.
		if( (groupsFlags & 0xf00) != 0 )
		{
			volumeCache.resetNonMeshOnlyBV();
		}
		
		// Callers see the change flags of this Mesh, its geometries and all childs combined, so a
		// parent can drop its own hierarchy volumes when anything below changed.
		return modelFlags | geoFlags | groupsFlags;
	}
	
	final void write( IByteOutputStream out, Array<String> strings ) throws IOException
	{
		// Tag byte 1 starts a Mesh record and tag 2 a geometry record; read consumes the first
		// byte as a coords value, and a positive value means strings are indexed.
		out.writeByte( (byte) 1 );
		
		// Strings are written as indices into the shared table; a name missing from the table is
		// written as whatever indexOf returns for it.
		out.writeInt( strings.indexOf(name) );
		
		int n = geometries.size();
		out.writeInt(n);
		
		for( int i=0; i<n; i+=1 )
		{
			GeometryData group = geometries.get(i);
			
			out.writeByte( (byte) 2 );
			
			FaceData faceData = group.faceData;
			
			// Layout: face type byte, face format byte, face count, indices, vertex data, tangent
			// orientation. GeometryData.read must read the fields in this same order.
			out.writeByte(((byte)0));
			
			Faces faces = faceData.faces;
			out.writeByte( (byte) 0 );
			out.writeInt( faces.numFaces );
			out.writeInts( faces.indices, 0, faces.indices.length );
			
			VertexData vertexData = faceData.vertexData;
			vertexData.write(out, strings);
			
			out.writeFloat(faceData.tangentOrientation);
			
			/* Material key type: 0 none, 1 id, 2 name, 3 asset name. */
			if( group.materialKey == null )
			{
				out.writeByte( (byte) 0 );
			}
			else
			{
				Object key = group.materialKey;
				
				Class<?> cls = key.getClass();
				int index;
				
				// The key class must match exactly; subclasses of AssetKey fall into the
				// exception.
				if( cls == Integer.class )
				{
					out.writeByte( (byte) 1 );
					
					index = (Integer) key;
				}
				else
				{
					String strID;
					
					if( cls == String.class )
					{
						out.writeByte( (byte) 2 );
						
						strID = (String) key;
					}
					else if( cls == AssetKey.class )
					{
						out.writeByte( (byte) 3 );
						
						strID = ((AssetKey) key).name;
					}
					else
					{
						throw new IllegalArgumentException();
					}
					
					index = strings.indexOf(strID);
				}
				
				out.writeInt( index );
			}
			
			out.writeInt(group.flags);
			
			/* Write bounding volumes. */
			
			boolean flag = group.box != null;
			Model.writeBoolean(out, flag);
			
			if( flag )
			{
				Model.writeBox(out, group.box);
			}
			
			flag = group.sphere != null;
			Model.writeBoolean(out, flag);
			
			if( flag )
			{
				Model.writeSphere(out, group.sphere);
			}

			flag = group.cylinder != null;
			Model.writeBoolean(out, flag);
			
			if( flag )
			{
				Model.writeCylinder(out, group.cylinder);
			}

			flag = group.capsule != null;
			Model.writeBoolean(out, flag);
			
			if( flag )
			{
				Model.writeCapsule(out, group.capsule);
			}
		}
		
		// A count of 0 means no transform keys are written; read keeps transforms null in that
		// case.
		n = transforms == null ? 0 : transforms.size();
		out.writeInt(n);
		
		if( n > 0 )
		{
			KeyFrame.write(out, transforms, Transform.class);
		}
		
		n = childs.size();
		out.writeInt(n);
		
		for( int i=0; i<n; i+=1 )
		{
			Mesh child = childs.get(i);
			child.write(out, strings);
		}
		
		// The whole flag word is written, pending change flags included, and read restores it
		// unchanged.
		out.writeInt( flags );

		Model.writeBoolean(out, linkToJoint != null);
		if( linkToJoint != null )
		{
			out.writeInt( strings.indexOf(linkToJoint) );
		}
	}
	
	final static Mesh read( IByteInputStream in, String[] strings ) throws IOException
	{
		int coords = in.readByte();
		
		Mesh group = new Mesh();
		
		group.name = Model.readString(in, strings, coords > 0);
		
		int n = in.readInt();
		
		// The size is set first so each slot can be filled by index in stream order.
		group.geometries.setSize(n);
		for( int i=0; i<n; i+=1 )
		{
			group.geometries.set(i, GeometryData.read(in, strings));
		}
		
		n = in.readInt();
		
		if( n > 0 )
		{
			group.transforms = KeyFrame.read(in);
		}
		
		n = in.readInt();
		
		group.childs.setSize(n);
		for( int i=0; i<n; i+=1 )
		{
			Mesh child = Mesh.read(in, strings);

			group.childs.set(i, child);
		}

		// This overwrites the flags that the constructor set, including the hierarchy-changed bit.
		group.flags = in.readInt();
		
		if( Model.readBoolean(in) )
		{
			group.linkToJoint = Model.readString(in, strings, coords > 0);
		}
		
		return group;
	}
	
	/** Creates a duplicate of the mesh.
	 * 
	 * @param deepClone Whether the childs (including childs of childs) will be duplicated too.
	 * @param geometryClone Whether the geometries are copied.
	 * @param cloneDeeply Passed on when copying the geometries.
	 * 
	 * @return The new instance of the Mesh. */
	public final Mesh duplicate(boolean deepClone, boolean geometryClone, boolean cloneDeeply )
	{
		Mesh clone = new Mesh();
		clone.name = name;
		clone.linkToJoint = linkToJoint;

		/* shared */
		clone.geometries = this.geometries;
		clone.transforms = this.transforms;
		clone.childs = this.childs;
		
		clone.flags = this.flags;
		
		if( geometryClone )
		{
			// A null key range makes the clone compute its own range on the next update instead of
			// sharing the original's state.
			clone.keyRange = null; //Recreated lazily.
			clone.invalidate(false);
			
			Array<GeometryData> origGeometries = clone.geometries;
			clone.geometries = new Array<>(origGeometries.size());

			for( GeometryData geo : origGeometries )
			{
				clone.geometries.add(geo.cloneIfNeeded(cloneDeeply));
			}
			clone.geometryCopied = cloneDeeply;
		}
		
		//New child list, the childs themselves are only duplicated for a deep clone.
		Array<Mesh> origChilds = clone.childs;
		// The child list is always new, so adding or removing childs on the clone leaves the
		// original alone; without deepClone the child Mesh objects are shared.
		clone.childs = new Array<>(origChilds.size());
		
		for( Mesh child : origChilds )
		{
			if( deepClone )
			{
				child = child.duplicate(deepClone, geometryClone, cloneDeeply);
			}
			
			clone.addChild(child);
		}

		//Register the duplicate at the original when it got own geometries.
		if( clone.geometries != this.geometries )
		{
			Mesh mesh = this;
			
			// Duplicates of a duplicate are registered at the first original, so the tracking is
			// one level deep.
			Mesh parent = this.parent;
			if( parent == null )
			{
				parent = mesh;
			}
			clone.parent = parent;
			
			// Registration and removal both lock the root Mesh, which guards its sharingMeshes
			// map.
			synchronized (parent)
			{
				if( parent.sharingMeshes == null )
				{
					// Weak keys let duplicates that are no longer referenced drop out of the map
					// without destroy being called.
					parent.sharingMeshes = new WeakHashMap<Mesh, Object>();
				}
				
				parent.sharingMeshes.put(clone, null);
			}
		}
		
		return clone;
	}
	
	final void destroyResources(IGLApi gl, boolean lists, boolean buffers, boolean textures )
	{
		Mesh parent = this.parent;
		
		if( parent != null )
		{
			synchronized( parent )
			{
				// Only duplicates with their own geometries have a parent, and those are
				// registered in the parent's map, so sharingMeshes is not null here.
				parent.sharingMeshes.remove(this);
			}
		}
		
		for( int i=0; i<geometries.size(); i+=1 )
		{
			GeometryData geometry = geometries.get(i);

			geometry.destroy(gl);
		}
		
		for( int i=0; i<childs.size(); i+=1 )
		{
			Mesh child = childs.get(i);
			
			child.destroyResources(gl, lists, buffers, textures );
		}
	}

	/** Determines whether the drawable is visible or not.
	 *  If a drawable is not visible it is not rendered. The default is <code>true</code>. */
	@Override
	public final boolean isVisible()
	{
		return (flags & 0x20) != 0;
	}
	
	/** @see #isVisible() */
	public final void setVisible(boolean visible)
	{
		// The visibility-changed bit is set only on a real change, so setting the same value again
		// does not invalidate volumes.
		boolean changed = ((flags & 0x20) != 0) != visible;

		if( changed )
		{
			flags |= 0x400;

			if( visible )
			{
				flags |= 0x20;
			}
			else
			{
				flags &= ~0x20;
			}
		}
	}

	/** Determines whether the drawable is rejected from view frustum culling or not.
	 *  The default value is <code>false</code>. */
	@Override
	public final boolean isCulled()
	{
		return (flags & 0x40) != 0;
	}
	
	/** @see #isCulled() */
	@Override
	public final void setCulled(boolean culled)
	{
		boolean changed = ((flags & 0x40) != 0) != culled;
		
		if( changed )
		{
			flags |= 0x800;
			
			if( culled )
			{
				flags |= 0x40;
			}
			else
			{
				flags &= ~0x40;
			}
		}
	}

	/** @see #isVisible() */
	public final boolean isVisibleAndNotCulled()
	{
		// True only when bit 0x20 is set and bit 0x40 is clear.
		return (flags & (0x20 | 0x40)) == 0x20;
	}

	/** @return The name of the joint the mesh is linked to. */
	public final String getLinkToJoint()
	{
		return linkToJoint;
	}

	public final boolean isLinkedToJoint()
	{
		return linkToJoint != null;
	}
	
	/** Defines the name of a joint the mesh will be linked to.
	 * 
	 * @param name The name of the joint to link to or null to disable the linking. */
	public final void setLinkToJoint(String name)
	{
		this.linkToJoint = name;
	}

	/** Defines whether the bounding volume of the Mesh is rendered.
	 * 
	 * @param flag <code>true</code> if a box should be rendered under the Mesh. */
	public final void setDrawBoundingVolume(boolean flag)
	{
		if( flag )
		{
			flags |= 0x80;
		}
		else
		{
			flags &= ~0x80;
		}
	}
	
	/** @return <code>true</code> if a bounding volume is rendered under the Mesh. */
	public final boolean isDrawBoundingVolume()
	{
		return (flags & 0x80) != 0;
	}
	
	@Override
	public final String toString()
	{
		return name;
	}

	@Override
	public final int compareTo(Mesh o)
	{
		// Throws when either name is null.
		return name.compareTo(o.name);
	}
	
	@Override
	public final void destroy(IGLApi gl)
	{
		destroyResources(gl, false, false, false);
	}
	
	public final void onHierarchyChanged()
	{
		flags |= 0x200;
	}

	public final void onAnimationChanged()
	{
		this.invalidate(true);
	}
	
	final void onContextLost()
	{
		for( int i=0; i<geometries.size(); i+=1 )
		{
			GeometryData geometry = geometries.get(i);

			Renderer.onContextLost( geometry.rendererData );
			Renderer.onContextLost( geometry.getFaceData().rendererData );
			
			GeometryData.releaseRenderData( geometry.getVertices() );
			GeometryData.releaseRenderData( geometry.currentVertices );
		}
		
		for( int i=0; i<childs.size(); i+=1 )
		{
			Mesh child = childs.get(i);

			child.onContextLost();
		}
	}

	final void listKeyTimes( Set<Float> set, Animation animation )
	{
		if( this.transforms != null )
		{
			this.transforms.listKeyTimes(set, animation);
		}
		
		for( int i=0 ; i<geometries.size(); i+=1 )
		{
			GeometryData geometry = geometries.get(i);
		
			VertexData vertexData = geometry.getVertices();

			if( vertexData.morph != null )
			{
				vertexData.morph.listKeyTimes(set, animation);
			}
		}
		
		for( int i=0; i<childs.size(); i+=1 )
		{
			Mesh child = childs.get(i);

			child.listKeyTimes(set, animation);
		}
	}
	
	/** Calculates the tangent basis of the geometries whose flag is set.
	 * 
	 * <p>
	 * <ul>
	 * <li> Geometries with faces of both tangent orientations are split in two geometries.</li>
	 * <li> If a geometry was split, the duplicates sharing this Mesh get new copies of the geometries.</li>
	 * </ul>
	 * </p>
	 * 
	 * @param enabled Per geometry, whether its tangents are calculated.
	 */
	@Deprecated
	public final void useTangents(boolean[] enabled)
	{
		TangentBasisCalculator calculator = new TangentBasisCalculator();

		Faces faces;
		Vec3Array vertices;
		Vec3Array normals;
		Vec2Array texCoords;
		Vec3Array generatedTangents;
		
		Array<GeometryData> array = new Array<>(2);
		
		boolean dirty = false;
		// Entries of enabled beyond the geometry count are ignored, and geometries beyond
		// enabled.length are left alone.
		int len = MathFunc.min( getNumGeometries(), enabled.length );
		
		for( int index=0; index<len; index+=1 )
		{
			if( !enabled[index] )
				continue;
			
			/* Recreate tangents for the geometry. */
			GeometryData oldGeom = getGeometries().get( index );
			
			array.clear();
		
			/* Update tangents only if positions, texture coordinates and normals exist. */
			VertexData vtxData = oldGeom.getVertices();
			vertices = vtxData.positions;
			normals = vtxData.normals;
			texCoords = vtxData.texCoords;

			boolean neg;
			
			if( vertices != null && texCoords != null && normals != null )
			{
				faces = oldGeom.getFaceData().faces;
				
				int numFaces = faces.getNumFaces();
				
				int numVertices = vertices.length;
				
				int[] indices = new int[3];

				if( vtxData.tangents != null )
				{
					// A non-zero orientation means the geometry was already processed, so running
					// this again skips it.
					if( oldGeom.getFaceData().tangentOrientation != 0 )
					{
						/* Tangents are already oriented. */
						continue;
					}
					
					generatedTangents = vtxData.tangents;
					
					for (int i=0; i<numFaces; i++)
					{
						faces.get(i, indices);
						
						// Only the vertices used by faces are zeroed before the sums are built
						// again; other entries keep their values.
						generatedTangents.setZero( indices[0] );
						generatedTangents.setZero( indices[1] );
						generatedTangents.setZero( indices[2] );
					}
				}
				else
				{
					generatedTangents = new Vec3Array(numVertices);
				}

				Vec3 faceT = new Vec3();
				Vec3 faceB = new Vec3();
				Vec3 faceN = new Vec3();
				Vec3 vertexB = new Vec3();
				
				int negOri = 0;
				int posOri = 0;
				boolean[] faceNegOrientation = new boolean[numFaces];
				for (int i=0; i<numFaces; i++)
				{
					faces.get( i, indices );

					/* Collect the triangle positions. */
					vertices.get( indices[0], calculator.edge1 );
					vertices.get( indices[1], calculator.tempVertex1 );
					vertices.get( indices[2], calculator.edge2 );
					
					/* Calculate face normal to calculate direction of the face. */
					faceN.triangleNormal(calculator.edge1, calculator.tempVertex1, calculator.edge2);

					/* Compute tangent basis. */
					calculator.computeTangentBasis(vertices, texCoords, indices, faceT, faceB);
					
					/* Calculate the normal and compare for orientation. */
					vertexB.cross( faceT, faceB );
					float d = vertexB.dot(faceN);
					
					// A non-negative dot product between T x B and the face normal is counted as
					// positive orientation, even though the variable is named neg.
					neg = d >= 0;
					if( neg )
					{
						posOri += 1;
					}
					else
					{
						negOri += 1;
					}
					faceNegOrientation[i] = neg;
				
					for (int j = 0; j < 3; j += 1)
					{
						generatedTangents.add(indices[j], faceT);
					}
				}
				
				boolean physic = vtxData.physic;
				// Physic vertex data is never split; it gets the majority orientation instead.
				boolean splitVertices = negOri > 0 && posOri > 0 && !physic;
				
				/* Split the faces by their orientation. (Note that the faces order has not changed) */
				if( splitVertices )
				{
					Log.printf("Split tangents: %d/%d\n", negOri, posOri);

					Face face = new Face();
					Faces posFaces = new Faces(posOri);
					Faces negFaces = new Faces(negOri);
					
					int indexP = 0;
					int indexN = 0;
					for( int i=0; i<faces.getNumFaces(); i+=1 )
					{
						faces.get(i, face);
						
						neg = faceNegOrientation[i];
						
						// True in faceNegOrientation means positive here, so these faces go into
						// posFaces.
						if( neg )
						{
							posFaces.set(indexP, face);
							indexP += 1;
						}
						else
						{
							negFaces.set(indexN, face);
							indexN += 1;
						}
					}

					// Both halves keep the same vertex data and differ only in faces and tangent
					// orientation: -1 first, +1 second.
					FaceData data = new FaceData(negFaces, oldGeom.getVertices());
					data.tangentOrientation = -1;
					array.add( oldGeom.with(data) );
					
					data = new FaceData(posFaces, oldGeom.getVertices());
					data.tangentOrientation = 1;
					array.add( oldGeom.with(data) );
				}
				else
				{
					FaceData data = oldGeom.getFaceData();
					
					// A tie gives -1.
					data.tangentOrientation = posOri > negOri ? 1 : -1;
				}
				
				GeometryData geo;
				
				if( splitVertices )
				{
					geo = oldGeom;

					// Both passes write the same shared tangent array, and the negative pass
					// clears all of it first. Each pass rebuilds the tangents for its own faces
					// and orthogonalizes them.
					for (int i = 0; i < 2; i += 1)
					{
						geo = array.get(i);
						Faces geoFaces = geo.getFaceData().faces;
						
						int numTri = geoFaces.getNumFaces();
						boolean negOrient = i == 0;
						
						indices = new int[3];
						Vec3 vec = new Vec3();
						
						numFaces = geoFaces.getNumFaces();

						if (negOrient)
						{
							generatedTangents.setZero();
						}
						else
						{
							for (int f = 0; f < numFaces; f += 1)
							{
								geoFaces.get(f, indices);
								
								generatedTangents.setZero( indices[0] );
								generatedTangents.setZero( indices[1] );
								generatedTangents.setZero( indices[2] );
							}
						}
						
						for (int f = 0; f < numFaces; f += 1)
						{
							geoFaces.get(f, indices);
							calculator.computeTangentBasis(vertices, texCoords, indices, vec, null);
							
							for (int j = 0; j < 3; j += 1)
							{
								generatedTangents.add( indices[j], vec);
							}
						}
						
						TangentBasisCalculator.orthogonalizeTangents(numVertices, normals, generatedTangents);
					}
				}
				else
				{
					/* Calculate orthogonal tangent space per vertex. */
					TangentBasisCalculator.orthogonalizeTangents(numVertices, normals, generatedTangents);
					
					geo = oldGeom;
				}
				vtxData.tangents = generatedTangents;

				geo.onVerticesChanged( splitVertices );
			}
			
			/* Replace the split geometry by its two parts. */
			if( array.size() == 2 )
			{
				GeometryData negGeom = array.get(0);
				GeometryData posGeom = array.get(1);
				
				getGeometries().set(index, negGeom);
				addGeometry(posGeom);
				
				// oldGeom is recycled after with() built both halves from it.
				IxleDex.get().recycle(oldGeom);
				
				dirty = true;
			}
		}
		
		// Duplicates with their own geometry copies are given fresh copies of the root geometries,
		// because the split changed the array layout.
		if( dirty )
		{
			WeakHashMap<Mesh, Object> sharingMeshes = this.sharingMeshes;
			
			if( sharingMeshes != null )
			{
				for( Mesh duplicate : sharingMeshes.keySet() )
				{
					if( this != duplicate )
					{
						Mesh parent = duplicate.parent;
						
						if( parent == null )
						{
							// Every registered duplicate gets a parent in duplicate, so a null
							// parent means the registration is broken.
							throw new IllegalStateException();
						}
						
						Array<GeometryData> oldGeometries = duplicate.geometries;
						Array<GeometryData> parentGeometries = parent.geometries;
						
						if( oldGeometries != parentGeometries )
						{
							// The clone mode from duplicate is kept so the new copies match the
							// old ones.
							boolean geometryClone = duplicate.geometryCopied;
							
							//update subMesh to use the new tangents
							Array<GeometryData> newGeometries = new Array<GeometryData>(parentGeometries.size());
							
							for( int i=0; i<parentGeometries.size(); i+=1 )
							{
								GeometryData parentGeo = parentGeometries.get(i);
								
								newGeometries.add( parentGeo.cloneIfNeeded(geometryClone) );
							}
							
							duplicate.geometries = newGeometries;
							
							/* Dispose old GeometryData objects. */
							
							for( GeometryData geometry : oldGeometries )
							{
								IxleDex.get().recycle(geometry);
							}
							
							oldGeometries.clear();
						}
					}
				}
			}
		}
	}
}
