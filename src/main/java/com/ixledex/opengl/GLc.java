/*
 * Mirrors OpenGL fixed-function state on the Java side so that flush sends only what changed since
 * the last send. That state is the projection and modelview matrices, eight lights, the current
 * color and the front-and-back material. Setters compare new values with the cached arrays and
 * raise per-property dirty flags. flush uploads dirty color and material values, plus any matrix
 * or light that differs from the copy last loaded, then clears the flags. syncFromContext,
 * syncFromMatrices, unsyncLights and onContextLost reset the caches when GL was changed outside
 * flush or its context was lost, and two instances can share one array of per-type objects.
 */
package com.ixledex.opengl;

import com.ixledex.light.ILight;
import com.ixledex.light.Lights;
import com.ixledex.math.Color4;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Vec3;
import com.ixledex.memory.BufferAllocator;
import com.ixledex.memory.BufferPool;
import com.ixledex.opengl.helper.MatrixStack;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.util.Arrays;

import collada.LightState;

public final class GLc {
  /**
   * Slot indices for getObjectByType and setObjectByType: 0 addresses the one-slot local array and
   * every positive value addresses the 17-slot shared array, so values above 16 are out of range.
   */
  public static final int TYPE_BATCH_HW = 3;
  public static final int TYPE_CONTEXT_VAO = 0;
  public static final int TYPE_MATERIAL_STANDARD = 16;
  public static final int TYPE_SHADER_DIFFUSE = 10;
  public static final int TYPE_SHADER_DIFFUSE_ALPHATEST = 13;
  public static final int TYPE_SHADER_DIFFUSE_CUBE = 14;
  public static final int TYPE_SHADER_DIFFUSE_VERTEXCOLOR = 11;
  public static final int TYPE_SHADER_DIFFUSE_VERTEXCOLOR_ALPHATEST = 12;
  public static final int TYPE_SHADER_FONT = 15;
  public static final int TYPE_SHADER_UNIFORMCOLOR = 4;
  public static final int[] TYPE_SHADER_UNIFORMCOLOR_LIGHTING = { 5, 6, 7, 8 };
  public static final int TYPE_SHADER_VERTEXCOLOR = 9;
  public static final int TYPE_TEX_ANISO_MAX = 1;
  public static final int TYPE_TEX_SAMPLES_MAX = 2;

  public static boolean android = false;

  /**
   * Setters raise these only when a value really changes, and each flush clears them at its end.
   */
  private boolean colorDirty;
  private boolean materialAmbientDirty;
  private boolean materialDiffuseDirty;
  private boolean materialSpecularDirty;
  private boolean materialEmissionDirty;
  private boolean shininessDirty;

  /**
   * True when constructed with another instance; such an instance borrows that instance's
   * sharedObjects array and never clears it on context loss.
   */
  private final boolean shared;
  /**
   * Scratch buffers handed to GL calls; each fill overwrites the previous contents, so a returned
   * buffer must be consumed before the next fill, and wrap3Buffer holds the 9 floats of a 3x3
   * matrix.
   */
  private final FloatBuffer wrap4Buffer;
  private final FloatBuffer wrap3Buffer;
  private final FloatBuffer wrap16Buffer;
  private final MatrixStack projectionStack;
  private final MatrixStack modelviewStack;
  private final byte[] colorBytes;
  /**
   * A first component of -1 marks the global ambient as unsent, so the next flush with lights
   * sends it.
   */
  private final float[] lightAmbientGlobal; // fixed len:4
  private final float[] materialAmbient; // fixed len:4
  private final float[] materialDiffuse; // fixed len:4
  private final float[] materialSpecular; // fixed len:4
  private final float[] materialEmission; // fixed len:4
  /**
   * Kept in the range 0 to 128 by setMaterialShininess.
   */
  private float materialShininess;

  /**
   * Slot i drives GL_LIGHT0 + i; each flush fills slots in order with the lights that pass its
   * checks, so a light's slot can change between flushes.
   */
  private final LightState[] lightStates; // fixed len:8

  /**
   * localObjects holds a per-context object at index 0, while sharedObjects, indexed by the
   * positive TYPE_ constants, may be the same array in several instances.
   */
  private final Object[] localObjects;
  private final Object[] sharedObjects;

