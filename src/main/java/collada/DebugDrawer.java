/*
 * Draws debug overlays for models: joints as points, bones as wire double pyramids, joint
 * orientation axes, and bounding volumes for skinned bones and any boundable. drawModel walks the
 * model tree recursively and applies each model's matrix on the shared modelview stack, so child
 * models and their bones inherit the parent placement. Each primitive is built into the renderer's
 * shared Batch with reserve, alloc, put, rewind, render and free, and is freed before the next one
 * is built. The Vec3, Quat, Transform and Plane fields are scratch values that are reused on every
 * call, so one instance must not be used by two threads at once.
 */
package collada;

import com.ixledex.io.log.Log;
import com.ixledex.math.Color4;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Plane;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Joint;
import com.ixledex.model.JointMotion;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.Skeleton;
import com.ixledex.model.SkinData;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.MatrixStack;
import com.ixledex.renderer.Batch;
import com.ixledex.renderer.BatchUtil;
import com.ixledex.renderer.RenderOptions;
import com.ixledex.renderer.Renderer;
import com.ixledex.renderer.shape.ShapeRenderer;
import com.ixledex.shape.IShapeRepresentation;
import com.ixledex.shape.geometry.Axis;
import com.ixledex.util.Array;
import com.ixledex.visibility.IBoundable;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;

public final class DebugDrawer {
   /**
    * Receives the decomposed bone matrix; tmpAxisA, tmpAxisB and tmpDirection below are also
    * reused as outputs within one drawBone call.
    */
   private final Transform transform = new Transform();
   private final Transform parentTransform = new Transform();
   private final Vec3 tmpAxisA = new Vec3();
   private final Vec3 tmpAxisB = new Vec3();
   private final Vec3 tmpAxisC = new Vec3();
   private final Vec3 tmpCenter = new Vec3();
   private final Vec3 tmpDirection = new Vec3();
   private final Vec3 tmpPlusB = new Vec3();
   private final Vec3 tmpMinusA = new Vec3();
   private final Vec3 tmpMinusB = new Vec3();
   private final Quat rotation = new Quat();
   private final Vec3 position = new Vec3();
   private final Vec3 parentPosition = new Vec3();
   private final Plane plane = new Plane();
   private final Renderer renderer;

   public DebugDrawer(Renderer renderer) {
      this.renderer = renderer;
   }

