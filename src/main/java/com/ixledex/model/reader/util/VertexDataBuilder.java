/*
 * Collects vertex positions, and optionally normals and texture coordinates, into growable arrays
 * and turns them into a VertexData. Positions go either into a plain builder, where each added
 * point gets a new index, or into a HashVec3 used when duplicate positions must be avoided.
 * build() moves the collected arrays out and resets every builder, so one instance can gather
 * several vertex sets in turn.
 */
package com.ixledex.model.reader.util;

import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.model.VertexData;
import com.ixledex.model.util.HashVec3;

public class VertexDataBuilder
{
    public final Vec3Array.Builder positions;
    private final HashVec3 uniquePositions;
    public final Vec3Array.Builder normals;
    public final Vec2Array.Builder texCoords;
    protected static final int INITIAL_FACE_CAPACITY = 1000;

    public VertexDataBuilder( boolean ensurePositionHasNoDuplicate, boolean
                              ensureNormals, boolean ensureTexCoords )
    {
        this( INITIAL_FACE_CAPACITY, ensurePositionHasNoDuplicate, ensureNormals,
              ensureTexCoords );
    }

    public VertexDataBuilder( int initialFaces, boolean
                              ensurePositionHasNoDuplicate, boolean ensureNormals,
                              boolean ensureTexCoords )
    {
        // Exactly one of positions and uniquePositions is non-null, chosen by the flag;
        // addPosition, build and positionHasNoDuplicate all rely on that to pick the position
        // storage.
        this.positions = ensurePositionHasNoDuplicate ? null : new Vec3Array.Builder(
            initialFaces );
        this.uniquePositions = ensurePositionHasNoDuplicate ? new HashVec3(
            initialFaces ) : null;
        this.normals = ensureNormals ? new Vec3Array.Builder( initialFaces ) : null;
        this.texCoords = ensureTexCoords ? new Vec2Array.Builder( initialFaces ) :
                             null;
    }

    /**
     * Adds the unique vertex to internal array of unique coordinates or gets ID
     * of existing one.
     * 
     * @return id of vertex in position array
     */
    public int addPosition( Vec3 p )
    {
        if( positions != null )
        {
            // The index is the size before the add, so the first point gets 0, the second 1, and
            // so on.
            int id = positions.size();
            positions.add( p.x, p.y, p.z );
            return id;
        }
        return uniquePositions.add( p );
    }

    public VertexData build()
    {
        VertexData vertex_data = new VertexData();
        if( this.positions != null && !this.positions.isEmpty() )
        {
            vertex_data.positions = this.positions.build();
            this.positions.clear();
        }
        else if( uniquePositions != null && uniquePositions.size() > 0 )
        {
            vertex_data.positions = uniquePositions.build();
            uniquePositions.clear();
        }
        // Without any positions the result is null, and clear() still runs so leftover normals or
        // texture coordinates do not carry into the next build.
        if( vertex_data.positions == null )
        {
            clear();
            return null;
        }

        // An empty normal or texture builder leaves the field null rather than holding an empty
        // array.
        if( this.texCoords != null && !this.texCoords.isEmpty() )
        {
            vertex_data.texCoords = this.texCoords.build();
            this.texCoords.clear();
        }
        if( this.normals != null && !this.normals.isEmpty() )
        {
            vertex_data.normals = this.normals.build();
            this.normals.clear();
        }

        clear();
        return vertex_data;
    }

    public void clear()
    {
        if( positions != null )
            positions.clear();
        if( uniquePositions != null )
            uniquePositions.clear();
        if( texCoords != null )
            texCoords.clear();
        if( normals != null )
            normals.clear();
    }

    /**
     * Callers pass this on to GeometryIndexed.buildGeometry together with the built data.
     */
    public boolean positionHasNoDuplicate()
    {
        return uniquePositions != null;
    }
}