  // cache
  private final Mat4x4 loadedProjection;
  /**
   * flush compares these with the stack tops to skip reloading an unchanged matrix.
   */
  private final Mat4x4 loadedModelview;

  /**
   * Pass another instance to share its sharedObjects array, or null to get a fresh one with 17
   * slots; both stacks start at identity and every dirty flag is raised at the end, so the first
   * flush sends color and all material values.
   */
  public GLc(GLc sharedIfNotNull) {
    this.shared = (sharedIfNotNull != null);

    this.wrap4Buffer = BufferAllocator.newFloatBuffer(4);
    this.wrap3Buffer = BufferAllocator.newFloatBuffer(9);
    this.wrap16Buffer = BufferAllocator.newFloatBuffer(16);
    this.projectionStack = new MatrixStack();
    this.modelviewStack = new MatrixStack();
    Mat4x4 identity = Mat4x4.identity();

    this.projectionStack.push(identity);
    this.modelviewStack.push(identity);

    this.colorBytes = new byte[4];
    // colorBytes starts as zeros, so this call raises colorDirty, and setAllDirty below raises it
    // again anyway.
    this.setColor(1.0f, 1.0f, 1.0f, 1.0f);
    this.lightAmbientGlobal = new float[] { -1.0f, -1.0f, -1.0f, 1.0f };
    // These match the OpenGL fixed-function material defaults: ambient 0.2, diffuse 0.8, specular
    // and emission 0, shininess 0.
    this.materialAmbient = new float[] { 0.2f, 0.2f, 0.2f, 1.0f };
    this.materialDiffuse = new float[] { 0.8f, 0.8f, 0.8f, 1.0f };
    this.materialSpecular = new float[] { 0.0f, 0.0f, 0.0f, 1.0f };
    this.materialEmission = new float[] { 0.0f, 0.0f, 0.0f, 1.0f };
    this.materialShininess = 0.0f;

    // one state per fixed-function GL light
    this.lightStates = new LightState[8];
    for (int i = 0, l = lightStates.length; i < l; ++i) {
      this.lightStates[i] = new LightState();
    }

    this.localObjects = new Object[1];
    this.sharedObjects = (sharedIfNotNull != null) ? sharedIfNotNull.sharedObjects : new Object[17];

    this.loadedProjection = new Mat4x4();
    this.loadedModelview = new Mat4x4();

    this.setAllDirty(true);
  }

  /**
   * Refills the single 4-float buffer through BufferPool.wrap and returns it; each material or
   * ambient call in flush consumes it before the next call refills it.
   */
  private final FloatBuffer wrapFloats(float[] data) {
    BufferPool.wrap(this.wrap4Buffer, data);
    return this.wrap4Buffer;
  }

  /**
   * Raises colorDirty only when at least one channel differs, so setting the same color repeatedly
   * costs no glcColor call.
   */
  private final void setColorBytes(byte r, byte g, byte b, byte a) {
    if (this.colorBytes[0] != r || this.colorBytes[1] != g || this.colorBytes[2] != b || this.colorBytes[3] != a) {
      this.colorDirty = true;
      this.colorBytes[0] = r;
      this.colorBytes[1] = g;
      this.colorBytes[2] = b;
      this.colorBytes[3] = a;
    }
  }

  private final void setAllDirty(boolean dirty) {
    this.colorDirty = dirty;

    this.materialAmbientDirty = dirty;
    this.materialDiffuseDirty = dirty;
    this.materialSpecularDirty = dirty;
    this.materialEmissionDirty = dirty;
    this.shininessDirty = dirty;
  }

