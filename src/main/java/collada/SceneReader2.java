/*
 * Reads a line-oriented, keyword-tagged scene stream through a SceneReader and builds an LwsScene
 * of armatures, bones, motion keyframes and constraints. read() first skips blocks until a
 * single-line LWSC block appears. parseScene then walks the remaining blocks, keeping a current
 * armature and a current bone that later keywords attach to, and hands motion blocks to
 * readKeyFrame, which pulls its nested blocks straight from the same reader. When the stream ends,
 * buildHierarchy links parents, createFlexHandles pairs flagged bones, and finalizeScene sets the
 * key range, applies frames and solves muscles. These three must run in that order, because the
 * later two walk the root and child lists that buildHierarchy fills.
 */
package collada;

import collada.AnimationTypes.Armature;
import collada.AnimationTypes.Bone;
import collada.AnimationTypes.EnvelopeKey;
import collada.AnimationTypes.Keyword;
import collada.AnimationTypes.MuscleConstraint;
import collada.AnimationTypes.KeySample;
import collada.AnimationTypes.RangeApplier;
import collada.AnimationTypes.LwsScene;
import collada.SceneReader.Block;
import collada.SceneReader.Line;
import com.ixledex.animation.KeyFrame;
import com.ixledex.io.ParserUtils;
import com.ixledex.io.Stream;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.util.Array;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TreeSet;

/**
 * Reads a keyword-structured scene stream into an LwsScene: armatures, their bones, motion keyframes,
 * parent links, range constraints and muscle constraints. One instance reads one stream at a time;
 * the reader field is only non-null inside read().
 */
public final class SceneReader2
{
    /**
     * Block source shared by parseScene and readKeyFrame; both advance the same stream position,
     * so a nested read consumes blocks the outer loop then never sees.
     */
    private SceneReader reader;
    /**
     * Scene-wide armature counter, reset to -1 by read() and raised once per AddNullObject or
     * LoadObjectLayer.
     */
    private int         objectIndex;
    private int         boneIndex;
    /**
     * Half-turn rotation about the Y axis, built once in the constructor.
     */
    private final Transform    restTransform;

    public SceneReader2()
    {
        reader = null;
        objectIndex = -1;
        boneIndex = -1;

        // setAxisAngle takes radians here, so PI gives a 180 degree turn.
        Quat q = new Quat();
        q.setAxisAngle(Vec3.AXIS_Y, (float) Math.PI);
        restTransform = new Transform();
        restTransform.setRotation(q);
    }

