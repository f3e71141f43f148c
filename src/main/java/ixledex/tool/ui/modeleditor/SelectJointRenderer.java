/*
 * Draws a model instance's skeleton joints as points and finds the joint nearest a screen
 * position. Rendering and picking both walk the model tree recursively, pushing each model's
 * non-identity transform on a shared matrix stack that is cleared and seeded with identity at the
 * start of each pass. Joint positions come from the translation of the model's absolute skeleton
 * matrices. The listener supplies the selected, pre-selected and assigned names that set point
 * size and colour, and receives the names found by pickSelect and pickPreSelect; isActive reports
 * whether both an instance and a listener are set.
 */
package ixledex.tool.ui.modeleditor;

import com.ixledex.camera.View;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Point;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.memory.LocalMemory;
import com.ixledex.model.Joint;
import com.ixledex.model.JointMotion;
import com.ixledex.model.Model;
import com.ixledex.model.ModelInstance;
import com.ixledex.model.Skeleton;
import com.ixledex.opengl.GLc;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.MatrixStack;
import com.ixledex.renderer.Batch;
import com.ixledex.renderer.BatchUtil;
import com.ixledex.renderer.Renderer;

public class SelectJointRenderer {
	
	private SelectJointListener listener;
	
	private ModelInstance modelInstance;
	
	private View view;
	
	/**
	 * Accumulates parent model transforms during a recursive walk; the top holds the transform for
	 * the model being visited.
	 */
	private final MatrixStack stack = new MatrixStack();
	
	public final void init(View view, ModelInstance modelInstance) {
		this.modelInstance = modelInstance;
		this.view = view;
	}
	
	public final void setListener(SelectJointListener listener) {
		// Switching to a different listener clears its selection and pre-selection first; setting
		// the same listener again or null clears nothing.
		if(listener != null && this.listener != listener) {
			listener.select(null);
			listener.preSelect(null);
		}
		this.listener = listener;
	}
	
	public boolean isActive() {
		return modelInstance != null && listener != null;
	}
	
	public final void render(IGLApi api) {
		
		stack.clear();
		stack.push(Mat4x4.IDENTITY);

		IGL gl = api.getGL();
		GLc glc = gl.getGLc();
		
		// GL_DEPTH_TEST
		gl.glDisable(IGL.GL_DEPTH_TEST);
		
		renderSkeleton(api, modelInstance.getModelIfLoaded());
		
		// Point size and colour go back to their defaults after the skeleton is drawn.
		gl.glPointSize(1f);
		glc.setColor(1f, 1f, 1f, 1f);
		
		gl.glEnable(IGL.GL_DEPTH_TEST);
	}
	
	private void renderSkeleton(IGLApi api, Model model) {
		if(model == null || !model.isVisibleAndNotCulled()) {
			return;
		}
		LocalMemory memory = LocalMemory.get();
		Transform t1 = memory.t_1;
		Mat4x4 m1 = memory.mtx_1;

		model.getTransform(t1);
		// Identity transforms skip the push and pop, leaving the stack unchanged.
		boolean push = !t1.isIdentity();
		if(push) {
			stack.push();
			stack.multiply3x4(t1.getMatrix(m1));
		}
		
		Skeleton skeleton = model.skeleton;
		if(skeleton != null) {
			JointMotion bindPose = skeleton.getBindPose();
			// Bind pose joint i is drawn at absolute[i]; nothing is drawn while the matrices are
			// null.
			Mat4x4[] absolute = model.skeletonAbsoluteMatrices;
			if(absolute != null) {
				Joint[] joints = bindPose.joints;
				for(int i = 0; i < joints.length; ++i) {
					renderJoint(api, joints[i], absolute[i]);
				}
			}
		}

		for(Model child : model.getChilds()) {
			renderSkeleton(api, child);
		}
		if(push) {
			stack.pop();
		}
	}
	
