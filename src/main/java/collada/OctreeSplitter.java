/*
 * Regroups a model's meshes by position in a tree of boxes. For each LOD level, splitModel first
 * builds the whole empty tree over the world bounds and then places the level's meshes on the
 * root. pushMeshesDown sinks each mesh toward a child that holds it whole. Large straddling meshes
 * are cut into geometries and face groups by distributeGeometries and splitGeometry. collectMeshes
 * then turns the filled tree into a mesh hierarchy that replaces that level's meshes.
 */
package collada;

import com.ixledex.math.MathFunc;
import com.ixledex.math.Vec3;
import com.ixledex.model.Face;
import com.ixledex.model.FaceData;
import com.ixledex.model.Faces;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.util.Array;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.IntersectTest;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;
import com.ixledex.visibility.Volumes;

import java.util.HashMap;
import java.util.Map;

public final class OctreeSplitter 
{
	public Model model;
	/**
	 * Subdivision stops once the depth passed to subdivide exceeds this.
	 */
	public int maxSubdivisions;
	/**
	 * Face count a piece must exceed before it is split, or a bucket before it moves to a child;
	 * zero or less lifts the limit for splitting.
	 */
	public int maxFaces;
	/**
	 * Box volume a piece must exceed before it is split; zero or less lifts the limit.
	 */
	public float minVolume;

	public OctreeSplitter(Model model, int maxDepth, int maxFaces, float minVolume) 
	{
		this.model = model;
		this.maxSubdivisions = maxDepth;
		this.maxFaces = maxFaces;
		this.minVolume = minVolume;
	}

	/**
	 * Whole meshes wait in pendingMeshes until pushMeshesDown reprocesses them. Pieces cut from
	 * larger meshes sit in geometryByMesh, grouped by source mesh, and are never moved again.
	 */
	static final class OctreeNode 
	{
		public final Box bounds;
		public final int depth;
        public final int index;
		public final Array<Mesh> pendingMeshes;
		public final HashMap<Mesh, Array<GeometryData>> geometryByMesh;
		public OctreeNode[] children;
		
		public OctreeNode(Box bounds, int depth, int index) 
		{
			this.bounds = bounds;
			this.depth = depth;
            this.index = index;
			this.pendingMeshes = new Array<Mesh>();
			this.geometryByMesh = new HashMap<Mesh, Array<GeometryData>>();
		}

		/**
		 * Pending meshes come back unchanged, plus one new mesh per source mesh holding its
		 * pieces. For example, wall at depth 2, index 5 becomes wall[2-5]. Their order follows
		 * HashMap iteration, which is not fixed.
		 */
		public Array<Mesh> toMeshes() 
		{
			Array<Mesh> out = new Array<Mesh>();
			Mesh base = new Mesh();
			base.name = "merged";
			for(Mesh m : pendingMeshes) 
			{
				out.add(m);
			}
			for(Map.Entry<Mesh, Array<GeometryData>> e : geometryByMesh.entrySet()) 
			{
				Mesh m = new Mesh();
				m.name = e.getKey().name + "[" + depth + "-" + index + "]";
				for(GeometryData g : e.getValue()) m.addGeometry(g);
				out.add(m);
			}
			return out;
		}

		public void addGeometry(Mesh parent, GeometryData g) 
		{
			Array<GeometryData> list = geometryByMesh.get(parent);
			if(list == null) 
			{
				list = new Array<GeometryData>();
				geometryByMesh.put(parent, list);
			}
			list.add(g);
		}

		/**
		 * Bounds are inclusive, so a point on a face shared by two children lies in both; callers
		 * take the first match in children order.
		 */
		public boolean contains(Vec3 v) 
		{
			float x = v.x, y = v.y, z = v.z;
			return x >= this.bounds.getMin().x && x <= this.bounds.getMax().x && y >= this.bounds.getMin().y && y <= this.bounds.getMax().y && z >= this.bounds.getMin().z && z <= this.bounds.getMax().z;
		}
	} 