  /**
   * Matrices and lights are handled only with the fixed pipeline; color and material are sent
   * whenever flagged, and every flag is cleared at the end. With a null lightsOrNull and the fixed
   * pipeline, all eight GL lights end up disabled.
   */
  public final void flush(IGL gl, Lights<?> lightsOrNull) {
    if (gl.isSupported(GLApiExt.fixedPipeline)) {
      Mat4x4 projectionMatrix = this.projectionStack.peek();
      // After syncFromMatrices the cache equals the stack top, so nothing is reloaded here.
      if (!this.loadedProjection.equals(projectionMatrix)) {
        this.loadedProjection.set(projectionMatrix);
        gl.glcLoadProjection(this.wrapMat4(projectionMatrix));
      }

      Mat4x4 modelviewMatrix = this.modelviewStack.peek();
      if (!this.loadedModelview.equals(modelviewMatrix)) {
        this.loadedModelview.set(modelviewMatrix);
        gl.glcLoadModelview(this.wrapMat4(modelviewMatrix));
      }

    }

    if (gl.isSupported(GLApiExt.fixedPipeline)) {
      // lights
      int lightIndex = 0;

      if (lightsOrNull != null) {
        float[] globalAmbient = lightsOrNull.getAmbientGlobal();
        // Only the first three components are compared, so a change in alpha alone does not
        // trigger a send.
        if (this.lightAmbientGlobal[0] != globalAmbient[0] || this.lightAmbientGlobal[1] != globalAmbient[1]
            || this.lightAmbientGlobal[2] != globalAmbient[2]) {
          // Copies the whole returned array, so getAmbientGlobal must return at most four values.
          System.arraycopy(globalAmbient, 0, this.lightAmbientGlobal, 0, globalAmbient.length);
          gl.glcLightModel(2899 /* GL_LIGHT_MODEL_AMBIENT */, this.wrapFloats(this.lightAmbientGlobal));
        }

        // Lights that are inactive, or for which setLightProperties returns false, take no slot;
        // once eight slots are filled the remaining lights are ignored.
        for (int i = 0; i < lightsOrNull.getNumLights() && lightIndex < 8; ++i) {
          LightState lightState = this.lightStates[lightIndex];
          ILight light = lightsOrNull.getLight(i);
          if (light.isLightActive() && lightState.ambientModel.setLightProperties(light, true)) {
            GLc s = gl.getGLc();
            int glLight = 16384 + lightIndex; // GL_LIGHT0 + index

            // enabled is a tri-state Boolean compared by identity: null after unsyncLights means
            // unknown, which forces glEnable even if GL already had the light on.
            if (lightState.enabled != Boolean.TRUE) {
              lightState.enabled = Boolean.TRUE;
              gl.glEnable(glLight);
            }

            boolean hasChanges = false;
            // spot stays false until the slot has been sent since the last unsync, and
            // diffuseModel holds the values copied after the last send, so a fresh slot or a
            // changed ambientModel resends everything below.
            if (!lightState.spot || !lightState.ambientModel.equals(lightState.diffuseModel)) {
              hasChanges = true;
            }

            if (hasChanges) {
              Mat4x4 modelviewMatrix2 = s.getModelview().peek();
              Mat4x4 transform = lightState.transform;

              // transform becomes the inverse of the modelview on top of the stack of the GLc
              // returned by gl.getGLc(). GL multiplies GL_POSITION and GL_SPOT_DIRECTION by the
              // modelview current at the call, so when that matrix is the one loaded, applying its
              // inverse first cancels it.
              transform.inverse(modelviewMatrix2);
              // The transformed position is read into spotDirection, which is what is sent as
              // GL_POSITION below; the transformed spot direction is likewise read into
              // colorBuffer and sent as GL_SPOT_DIRECTION.
              transform.multiply(lightState.direction, lightState.position.set(lightState.ambientModel.positionOrDirection));
              lightState.direction.get(lightState.spotDirection);
              transform.transform(lightState.direction, lightState.position.set(lightState.ambientModel.spotDirection));
              lightState.direction.get(lightState.colorBuffer);
              // One pooled 4-float buffer is refilled before each glcLight call that takes a
              // vector.
              FloatBuffer tmp = BufferPool.useFloatBuffer(4);
              gl.glcLight(glLight, 4608 /* GL_AMBIENT */, BufferPool.wrap(tmp, lightState.ambientModel.ambient));
              gl.glcLight(glLight, 4609 /* GL_DIFFUSE */, BufferPool.wrap(tmp, lightState.ambientModel.diffuse));
              gl.glcLight(glLight, 4610 /* GL_SPECULAR */, BufferPool.wrap(tmp, lightState.ambientModel.specular));
              gl.glcLight(glLight, 4611 /* GL_POSITION */, BufferPool.wrap(tmp, lightState.spotDirection));

              gl.glcLight(glLight, 4615 /* GL_CONSTANT_ATTENUATION */, lightState.ambientModel.attenuation[0]);
              gl.glcLight(glLight, 4616 /* GL_LINEAR_ATTENUATION */, lightState.ambientModel.attenuation[1]);
              gl.glcLight(glLight, 4617 /* GL_QUADRATIC_ATTENUATION */, lightState.ambientModel.attenuation[2]);

              // Non-spot lights get a cutoff of 180, the GL value that turns the cone off, so a
              // slot reused after a spot light loses its cone.
              if (lightState.ambientModel.getLightType().isSpot()) {
                gl.glcLight(glLight, 4614 /* GL_SPOT_CUTOFF */, lightState.ambientModel.spotCutoff);
                gl.glcLight(glLight, 4612 /* GL_SPOT_DIRECTION */, BufferPool.wrap(tmp, lightState.colorBuffer));
                gl.glcLight(glLight, 4613 /* GL_SPOT_EXPONENT */, lightState.ambientModel.spotExponent);
              } else {
                gl.glcLight(glLight, 4614 /* GL_SPOT_CUTOFF */, 180.0f);
              }

              // Records what was just sent so the comparison above can skip this slot on the next
              // flush if nothing changed.
              LightModel dst = lightState.diffuseModel;
              LightModel src = lightState.ambientModel;
              System.arraycopy(src.ambient, 0, dst.ambient, 0, src.ambient.length);
              System.arraycopy(src.diffuse, 0, dst.diffuse, 0, src.diffuse.length);
              System.arraycopy(src.specular, 0, dst.specular, 0, src.specular.length);
              System.arraycopy(src.positionOrDirection, 0, dst.positionOrDirection, 0, src.positionOrDirection.length);
              dst.spotCutoff = src.spotCutoff;
              System.arraycopy(src.spotDirection, 0, dst.spotDirection, 0, src.spotDirection.length);
              dst.spotExponent = src.spotExponent;
              System.arraycopy(src.attenuation, 0, dst.attenuation, 0, src.attenuation.length);

              // Marks the slot as sent until unsyncLights clears it.
              lightState.spot = true;
            }

            // Only lights that passed the checks advance the index, so the filled slots stay
            // packed from GL_LIGHT0 upward.
            ++lightIndex;
          }
        }
      }

      // disable the remaining unused lights
      for (; lightIndex < 8; ++lightIndex) {
        LightState light = this.lightStates[lightIndex];
        // With three slots filled, slots 3 to 7 land here; a slot already known disabled is
        // skipped, while a null state forces glDisable.
        if (light.enabled != Boolean.FALSE) {
          light.enabled = Boolean.FALSE;
          gl.glDisable(16384 + lightIndex); // GL_LIGHT0 + index
        }
      }
    }

    // material
    if (this.colorDirty) {
      // Color and material calls run whether or not the fixed pipeline is supported, driven only
      // by their dirty flags.
      gl.glcColor(this.colorBytes[0], this.colorBytes[1], this.colorBytes[2], this.colorBytes[3]);
    }

    if (this.materialAmbientDirty)
      gl.glcMaterial(IGL.GL_FRONT_AND_BACK, 4608 /* GL_AMBIENT */, this.wrapFloats(this.materialAmbient));

    // The alpha from setMaterialAlpha is the fourth diffuse component, so it travels with
    // GL_DIFFUSE.
    if (this.materialDiffuseDirty)
      gl.glcMaterial(IGL.GL_FRONT_AND_BACK, 4609 /* GL_DIFFUSE */, this.wrapFloats(this.materialDiffuse));

    if (this.materialSpecularDirty)
      gl.glcMaterial(IGL.GL_FRONT_AND_BACK, 4610 /* GL_SPECULAR */, this.wrapFloats(this.materialSpecular));

    if (this.materialEmissionDirty)
      gl.glcMaterial(IGL.GL_FRONT_AND_BACK, 5632 /* GL_EMISSION */, this.wrapFloats(this.materialEmission));

    if (this.shininessDirty)
      gl.glcMaterial(IGL.GL_FRONT_AND_BACK, 5633 /* GL_SHININESS */, this.materialShininess);

    // Each value is therefore sent once, until a setter changes it again or onContextLost raises
    // the flags.
    this.setAllDirty(false);
  }

