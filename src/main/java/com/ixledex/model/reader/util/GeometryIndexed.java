package com.ixledex.model.reader.util;

import com.ixledex.io.log.Check;
import com.ixledex.math.IntArray;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.math.VecByteArray;
import com.ixledex.model.FaceData;
import com.ixledex.model.Faces;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.MorphTargets;
import com.ixledex.model.SkinData;
import com.ixledex.model.VertexData;
import com.ixledex.model.reader.LightingMode;
import com.ixledex.util.Array;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import collada.VertexNormalCalculator;

/**
 * builds {@link GeometryData} from index arrays 
 * 
 */
public final class GeometryIndexed
{
    protected final LightingMode lighting;
    protected final float lightingSmoothAngle;

    protected VertexNormalCalculator normalGenerator;
    protected Object[] materials;
    protected FacesIndexed[] facesByMaterials;
    protected Faces[] facesBuilded; // non-indexed
    
    /**
     * Fixes face-backward normal orientation
     */
    public static final void fixNormalOrientation( Mesh scene )
    {
        int[] face = new int[3];
        Vec3 eV0 = new Vec3();
        Vec3 eV1 = new Vec3();
        Vec3 eV2 = new Vec3();
        Vec3 eN = new Vec3();
        Vec3 vN = new Vec3();
        
        Array<GeometryData> scene_geometries = scene.getGeometries();

        for( int scene_geometry = 0; scene_geometry < scene_geometries.size(); scene_geometry++ )
        {
            GeometryData scene_geometry_shape = scene_geometries.get( scene_geometry );
            Faces faces = scene_geometry_shape.getFaceData().faces;
            VertexData shape = scene_geometry_shape.getVertices();
            // One flag per normal index; a normal is flipped at most once even if several faces
            // disagree with it.
            boolean[] needsFix = new boolean[ shape.normals.length ];
            for( int f = 0; f < faces.getNumFaces(); f++ )
            {
                // Face corners are used as indices into both positions and normals, so this
                // assumes the two arrays share indexing.
                faces.get( f, face );
                shape.positions.get( face[0], eV0 );
                shape.positions.get( face[1], eV1 );
                shape.positions.get( face[2], eV2 );
                eN.triangleNormal( eV0, eV1, eV2 );
                for( int v = 0; v < 3; v++ )
                {
                    shape.normals.get( face[v], vN );
                    float dot = vN.dot( eN );
                    // OR-accumulates: a single face whose geometric normal points away from the
                    // vertex normal is enough to mark it.
                    needsFix[ face[v] ] |= dot < 0;
                }
            }
            // Flipping happens after all faces are scanned so a flipped normal cannot influence
            // later dot tests in the same pass.
            for( int i = 0; i < needsFix.length; i++ )
                if( needsFix[i] )
                {
                    shape.normals.get( i, vN );
                    vN.multiply( -1 );
                    shape.normals.set( i, vN );
                }
        }
    }

    /**
     * @param lighting lighting mode, must not be {@link LightingMode#Default}
     * @param lightingSmoothAngle the angle difference which should smooth a
     *            surface (if smooth by angle mode is enabled)
     */
    public GeometryIndexed( LightingMode lighting, float lightingSmoothAngle )
    {
        // Default must be resolved to a concrete mode before reaching here; the normal calculator
        // receives this value directly.
        Check.checkArgument( lighting != LightingMode.Default );
        this.lighting = lighting;
        this.lightingSmoothAngle = lightingSmoothAngle;
    }

    public final Array<GeometryData> buildGeometry( VertexData vertex_data, boolean
                                                    positionHasNoDuplicate )
    {
        // Frees the stored faces after building, so a second call without new setFaces returns an
        // empty array.
        return buildGeometry( vertex_data, positionHasNoDuplicate, true );
    }

