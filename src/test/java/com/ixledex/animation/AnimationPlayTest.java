package com.ixledex.animation;

import static org.junit.Assert.*;

import com.ixledex.math.Percent;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.model.Joint;
import com.ixledex.model.JointMotion;
import com.ixledex.model.Model;
import com.ixledex.model.MorphMotion;
import com.ixledex.model.Motion;
import com.ixledex.model.Skeleton;
import com.ixledex.model.asset.AssetManager;

import org.junit.Test;

/** Plays skeleton animations through the model's animation context, as a frame's update(ms) does. */
public class AnimationPlayTest {

   /** One joint, built as the readers do: "idle" keeps x 0, "run" goes 10 to 20 in 2 s, looping in 0.5 s. */
   public static Model model() {
      Joint joint = new Joint("root");
      joint.keys.insert(0f, new Transform());
      JointMotion bindPose = new JointMotion("bind-pose", new Joint[] { joint });
      Model model = new Model(AssetManager.create(false));
      model.skeleton = new Skeleton(bindPose);
      model.addAnimationBindPose();
      for (String name : new String[] { "idle", "run" }) {
         float x = name.equals("run") ? 10 : 0;
         JointMotion motion = bindPose.duplicateHierarchy(name);
         motion.joints[0].keys.clear();
         motion.joints[0].keys.insert(0f, new Transform().setPosition(new Vec3(x, 0, 0)));
         motion.joints[0].keys.insert(2f, new Transform().setPosition(new Vec3(2 * x, 0, 0)));
         Animation animation = new Animation();
         animation.name = name;
         animation.end = 2;
         animation.loop = 0;
         animation.loopDuration = name.equals("run") ? 0.5f : 0f;
         model.addAnimation(animation, motion);
      }
      model.skeleton.makeBindPoseMatrices();
      return model;
   }

   /** Advances the model by the milliseconds and returns the x of its joint. */
   public static float x(Model model, long millis) {
      model.update(millis);
      return model.skeletonAbsoluteMatrices[0].m[12];
   }

   @Test
   public void loopingAnimationBlendsBackToItsLoopKey() {
      Model m = model();
      m.getAnimationContext().setAnimation(m.getAnimation("run"));
      assertEquals(10f, x(m, 0), 1e-4f);
      assertEquals(12.5f, x(m, 500), 1e-4f);
      assertEquals(20f, x(m, 1500), 1e-4f);
      // 0.25 s into the 0.5 s blend from the end key back to the loop key
      assertEquals(15f, x(m, 250), 1e-4f);
      assertEquals(11.25f, x(m, 500), 1e-4f);
   }

   @Test
   public void animationWithoutLoopStopsAtItsEnd() {
      Model m = model();
      m.getAnimation("run").loop = -1;
      m.getAnimationContext().setAnimation(m.getAnimation("run"));
      assertEquals(17.5f, x(m, 1500), 1e-4f);
      assertEquals(20f, x(m, 5000), 1e-4f);
      assertEquals(2.0, m.getAnimationContext().getAnimationTimeline().getTime(), 1e-6);
      assertTrue(m.getAnimationContext().getAnimationTimeline().isAtEnd());
      m.getAnimationContext().setAnimationTime(1f);
      assertEquals(15f, x(m, 0), 1e-4f);
   }

   @Test
   public void tracksPlayFromTheirOffsetWithSpeedAndWeight() {
      Model m = model();
      AnimationTrack idle = new AnimationTrack();
      AnimationTrack run = new AnimationTrack();
      run.setTimeOffset(1f);
      run.setSpeed(new KeyFrame<Percent>());
      run.getSpeed().insert(0f, new Percent(2f));
      m.getAnimationContext().setTracks(new AnimationTrack[] { idle, run },
            new Animation[] { m.getAnimation("idle"), m.getAnimation("run") }, 3.0);
      assertEquals(0f, x(m, 500), 1e-4f);
      // at 1.5 s run has played 1 s at double speed: x 15, averaged with idle's 0
      assertEquals(7.5f, x(m, 1000), 1e-4f);
      assertEquals(2.0, run.toTimelineTime(m.getAnimation("run"), 2f), 1e-6);

      // a weight of 3 on run gives it three quarters of the pose
      run.setWeight(new KeyFrame<Percent>());
      run.getWeight().insert(0f, new Percent(3f));
      m.getAnimationContext().getAnimGraph().onChange();
      assertEquals(11.25f, x(m, 0), 1e-4f);
   }