    /**
     * Precondition: block is the single-line ObjectMotion or BoneMotion block just read, and the
     * following blocks in the reader hold a NumChannels line, then for each channel a Channel
     * block followed by a multi-line envelope block. Keys go into one of nine channel lists that
     * buildKeyFrame merges into Transform keys.
     */
    private KeyFrame<Transform> readKeyFrame(SceneReader.Block block) throws IOException
    {
        SceneReader.Line line = block.getLine(0);
        if (line.keyword != AnimationTypes.Keyword.ObjectMotion && line.keyword != AnimationTypes.Keyword.BoneMotion)
            throw new IOException("Wrong key chunk.");

        // The channel data is not part of the motion block, so later blocks are pulled from the
        // reader here.
        block = reader.readNode();
        line = block.getLine(0);
        if (line.keyword != AnimationTypes.Keyword.NumChannels)
            throw new IOException("Wrong key chunk.");

        int i, j, k, n;
        int nchannels = ParserUtils.parseInt(line.value);

        // Slot order matches buildKeyFrame's switch: position x, y, z, rotation x, y, z, scale x,
        // y, z. Channels the stream never names stay empty lists.
        Array<EnvelopeKey>[] channels = new Array[9];
        for (i = 0; i < 9; i++)
            channels[i] = new Array<EnvelopeKey>();

        // parse key channels, one by one

        for (j = 0; j < nchannels; j++)
        {
            block = reader.readNode();
            line = block.getLine(0);
            if (line.keyword != AnimationTypes.Keyword.Channel)
                throw new IOException("A channel chunk is expected.");

            // The channel number is used directly as a slot index, so a value outside 0 to 8
            // throws ArrayIndexOutOfBoundsException.
            n = ParserUtils.parseInt(line.value);

            // The envelope block needs at least two lines: the Envelope keyword and the key count.
            block = reader.readNode();
            if (block.lines.size() <= 1)
                throw new IOException("A multiple block line is expected.");

            line = block.getLine(0);
            if (line.keyword != AnimationTypes.Keyword.Envelope)
                throw new IOException("Envelope chunk expected");

            line = block.getLine(1);
            if (line.keyword != AnimationTypes.Keyword.INTEGER)
                throw new IOException("Integer chunk expected");

            // The key count is read from the line's key field, not its value.
            int numkeys = ParserUtils.parseInt(line.key);

            // Key lines start at index 2, after the Envelope and count lines; key i sits at line i
            // + 2.
            for (i = 0, k = 2; i < numkeys; i++)
            {
                line = block.getLine(k++);

                // Default whitespace delimiters; a key line with fewer than nine tokens throws
                // NoSuchElementException.
                StringTokenizer parser = new StringTokenizer(line.value);
                EnvelopeKey t = new EnvelopeKey();
                // Each key line is "value time type v0..v5".
                t.value = ParserUtils.parseFloat(parser.nextToken());
                t.time = ParserUtils.parseFloat(parser.nextToken());
                // The type token is parsed here so that the tokenizer moves on to the six
                // parameters.
                AnimationTypes.ChunkType.indexToType(ParserUtils.parseInt(parser.nextToken()));
                t.parameters = new float[6];
                for (int l = 0; l < 6; l++)
                    t.parameters[l] = ParserUtils.parseFloat(parser.nextToken());

                // Keys append in stream order, so a channel that repeats a time keeps both keys;
                // the later one wins in buildKeyFrame.
                channels[n].add(t);
            }
        }

        return buildKeyFrame(channels);
    }