    /**
     * Builds one non-indexed geometry per material from the given vertex data,
     * using normals computed for the lighting mode.<br>
     * If <code>automaticFree</code> is set, the stored faces are released
     * afterwards.
     */
    public final Array<GeometryData> buildGeometry( VertexData vertex_data, boolean
                                                    positionHasNoDuplicate, boolean
                                                    automaticFree )
    {
        // Returns an empty array rather than null when there is nothing to build, including when
        // positions are missing.
        if( vertex_data != null && vertex_data.positions != null && facesByMaterials
            != null && facesByMaterials.length != 0 )
        {
            // Captured before anything else so a previous build's faces are reused and not
            // rebuilt; only reset by setFaces.
            boolean needFacesBuilded = ( facesBuilded == null );

            // The calculator is created once and reused across calls until setFaces replaces the
            // faces.
            if( normalGenerator == null )
                normalGenerator = new VertexNormalCalculator( facesByMaterials, lighting,
                                                              lightingSmoothAngle );

            // Compaction is enabled only when non-indexed faces already exist from an earlier
            // build.
            normalGenerator.compactNormals = ( facesBuilded != null );
            Vec3Array normals = normalGenerator.computeNormals( vertex_data,
                                                                positionHasNoDuplicate,
                                                                automaticFree );

            if( needFacesBuilded )
            {
                // Each material's faces become sequential indices 0..n*3-1, matching the
                // corner-by-corner copy below.
                facesBuilded = new Faces[ facesByMaterials.length ];
                for( int m = 0; m < facesByMaterials.length; m++ )
                {
                    FacesIndexed fIndexed = facesByMaterials[m];
                    Faces faces = facesBuilded[m] = new Faces( fIndexed.getNumFaces() );
                    for( int i = 0, imax = faces.raw().length; i < imax; i++ )
                        faces.raw()[i] = i;
                }
            }

            Array<GeometryData> geoms = new Array<GeometryData>();
            for( int m = 0; m < facesByMaterials.length; m++ )
            {
                // materials and facesByMaterials must be parallel arrays of equal length.
                Object material = materials[m];
                Faces faces = facesBuilded[m];
                FacesIndexed fIndexed = facesByMaterials[m];
                // The slot is cleared but fIndexed stays in use for this iteration.
                if( automaticFree )
                    facesByMaterials[m] = null;
                int numCorners = fIndexed.getNumFaces() * 3;

                Vec3Array sourceNormals;
                // Computed normals win; the source normals are used only when the calculator
                // returns null.
                if( normals != null )
                    sourceNormals = normals;
                else
                    sourceNormals = vertex_data.normals;

                // An attribute is copied only when both the source array and the face indices for
                // it exist.
                boolean hasUV = ( vertex_data.texCoords != null ? fIndexed.hasUV()
                                      : false );
                boolean hasUV2 = ( vertex_data.texCoords2 != null ? fIndexed.hasUV2()
                                       : false );
                boolean hasN = ( sourceNormals != null ? fIndexed.hasN() : false );
                boolean hasC = ( vertex_data.colors != null ? fIndexed.hasC() : false );
                boolean skinning = vertex_data.hasSkinning();

                /* Collect attributes to geometry (as it was non-indexed) */
                VertexData vertices = new VertexData();
                vertices.positions = new Vec3Array( numCorners );
                if( hasUV )
                    vertices.texCoords = new Vec2Array( numCorners );
                if( hasUV2 )
                    vertices.texCoords2 = new Vec2Array( numCorners );
                if( hasN )
                    vertices.normals = new Vec3Array( numCorners );
                if( hasC )
                    vertices.colors = new VecByteArray( 4, numCorners );
                if( skinning )
                    vertices.skin = new SkinData( numCorners );
                // Reused holder for each corner's per-attribute indices to avoid allocating per
                // vertex.
                VertexIndexed face = new VertexIndexed();
                for( int v = 0; v < numCorners; v++ )
                {
                    fIndexed.getVertex( v, face );

                    vertices.positions.set( vertex_data.positions, face.positionID, v );
                    if( hasUV )
                        vertices.texCoords.set( vertex_data.texCoords, face.texCoordID,
                                                v );
                    if( hasUV2 )
                        vertices.texCoords2.set( vertex_data.texCoords2, face.
                                                 texCoord2ID, v );
                    if( hasN )
                        vertices.normals.set( sourceNormals, face.normalID, v );
                    if( hasC )
                        vertices.colors.set( vertex_data.colors, face.colorID, v );
                    if( skinning )
                        vertices.skin.skinVertices.set( vertex_data.skin.skinVertices,
                                                        face.skinID, v );
                }

                geoms.add( new GeometryData( new FaceData( faces, vertices ), material ) );
            }
            // Released only after every material has been built, since the loop reads all three
            // arrays.
            if( automaticFree )
            {
                materials = null;
                facesByMaterials = null;
                facesBuilded = null;
            }
            return geoms;
        }
        return new Array<GeometryData>( 0 );
    }

