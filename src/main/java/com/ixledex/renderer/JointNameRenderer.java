/*
 * Walks a model tree, accumulating model transforms on a matrix stack, and turns each joint's
 * world translation into a screen position. It keeps one text packet per joint that falls inside
 * the viewport and depth range. The packets are then drawn in one font call inside an orthographic
 * projection of the viewport. The packets and the stack are reused from call to call.
 */
package com.ixledex.renderer;

import com.ixledex.camera.View;
import com.ixledex.camera.Viewport;
import com.ixledex.font.Anchor;
import com.ixledex.font.FontPacket;
import com.ixledex.font.IFont;
import com.ixledex.font.TextAlign;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.model.Joint;
import com.ixledex.model.Model;
import com.ixledex.model.Skeleton;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.MatrixStack;
import com.ixledex.opengl.helper.ViewHelper;
import com.ixledex.scene.SceneView;
import com.ixledex.util.Array;

/**
 * Writes the name of each joint of a model's skeletons next to the joint, on screen.
 */
public final class JointNameRenderer {

	private final MatrixStack stack = new MatrixStack();
	/**
	 * A pool that only grows; numPackets says how many of its packets this call has filled.
	 */
	private final Array<FontPacket> packets = new Array<>();
	private final Transform transform = new Transform();
	private final Mat4x4 matrix = new Mat4x4();
	private final Vec3 position = new Vec3();
	private int numPackets;

	/**
	 * Writes the joint names of the model and its children, with the view of the scene view; the
	 * viewport of the scene view must be the current GL viewport. Nothing is written without a
	 * loaded font.
	 */
	public void render(IGLApi api, IFont font, SceneView sceneView, Model model) {
		if (font == null || model == null || !font.isLoadedOrLoad())
			return;

		numPackets = 0;
		stack.clear();
		// Seeded with the identity so peek is valid at the root model.
		stack.push(Mat4x4.IDENTITY);
		collect(sceneView.getView(), model);
		if (numPackets == 0)
			return;

		// Only the first numPackets packets are passed on, since the pool may hold packets left
		// from earlier calls.
		Array<FontPacket> visible = new Array<>(numPackets);
		for (int i = 0; i < numPackets; ++i) {
			visible.add(packets.get(i));
		}
		ViewHelper.beginOrtho(api, sceneView.getViewport());
		font.render(api, visible, false);
		ViewHelper.endOrtho(api);
	}

	/** Adds a packet for each joint of the model and its children that lies in the view. */
	private void collect(View view, Model model) {
		// A hidden or culled model skips its whole subtree.
		if (!model.isVisibleAndNotCulled())
			return;

		model.getTransform(transform);
		// An identity transform needs no push, so the matching pop below uses the same flag.
		boolean push = !transform.isIdentity();
		if (push) {
			stack.push();
			stack.multiply3x4(transform.getMatrix(matrix));
		}

		Skeleton skeleton = model.skeleton;
		Mat4x4[] absolute = model.skeletonAbsoluteMatrices;
		if (skeleton != null && absolute != null) {
			Joint[] joints = skeleton.getBindPose().joints;
			// Bounded by both arrays, so a skeleton with more joints than matrices, or the
			// reverse, stays in range.
			for (int i = 0; i < joints.length && i < absolute.length; ++i) {
				absolute[i].getTranslationWorld(position);
				stack.peek().transform(position, position);
				addJoint(view, joints[i].getName(), position);
			}
		}

		for (Model child : model.getChilds()) {
			collect(view, child);
		}
		if (push) {
			stack.pop();
		}
	}

	/** Adds a packet with the name above the joint, unless the joint is behind or beside the view. */
	private void addJoint(View view, String name, Vec3 jointPosition) {
		Viewport viewport = view.viewport;
		// screen position, y going up as in the ortho space of the viewport, and depth from 0 to 1
		Vec3 screen = view.project(position, jointPosition);
		// Example: in an 800 by 600 viewport, a joint projected to (810, 300, 0.5) is dropped, as
		// is one with a depth above 1.
		if (screen.z < 0f || screen.z > 1f || screen.x < 0f || screen.x > viewport.width || screen.y < 0f
				|| screen.y > viewport.height)
			return;

		FontPacket packet;
		if (numPackets < packets.size()) {
			packet = packets.get(numPackets);
		} else {
			packet = new FontPacket();
			packets.add(packet);
		}
		++numPackets;

		packet.text = name;
		packet.anchor = Anchor.BotCenter;
		packet.textAlign = TextAlign.OnBase;
		packet.getPos().set(screen.x, screen.y, 0f);
		float[] color = packet.getColor();
		// Opaque white.
		color[0] = color[1] = color[2] = color[3] = 1f;
	}
}