    /**
     * Merges nine per-channel key lists into one keyframe track. Each distinct time gets one
     * sample, and each channel writes only its own component. For example, position x keys at 0
     * and 1 plus a rotation y key at 0.5 give three samples, and the sample at 0.5 carries only
     * angles.y.
     */
    private final static KeyFrame<Transform> buildKeyFrame(Array<EnvelopeKey>[] channels)
    {
        // The sorted set removes duplicate times, so keys from different channels at the same time
        // share one sample.
        TreeSet<Float> times = new TreeSet<Float>();
        int i, k;

        // collect key times

        for (i = 0; i < 9; i++)
        {
            if (channels[i] == null)
                continue;

            for (EnvelopeKey key : channels[i])
                times.add(key.time);
        }

        // keytimes is used with Arrays.binarySearch below, which requires ascending order.
        float[] keytimes = MathFunc.timeSetToArray(times);
        KeySample[] keyframes = new KeySample[keytimes.length];

        // Each sample starts with only its time; its transform and angles are filled by the
        // channel pass.
        for (i = 0; i < keytimes.length; i++)
        {
            keyframes[i] = new KeySample();
            keyframes[i].time = keytimes[i];
        }

        Vec3 tempvec = new Vec3();

        // set keyframe values

        float time, v;
        Transform bkt;

        for (i = 0; i < 9; i++)
        {
            if (channels[i] == null)
                continue;

            for (EnvelopeKey key : channels[i])
            {
                time = key.time;
                v = key.value;

                // Looks up the sample created for this key's time in the first pass.
                k = Arrays.binarySearch(keytimes, time);
                KeySample pKeyFrame = keyframes[k];
                bkt = pKeyFrame.transform;

                switch (i)
                {
                case 0: // posx
                    bkt.getPosition(tempvec);
                    tempvec.x = v;
                    bkt.setPosition(tempvec);
                    break;

                case 1: // posy
                    bkt.getPosition(tempvec);
                    tempvec.y = v;
                    bkt.setPosition(tempvec);
                    break;

                case 2: // posz
                    bkt.getPosition(tempvec);
                    // The z position is stored negated, unlike x and y.
                    tempvec.z = -v;
                    bkt.setPosition(tempvec);
                    break;

                // Rotation channels are gathered as Euler angles. They are turned into a
                // quaternion only after every channel has been merged for this time.
                case 3: // rotx
                    if (pKeyFrame.angles == null)
                        pKeyFrame.angles = new Vec3();

                    pKeyFrame.angles.x = v;
                    break;

                case 4: // roty
                    if (pKeyFrame.angles == null)
                        pKeyFrame.angles = new Vec3();

                    pKeyFrame.angles.y = v;
                    break;

                case 5: // rotz
                    if (pKeyFrame.angles == null)
                        pKeyFrame.angles = new Vec3();

                    pKeyFrame.angles.z = v;
                    break;

                case 6: // scalex
                    bkt.getScale(tempvec);
                    tempvec.x = v;
                    bkt.setScale(tempvec);
                    break;

                case 7: // scaley
                    bkt.getScale(tempvec);
                    tempvec.y = v;
                    bkt.setScale(tempvec);
                    break;

                case 8: // scalez
                    bkt.getScale(tempvec);
                    tempvec.z = v;
                    bkt.setScale(tempvec);
                    break;
                }
            }
        }

        // Capacity equals the number of distinct key times.
        KeyFrame<Transform> keyframe = new KeyFrame<Transform>(keyframes.length);

        for (i = 0; i < keyframes.length; i++)
        {
            KeySample t = keyframes[i];
            // loc is reused as scratch for both the position and the scale checks.
            Vec3 loc = new Vec3();

            // remove unnecessary transforms

            if (t.transform.hasPosition())
            {
                t.transform.getPosition(loc);
                if (loc.isZeroVector())
                    t.transform.setPosition(null);
            }

            if (t.transform.hasScale())
            {
                t.transform.getScale(loc);
                if (loc.isUnitVector())
                    t.transform.setScale(null);
            }

            // Any rotation is cleared so that only the rotation rebuilt from the Euler angles
            // remains; a sample with no angles or all-zero angles ends up with no rotation.
            t.transform.setRotation(null);

            // convert from euler angles to quaternions

            if (t.angles != null && !t.angles.isZeroVector())
            {
                Quat a, b, c, d;

                // angles.x turns about Y and angles.y about X, both negated; angles.z turns about
                // Z unchanged.
                a = new Quat();
                a.setAxisAngle(Vec3.AXIS_Y, -t.angles.x);
                b = new Quat();
                b.setAxisAngle(Vec3.AXIS_X, -t.angles.y);
                c = new Quat();
                c.setAxisAngle(Vec3.AXIS_Z, t.angles.z);

                // d = a * b, then d = d * c, so the product is Y, then X, then Z.
                d = new Quat();
                d.multiply(a, b);
                d.multiply(d, c);

                t.transform.setRotation(d);
            }

            // insert into keyframe

            keyframe.insert(t.time, t.transform);
        }

        return keyframe;
    }

    /**
     * Needs three whitespace-separated floats; any extra tokens are ignored, and fewer throw
     * NoSuchElementException.
     */
    protected static Vec3 parseVector(String line)
    {
        StringTokenizer parser = new StringTokenizer(line);
        float x = ParserUtils.parseFloat(parser.nextToken());
        float y = ParserUtils.parseFloat(parser.nextToken());
        float z = ParserUtils.parseFloat(parser.nextToken());
        return new Vec3(x, y, z);
    }