  public final Color4 getColor(Color4 out) {
    out.set(this.colorBytes);
    return out;
  }

  /**
   * Returns the live array, not a copy, so writing into it bypasses setColorBytes and raises no
   * colorDirty.
   */
  public final byte[] getColor() {
    return this.colorBytes;
  }

  /**
   * Alpha is the fourth diffuse component, which setMaterialDiffuse leaves untouched.
   */
  public final float getMaterialAlpha() {
    return this.materialDiffuse[3];
  }

  public final Vec3 getMaterialAmbient(Vec3 out) {
    out.set(this.materialAmbient[0], this.materialAmbient[1], this.materialAmbient[2]);
    return out;
  }

  public final Vec3 getMaterialDiffuse(Vec3 out) {
    out.set(this.materialDiffuse[0], this.materialDiffuse[1], this.materialDiffuse[2]);
    return out;
  }

  public final Vec3 getMaterialEmission(Vec3 out) {
    out.set(this.materialEmission[0], this.materialEmission[1], this.materialEmission[2]);
    return out;
  }

  public final float getMaterialShininess() {
    return this.materialShininess;
  }

  public final Vec3 getMaterialSpecular(Vec3 out) {
    out.set(this.materialSpecular[0], this.materialSpecular[1], this.materialSpecular[2]);
    return out;
  }