	private void renderJoint(IGLApi api, Joint joint, Mat4x4 mat) {
		IGL gl = api.getGL();
		GLc glc = gl.getGLc();
		BatchUtil batchUtil = BatchUtil.get();
		mat.getTranslationWorld(batchUtil.pos);
		// The joint's translation is moved by the accumulated parent transforms at the top of the
		// stack.
		stack.peek().transform(batchUtil.pos, batchUtil.pos);
		
		boolean selected = listener != null && joint.getName().equals(listener.getSelected());
		boolean preSelected = listener != null && joint.getName().equals(listener.getPreSelected());
		
		boolean assigned = listener != null ? listener.isAssigned(joint.getName()) : false;
		
		// Selected or pre-selected joints get size 10, assigned ones 7, others 5. Colour is green
		// for selected, blue for assigned and white otherwise, so pre-selection shows only through
		// size.
		float pointSize = selected || preSelected ? 10f : (assigned ? 7f : 5f);
		gl.glPointSize(pointSize);
		if(selected) {
			glc.setColor(0f, 1f, 0f, 1f);	
		} else if(assigned) {
			glc.setColor(0f, .25f, 1f, 1f);	
		} else {
			glc.setColor(1f, 1f, 1f, 1f);
		}
		Batch batch = Renderer.get().getBatch();
		
		// Each joint is drawn through its own one-vertex, one-point batch that is freed right
		// after.
		batch.reserve(1, 1, Batch.PolygonType.POINTS);
		
		batch.alloc(false, false, false);
		
		batch.putVertex(batchUtil.pos(batchUtil.pos), null, null, null);
		batch.putPoint(0);
		if(batch.rewind()) {
			batch.render(api, false, false);
		}
		
		batch.free();
	}
	
	public final boolean pickSelect(Point pick) {
		if(modelInstance == null) {
			return false;
		} 
		
		stack.clear();
		stack.push(Mat4x4.IDENTITY);
		
		String selected = pick(pick, view, modelInstance.getModelIfLoaded());
		if(selected != null) {
			// A hit clears the pre-selection first; a miss still calls select, with null.
			listener.preSelect(null);
		}
		return listener.select(selected);
	}
	
	public final boolean pickPreSelect(Point pick) {
		
		if(modelInstance == null) {
			if(listener != null) {
				listener.preSelect(null);
			}
			return false;
		}
		
		stack.clear();
		stack.push(Mat4x4.IDENTITY);
		
		String selected = pick(pick, view, modelInstance.getModelIfLoaded());
		return listener.preSelect(selected);
	}
	
	private String pick(Point pick, View view, Model model) {
		if(model == null) {
			return null;
		}
		
		// A hidden or culled model is skipped only when it has meshes at level 0; a model without
		// them is still searched.
		if(!model.isVisibleAndNotCulled() && !model.getMeshes(0).isEmpty()) {
			return null;
		}

		LocalMemory memory = LocalMemory.get();
		Transform t1 = memory.t_1;
		Mat4x4 m1 = memory.mtx_1;

		model.getTransform(t1);
		boolean push = !t1.isIdentity();
		if(push) {
			stack.push();
			stack.multiply3x4(t1.getMatrix(m1));
		}
		
		Skeleton skeleton = model.skeleton;
		if(skeleton != null) {
			JointMotion bindPose = skeleton.getBindPose();
			Mat4x4[] absolute = model.skeletonAbsoluteMatrices;
			if(absolute != null) {
				// The first model with a hit in depth-first order wins, and its children are not
				// searched.
				String selected = pickJoint(pick, view, bindPose, absolute);
				if(selected != null) {
					return selected;
				}
			}
		}
		
		for(Model child : model.getChilds()) {
			String picked = pick(pick, view, child);
			if(picked != null) {
				return picked;
			}
		}
		if(push) {
			stack.pop();
		}
		return null;
	}
	
	private String pickJoint(Point point, View view, JointMotion bindpose, Mat4x4[] absolute) {
		LocalMemory memory = LocalMemory.get();
		int px = point.x;
		int py = point.y;
		
		// Distances are kept squared to avoid a square root.
		float dist = Float.MAX_VALUE;
		
		Joint[] joints = bindpose.joints;
		int bestIndex = 0;
		for(int i = 0; i < joints.length; ++i) {
			Mat4x4 mat = absolute[i];
			Vec3 pos = memory.vec_1;
			mat.getTranslationWorld(pos);
			stack.peek().transform(pos, pos);
			view.project(pos, pos);
			
			// The projected position is truncated to whole units. Example: pick (100,100) and a
			// joint projected at (102.7,101.2) give (102,101), so d = 4 + 1 = 5.
			int sx = (int) pos.x;
			int sy = (int) pos.y;
			int dx = px - sx;
			int dy = py - sy;
			float d = dx * dx + dy * dy;
			if(d < dist) {
				dist = d;
				bestIndex = i;
				// An exact hit ends the scan early.
				if(d == 0f) {
					break;
				}
			}
		}
		
		// The limit is on the squared distance, so a joint must lie within about 2.8 units. With
		// no joints dist stays at Float.MAX_VALUE and null is returned.
		if(dist <= 8f) {
			return bindpose.joints[bestIndex].getName();
		}
		
		return null;
	}
	
 }
