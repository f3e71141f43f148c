/*
 * Holds the data types built while importing a scene: the scene with its armatures, armatures with
 * their bones and muscle constraints, and the keyframe track that both extend.
 * KeyFrameTrack.applyFrame turns a track's motion keys into frame keys by composing each key with
 * a parent track sampled at the same time, so that parent track must already be built when passed
 * in. MuscleConstraint.solve then reads and rewrites those frame transforms in place, and
 * RangeApplier overwrites a track's keys with an armature's sampled frame. Keyword classifies the
 * first token of each text line.
 */
package collada;

import com.ixledex.animation.KeyData;
import com.ixledex.animation.KeyFrame;
import com.ixledex.animation.KeyRange;
import com.ixledex.math.Circle;
import com.ixledex.math.Plane;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.util.Array;
import com.ixledex.visibility.Sphere;

public final class AnimationTypes {

    /** Scene and animation data read during import. */
    public static final class LwsScene {
        Array<Armature> armatures;
        Array<Armature> rootArmatures;
        /**
         * Frame range, rate and key indices all start at zero until the scene supplies them.
         */
        int startFrame = 0;
        int endFrame = 0;
        int framesPerSecond = 0;
        int firstKeyIndex = 0;
        int lastKeyIndex = 0;
        LwsScene() {
            this.armatures = new Array<Armature>();
            this.rootArmatures = null;
        }
        /**
         * Matches by suffix, so "Arm" matches both "Arm" and "LeftArm". An armature with at least
         * one bone is returned at once; otherwise the last matching boneless armature is returned,
         * or null when nothing matches.
         */
        final Armature findArmature(String name) {
            Armature backup = null;
            for (Armature armature : this.armatures) {
                if(armature.name.endsWith(name)) {
                    if(!armature.bones.isEmpty()) return(armature);
                    backup = armature;
                }
            }
            return(backup);
        }
    }

    /**
     * motion holds keys as read, and frame holds the keys after composing them with a parent
     * track.
     */
    static class KeyFrameTrack {
        KeyFrame<Transform> motion;
        KeyFrame<Transform> frame;
        /**
         * Rebuilds frame from scratch with one key per motion key, in motion order. With a null
         * parent the keys are plain clones; otherwise each key's value is combined with the
         * parent's transform at that key's time.
         */
        final void applyFrame(KeyFrame<Transform> parent) {
            KeyRange range = new KeyRange<Transform>();
            int size = this.motion.size();
            frame = new KeyFrame<Transform>(size);
            for(int i = 0; i < size; ++i) {
                KeyData<Transform> key = this.motion.getIndex(i).clone();
                if(parent != null) {
                    // Samples the parent track at this key's time; the same KeyRange object is
                    // reused on every iteration.
                    parent.getKeyRange(range, key.time);
                    Transform transform = (Transform)range.getValue();
                    // Writes the product back into the cloned key's value, with the parent
                    // transform as the first operand.
                    key.value.multiply(transform, key.value);
                }
                frame.insert(key);
            }
        }
    }

    static enum Keyword {
        LWSC, PreviewFirstFrame, CurrentFrame, PreviewLastFrame, FramesPerSecond, LoadObjectLayer, ObjectMotion,
        NumChannels, Channel, Envelope, Key, Behaviors, ParentItem, AddBone, BoneName, BoneRestPosition, BoneRestDirection,
        BoneRestLength, BoneWeightMapName, BoneMotion, GoalObject, BoneMuscleFlex, BoneMuscleFlexParent, AddNullObject, INTEGER, EMPTY, UNKNOWN;
        /**
         * Empty text gives EMPTY, and text made only of digits gives INTEGER; a sign or point
         * breaks that, so "-1" falls through. Any other text must match a constant name exactly,
         * case included, or it becomes UNKNOWN.
         */
        static Keyword parseKeyword(String text) {
            if(text.equals("")) return(Keyword.EMPTY);
            boolean integer = true;
            for(int i = 0; i < text.length(); ++i) {
                char c = text.charAt(i);
                if(c < '0' || c > '9') {
                    integer = false;
                    break;
                }
            }
            if(integer) return(INTEGER);
            else {
                // valueOf throws for names that are not constants, and that exception is caught so
                // the method returns UNKNOWN.
                try { return(Keyword.valueOf(text)); }
                catch(Exception e) {}
                return(Keyword.UNKNOWN);
            }
        }
    }

