package com.ixledex.model.reader.util;

import com.ixledex.math.Vec3Array;

public final class VertexConnection
{
    /**
     * Three ints per entry: material index, face index within it, and corner 0-2.
     */
    private final int[] entries; // material, face, face'segment
    public int entryCount;

    private VertexConnection( int initialCapacity )
    {
        entries = new int[ initialCapacity * 3 ];
        entryCount = 0;
    }

    /**
     * Identifies vertex by <code>material_id, face_id, index inside face</code>
     * tuple.
     */
    public static class VertexIdentifier
    {
        public int materialID, faceID, vertexID;
        public void set(  int materialID, int faceID, int vertexID )
        {
            this.materialID = materialID;
            this.faceID = faceID;
            this.vertexID = vertexID;
        }
    }

    /**
     * Creates vertex connectivity information for faces represented with index
     * arrays if number of face corners referencing a vertex is between 2 and 99.
     * 
     * @param materialFaces list of faces represented as index arrays
     * @param positionMapper mapper of position array used as reference array by
     *            materials' faces.
     * 
     * @return list of vertex connectivity records. The record id is position's
     *         array index. For some position elements the record can be null.
     */
    public final static VertexConnection[] buildConnections( FacesIndexed[]
                                                             materialFaces,
                                                             Vec3Array.Mapper
                                                             positionMapper )
    {
        final int numVertices = positionMapper.getSize();
        // a)  count number of face corners referencing each vertex
        int[] connectionsHistogram = new int[ numVertices ];
        for( int m = 0; m < materialFaces.length; m++ )
        {
            FacesIndexed fIndexed = materialFaces[m];
            int numCorners = fIndexed.getNumFaces() * 3;

            // over faces
            for( int v = 0; v < numCorners; v++ )
            {
                int p = fIndexed.getVertexPosition( v );
                int ID = positionMapper.map( p );
                connectionsHistogram[ ID ]++;
            }
        }

        // b) alloc connectivity lists for vertices
        VertexConnection[] connectionsForVertices = new VertexConnection[ numVertices ];
        for( int v = 0; v < numVertices; v++ )
        {
            int n = connectionsHistogram[v];
            // Vertices used by only one corner have nothing to share, and those with 100 or more
            // are skipped; both get a null record.
            if( n > 1 && n < 100 )
                connectionsForVertices[v] = new VertexConnection( n );
        }

        // c) attach reference to list
        for( int m = 0; m < materialFaces.length; m++ )
        {
            FacesIndexed fIndexed = materialFaces[m];
            int numFaces = fIndexed.getNumFaces();
            // over faces
            for( int f = 0; f < numFaces; f++ )
                for( int v = 0; v < 3; v++ )
                {
                    int p = fIndexed.getVertexPosition( f, v );
                    // The mapper collapses positions to the ids counted in pass a, so both passes
                    // must use the same mapper.
                    int id = positionMapper.map( p );
                    VertexConnection list = connectionsForVertices[ id ];
                    if( list != null )
                    {
                        // Cannot overflow: pass a counted exactly this many corners for this id.
                        int i = list.entryCount;
                        list.entries[ i * 3 + 0 ] = m;
                        list.entries[ i * 3 + 1 ] = f;
                        list.entries[ i * 3 + 2 ] = v;
                        list.entryCount++;
                    }
                }
        }

        return connectionsForVertices;
    }

    /**
     * Reads entry from the connection list.
     * 
     * @param entryIndex index of entry. Each entry represents one face
     *            connected to vertex.
     * 
     * @param store on output holds material, facet and face segment id for the
     *           given entry index.
     * 
     */
    public final void readEntry( int entryIndex, VertexIdentifier store )
    {
        int offset = entryIndex * 3;
        int materialId = entries[offset];
        int facetId = entries[offset + 1];
        int faceSegment = entries[offset + 2];
        store.set( materialId, facetId, faceSegment );
    }
}