    public final Array<GeometryData> buildGeometry( VertexDataBuilder builder )
    {
        return buildGeometry( builder.build(), builder.positionHasNoDuplicate() );
    }

    /**
     * Every geometry gets a fresh MorphTargets, discarding any existing ones.
     */
    public final void fillTargets( Mesh scene, HashMap<String, VertexData> targets )
    {
        {
            Array<GeometryData> geoms = scene.getGeometries();

            for( int s = 0; s < geoms.size(); s++ )
            {
                GeometryData g = geoms.get( s );
                VertexData vertices = g.getVertices();
                vertices.morphTargets = new MorphTargets();
            }
        }
        for( Map.Entry<String, VertexData> e : targets.entrySet() )
        {
            VertexData data = e.getValue();
            // automaticFree is false so the same faces can be rebuilt for each target and the base
            // mesh.
            Array<GeometryData> data_shapes = buildGeometry( data, false, false );
            // merge with existing morph
            Array<GeometryData> geoms = scene.getGeometries();
            for( int s = 0; s < geoms.size(); s++ )
            {
                GeometryData g = geoms.get( s );
                // Relies on the target producing geometries in the same order and count as the
                // scene.
                GeometryData g2 = data_shapes.get( s );
                VertexData vertices = g.getVertices();
                // create difference mesh
                VertexData d = g2.getVertices();
                // Texture coordinates are dropped so only position-like data is stored in the
                // difference.
                d.texCoords = null;
                d.subtract( vertices );

                String name = e.getKey();
                vertices.morphTargets.addTarget( name, d );
            }
        }
    }

    /**
     * Sets face description which should be converted to internal format and
     * builded later.
     */
    public final void setFaces( FaceDescription description )
    {
        description.store( this );
    }

    /**
     * Sets face storage which should be converted to internal format and
     * builded later.
     */
    public final void setFaces( FaceStorage storage )
    {
        storage.storeTo( this );
    }

    /**
     * Sets the indexed faces.
     * 
     * @param material descriptor object of material of the given faces
     * @param faces indexed faces
     */
    protected final void setFaces( Object material, FacesIndexed faces )
    {
        // Single-material form; any prior face set and built faces are replaced.
        materials = new Object[] {material};
        facesByMaterials = new FacesIndexed[] {faces};
        facesBuilded = null;
        normalGenerator = null;
    }

    /**
     * Sets vertex indices into position array, texture coordinate, color and
     * skin data for one material.
     * 
     * @param posIds position indices
     * @param uvIds texture coordinate indices
     * @param cIds color indices
     * @param skinIds skin indices
     * @param material descriptor object of material of the given faces
     */
    public final void setFaces( int[] posIds, int[] uvIds, int[] cIds, int[]
                                skinIds, Object material )
    {
        setFaces( material, FacesIndexed.fromIndexArrays( posIds, uvIds, cIds, skinIds
        ) );
    }

    /**
     * Sets vertex indices into position array, texture coordinate, color and
     * skin data together with smoothing group bits for one material.
     * 
     * @param posIds position indices
     * @param uvIds texture coordinate indices
     * @param cIds color indices
     * @param skinIds skin indices
     * @param smoothGroupIds smoothing group bit flags per face
     * @param material descriptor object of material of the given faces
     */
    public final void setFaces( int[] posIds, int[] uvIds, int[] cIds, int[]
                                skinIds, long[] smoothGroupIds, Object material )
    {
        setFaces( material, FacesIndexed.fromIndexArraysWithGroups( posIds, uvIds, cIds,
                                                                    skinIds,
                                                                    smoothGroupIds ) );
    }