    /** Maps a zero-based index to a one-based type code; indices above 5 map to 7. */
    static enum ChunkType {
        ;
        /**
         * For example, index 3 gives 4, while 9 and any negative index both reach the default and
         * give 7.
         */
        static int indexToType(int index) {
            switch(index) {
                case 0: return(1);
                case 1: return(2);
                case 2: return(3);
                case 3: return(4);
                case 4: return(5);
                case 5: return(6);
                default: return(7);
            }
        }
    }
    /** Armature hierarchy read from file. */
    static final class Armature extends AnimationTypes.KeyFrameTrack {
        String name;
        int objectIndex;
        int parentObjectIndex;
        Array<AnimationTypes.Bone> bones;
        Array<AnimationTypes.Bone> rootBones;
        Array<AnimationTypes.MuscleConstraint> muscles;
        Array<AnimationTypes.Armature> children;
        /**
         * An objectIndex and parentObjectIndex of -1 mean unset; rootBones stays null until
         * assigned.
         */
        Armature() {
            this.name = null;
            this.objectIndex = -1;
            this.parentObjectIndex = -1;
            this.bones = new Array<AnimationTypes.Bone>();
            this.rootBones = null;
            this.muscles = new Array<AnimationTypes.MuscleConstraint>();
            this.children = new Array<AnimationTypes.Armature>();
        }
        /**
         * Exact, case-sensitive match on name, unlike findArmature's suffix match; returns the
         * first match in bones order, or null.
         */
        final AnimationTypes.Bone findBone(String name) {
            for(AnimationTypes.Bone bone : this.bones) {
                if(bone.name.equals(name)) return(bone);
            }
            return(null);
        }
    }

    /** A bone with a keyframe animation track and a radius. */
    static final class Bone extends AnimationTypes.KeyFrameTrack {
        /**
         * The constructor leaves radius at zero; solve uses it as the radius of the sphere around
         * this bone's position.
         */
        float radius;
        int boneIndex;
        int parentObjectIndex;
        int parentBoneIndex;
        String name;
        String weightMapName;
        boolean muscleFlex;
        FrameCallback constraint;
        Array<AnimationTypes.Bone> children;
        Bone() {
            // An index of -1 means unset.
            this.boneIndex = -1;
            this.parentObjectIndex = -1;
            this.parentBoneIndex = -1;
            this.name = null;
            this.weightMapName = null;
            this.muscleFlex = false;
            this.constraint = null;
            this.children = new Array<AnimationTypes.Bone>();
        }
    }