    /**
     * Depth-first: the bone combines the given parent frame, then its constraint may adjust the
     * bone's own frame, and only then do the children receive it. Children therefore inherit the
     * constrained frame.
     */
    private void applyBoneFrame(Bone pBone, KeyFrame<Transform> frame)
    {
        pBone.applyFrame(frame);

        if (pBone.constraint != null)
        {
            pBone.constraint.apply(pBone.frame);
        }

        for (Bone pChild : pBone.children)
        {
            applyBoneFrame(pChild, pBone.frame);
        }
    }

    /**
     * Adds this bone's motion times and those of its whole child subtree to the set.
     */
    private final void collectBoneTimes(Bone pBone, TreeSet<Float> collection)
    {
        pBone.motion.insertTimes(collection);
        for (Bone pChild : pBone.children)
        {
            collectBoneTimes(pChild, collection);
        }
    }

    private final void collectObjectTimes(Armature object, TreeSet<Float> collection)
    {
        object.motion.insertTimes(collection);
        // bones lists every bone, and collectBoneTimes also descends into children, so a child
        // bone can be visited twice; the set drops the repeated times.
        for (Bone pBone : object.bones)
        {
            collectBoneTimes(pBone, collection);
        }
        for (Armature pChild : object.children)
        {
            collectObjectTimes(pChild, collection);
        }
    }

    /**
     * The two flags let finalizeScene run separate passes: one sets every armature frame, and the
     * next applies bones against those finished frames.
     */
    private void propagateObjectTransforms(Armature object, Armature parent, boolean applyObject, boolean applyBones)
    {
        if (applyObject)
        {
            // A root armature gets a null parent frame.
            object.applyFrame(parent != null ? parent.frame : null);
        }

        if (applyBones)
        {
            for (Bone pBone : object.rootBones)
            {
                applyBoneFrame(pBone, object.frame);
            }
        }

        for (Armature pChild : object.children)
        {
            propagateObjectTransforms(pChild, object, applyObject, applyBones);
        }
    }