   /** A joint of that name and parent, with one key at time 0 at that position. */
   private static Joint joint(String name, int parent, float x, float y) {
      Joint joint = new Joint(name);
      joint.parent = parent;
      joint.keys.insert(0f, new Transform().setPosition(new Vec3(x, y, 0)));
      return joint;
   }

   /** The x and y the model's joint is drawn at once the animation is set. */
   private static float[] at(Model model, String animation, int joint) {
      model.getAnimationContext().setAnimation(model.getAnimation(animation));
      model.update(0);
      return new float[] { model.skeletonAbsoluteMatrices[joint].m[12], model.skeletonAbsoluteMatrices[joint].m[13] };
   }

   /** Motions loaded into a model as a studio loads them, again each time it opens. */
   @Test
   public void loadedMotionsJoinTheModelOnce() {
      Model m = model();
      Animation blink = new Animation();
      blink.name = "blink";
      blink.morphMotions.add("blink");
      Motion morph = new Motion(blink, null, new MorphMotion[] { new MorphMotion("blink") });
      morph.load(m);
      morph.load(m);
      assertSame(blink, m.getAnimation("blink"));
      assertEquals(1, m.getNumMorphMotions());

      // a skeleton Hips, Head above it and Tail beside it; a nod whose Head hangs below a Neck
      // the skeleton lacks, and that has no Tail
      m.skeleton = new Skeleton(new JointMotion("bind-pose", new Joint[] { joint("Hips", -1, 0, 1),
            joint("Head", 0, 0, 1), joint("Tail", 0, 1, 0) }));
      m.skeleton.makeBindPoseMatrices();
      Animation nod = new Animation();
      nod.name = "nod";
      new Motion(nod, new JointMotion("nod", new Joint[] { joint("Hips", -1, 0, 1), joint("Neck", 0, 0, 1),
            joint("Head", 1, 0, 0.5f) })).load(m);
      assertArrayEquals(new float[] { 0, 2.5f }, at(m, "nod", 1), 1e-5f);
      // the Tail keeps its place beside the Hips, and the bind pose keeps its own
      assertArrayEquals(new float[] { 1, 1 }, at(m, "nod", 2), 1e-5f);
      assertArrayEquals(new float[] { 1, 1 }, at(m, "bind-pose", 2), 1e-5f);
   }

   @Test
   public void jointKeysTakeANewKeyAfterCompression() {
      KeyFrameTransform keys = new KeyFrameTransform();
      for (int i = 0; i < 4; i++) {
         keys.insert(i, new Transform());
      }
      assertEquals(3, keys.compress((a, b) -> true));
      for (int i = 1; i <= 4; i++) {
         keys.insert(i, new Transform().setPosition(new Vec3(i, 0, 0)));
      }
      assertEquals(5, keys.size());
   }

   @Test
   public void speedKeysAreIntegratedOverTheTimeline() {
      Animation anim = new Animation();
      anim.end = 10;
      AnimationTrack track = new AnimationTrack();
      track.setSpeed(new KeyFrame<Percent>());
      track.getSpeed().insert(0f, new Percent(1f));
      track.getSpeed().insert(2f, new Percent(3f));
      Timeline timeline = new Timeline();
      timeline.setTime(2.0);
      // the speed rises from 1 to 3 over 2 s: 4 units played, then 3 units per second
      assertEquals(4.0, track.getTime(timeline, anim), 1e-5);
      timeline.setTime(3.0);
      assertEquals(7.0, track.getTime(timeline, anim), 1e-5);
      assertEquals(3.0, track.toTimelineTime(anim, 7f), 1e-5);
      assertEquals(1.0, track.toTimelineTime(anim, 1.5f), 1e-5);
      timeline.setTime(4.5);
      assertEquals(-1.0, track.getTime(timeline, anim), 0);
      assertEquals(0f, track.getWeight(timeline, -1), 0f);
   }

   @Test
   public void loopingTrackPausesOnTheLoopKey() {
      Animation anim = new Animation();
      anim.start = 1;
      anim.end = 3;
      anim.loop = 2;
      anim.loopDuration = 0.5f;
      AnimationTrack track = new AnimationTrack();
      track.useAnimation(anim);
      track.setLoopPause(1f);
      Timeline timeline = new Timeline();
      // play to 3, blend back 0.5, hold 2 for 1 s, play to 3 again, and so on
      double[][] expected = { { 1.5, 2.5 }, { 2.25, 3.25 }, { 3.25, 2 }, { 3.75, 2.25 }, { 4.75, 3.25 } };
      for (double[] e : expected) {
         timeline.setTime(e[0]);
         assertEquals("at " + e[0], e[1], track.getTime(timeline, anim), 1e-6);
      }
   }
}