	enum SplitType 
	{
		Octree4X,
		Octree4Y,
		Octree4Z,
		Octree2X,
		Octree2Y,
		Octree2Z,
		Octree8;
		
		/**
		 * Halves a box across an axis more than 1.5 times both others, e.g. 4×1×1 gives Octree2X.
		 * Otherwise the first axis shorter than 1.5 times the mean of the other two stays whole
		 * and the rest are halved: a unit cube gives 1.5 > 1, so Octree4X.
		 */
		public static SplitType chooseSplit(OctreeNode node) 
		{
			Vec3 size = node.bounds.getSize(new Vec3());
			float xx = size.x;
			float yy = size.y;
			float zz = size.z;
			
			if(xx > yy & xx > zz && xx > MathFunc.max(yy, zz) * 1.5f) return Octree2X;
			if(yy > xx & yy > zz && yy > MathFunc.max(xx, zz) * 1.5f) return Octree2Y;
			if(zz > xx & zz > yy && zz > MathFunc.max(xx, yy) * 1.5f) return Octree2Z;

			if(((yy + zz) / 2f) * 1.5f > xx) return Octree4X;
			if(((xx + zz) / 2f) * 1.5f > yy) return Octree4Y;
			if(((xx + yy) / 2f) * 1.5f > zz) return Octree4Z;
			return Octree8;
		}
		
		public int childCount() 
		{
			switch(this) 
			{
			case Octree2X:
			case Octree2Y:
			case Octree2Z:
				return 2;
			case Octree4X:
			case Octree4Y:
			case Octree4Z:
				return 4;
			case Octree8:
				return 8;
			default:
				throw new RuntimeException();
			}
		}

		/**
		 * The 4-way splits keep their named axis whole and halve the other two at the center. For
		 * Octree8, index bit 0 selects upper x, bit 1 upper z and bit 2 upper y, so index 5 is
		 * upper x, upper y and lower z.
		 */
		public Box childBox(OctreeNode node, int index) 
		{
			final Vec3 min = node.bounds.getMin();
			final Vec3 max = node.bounds.getMax();
			Vec3 center = node.bounds.getCenter(new Vec3());
		
			float minx = min.x, miny = min.y, minz = min.z;
			float maxx = max.x, maxy = max.y, maxz = max.z;
			float cx = center.x, cy = center.y, cz = center.z;
			Vec3 nmin = new Vec3();
			Vec3 nmax = new Vec3();
		
			switch(this) 
			{
			case Octree4X:
				switch (index)
				{
				case 0: nmin.set(minx, miny, minz); nmax.set(maxx, cy, cz); break;
				case 1: nmin.set(minx, miny, cz);   nmax.set(maxx, cy, maxz); break;
				case 2: nmin.set(minx, cy, minz);   nmax.set(maxx, maxy, cz); break;
				case 3: nmin.set(minx, cy, cz);     nmax.set(maxx, maxy, maxz); break;
				}
				break;
			case Octree4Y:
				switch (index)
				{
				case 0: nmin.set(minx, miny, minz); nmax.set(cx, maxy, cz); break;
				case 1: nmin.set(cx, miny, minz);   nmax.set(maxx, maxy, cz); break;
				case 2: nmin.set(minx, miny, cz);   nmax.set(cx, maxy, maxz); break;
				case 3: nmin.set(cx, miny, cz);     nmax.set(maxx, maxy, maxz); break;
				}
				break;
				
			case Octree4Z:
				switch (index) 
				{
				case 0: nmin.set(minx, miny, minz); nmax.set(cx, cy, maxz); break;
				case 1: nmin.set(cx, miny, minz);   nmax.set(maxx, cy, maxz); break;
				case 2: nmin.set(minx, cy, minz);   nmax.set(cx, maxy, maxz); break;
				case 3: nmin.set(cx, cy, minz);     nmax.set(maxx, maxy, maxz); break;
				}
				break;
				
			case Octree2X:
				switch (index) 
				{
				case 0: nmin.set(minx, miny, minz); nmax.set(cx, maxy, maxz); break;
				case 1: nmin.set(cx, miny, minz);   nmax.set(maxx, maxy, maxz); break;
				}
				break;
				
			case Octree2Y:
				switch (index) 
				{
				case 0: nmin.set(minx, miny, minz); nmax.set(maxx, cy, maxz); break;
				case 1: nmin.set(minx, cy, minz);   nmax.set(maxx, maxy, maxz); break;
				}
				break;
				
			case Octree2Z:
				switch (index) 
				{
				case 0: nmin.set(minx, miny, minz); nmax.set(maxx, maxy, cz); break;
				case 1: nmin.set(minx, miny, cz);   nmax.set(maxx, maxy, maxz); break;
				}
				break;
				
			case Octree8:
				switch (index) 
				{
				case 0: nmin.set(minx, miny, minz); nmax.set(cx, cy, cz); break;
				case 1: nmin.set(cx, miny, minz);   nmax.set(maxx, cy, cz); break;
				case 2: nmin.set(minx, miny, cz);   nmax.set(cx, cy, maxz); break;
				case 3: nmin.set(cx, miny, cz);     nmax.set(maxx, cy, maxz); break;
				case 4: nmin.set(minx, cy, minz);   nmax.set(cx, maxy, cz); break;
				case 5: nmin.set(cx, cy, minz);     nmax.set(maxx, maxy, cz); break;
				case 6: nmin.set(minx, cy, cz);     nmax.set(cx, maxy, maxz); break;
				case 7: nmin.set(cx, cy, cz);       nmax.set(maxx, maxy, maxz); break;
				}
				break;
			}

			return new Box(nmin, nmax);
		}
	}