    /** Limb IK solver. */
    static final class MuscleConstraint {
        private Bone parent;
        private Bone child;
        boolean solved;
        MuscleConstraint(Bone parent, Bone child) {
            this.solved = false;
            this.parent = parent;
            this.child = child;
        }
        /**
         * Only runs while solved is false. For each frame index it finds the joint position where
         * the child should sit, then turns the parent's Z axis and the child's Z axis toward that
         * joint and moves the child there.
         */
        final void solve() {
            if(!this.solved) {
                // The limb needs three bones: parent, child, and the child's first child as its
                // end.
                if(this.child.children.isEmpty()) throw new RuntimeException("Muscle: bone child missing.");
                Bone bone = this.child.children.get(0);
                Vec3 v1 = new Vec3();
                Vec3 v2 = new Vec3();
                Vec3 v3 = new Vec3();
                Quat q1 = new Quat();
                Quat q2 = new Quat();
                // All three frames are indexed by the parent's key count, so the child and
                // end-bone frames need at least that many keys, matched by index.
                int size = this.parent.frame.size();
                for(int i = 0; i < size; ++i) {
                    Transform t1 = this.parent.frame.getValueAt(i);
                    Transform t2 = this.child.frame.getValueAt(i);
                    Transform t3 = bone.frame.getValueAt(i);
                    t1.getPosition(v1);
                    t2.getPosition(v2);
                    t3.getPosition(v3);
                    // The joint must lie at parent.radius from the parent and at child.radius from
                    // the end bone, so the candidates form the circle where the two spheres meet.
                    Sphere ball = new Sphere(v1, this.parent.radius);
                    Sphere ball2 = new Sphere(v3, this.child.radius);
                    Circle circle = ball.intersection(ball2);
                    Plane plane = circle.getPlane(new Plane());
                    Vec3 target = new Vec3();
                    // Goes from the parent's position along the parent-to-child direction until it
                    // meets the circle's plane. That point is then snapped onto the circle,
                    // keeping the joint near where the child was.
                    plane.projectAlongDirection(target, v1, new Vec3().subtract(v2, v1));
                    target = circle.projectPoint(new Vec3(), target);
                    // The rotated Z axis is taken as the bone's current direction and compared
                    // with the direction from the joint to the parent.
                    Vec3 vec2p = t1.getRotation(q1).rotate(new Vec3(), Vec3.AXIS_Z);
                    Vec3 vec2c = new Vec3().subtract(v1, target);
                    vec2c.normalize();
                    Vec3 crossp = new Vec3().cross(vec2p, vec2c);
                    float anglep = vec2p.angleOriented(vec2c, crossp);
                    Vec3 vec3p = t2.getRotation(q2).rotate(new Vec3(), Vec3.AXIS_Z);
                    Vec3 vec3c = new Vec3().subtract(target, v3);
                    vec3c.normalize();
                    Vec3 crossc = vec2p.cross(vec3p, vec3c);
                    float anglec = vec3p.angleOriented(vec3c, crossc);
                    // A zero angle leaves the rotation untouched; otherwise the turn about crossp
                    // is combined with any existing rotation.
                    if(anglep != 0.0f) {
                        Quat rotation = new Quat().setAxisAngle(crossp, anglep);
                        if(t1.hasRotation()) rotation = rotation.multiply(rotation, t1.getRotation(q1));
                        t1.setRotation(rotation);
                    }
                    // The child is moved onto the joint before its own rotation is corrected.
                    t2.setPosition(target);
                    if(anglec != 0.0f) {
                        Quat rotation = new Quat().setAxisAngle(crossc, anglec);
                        if(t2.hasRotation()) rotation = rotation.multiply(rotation, t2.getRotation(q2));
                        t2.setRotation(rotation);
                    }
                }
            }
        }
    }

    static interface FrameCallback {
        /**
         * Receives a keyframe track to rewrite in place.
         */
        void apply(KeyFrame<Transform> frame);
    }

    static final class KeySample {
        float time;
        /**
         * Not set by the constructor, so angles stays null until assigned.
         */
        Vec3 angles;
        Transform transform;
        KeySample() {
            this.transform = new Transform();
        }
    }

    static final class EnvelopeKey {
        float value;
        float[] parameters;
        float time;
    }

    static final class RangeApplier implements FrameCallback {
        private LwsScene scene;
        private int armatureIndex;
        RangeApplier(LwsScene scene, int armatureIndex) {
            this.scene = scene;
            this.armatureIndex = armatureIndex;
        }
        @Override
        public final void apply(KeyFrame<Transform> frame) {
            KeyRange range = new KeyRange<Transform>();
            // The armature is looked up by index on each call, so its frame must already be built
            // by applyFrame.
            Armature a = this.scene.armatures.get(this.armatureIndex);
            int size = frame.size();
            for(int i = 0; i < size; ++i) {
                KeyData<Transform> data = frame.getIndex(i);
                // Each key takes the armature's transform at that key's time, so the track follows
                // the armature.
                a.frame.getKeyRange(range, data.time);
                Transform transform = (Transform)range.getValue();
                data.value.set(transform);
                // Stores the updated key back at the same index.
                frame.setIndex(i, data);
            }
        }
    }

}