   /**
    * Flags bit Bone draws parent links, Joints draws the joint as a point, and JointsOrient
    * draws the orientation axes. A matrix that cannot be decomposed is logged and the bone
    * skipped.
    */
   private void drawBone(Mat4x4 boneMatrix, Mat4x4 parentMatrix, int flags) {
      boolean drawLinks = (flags & RenderOptions.Bone) != 0;
      boolean drawAsPoint = (flags & RenderOptions.Joints) != 0;
      boolean orientation = (flags & RenderOptions.JointsOrient) != 0;
      IGL gl = this.renderer.stateManager.gl;
      IGLApi glAsm = this.renderer.stateManager.glApi;
      RenderStateCache stateCache = this.renderer.stateManager;

      try {
         this.transform.setMatrix(boneMatrix);
      } catch (Throwable e) {
         Log.printStack(e);
         return;
      }

      this.transform.getPosition(this.position);
      // A null rotation skips the orientation axes later, even when JointsOrient is set.
      Quat boneRotation = !this.transform.hasRotation() ? null : this.transform.getRotation(this.rotation);

      Vec3 origin = this.position;
      // Orientation axes are one unit long unless a parent link is drawn, which shortens them to
      // 20% of the bone length.
      float axisLength = 1.0F;
      BatchUtil util = BatchUtil.get();
      Batch batch = Renderer.get().getBatch();
      if (drawAsPoint) {
         // The point size is raised only for this single point and is set back to 1 right after.
         gl.glPointSize(5.0F);
         batch.reserve(1, 1, Batch.PolygonType.POINTS);
         batch.alloc(false, false, false);
         batch.putVertex(util.pos(this.position), null, null, null);
         batch.putPoint(0);
         if (batch.rewind()) {
            batch.render(glAsm, false, false);
         }

         batch.free();
         gl.glPointSize(1.0F);
      }

      if (drawLinks && parentMatrix != null) {
         try {
            this.parentTransform.setMatrix(parentMatrix);
         } catch (Throwable e) {
            Log.printStack(e);
            return;
         }

         this.parentTransform.getPosition(this.parentPosition);
         // Bone drawn as a double pyramid from the parent to this joint
         this.tmpDirection.subtract(this.position, this.parentPosition);
         // The value returned by normalize is used as the bone length, and tmpDirection becomes
         // the unit direction from the parent to the joint.
         axisLength = this.tmpDirection.normalize();
         // For example, with the parent at the origin and the joint at (0,0,10), the length is 10,
         // headSize is 1, the pyramid base centre is (0,0,1), and the axes become 2 long.
         float headSize = axisLength * 0.1F;
         this.tmpCenter.addScale(this.parentPosition, this.tmpDirection, headSize);
         axisLength *= 0.2F;
         this.plane.setFromNormal(this.tmpDirection, this.tmpCenter);
         // Projecting the parent position along +X onto the base plane gives a point in that
         // plane, and subtracting the centre turns it into the first in-plane axis.
         this.plane.projectAlongDirection(this.tmpAxisA, this.parentPosition, this.tmpAxisA.set(1.0F, 0.0F, 0.0F), true);
         this.tmpAxisA.subtract(this.tmpCenter);
         this.tmpAxisA.normalize();
         // The cross product with the bone direction gives a second base axis at right angles to
         // both.
         this.tmpAxisB.cross(this.tmpDirection, this.tmpAxisA);
         this.tmpAxisA.multiply(headSize);
         this.tmpAxisB.multiply(headSize);
         // tmpDirection is no longer needed as a direction here, so it is reused to hold the +A
         // base corner.
         this.tmpDirection.add(this.tmpCenter, this.tmpAxisA);
         this.tmpPlusB.add(this.tmpCenter, this.tmpAxisB);
         this.tmpMinusA.subtract(this.tmpCenter, this.tmpAxisA);
         this.tmpMinusB.subtract(this.tmpCenter, this.tmpAxisB);
         // Six vertices are the joint (0), the parent (1), and the base corners +A (2), +B (3), -A
         // (4) and -B (5), and 12 lines need 24 indices.
         batch.reserve(6, 24, Batch.PolygonType.LINES);
         batch.alloc(false, false, false);
         batch.putVertex(util.pos(this.position), null, null, null);
         batch.putVertex(util.pos(this.parentPosition), null, null, null);
         batch.putVertex(util.pos(this.tmpDirection), null, null, null);
         batch.putVertex(util.pos(this.tmpPlusB), null, null, null);
         batch.putVertex(util.pos(this.tmpMinusA), null, null, null);
         batch.putVertex(util.pos(this.tmpMinusB), null, null, null);
         // The first eight lines join each base corner to both tips, and the last four close the
         // square base.
         batch.putLine(0, 2);
         batch.putLine(2, 1);
         batch.putLine(1, 3);
         batch.putLine(3, 0);
         batch.putLine(0, 4);
         batch.putLine(4, 1);
         batch.putLine(1, 5);
         batch.putLine(5, 0);
         batch.putLine(2, 3);
         batch.putLine(3, 4);
         batch.putLine(4, 5);
         batch.putLine(5, 2);
         if (batch.rewind()) {
            batch.render(glAsm, false, false);
         }

         batch.free();
      }

      if (orientation && boneRotation != null) {
         boneRotation.rotate(this.tmpAxisA, Vec3.AXIS_X);
         boneRotation.rotate(this.tmpAxisB, Vec3.AXIS_Y);
         boneRotation.rotate(this.tmpAxisC, Vec3.AXIS_Z);
         // addScale writes into the same vector it reads, so each axis vector is replaced by its
         // endpoint, origin plus axis times axisLength.
         Vec3 axisXEnd = this.tmpAxisA.addScale(origin, this.tmpAxisA, axisLength);
         Vec3 axisYEnd = this.tmpAxisB.addScale(origin, this.tmpAxisB, axisLength);
         Vec3 axisZEnd = this.tmpAxisC.addScale(origin, this.tmpAxisC, axisLength);
         batch.reserve(6, 6, Batch.PolygonType.LINES);
         // The third flag enables per-vertex colour, which the axis vertices below supply as red
         // for X, green for Y and blue for Z.
         batch.alloc(false, false, true);
         batch.putVertex(util.pos(origin), null, null, util.c(Color4.RED));
         batch.putVertex(util.pos(axisXEnd), null, null, util.c(Color4.RED));
         batch.putVertex(util.pos(origin), null, null, util.c(Color4.GREEN));
         batch.putVertex(util.pos(axisYEnd), null, null, util.c(Color4.GREEN));
         batch.putVertex(util.pos(origin), null, null, util.c(Color4.BLUE));
         batch.putVertex(util.pos(axisZEnd), null, null, util.c(Color4.BLUE));
         batch.putLines();
         if (batch.rewind()) {
            batch.render(glAsm, false, false);
         }

         batch.free();
         // Restores the colour state after the per-vertex coloured axes.
         stateCache.resetColor();
      }

   }