  public final MatrixStack getModelview() {
    return this.modelviewStack;
  }

  /**
   * Positive types read the shared array and zero reads the local one; a negative type or one
   * above 16 indexes outside its array and throws.
   */
  public final Object getObjectByType(int type) {
    return (type > 0) ? this.sharedObjects[type] : this.localObjects[type];
  }

  public final MatrixStack getProjection() {
    return this.projectionStack;
  }

  /**
   * The shared array is cleared only by the instance that created it, since other instances merely
   * borrow it.
   */
  public final void onContextLost() {
    this.setAllDirty(true);
    // The new context holds none of the old matrices or lights, so the next flush sends them all.
    Arrays.fill(this.loadedProjection.m, Float.NaN);
    Arrays.fill(this.loadedModelview.m, Float.NaN);
    this.unsyncLights();
    Arrays.fill(this.localObjects, null);

    if (!this.shared)
      Arrays.fill(this.sharedObjects, null);
  }

  /**
   * All setColor forms convert to four bytes and go through setColorBytes, so only a real change
   * triggers glcColor.
   */
  public final void setColor(float r, float g, float b, float a) {
    this.setColorBytes(Color4.floatToByte(r), Color4.floatToByte(g), Color4.floatToByte(b), Color4.floatToByte(a));
  }

  /**
   * Each channel is extracted by Color4.intToByte with positions 0 to 3 in turn.
   */
  public final void setColor(int argb) {
    this.setColorBytes(Color4.intToByte(argb, 0), Color4.intToByte(argb, 1), Color4.intToByte(argb, 2),
                       Color4.intToByte(argb, 3));
  }

  public final void setColor(Color4 color) {
    this.setColor(color.r, color.g, color.b, color.a);
  }

  /**
   * Compared exactly, so setting the same alpha again raises no flag.
   */
  public final void setMaterialAlpha(float alpha) {
    if (this.materialDiffuse[3] != alpha) {
      this.materialDiffuseDirty = true;
      this.materialDiffuse[3] = alpha;
    }
  }

  /**
   * Only the first three components change here; the fourth stays as it was.
   */
  public final void setMaterialAmbient(float r, float g, float b) {
    if (this.materialAmbient[0] != r || this.materialAmbient[1] != g || this.materialAmbient[2] != b) {
      this.materialAmbientDirty = true;
      this.materialAmbient[0] = r;
      this.materialAmbient[1] = g;
      this.materialAmbient[2] = b;
    }
  }

  public final void setMaterialDiffuse(float r, float g, float b) {
    if (this.materialDiffuse[0] != r || this.materialDiffuse[1] != g || this.materialDiffuse[2] != b) {
      this.materialDiffuseDirty = true;
      this.materialDiffuse[0] = r;
      this.materialDiffuse[1] = g;
      this.materialDiffuse[2] = b;
    }
  }

  public final void setMaterialEmission(float r, float g, float b) {
    if (this.materialEmission[0] != r || this.materialEmission[1] != g || this.materialEmission[2] != b) {
      this.materialEmissionDirty = true;
      this.materialEmission[0] = r;
      this.materialEmission[1] = g;
      this.materialEmission[2] = b;
    }
  }

