package com.ixledex.model.reader.util;

import java.util.HashMap;

public class SmoothGroupHelper
{
    public static final int NO_SMOOTH_GROUP = 0, DEFAULT_SMOOTH_GROUP = 1;
    private final HashMap<Integer, Long> groupBits = new HashMap<Integer, Long>();

    /**
     * Maps a smoothing group id to its bit flag; {@link #NO_SMOOTH_GROUP}
     * maps to 0. At most 64 distinct groups are supported.
     */
    protected final long add( final int smoothingGroupID )
    {
        // Group 0 means no smoothing and never takes a bit.
        if( smoothingGroupID == NO_SMOOTH_GROUP )
            return 0;
        Long bitOfGroup = groupBits.get( smoothingGroupID );
        if( bitOfGroup != null )
            return bitOfGroup;
        // Bits are handed out in first-seen order; the 65th group shifts by 64, which Java wraps
        // to bit 0, hence the check in verifySmoothGroups.
        bitOfGroup = 1L << groupBits.size();
        groupBits.put( smoothingGroupID, bitOfGroup );
        return bitOfGroup;
    }

    /**
     * Maps a smoothing group id to its bit flag; {@link #NO_SMOOTH_GROUP}
     * maps to 0. At most 64 distinct groups are supported.
     */
    public final long addSmoothGroup( final int smoothingGroupID )
    {
        return add( smoothingGroupID );
    }

    public void verifySmoothGroups()
    {
        if( groupBits.size() > 64 )
            throw new RuntimeException( "Too many smooth groups: " + groupBits.size()
            );
    }
}