    /**
     * Sets vertex indices into position array, texture coordinate, color and
     * smoothing group bits data, split by material. Each material maps to the
     * list of its face indices; its faces are created via
     * {@link FacesIndexed#fromFaceList(int[], int[], int[], long[], int[])}.
     * 
     * @param posIds position indices into position array.
     * @param uvIds texture coordinate indices
     * @param cIds color indices
     * @param smoothGroupIds smoothing group bit flags per face
     * @param materialOne2OneFace map of materials, one-to-one to list of face
     *            indices.
     */
    public final void setFaces( int[] posIds, int[] uvIds, int[] cIds, long[]
                                smoothGroupIds, HashMap<Object, int[]> materialOne2OneFace
    )
    {
        Object[] mIds = new Object[ materialOne2OneFace.size() ];
        FacesIndexed[] fIds = new FacesIndexed[ materialOne2OneFace.size() ];
        {
            int m = 0;
            for( Map.Entry<Object, int[]> mE : materialOne2OneFace.entrySet() )
            {
                Object material_id = mE.getKey();
                int[] appliedFaces = mE.getValue();
                mIds[m] = material_id;
                // Every material shares the same index arrays and selects its faces by the listed
                // face indices.
                fIds[m] = FacesIndexed.fromFaceList( posIds, uvIds, cIds, smoothGroupIds,
                                                     appliedFaces );
                m++;
            }
        }
        setFaces( mIds, fIds );
    }

    /**
     * Sets arrays of pairs of <code>material ID</code> and
     * <code>indexed faces</code>. To create it use {@link FaceStorage} or
     * {@link FaceDescription}
     */
    public final void setFaces( Object[] materialIds, FacesIndexed[] facesIndexed )
    {
        materials = materialIds;
        facesByMaterials = facesIndexed;
        // Built faces and the normal calculator are discarded so the next build regenerates them for the new set.
        facesBuilded = null;
        normalGenerator = null;
    }

    /**
     * Helper for storing faces by material and smoothing angle per material.
     * Materials without faces are dropped when the faces are stored.
     */
    public final static class FaceStorage extends SmoothGroupHelper
    {
        protected final HashMap<Object, FacesIndexed> facesByMaterials = new HashMap<Object, FacesIndexed>();
        protected final HashMap<Object, Float> smoothAngleByMaterials = new HashMap<Object, Float>();

        /**
         * Converts the stored faces to geometries, one per
         * <code>material ID</code>.
         */
        public final Array<GeometryData> convertGeometry( LightingMode
                                                          lightingModel, float
                                                          lightingSmoothAngle,
                                                          VertexData vertex_data,
                                                          boolean
                                                      positionHasNoDuplicate )
        {
            GeometryIndexed indexed = new GeometryIndexed( lightingModel,
                                                           lightingSmoothAngle );
            storeTo( indexed );
            return indexed.buildGeometry( vertex_data, positionHasNoDuplicate );
        }

        /**
         * Converts the stored faces to geometries, one per
         * <code>material ID</code>, using the vertex data of the builder.
         */
        public final Array<GeometryData> convertGeometry( LightingMode
                                                          lightingModel, float
                                                          lightingSmoothAngle,
                                                          VertexDataBuilder builder )
        {
            return convertGeometry( lightingModel, lightingSmoothAngle,
                                    builder.build(), builder.positionHasNoDuplicate() );
        }

        /**
         * Gets face storage instance for given <code>material ID</code>,
         * creating it with an initial capacity of 1000 faces if missing.
         */
        public final FacesIndexed getStorage( final Object material_id )
        {
            return getStorage( material_id, 1000 );
        }

        /**
         * Gets face storage instance for given <code>material ID</code>,
         * creating it with <code>initialFacesCount</code> if missing.
         */
        public final FacesIndexed getStorage( final Object material_id, int
                                              initialFacesCount )
        {
            FacesIndexed faces = facesByMaterials.get( material_id );
            if( faces == null )
            {
                faces = new FacesIndexed( initialFacesCount );
                facesByMaterials.put( material_id, faces );
            }
            return faces;
        }

        /**
         * Sets smoothing angle in radians for the given material.
         */
        public final void setSmoothAngle( Object material_id, float
                                          smoothAngleRadians )
        {
            smoothAngleByMaterials.put( material_id, smoothAngleRadians );
        }