	/**
	 * A node with content, or one reached with no current mesh, gets a new group named
	 * [depth-index] holding its toMeshes output. An empty node reuses the caller's group, so empty
	 * levels add no nesting. When the returned mesh is current itself, the caller skips adding it,
	 * so a group never becomes its own child.
	 */
	private Mesh buildMesh(OctreeNode node, Mesh current) 
	{
		 if(!node.geometryByMesh.isEmpty() || !node.pendingMeshes.isEmpty() || current == null)
		 {
			current = new Mesh();
			current.name = "[" + node.depth + "-" + node.index + "]";
			 
			for(Mesh m : node.toMeshes())
			{
				current.addChild(m);
			}
		 }

		 for(OctreeNode c : node.children) 
		 {
			Mesh ch = buildMesh(c, current);
			if(current != ch) current.addChild(ch);
		 }
		 return current;
	}

	/**
	 * Root meshes go straight to the output, while each root child becomes a group that is kept
	 * only if it has geometry or children.
	 */
	private void collectMeshes(Array<Mesh> out, OctreeNode node) 
	{
		 for(Mesh m : node.toMeshes()) out.add(m);
		 
		 for(OctreeNode c : node.children) 
		 {
			Mesh ch = buildMesh(c, null);
			if(ch.getNumGeometries() > 0 || ch.hasChilds()) out.add(ch);
		 }
	}

	/**
	 * The list is copied and cleared so insertMesh can re-add meshes to this node while the copy
	 * is walked. Recursing afterwards lets children sink what was just handed to them.
	 */
	private void pushMeshesDown(OctreeNode node) 
	{
		 Array<Mesh> old = node.pendingMeshes.clone();
		 node.pendingMeshes.clear();
		 for(Mesh m : old) insertMesh(node, m);
		 for(OctreeNode c : node.children) pushMeshesDown(c);
	}