  /**
   * Example: 200 clamps to 128, and if shininess is already 128 the flag is left as it was. The |=
   * keeps a flag raised earlier in the same frame even when this call sets an unchanged value.
   */
  public final void setMaterialShininess(float shininess) {
    float clamped = MathFunc.clamp(shininess, 0.0f, 128.0f);
    this.shininessDirty |= (this.materialShininess != clamped);
    this.materialShininess = clamped;
  }

  public final void setMaterialSpecular(float r, float g, float b) {
    if (this.materialSpecular[0] != r || this.materialSpecular[1] != g || this.materialSpecular[2] != b) {
      this.materialSpecularDirty = true;
      this.materialSpecular[0] = r;
      this.materialSpecular[1] = g;
      this.materialSpecular[2] = b;
    }
  }

  /**
   * Same indexing rule as getObjectByType; writing a positive type stores into the array that
   * instances sharing it all see.
   */
  public final void setObjectByType(int objectType, Object object) {
    if (objectType > 0) {
      this.sharedObjects[objectType] = object;
    } else {
      this.localObjects[objectType] = object;
    }
  }

  /**
   * Reads the projection and modelview currently in GL into the caches and stacks, so the next
   * flush sends no redundant loads; without the fixed pipeline it does nothing.
   */
  public final void syncFromContext(IGL gl) {
    if (!gl.isSupported(GLApiExt.fixedPipeline))
      return;

    // sync transformation matrixes
    gl.glGetFloat(2983 /* GL_PROJECTION_MATRIX */, this.wrap16Buffer);
    // get advances the buffer position by 16, so it is rewound before the buffer is reused for the
    // modelview.
    this.wrap16Buffer.get(this.loadedProjection.m);
    ((Buffer) this.wrap16Buffer).rewind();
    gl.glGetFloat(2982 /* GL_MODELVIEW_MATRIX */, this.wrap16Buffer);
    this.wrap16Buffer.get(this.loadedModelview.m);
    ((Buffer) this.wrap16Buffer).rewind();
    // Passes the caches themselves, so the loaded copies are set to their own values and the stack
    // tops take the values read.
    this.syncFromMatrices(this.loadedProjection, this.loadedModelview);
  }

  /**
   * Once the loaded copies and stack tops are equal, the next flush loads no matrix.
   */
  public final void syncFromMatrices(Mat4x4 projection, Mat4x4 modelview) {
    // sync transformation matrixes
    this.loadedProjection.set(projection);
    this.projectionStack.set(projection);

    this.loadedModelview.set(modelview);
    this.modelviewStack.set(modelview);

    this.unsyncLights(); // light positions depend on the modelview, so they must be re-sent
  }

  /**
   * Setting only the first component to -1 is enough because flush compares the first three.
   * Clearing spot resends every filled slot, and a null enabled forces glEnable or glDisable for
   * every slot.
   */
  public final void unsyncLights() {
    // force the global ambient and every light to be re-sent on the next flush
    this.lightAmbientGlobal[0] = -1.0f;

    final LightState[] lights = this.lightStates;
    for (int i = 0; i < lights.length; ++i) {
      LightState lightState = lights[i];
      lightState.spot = false;
      lightState.enabled = null;
    }
  }

  /**
   * Copies floats 0 to 2, 4 to 6 and 8 to 10 of the 16 values. put is relative, so the buffer must
   * start at position zero, and the rewind leaves it ready both for reading and for the next call.
   */
  public final FloatBuffer wrapMat3(Mat4x4 mat) {
    this.wrap3Buffer.put(mat.m, 0, 3);
    this.wrap3Buffer.put(mat.m, 4, 3);
    this.wrap3Buffer.put(mat.m, 8, 3);
    ((Buffer) this.wrap3Buffer).rewind();
    return this.wrap3Buffer;
  }

  /**
   * Copies all 16 floats and rewinds; flush hands the result straight to the load call, and a
   * later call overwrites the same buffer.
   */
  public final FloatBuffer wrapMat4(Mat4x4 mat) {
    this.wrap16Buffer.put(mat.m);
    ((Buffer) this.wrap16Buffer).rewind();
    return this.wrap16Buffer;
  }
}
