/*
 * Builds small animation graphs from looping animation nodes, sets them on a test model and steps
 * time through x, reading the joint x after each step. The second argument of x is the
 * milliseconds to advance, as the 500 that the comments call 0.5 s shows. play makes a graph whose
 * key frame node plays idle and whose skeleton graph is the node under test, and installs it on
 * the model's animation context. Graph parameters set afterwards reach the nodes by name. Run
 * moves 5 units a second from 10, which gives the 12.5 after 0.5 s and the 15 after 1 s that the
 * tests expect.
 */
package com.ixledex.animation.graph;

import static com.ixledex.animation.AnimationPlayTest.model;
import static com.ixledex.animation.AnimationPlayTest.x;
import static org.junit.Assert.*;

import com.ixledex.model.Model;

import org.junit.Test;

/**
 * Evaluates animation graphs set on a model, as the animation graph editor builds them: the joint
 * x of the skeleton shows which animation the graph plays ("idle" keeps 0, "run" goes 10 to 20).
 */
public class AnimGraphTest {

   /**
    * A new node is made on each call, so every graph input gets its own AnimNode and track, even
    * when two inputs name the same animation.
    */
   private static AnimNode anim(String name) {
      AnimNode node = new AnimNode();
      node.setAnimationName(name);
      node.getTrack().setLoop(true);
      return node;
   }

   private static AnimGraph play(Model model, GraphNode root) {
      AnimGraph graph = new AnimGraph();
      graph.setKeyFrameNode(anim("idle"));
      graph.setSkeletonGraph(root);
      model.getAnimationContext().setAnimGraph(graph);
      return graph;
   }

   @Test
   public void transitionBlendsIntoTheStateItsConditionSelects() {
      Model m = model();
      TransitionNode transition = new TransitionNode();
      transition.setNumInputs(2);
      for (int i = 0; i < 2; i++) {
         StateNode state = new StateNode();
         state.setInput(0, anim(i == 0 ? "idle" : "run"));
         transition.setInput(i, state);
      }
      // State 0 (idle) goes to state 1 (run) when go is true, and state 1 goes back to 0 when
      // speed is below 0.5. With speed at 1 and go unset, the graph stays on idle.
      transition.setConditions(new ICondition[] { new ConditionBool(0, 1, "go", true),
            new ConditionFloat(1, 0, "speed", ConditionOp.less, 0.5f) });
      transition.setBlendDuration(1f);
      AnimGraph graph = play(m, transition);
      graph.getParams().setFloat("speed", 1f);
      assertEquals(0f, x(m, 500), 1e-4f);

      graph.getParams().setBool("go", true);
      graph.onChange();
      assertEquals(0f, x(m, 0), 1e-4f);
      // half way through the blend; run was entered 0.5 s ago, so it is at 12.5
      assertEquals(6.25f, x(m, 500), 1e-4f);
      // Input 0 stays active while the one second blend runs, and is no longer active once the
      // blend has ended a further 0.5 s later.
      assertTrue(transition.isInputActive(0));
      assertEquals(15f, x(m, 500), 1e-4f);
      assertFalse(transition.isInputActive(0));

      // Clearing go and dropping speed to 0 meets the condition back to idle. The blend starts
      // from run at 15, and after a full second only idle remains, at 0.
      graph.getParams().setBool("go", false);
      graph.getParams().setFloat("speed", 0f);
      graph.onChange();
      assertEquals(15f, x(m, 0), 1e-4f);
      assertEquals(0f, x(m, 1000), 1e-4f);
   }

   @Test
   public void switchBlendsFromThePreviousInput() {
      Model m = model();
      SwitchNode node = new SwitchNode();
      node.setInput(0, anim("idle"));
      node.setInput(1, anim("run"));
      node.setBlendDuration(1f);
      AnimGraph graph = play(m, node);
      assertEquals(0f, x(m, 0), 1e-4f);
      // Selecting input 1 starts a one second blend from input 0, the previous selection, instead
      // of a jump.
      node.setSelected(1);
      graph.onChange();
      assertEquals(0f, x(m, 0), 1e-4f);
      // run is at 12.5 after 0.5 s, weighted by half
      assertEquals(6.25f, x(m, 500), 1e-4f);
      assertTrue(node.isInputActive(0));
      assertEquals(15f, x(m, 500), 1e-4f);
      assertFalse(node.isInputActive(0));
   }

   @Test
   public void blendRandomAndOffsetNodesTakeTheirParams() {
      Model m = model();
      BlendNode blend = new BlendNode();
      blend.setInput(0, anim("idle"));
      blend.setInput(1, anim("run"));
      blend.setAmountRef("amount");
      AnimGraph graph = play(m, blend);
      // At amount 0.25 the result is 0.75 of idle (0) plus 0.25 of run (10), giving 2.5. Both
      // inputs stay active while they are mixed.
      graph.getParams().setFloat("amount", 0.25f);
      assertEquals(2.5f, x(m, 0), 1e-4f);
      assertTrue(blend.isInputActive(0) && blend.isInputActive(1));

      RandomNode random = new RandomNode();
      random.setInput(0, anim("idle"));
      random.setInput(1, anim("run"));
      random.setSelectedRef("pick");
      // pick selects input 1 of the random node, so run's first value, 10, is read.
      graph.getParams().setInt("pick", 1);
      graph.setSkeletonGraph(random);
      graph.onChange();
      assertEquals(10f, x(m, 0), 1e-4f);

      PostureOffsetNode offset = new PostureOffsetNode();
      offset.setInput(PostureOffsetNode.POSE_INDEX, anim("run"));
      offset.setInput(PostureOffsetNode.OFFSET_INDEX, anim("run"));
      graph.setSkeletonGraph(offset);
      // Both inputs play run for 0.5 s and are at 12.5 each; the expected 25 is 12.5 + 12.5.
      assertEquals(25f, x(m, 500), 1e-4f);
   }
}