	/**
	 * Children get the depth of the call that made them and recurse with depth+1. With depth 0 and
	 * maxSubdivisions 2, the children of successive levels are labelled 0, 1 and 2, and the last
	 * level gets empty arrays. Leaves hold an empty, non-null array that the children loops rely
	 * on.
	 */
	private void subdivide(OctreeNode node, int depth) 
	{
            if(depth > this.maxSubdivisions) 
            {
                node.children = new OctreeNode[] {};
                return;
            }
		SplitType split = SplitType.chooseSplit(node);
		int cc = split.childCount();
		OctreeNode[] ch = new OctreeNode[cc];
		for(int i = 0; i < cc; i++) 
		{
			Box b = split.childBox(node, i);
			ch[i] = new OctreeNode(b, depth, i);
			subdivide(ch[i], depth+1);
		}
		node.children = ch;
	}

	@Deprecated
	private static boolean hasNoTransforms(final Mesh model) 
	{
		return model.getTransforms() == null;
	}

	@Deprecated
	private static boolean hasNoTransforms(final Model model) 
	{
		return model.getTransforms() == null;
	}

	/**
	 * Meshes with transforms stay whole here with their children. Others are detached from their
	 * children, which are each inserted at this node; a mesh with no geometry therefore
	 * contributes only its children.
	 */
	private void insertMesh(OctreeNode node, Mesh entity) 
	{
		if(!hasNoTransforms(entity)) 
		{
			node.pendingMeshes.add(entity);
			return;
		}

		Array<Mesh> kids = entity.setChilds(null);

		if(entity.getNumGeometries() > 0) 
		{
			Box aabb = Volumes.asBox(entity.getVolume(VolumeOptions.axisAligned(VolumeType.BOX)));
			
			boolean inserted = false;
			for(OctreeNode child : node.children) 
			{
				if(aabb.intersectTest(child.bounds) == IntersectTest.Inside) 
				{
					inserted = true;
					child.pendingMeshes.add(entity);
					break;
				}
			}
	 
			if(!inserted) 
			{
				// A straddling mesh is split only if large: with maxFaces 1000, a 400-face mesh
				// stays whole at this node.
				boolean doSplit = (this.maxFaces <= 0 || entity.getNumFaces() > this.maxFaces)
						&& (this.minVolume <= 0 || aabb.getVolume() > this.minVolume);
				if(doSplit) 
				{
					distributeGeometries(node, entity);
				} 
				else 
				{
					node.pendingMeshes.add(entity);
				}
			}
		}

		for(Mesh m : kids) insertMesh(node, m);
	}

	/**
	 * At a leaf the mesh stays whole. Otherwise each geometry is kept here if animated or small,
	 * moved whole into a child that holds it, or cut by faces.
	 */
	private void distributeGeometries(OctreeNode node, Mesh model) 
	{
            if(node.children.length == 0) 
            {
                node.pendingMeshes.add(model);
                return;
            }
	
            for(GeometryData g : model.getGeometries()) 
            {
                Box gbb = Volumes.asBox(g.getVolume(VolumeOptions.axisAligned(VolumeType.BOX)));
                int fc = g.getFaceData().faces.getNumFaces();
	
                // animated geometry is never split
                boolean split = !(g.getVertices().hasMorphing() || g.getVertices().hasSkinning()) &&
                        ((this.maxFaces <= 0 || fc > this.maxFaces) &&
                        (this.minVolume <= 0 || gbb.getVolume() > this.minVolume));
	
                if(!split) 
                {
                    node.addGeometry(model, g);
                    continue;
                }
	
                boolean inserted = false;
                for(OctreeNode child : node.children) 
                {
                    IntersectTest t = gbb.intersectTest(child.bounds);
                    if(t == IntersectTest.Inside) 
                    {
                        inserted = true;
                        child.addGeometry(model, g);
                        break;
                    }
                }
	
                if(!inserted) splitGeometry(node, model, g);
            }
	}