    /**
     * Single pass over the remaining blocks. object and bone always refer to the most recently
     * declared armature and bone, and a bone keyword before any AddBone of the current armature
     * throws.
     */
    private void parseScene(LwsScene scene) throws IOException
    {
        String value;
        Keyword keyword;
        Line line;
        Block block;

        Armature object = null;
        Bone bone = null;

        while ((block = reader.readNode()) != null)
        {
            // Only single-line blocks are handled here. The channel blocks that follow a motion
            // keyword are already consumed by readKeyFrame.
            if (block.lines.size() != 1)
                continue;

            line = block.getLine(0);

            switch (keyword = line.keyword)
            {
            case FramesPerSecond:
                scene.framesPerSecond = ParserUtils.parseInt(line.value);
                break;

            case PreviewFirstFrame:
                scene.startFrame = ParserUtils.parseInt(line.value);
                break;

            case PreviewLastFrame:
                scene.endFrame = ParserUtils.parseInt(line.value);
                break;

            case CurrentFrame:
                // The current frame is parsed but not stored.
                ParserUtils.parseInt(line.value);
                break;

            case AddNullObject:
            case LoadObjectLayer:
                // objectIndex keeps counting across the whole scene from -1, so the first object
                // gets objectIndex 0. boneIndex restarts from -1 here, so bone numbers count within each
                // object.
                objectIndex++;
                boneIndex = -1;

                // Default delimiters split on whitespace for the first token.
                StringTokenizer st = new StringTokenizer(line.value);

                if (keyword == Keyword.LoadObjectLayer)
                {
                    st.nextToken(); // Ignore object layer.
                    // Passing a delimiter set without the space keeps a name that contains spaces
                    // whole, up to the next tab or line break. It also replaces the tokenizer's
                    // delimiters from here on.
                    value = st.nextToken("\t\n\r\f");
                }
                else value = st.nextToken();

                object = new Armature();
                object.objectIndex = objectIndex;
                object.name = value;
                scene.armatures.add(object);
                // Clearing the bone makes a following ParentItem apply to the new armature rather
                // than to the previous armature's last bone.
                bone = null;
                break;

            case ObjectMotion:
                if (object == null)
                    throw new IOException("Instance not found.");

                object.motion = readKeyFrame(block);
                break;

            case ParentItem:
                if (bone != null)
                {
                    // The value is hexadecimal. Bit 0x10000000 means the low 28 bits are an object
                    // index. Bit 0x40000000 means the low 16 bits are an object index and bits 16
                    // to 27 a bone index; for example 0x40030002 gives object 2 and bone 3. Any
                    // other value gives -1. Integer.parseInt throws if the value is above
                    // 0x7FFFFFFF.
                    int n = Integer.parseInt(line.value, 16);
                    if ((n & 0x10000000) != 0)
                        bone.parentObjectIndex = n & 0x0FFFFFFF;
                    else if ((n & 0x40000000) != 0)
                    {
                        bone.parentObjectIndex = n & 0x0000FFFF;
                        bone.parentBoneIndex = (n & 0x0FFF0000) >> 16;
                        // This break leaves the switch early, so the bone index just decoded is not
                        // overwritten with -1 below.
                        break;
                    }
                    else bone.parentObjectIndex = -1;

                    bone.parentBoneIndex = -1;
                    break;
                }

                // A ParentItem that comes before any bone of the current object sets that object's
                // parent instead.
                if (object == null)
                    throw new IOException("Instance not found.");

                // Only the 0x10000000 form names an object parent; any other value marks the
                // armature as having no parent.
                int n = Integer.parseInt(line.value, 16);
                if ((n & 0x10000000) != 0)
                    object.parentObjectIndex = n & 0x0FFFFFFF;
                else object.parentObjectIndex = -1;
                break;

            case AddBone:
                if (object == null)
                    throw new IOException("Instance not found.");

                // Bone numbers start at 0 within each armature and are what a bone's ParentItem
                // refers to.
                boneIndex++;

                bone = new Bone();
                bone.boneIndex = boneIndex;
                object.bones.add(bone);
                break;

            case BoneName:
                if (bone == null)
                    throw new IOException("Bone not found.");

                bone.name = line.value;
                break;

            case BoneRestPosition:
                if (bone == null)
                    throw new IOException("Bone not found.");
                // The rest position and direction lines must hold three floats each; the vectors
                // themselves are not stored.
                parseVector(line.value);
                break;

            case BoneRestDirection:
                if (bone == null)
                    throw new IOException("Bone not found.");
                parseVector(line.value);
                break;

            case BoneRestLength:
                if (bone == null)
                    throw new IOException("Bone not found.");
                bone.radius = ParserUtils.parseFloat(line.value);
                break;

            case BoneWeightMapName:
                if (bone == null)
                    throw new IOException("Bone not found.");
                bone.weightMapName = line.value;
                break;

            case BoneMotion:
                if (bone == null)
                    throw new IOException("Bone not found.");

                bone.motion = readKeyFrame(block);
                break;

            case GoalObject:
            {
                if (bone == null)
                    throw new IOException("Bone not found.");
                if (bone.constraint != null)
                    throw new IOException("Multiple bone constraint not supported.");
                // The stream counts from 1, so "3" becomes index 2 for RangeApplier.
                int rangeIdx = ParserUtils.parseInt(line.value) - 1;
                bone.constraint = new RangeApplier(scene, rangeIdx);
                break;
            }

            case BoneMuscleFlex:
                if (bone == null)
                    throw new IOException("Bone not found.");
                bone.muscleFlex = true;
                break;
            }
        }

        // Linking must come first, since flex pairing walks rootBones and children and
        // finalizeScene walks rootArmatures.
        buildHierarchy(scene);
        createFlexHandles(scene);
        finalizeScene(scene);
    }