        protected final void storeTo( GeometryIndexed into )
        {
            // Throws before anything is stored if more than 64 smoothing groups were registered.
            verifySmoothGroups();

            { // remove materials without faces
                Iterator<Map.Entry<Object, FacesIndexed>> fPI = facesByMaterials.
                entrySet().iterator();
                while( fPI.hasNext() )
                {
                    FacesIndexed fIndexed = fPI.next().getValue();
                    // Empty materials would yield empty geometries, so they are removed here.
                    if( fIndexed.getNumFaces() == 0 )
                        fPI.remove();
                }
            }
            Object[] mIds = new Object[ facesByMaterials.size() ];
            FacesIndexed[] fIds = new FacesIndexed[ facesByMaterials.size() ];
            {
                int m = 0;
                for( Map.Entry<Object, FacesIndexed> mF : facesByMaterials.entrySet() )
                {
                    Object mId = mF.getKey();
                    FacesIndexed fId = mF.getValue();
                    // Null when no angle was set for this material.
                    fId.smoothAngleRadians = smoothAngleByMaterials.get(
                        mF.getKey() );
                    mIds[m] = mId;
                    fIds[m] = fId;
                    m++;
                }
            }
            into.setFaces( mIds, fIds );
        }
    }

    /**
     * Helper for storing array of faces by material ID and smoothing group
     * bits. Use {@link #addSmoothGroup(int)} to obtain smoothing group bits,
     * {@link #setFace(int, int, int, int, long, Object)} for the faces and
     * optionally {@link #setFaceTexCoords(int, int, int, int)} and
     * {@link #setFaceColor(int, int, int, int)}.
     */
    public final static class FaceDescription extends SmoothGroupHelper
    {
        protected final int[] positions;
        protected final int[] texCoords;
        protected int[] colors;
        protected final long[] smoothGroups;
        protected boolean skinned;
        protected final HashMap<Object, IntArray.Builder> facesByMaterials = new HashMap<Object, IntArray.Builder>();
        protected final int numFaces;

        public FaceDescription( int numFaces )
        {
            this.numFaces = numFaces;
            // Three corner indices per face, at offset face_id * 3.
            positions = new int[ numFaces * 3 ];
            texCoords = new int[ numFaces * 3 ];
            smoothGroups = new long[ numFaces ];
        }

        /**
         * Sets position indices and smoothing group of face by material
         * description ID.
         */
        public final void setFace( int face_id, int p0, int p1, int p2, long
                                   smoothGroup, Object material_id )
        {
            int offset = ( face_id * 3 );
            positions[ offset ] = p0;
            positions[ offset + 1 ] = p1;
            positions[ offset + 2 ] = p2;
            smoothGroups[face_id] = smoothGroup;

            IntArray.Builder listOfFaces = facesByMaterials.get( material_id );
            if( listOfFaces == null )
            {
                listOfFaces = new IntArray.Builder();
                facesByMaterials.put( material_id, listOfFaces );
            }
            listOfFaces.add( face_id );
        }

        public final void setFaceColor( int face_id, int c0, int c1, int c2 )
        {
            if( colors == null )
                colors = new int[ numFaces * 3 ];
            int offset = face_id * 3;
            colors[ offset ] = c0;
            colors[ offset + 1 ] = c1;
            colors[ offset + 2 ] = c2;
        }

        public final void setFaceTexCoords( int face_id, int t0, int t1, int t2 )
        {
            int offset = face_id * 3;
            texCoords[ offset ] = t0;
            texCoords[ offset + 1 ] = t1;
            texCoords[ offset + 2 ] = t2;
        }

        /**
         * When enabled, position indices are also used as skin indices.
         */
        public final void setSkinned( boolean ensureVerticesAsSkins )
        {
            this.skinned = ensureVerticesAsSkins;
        }

        protected final void store( GeometryIndexed into )
        {
            verifySmoothGroups();

            Object[] materialIds = new Object[ facesByMaterials.size() ];
            FacesIndexed[] indexedFaces = new FacesIndexed[ facesByMaterials.size() ];
            {
                int m = 0;
                for( Map.Entry<Object, IntArray.Builder> mF : facesByMaterials.entrySet() )
                {
                    Object mId = mF.getKey();
                    IntArray.Builder faces = mF.getValue();
                    materialIds[m] = mId;
                    // With skinning, position indices double as skin indices.
                    indexedFaces[m] = FacesIndexed.fromSelection( positions,
                                                                    texCoords,
                                                                    colors,
                                                                    skinned ?
                                                                        positions
                                                                        :
                                                                        null,
                                                                    smoothGroups,
                                                                    faces );
                    m++;
                }
            }
            into.setFaces( materialIds, indexedFaces );
        }
    }
}