	// Sorts faces into the children containing their vertices; faces touching no child stay with the node
	private void splitGeometry(OctreeNode node, Mesh model, GeometryData g) 
	{
	Faces faces = g.getFaceData().faces;
	int cc = node.children.length;
	int total = faces.getNumFaces();
	Array<Face>[] buckets = new Array[cc];
	for(int i = 0; i < cc; i++) buckets[i] = new Array<Face>(total / cc);
	Array<Face> spanning = new Array<Face>();
	Vec3 v = new Vec3();
	
	for(int i = 0; i < total; i++) 
	{
		 // Each face is stored in a bucket, so a new Face is made per index.
		 Face f = faces.get(i, new Face());
		 boolean assignedAny = false;
		
		 // Each face goes into at most one child bucket: the one holding the first of its vertices
		 // that lies in a child.
		 boolean[] addedTo = new boolean[cc];
		 for(int k = 0; k < cc; k++) addedTo[k] = false;
		
		 for(int vi = 0; vi < 3 && !assignedAny; vi++) 
		 {
			 int idx = f.getIndice(vi);
			g.getVertices().positions.get(idx, v);
			
			for(OctreeNode child : node.children) 
			{
				if(child.contains(v)) 
				{
					int isIn = child.index;
					if(!addedTo[isIn]) 
					{
						addedTo[isIn] = true;
						buckets[isIn].add(f);
						assignedAny = true;
					}
					break;
				}
			}
		}
			
		 if(!assignedAny) spanning.add(f);
	}
	
	// Only buckets over maxFaces move. With maxFaces 100, buckets of 150, 40, 0 and 10 faces and 5
	// spanning faces, the 150 go to child 0 as a geometry sharing the original vertices. The other
	// 55 are rebuilt into one geometry at this node.
	int totalNew = 0;
	for(int i = 0; i < cc; i++) 
	{
		 Array<Face> arr = buckets[i];
		 
		 if(arr.size() > this.maxFaces) 
		 {
				buckets[i] = null;
			
				Faces nf = new Faces(arr.size());
				for(int j = 0; j < arr.size(); j++) nf.set(j, arr.get(j));
				totalNew += nf.getNumFaces();
				GeometryData ng = new GeometryData(new FaceData(nf, g.getVertices()), g.getMaterialKey());
				node.children[i].addGeometry(model, ng);
		 }
	 }
	 
	 // No bucket moved, so the geometry stays here uncut.
	 if(totalNew == 0) 
	 {
		 node.addGeometry(model, g);
		 return;
	 }
	
	 int remCount = MathFunc.max(faces.getNumFaces() - totalNew, 0);
	 Array<Face> rem = new Array<Face>(remCount);
	
	 for(int i = 0; i < cc; i++) 
	 {
		 Array<Face> arr = buckets[i];
		
		 if(arr != null)
		 {
			rem.addAll(arr);
		 }
	 }
	
	 rem.addAll(spanning);
	 if(!rem.isEmpty()) 
	 {
		 Faces nf = new Faces(rem.size());
		 for(int i = 0; i < rem.size(); i++) nf.set(i, rem.get(i));
		node.addGeometry(model, new GeometryData(new FaceData(nf, g.getVertices()), g.getMaterialKey()));
	 }
	}

	/**
	 * Each LOD level gets a fresh tree over the same bounds. Child models without transforms
	 * recurse with depth+1, so their trees have fewer levels; child models with transforms are
	 * left untouched. initialize runs after all levels are replaced.
	 */
	public void splitModel(Model model, Box worldBounds, int depth) 
    	{
	    for(int lod = 0; lod < model.getNumLodLevels(); lod++) 
	    {
		OctreeNode root = new OctreeNode(worldBounds, 0, 0);
	        subdivide(root, depth);

		 for(Mesh e : model.getMeshes(lod)) root.pendingMeshes.add(e);
		 Array<Mesh> merged = new Array<Mesh>();
		 pushMeshesDown(root);
		 collectMeshes(merged, root);
		 
		 model.setMeshes(lod, merged);
	}
	
	for(Model m : model.getChilds()) 
	{
		 if(hasNoTransforms(m)) splitModel(m, worldBounds, depth+1);
	}

	model.initialize();
	}
}