    private final void collectSceneTimes(LwsScene scene, TreeSet<Float> collection)
    {
        for (Armature object : scene.armatures)
        {
            collectObjectTimes(object, collection);
        }
    }

    /**
     * For a flagged bone, each flagged direct child forms one MuscleConstraint on this armature.
     * Recursion continues through every child either way, so a flagged chain A, B, C gives the
     * pairs A-B and B-C.
     */
    private void linkFlexHandles(LwsScene scene, Armature object, Bone bone)
    {
        if (bone.muscleFlex)
        {
            for (Bone child : bone.children)
            {
                if (child.muscleFlex)
                {
                    MuscleConstraint t = new MuscleConstraint(bone, child);

                    // A pair is marked solved only when neither bone's motion has exactly one key.
                    // For example, sizes 3 and 2 give true, and sizes 3 and 1 give false.
                    if (bone.motion.size() != 1 && child.motion.size() != 1)
                    {
                        t.solved = true;
                    }
                    else
                    {
                        t.solved = false;
                    }

                    object.muscles.add(t);
                }

                linkFlexHandles(scene, object, child);
            }
        }
        else
        {
            for (Bone child : bone.children)
            {
                linkFlexHandles(scene, object, child);
            }
        }
    }

    /**
     * Links armatures to parent armatures and bones to parent bones within the same armature,
     * using the indices recorded during parsing. When several candidates match, the first one
     * wins.
     */
    private static void buildHierarchy(LwsScene scene)
    {
        // Every armature starts out as a root. Any armature found as a child of another is
        // removed, so the armatures left are those whose parentObjectIndex is -1 or matches no
        // objectIndex.
        scene.rootArmatures = scene.armatures.clone();

        for (Armature object : scene.armatures)
        {
            if (object.parentObjectIndex == -1)
                continue;

            for (Armature parent : scene.armatures)
            {
                if (object.parentObjectIndex == parent.objectIndex)
                {
                    parent.children.add(object);
                    scene.rootArmatures.remove(object);
                    break;
                }
            }
        }

        for (Armature object : scene.armatures)
        {
            // rootBones starts as a copy of all bones, and each bone attached to a parent is then
            // removed.
            object.rootBones = object.bones.clone();

            for (Bone bone : object.bones)
            {
                // A bone is attached only when its parentObjectIndex equals its armature's
                // objectIndex and it has a parentBoneIndex, which is then matched against another
                // bone's boneIndex.
                if (bone.parentObjectIndex != object.objectIndex || bone.parentBoneIndex == -1)
                    continue; // Ignore root bone.

                for (Bone parent : object.bones)
                {
                    if (bone.parentBoneIndex == parent.boneIndex)
                    {
                        parent.children.add(bone);
                        object.rootBones.remove(bone);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Starts only from root bones, so each bone in a tree is reached once, through its parent's
     * children.
     */
    private void createFlexHandles(LwsScene scene)
    {
        for (Armature object : scene.armatures)
        {
            for (Bone bone : object.rootBones)
            {
                linkFlexHandles(scene, object, bone);
            }
        }
    }

    /**
     * Sets the preview key range from all object and bone key times, then applies frames and
     * solves muscles.
     */
    private void finalizeScene(LwsScene scene)
    {
        float[] keytimes;
        TreeSet<Float> collection = new TreeSet<Float>();
        int i;

        // collect keytimes

        for (Armature pObject : scene.armatures)
        {
            // Null motions are skipped, so an armature or bone without motion adds no times.
            if (pObject.motion != null)
                pObject.motion.listKeyTimes(collection);

            for (Bone pBone : pObject.bones)
            {
                if (pBone.motion != null)
                    pBone.motion.listKeyTimes(collection);
            }
        }

        // keytimes holds every distinct key time in the scene, in the array form returned by
        // timeSetToArray.
        keytimes = MathFunc.timeSetToArray(collection);
        // firstKeyIndex and lastKeyIndex bound the preview range. By default they cover every key
        // time; lastKeyIndex is -1 when there are no keys.
        scene.firstKeyIndex = 0;
        scene.lastKeyIndex = keytimes.length - 1;

        // set frame range, clamped to number of keyframes available

        if (scene.framesPerSecond != 0)
        {
            // The frame numbers are converted to seconds with framesPerSecond. For example, frame
            // 30 at 30 fps is 1.0 s.
            float boneStartTime = (float) scene.startFrame / (float) scene.framesPerSecond;
            float boneEndTime = (float) scene.endFrame / (float) scene.framesPerSecond;
            // 0.001 s tolerance for float error when matching frame times to key times.
            final float threshold = 0.001f;

            // Picks the first key not more than 0.001 s before the start time. With keys 0, 0.5
            // and 1.0, 30 fps and startFrame 15, the start is 0.5 s and index 1 is chosen. If no
            // key qualifies, firstKeyIndex stays 0.
            for (i = 0; i < keytimes.length; i++)
            {
                if (boneStartTime - keytimes[i] < threshold)
                {
                    scene.firstKeyIndex = i;
                    break;
                }
            }

            // The end search picks the last key time that is not more than 0.001 s after the end
            // time.
            if (keytimes.length != 0)
            {
                // With the same keys and endFrame 20, the end is about 0.667 s: key 1.0 fails and
                // key 0.5 passes, so lastKeyIndex becomes 1.
                for (i = keytimes.length - 1; i >= 0; i--)
                {
                    if (keytimes[i] - boneEndTime < threshold)
                    {
                        scene.lastKeyIndex = i;
                        break;
                    }
                }
            }
        }

        // apply object transformations

        collectSceneTimes(scene, collection);

        // The first pass sets only armature frames, parent before child, for every root tree.
        for (Armature pObject : scene.rootArmatures)
        {
            propagateObjectTransforms(pObject, null, true, false);
        }

        // The second pass applies bones, which read object.frame values that the first pass has
        // already set.
        for (Armature pObject : scene.rootArmatures)
        {
            propagateObjectTransforms(pObject, null, false, true);
        }

        // solve flex constraints

        Iterator<Armature> iterator = scene.armatures.iterator();
        // Muscles are solved after both passes, so each bone frame has already been applied.
        while (iterator.hasNext())
        {
            for (MuscleConstraint pMuscle : iterator.next().muscles)
            {
                pMuscle.solve();
            }
        }
    }

    /**
     * Each call restarts the counters and uses a fresh SceneReader, so one instance can read
     * streams one after another, but not two at once.
     */
    public final LwsScene read(Stream stream, ModelReaderSettings settings) throws IOException
    {
        boolean isvalid = false;
        reader = new SceneReader(stream);
        objectIndex = -1;
        boneIndex = -1;

        try
        {
            Block block;
            Line line;

            // The stream is closed and reopened through the reader's stream, and the reopened
            // handle is installed before the first read.
            reader.close();
            reader.setStream(reader.stream.open());

            settings.fireStreamAccess(stream);

            // Blocks before the LWSC line are skipped. Reading stops right after it, so parseScene
            // continues from that point.
            while ((block = reader.readNode()) != null)
            {
                if (block.lines.size() != 1)
                    continue;

                line = block.getLine(0);

                switch (line.keyword)
                {
                case LWSC:
                    isvalid = true;
                    break;
                }

                if (isvalid)
                    break;
            }

            // A stream that ends without an LWSC line is rejected before any scene is built.
            if (!isvalid)
                throw new IOException("LWS file format not supported.");

            LwsScene scene = new LwsScene();
            parseScene(scene);
            return scene;
        }
        finally
        {
            // Runs on success and on failure alike, so the stream is closed and reader is null
            // again once read() returns or throws.
            reader.close();
            reader = null;
        }
    }
};
