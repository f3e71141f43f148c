/*
 * Holds one animation's key time range, loop settings and motion names, derives lengths,
 * progressions and loop times from them, and moves them to and from a byte stream. Every
 * loop-related value goes through isLoop, which accepts a loop key only inside [start, end). For
 * any other loop value, getLengthInLoop falls back to 0 and getLoopTime to the end. write emits
 * the fields in exactly the order read takes them back, so the two methods must change together.
 */
package com.ixledex.animation;

import com.ixledex.io.IByteInputStream;
import com.ixledex.io.IByteOutputStream;
import com.ixledex.model.Model;
import com.ixledex.util.Array;

import java.io.IOException;

/**
 * A named range of key times of a model, with its loop settings and the motions it plays: the
 * skeleton motion by name and the morph motions by name.
 * <p>
 * Times are key times. Playback runs from {@link #start} to {@link #end}; a looping animation then
 * blends over {@link #loopDuration} from the end key back to the {@link #loop} key and plays on
 * from there. {@link #speed} is the number of key time units played per second.
 */
public class Animation implements Cloneable {
    /** The name of the animation. */
    public String name;
    /** First key time. */
    public float start;
    /** Last key time. */
    public float end;
    /**
     * Key time that playback goes back to after the end; only a time in [start, end) loops, -1 or
     * the end means no loop. A new animation loops back to key time 0, its start until one is set,
     * as the readers that leave the loop unset expect; those that want none set the end.
     */
    public float loop;
    /** Time taken by the blend from the end back to the loop time. */
    public float loopDuration;
    /** Key time units played per second. */
    public float speed = 1;
    /** Name of the skeleton motion played, or null. */
    public String skeletonMotion;
    /** Names of the morph motions played. */
    public final Array<String> morphMotions = new Array<String>();

    /**
     * Leaves start, end and loop at 0 and speed at 1, so a fresh animation has zero length, and
     * isLoop stays false until end is set past the loop key.
     */
    public Animation() {
    }

    /**
     * Reads an animation written by {@link #write(IByteOutputStream, Array)}.
     *
     * @param stream The stream to read from.
     * @param names The shared name table.
     */
    public static Animation read(final IByteInputStream stream, final String[] names) throws IOException {
        // Version: from 1 on names are indexes into the shared table.
        final int flags = stream.readByte();
        // The flag goes to every Model.readString call below, so one version byte decides how all
        // names of the record are read; write always emits 1.
        final boolean useNames = flags > 0;

        final Animation animation = new Animation();
        animation.name = Model.readString(stream, names, useNames);
        animation.skeletonMotion = Model.readString(stream, names, useNames);
        // The five floats follow the two names in the same order write puts them.
        animation.start = stream.readFloat();
        animation.end = stream.readFloat();
        animation.loop = stream.readFloat();
        animation.loopDuration = stream.readFloat();
        animation.speed = stream.readFloat();

        final int numMorphMotions = stream.readInt();
        // A negative count is rejected as a damaged stream instead of being read as an empty list.
        if (numMorphMotions < 0) {
            throw new IOException("Invalid count: " + numMorphMotions);
        }
        for (int i = 0; i < numMorphMotions; ++i) {
            animation.morphMotions.add(Model.readString(stream, names, useNames));
        }
        return animation;
    }

    /**
     * Writes the animation; names are written as indexes into the shared table, which must hold
     * the animation, skeleton motion and morph motion names.
     */
    public final void write(final IByteOutputStream stream, final Array<String> names) throws IOException {
        // Version:
        stream.writeByte((byte) 1);

        stream.writeInt(names.indexOf(this.name));
        stream.writeInt(names.indexOf(this.skeletonMotion));
        stream.writeFloat(this.start);
        stream.writeFloat(this.end);
        stream.writeFloat(this.loop);
        stream.writeFloat(this.loopDuration);
        stream.writeFloat(this.speed);

        // The count comes first so read knows how many name indexes follow.
        stream.writeInt(this.morphMotions.size());
        for (final String morphMotion : this.morphMotions) {
            stream.writeInt(names.indexOf(morphMotion));
        }
    }

    /**
     * Returns a copy with its own list of morph motion names.
     */
    @Override
    public Animation clone() {
        // The strings are shared because they are immutable; only the morph motion list is filled
        // anew, so editing the copy's list leaves this animation unchanged.
        final Animation animation = new Animation();
        animation.name = this.name;
        animation.start = this.start;
        animation.end = this.end;
        animation.loop = this.loop;
        animation.loopDuration = this.loopDuration;
        animation.speed = this.speed;
        animation.skeletonMotion = this.skeletonMotion;
        animation.morphMotions.addAll(this.morphMotions);
        return animation;
    }

    /**
     * Returns the length of the animation, from start to end.
     */
    public final float getLength() {
        // Zero or negative when end is not after start; getProgression then answers 0.
        return this.end - this.start;
    }

    /**
     * Returns the length of the part that repeats, from the loop time to the end; 0 when the
     * animation does not loop.
     */
    public final float getLengthInLoop() {
        // Example: start 0, loop 10 and end 30 give 20; a loop of -1 or 30 fails isLoop and gives
        // 0.
        return isLoop() ? this.end - this.loop : 0f;
    }

    /**
     * Returns the key time that playback goes back to after the end; without a loop that is the
     * end, so the last key is held.
     */
    public final float getLoopTime() {
        return isLoop() ? this.loop : this.end;
    }

    /**
     * Returns the progression of the time in the animation, 0 at the start and 1 at the end.
     */
    public final float getProgression(final float time) {
        final float length = getLength();
        if (length <= 0) {
            return 0f;
        }
        // Example: start 10, end 30 and time 25 give 15 / 20 = 0.75; time 40 gives 1.5, which is
        // clamped to 1 below.
        final float p = (time - this.start) / length;
        return p < 0 ? 0f : (p > 1 ? 1f : p);
    }

    /**
     * Returns the key time at the progression, 0 being the start and 1 the end.
     */
    public final float getTime(final float progression) {
        // Not clamped: with start 10 and end 30, progression 1.5 gives 40, past the end.
        return this.start + progression * getLength();
    }

    /**
     * Returns true if the animation goes back to its loop time after the end.
     */
    public final boolean isLoop() {
        // The upper bound is exclusive, so a loop key equal to end counts as no loop, and -1 fails
        // the lower bound for any start above -1.
        return this.loop >= this.start && this.loop < this.end;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
