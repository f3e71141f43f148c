package com.ixledex.model;

import com.ixledex.animation.Animation;
import com.ixledex.animation.KeyFrame;
import com.ixledex.io.IByteInputStream;
import com.ixledex.io.IByteOutputStream;
import com.ixledex.math.Percent;
import com.ixledex.util.Array;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/** Named sequence of percentage {@link KeyFrame}s.
 *
 */
public final class MorphMotion
{
    /** Read {@code this} from stream.
     *
     * @param stream The stream to read from.
     * @param names The shared name table.
     *
     * @return A {@link MorphMotion}.
     *
     * @throws IOException
     */
    static final MorphMotion read(final IByteInputStream stream, final String[] names) throws IOException
    {
        // Version:
        final int flags = stream.readByte();

        // The leading byte selects how names are resolved against the shared table.
        final String name = Model.readString(stream, names, flags > 0);
        final MorphMotion motion = new MorphMotion(name);

        // Keys:
        final int numKeys = stream.readInt();
        // Duplicate keys in the stream overwrite earlier ones, keeping the last key frame per
        // target.
        for (int i = 0; i < numKeys; ++i)
        {
            final String key = Model.readString(stream, names, flags > 0);
            final KeyFrame<Percent> value = KeyFrame.read(stream);
            motion.targetKeys.put(key, value);
        }

        return motion;
    }

    /** The morph targets.
     *
     * <p>Maps from morph target name to percent {@link KeyFrame}s.</p>
     */
    public final HashMap<String, KeyFrame<Percent>> targetKeys;

    /** The motion name. */
    private String name;

    /** Constructor.
     *
     * @param name The motion name.
     */
    public MorphMotion(final String name)
    {
        this.name = name;
        this.targetKeys = new HashMap<String, KeyFrame<Percent>> ();
    }

    /**
     * Names are written as indexes into the shared table; the table must already contain the
     * motion and target names for the indexes to resolve.
     */
    final void write(final IByteOutputStream stream, final Array<String> names) throws IOException
    {
        // Version:
        stream.writeByte((byte)1);

        // Name:
        stream.writeInt(names.indexOf(this.name));

        // Target keys:
        stream.writeInt(this.targetKeys.size());
        // HashMap order is unspecified, so the target order in the stream can differ between runs;
        // read does not depend on it.
        for (final Map.Entry<String, KeyFrame<Percent>> targetEntry : this.targetKeys.entrySet())
        {
            final String targetName       = targetEntry.getKey();
            final KeyFrame<Percent> keys   = targetEntry.getValue();
            stream.writeInt(names.indexOf(targetName));
            KeyFrame.write(stream, keys, Percent.class);
        }
    }

    /** Get the name.
     *
     * @return The name used to reference this object.
     */
    public final String getName()
    {
        return this.name;
    }

    /** Add the contents' key times into the set.
     *
     * @param set The keytime set.
     * @param anim The parent {@link Animation}.
     */
    public final void listKeyTimes(final Set<Float> set, final Animation anim)
    {
        for (final KeyFrame<Percent> keys : targetKeys.values())
        {
            keys.listKeyTimes(set, anim);
        }
    }

    /** Set the name.
     *
     * @param name The name used to reference this object.
     */
    public final void setName(final String name)
    {
        this.name = name;
    }

    @Override
    public final String toString()
    {
        return getName();
    }
}