   /**
    * Runs only when the JointsBv render flag is set, the vertices are skinned, and the skin
    * returns bone volumes for the current skeleton and bounding volume type. Each non-null volume
    * is drawn as an outline under its skin matrix.
    */
   final void drawSkinBones(GeometryData data) {
      IGL gl;
      SkinData skin;
      IVolume[] boneBvs;
      if ((this.renderer.options.getRenderMode() & RenderOptions.JointsBv) != 0
         && data.getVertices().hasSkinning()
         && (boneBvs = (skin = data.getVertices().skin).getBoneBvs(this.renderer.model.skeleton, data, VolumeOptions.getType(this.renderer.options.getBoundingVolumeOptions()))) != null) {
         MatrixStack modelview = (gl = this.renderer.stateManager.gl).getGLc().getModelview();
         Mat4x4[] skinMatrices = this.renderer.model.skinMatrices;

         // Bone volume i is paired with skin matrix i, so a non-null skinMatrices array must have
         // at least as many entries as boneBvs.
         for(int i = 0; i < boneBvs.length; ++i) {
            IVolume volume = boneBvs[i];
            if (volume != null) {
               Mat4x4 skinMatrix = null;
               if (skinMatrices != null) {
                  skinMatrix = skinMatrices[i];
                  if (skinMatrix != null) {
                     // Only a present skin matrix is pushed, and the pop below is guarded by the
                     // same check, so the modelview stack stays balanced.
                     modelview.push();
                     modelview.multiply(skinMatrix);
                  }
               }

               this.drawVolume(volume, true);
               if (skinMatrix != null) {
                  modelview.pop();
               }
            }
         }
      }

   }

   /**
    * Geometries that already draw their own bounding volume, hidden or culled ones, and unskinned
    * ones are skipped.
    */
   final void drawMeshSkins(Mesh mesh) {
      if ((this.renderer.options.getRenderMode() & RenderOptions.JointsBv) != 0) {
         Array geometries = mesh.getGeometries();

         for(int i = 0; i < geometries.size(); ++i) {
            GeometryData data;
            if (!(data = (GeometryData)geometries.get(i)).isDrawBoundingVolume() && data.isVisibleAndNotCulled() && data.getVertices().hasSkinning()) {
               this.drawSkinBones(data);
            }
         }
      }

   }

   /**
    * flags is passed unchanged to every bone and child model. Hidden or culled models skip their
    * whole subtree.
    */
   public final void drawModel(Model model, int flags) {
      if (model.isVisibleAndNotCulled()) {
         IGL gl = this.renderer.stateManager.gl;
         Skeleton skeleton = model.skeleton;
         MatrixStack modelview = gl.getGLc().getModelview();
         Mat4x4 matrix = model.getMatrix();
         Transform modelTransform = model.getTransform();
         // The model matrix is applied only when both the matrix and the transform exist, and the
         // pop at the end uses the same flag.
         boolean pushed = matrix != null && modelTransform != null;
         if (pushed) {
            modelview.push();
            modelview.multiply3x4(matrix);
         }

         int i;
         if (skeleton != null) {
            JointMotion bindPose = skeleton.getBindPose();
            Mat4x4[] absoluteMatrices = model.skeletonAbsoluteMatrices;
            if (absoluteMatrices != null) {
               Joint[] joints = bindPose.joints;

               // absoluteMatrices is indexed by joint index, so it needs at least as many entries
               // as the bind pose has joints.
               for(i = 0; i < joints.length; ++i) {
                  Mat4x4 jointMatrix = absoluteMatrices[i];
                  int parent;
                  // A parent index of -1 marks a root joint, which is drawn with no link to a
                  // parent.
                  this.drawBone(jointMatrix, (parent = joints[i].getParent()) == -1 ? null : absoluteMatrices[parent], flags);
               }
            }
         }

         Array children = model.getChilds();

         for(i = 0; i < children.size(); ++i) {
            // Children are drawn while this model's matrix is still pushed, so their transforms
            // stack on top of it.
            this.drawModel((Model)children.get(i), flags);
         }

         if (pushed) {
            modelview.pop();
         }
      }

   }

   public final void drawBoundable(IBoundable boundable) {
      RenderStateCache stateCache = this.renderer.stateManager;
      int boundingVolumeOptions = this.renderer.options.getBoundingVolumeOptions();
      // Counts this bounding volume draw before any state changes.
      ++this.renderer.boundingVolumeDrawCount;
      // Lighting, blending and any surface colour are turned off so the volume is drawn in the
      // plain default colour.
      stateCache.disableLighting();
      stateCache.disableBlend();
      stateCache.setDefaultColor();
      this.drawVolume(boundable.getVolume(boundingVolumeOptions), true);
   }

   final void drawVolume(IVolume<?> volume, boolean outline) {
      IGL gl = this.renderer.stateManager.gl;
      IGLApi glAsm = this.renderer.stateManager.glApi;
      if (volume == null) {
         // With no volume, a thick unit axis marker is drawn instead, and the line width is set
         // back to 1 afterwards.
         gl.glLineWidth(4.0F);
         ShapeRenderer.renderShape(glAsm, true, null, new Axis(1.0F));
         gl.glLineWidth(1.0F);
      } else {
         // When outline is true, fill is turned off and only the wireframe of the volume is drawn.
         ShapeRenderer.renderShape(glAsm, true, null, (IShapeRepresentation)IShapeRepresentation.fromVolume(volume, 8).withFill(!outline));
      }
   }
}
