/*
 * Bundles an Animation with an optional joint motion and any number of morph motions, and moves
 * them between a byte stream and a Model. read reads a version byte: from version 2 a table of
 * names comes first, version 1 and later read an optional joint motion followed by a list of morph
 * motions, and version 0 reads one joint motion that is always present. write always emits version
 * 2 and builds the shared name table first, so the animation and motions can store names as table
 * indices. load installs everything into a Model unless an animation with the same name is already
 * there.
 */
package com.ixledex.model;

import com.ixledex.animation.Animation;
import com.ixledex.io.IByteInputStream;
import com.ixledex.io.IByteOutputStream;
import com.ixledex.util.Array;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

public final class Motion
{
    public static final Motion read(final IByteInputStream stream)
            throws IOException
    {
        // Version:
        final int flags = stream.readByte();

        // Skeleton and animation names:
        final String[] names;
        // Only version 2 and later carry a name table; older streams get an empty array.
        if (flags >= 2)
        {
            final int numNames = stream.readInt();
            final ArrayList<String> nameList = new ArrayList<String>();
            for (int i = 0; i < numNames; ++i)
            {
                // Table entries are read as inline strings (null table, false), not as indices
                // into another table.
                nameList.add(Model.readString(stream, null, false));
            }
            names = nameList.toArray(new String[nameList.size()]);
        }
        else
        {
            names = new String[0];
        }
        // Read animation:
        final Animation animation = Animation.read(stream, names);

        // These defaults stay in place when the version byte is negative, since neither branch
        // below runs.
        MorphMotion[] morphMotions = new MorphMotion[0];
        JointMotion jointMotion = null;

        // Read default motions:
        // Skeleton:
        if (flags > 0)
        {
            // From version 1 a presence boolean precedes the joint motion.
            if (Model.readBoolean(stream))
            {
                jointMotion = JointMotion.read(stream, names);
            }
            final int numMorphMotions = stream.readInt();
            final ArrayList<MorphMotion> morphMotionList = new ArrayList<MorphMotion>();
            for (int i = 0; i < numMorphMotions; ++i)
            {
                final MorphMotion morphMotion = MorphMotion.read(stream, names);
                morphMotionList.add(morphMotion);
            }
            morphMotions = morphMotionList.toArray(new MorphMotion[morphMotionList.size()]);
        }
        else if (flags == 0)
        {
            jointMotion = JointMotion.read(stream, names);
        }

        // Create and return the motion:
        return new Motion(animation, jointMotion, morphMotions);
    }

    public final Animation animation;

    public final JointMotion jointMotion;

    public final MorphMotion[] morphMotions;

    public Motion(
            final Animation animation,
            final JointMotion jointMotion)
    {
        this(animation, jointMotion, null);
    }

    public Motion(
            final Animation animation,
            final JointMotion jointMotion,
            final MorphMotion[] morphMotions)
    {
        // A null array becomes empty so load and write can loop over it without checks.
        this.morphMotions   = morphMotions == null ? new MorphMotion[0] : morphMotions;
        this.animation      = animation;
        this.jointMotion    = jointMotion;
    }

    /**
     * The name check makes a repeated load a no-op, including its morph motions.
     */
    public final void load(final Model model)
    {
        // Early out if the animation is already loaded:
        if (model.getAnimation(animation.name) != null)
        {
            return;
        }

        // Move motions into the loaded skeleton:
        if (model.skeleton != null && jointMotion != null)
        {
            // The skeleton receives the whole motion; the animation is added directly only when
            // there is no skeleton or no joint motion. Morph motions are added in both cases.
            model.skeleton.merge(model, this);
        }
        else
        {
            model.addAnimation(animation);
        }
        for (final MorphMotion morphMotion : morphMotions)
        {
            model.addMorphMotion(morphMotion);
        }
    }

    public final void write(final IByteOutputStream stream) throws IOException
    {
        // Version:
        stream.writeByte((byte)2);

        // Get all names:
        final HashSet<String> uniqueNames = new HashSet<String> ();
        // Every name that animation.write, jointMotion.write and MorphMotion.write look up by
        // indexOf must be collected here. Duplicates collapse in the set, and null is removed
        // before the table is built.
        uniqueNames.add(animation.name);
        uniqueNames.add(animation.skeletonMotion);

        for (final String morphMotion : animation.morphMotions)
        {
            uniqueNames.add(morphMotion);
        }
        if (jointMotion != null)
        {
            uniqueNames.add(jointMotion.name);
            for (final Joint joint : jointMotion.joints)
            {
                uniqueNames.add(joint.name);
            }
        }
        for (final MorphMotion motion : morphMotions)
        {
            uniqueNames.add(motion.getName());
            uniqueNames.addAll(motion.targetKeys.keySet());
        }

        // Don't allow null keys:
        uniqueNames.remove(null);

        // Create the names array:
        final String[] namesArray = new String[uniqueNames.size()];
        // Table order follows HashSet iteration, so indices can differ between writes; each stream
        // carries its own table.
        uniqueNames.toArray(namesArray);
        final Array<String> names = Array.of(namesArray);

        // Write the names:
        final int numNames = names.size();
        stream.writeInt(numNames);
        for (int i = 0; i < numNames; ++i)
        {
            Model.writeString(stream, names.get(i));
        }

        // Write the animation:
        animation.write(stream, names);

        // Write motions:
        // Joint motion:
        Model.writeBoolean(stream, jointMotion != null);
        // The boolean is written even when the joint motion is absent, because read expects it
        // from version 1 on.
        if (jointMotion != null)
        {
            jointMotion.write(stream, names);
        }
        // Morph motions:
        final int numMorphMotions = morphMotions.length;
        stream.writeInt(numMorphMotions);
        for (int i = 0; i < numMorphMotions; ++i)
        {
            morphMotions[i].write(stream, names);
        }
    }
}
