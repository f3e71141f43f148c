/*
 * Parses a version-10 MD5 animation text stream into an Md5LoadContext, then turns that context
 * into a Motion with one keyed Transform per joint per frame. parseContext runs first: it checks
 * the header with skipHeader, then reads the top-level sections (joint hierarchy, base frame,
 * per-frame component arrays, frame rate). buildMotion then reads those arrays and keeps each
 * joint's base-frame values for any component its flags leave unanimated. Section order matters,
 * because the count entries allocate the arrays that later sections fill. Any parse failure makes
 * parseContext return null.
 */
package collada;

import com.ixledex.animation.Animation;
import com.ixledex.io.ParserUtils;
import com.ixledex.io.Stream;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec3;
import com.ixledex.model.Joint;
import com.ixledex.model.JointMotion;
import com.ixledex.model.Model;
import com.ixledex.model.Motion;
import com.ixledex.model.Skeleton;
import com.ixledex.model.SkinData;
import com.ixledex.model.reader.FileTokenizer;
import com.ixledex.model.reader.ModelReaderSettings;

import java.io.IOException;

public final class Md5Parser {
  public final ModelReaderSettings loadContext;

  public Md5Parser(ModelReaderSettings settings) {
    this.loadContext = settings;
  }


  /**
   * For each frame i, at time i / frameRate, each joint starts from its base-frame transform, and
   * only flagged components are overwritten from frame[startIndex]. The joint array comes from the
   * skeleton's bind pose when one is given, and joints.joints[j] is then read as matching
   * context.jointInfos[j].
   */
  @SuppressWarnings("static-access")
  public static Motion buildMotion(Md5LoadContext context, Skeleton skeleton) {
    JointMotion joints;
    if (skeleton != null) {
      joints = skeleton.getBindPose().duplicateHierarchy(context.name);
    } else {
      Joint[] cloneJoints = new Joint[context.jointInfos.length];
      for (int i = 0; i < cloneJoints.length; i++) {
        cloneJoints[i] = new Joint(context.jointInfos[i].name);
      }
      joints = new JointMotion(context.name, cloneJoints);
    }

    // Copy joint transforms from current animation.
    Vec3 pos = new Vec3();
    Quat rot = new Quat();
    for (int i = 0; i < context.frames.length; i++) {
      float[] frame = context.frames[i];
      // Example: frame 3 at 24 frames per second is keyed at 0.125 seconds.
      float time = (float) i / context.frameRate;

      for (int j = 0; j < context.jointInfos.length; j++) {
        Joint joint = joints.joints[j];
        JointInfo jointInfo = context.jointInfos[j];
        // pos and rot are shared across all joints and frames, so they must be reset from the base
        // frame here before the flagged overwrites.
        context.baseFrame[j].getPosition(pos);
        context.baseFrame[j].getRotation(rot);

        // offset counts the values consumed so far, so each set flag reads the next slot. Example:
        // flags 13 (bits 1, 4, 8) read frame[start], frame[start+1] and frame[start+2] into pos.x,
        // pos.z and rx.
        int offset = 0;
        if ((jointInfo.flags & 1) == 1) {
          pos.x = frame[jointInfo.startIndex + offset];
          offset++;
        }
        if ((jointInfo.flags & 2) == 2) {
          pos.y = frame[jointInfo.startIndex + offset];
          offset++;
        }
        if ((jointInfo.flags & 4) == 4) {
          pos.z = frame[jointInfo.startIndex + offset];
          offset++;
        }

        // Compute unit quaternion for these components.
        float rx = rot.getX();
        float ry = rot.getY();
        float rz = rot.getZ();
        float rw = rot.getW();
        if ((jointInfo.flags&8) == 8) {
          rx = frame[jointInfo.startIndex + offset];
          offset++;
        }
        if ((jointInfo.flags&16) == 16) {
          ry = frame[jointInfo.startIndex + offset];
          offset++;
        }
        if ((jointInfo.flags&32) == 32) {
          rz = frame[jointInfo.startIndex + offset];
          offset++;
        }

        // offset also counts position reads, so w is rebuilt whenever any component was read. It
        // is the negative root that makes the quaternion unit length, clamped to 0 once x²+y²+z²
        // reaches 1. Example: rx=0.6, ry=rz=0 gives t=0.64 and w=-0.8.
        if (offset > 0) {
          float t = 1.0f - (rx * rx) - (ry * ry) - (rz * rz);
          if (t <= 0.0f) {
            rw = 0.0f;
          } else {
            rw = -MathFunc.sqrt(t);
          }
        }

        // Save transform to animation data,
        rot.set(rx, ry, rz, rw);
        // A new Transform per key, since pos and rot are reused for the next joint.
        Transform transform = new Transform();
        transform.setPosition(pos);
        transform.setRotation(rot);
        joint.setParent(jointInfo.parentIndex);
        joint.keys.insert(time, transform);
      }
    }

    // Create animation information.
    Animation animation = new Animation();
    animation.start = 0.0f;
    // end is the time of the last frame: 30 frames at 30 fps end at 29/30 s. loopDuration is one
    // frame interval.
    animation.end = ((float) context.frames.length - 1.0f) / context.frameRate;
    animation.loop = animation.start;
    animation.loopDuration = 1.0f / context.frameRate;

    return new Motion(animation, joints);
  }


  /**
   * Scans top-level tokens while tracking brace depth, and hands each named section to its own
   * inner loop, which consumes that section's braces. Returns null if the tokenizer cannot be
   * created, if any exception occurs while parsing, or if closing fails.
   */
  @SuppressWarnings("resource")
  public static final Md5LoadContext parseContext(ModelReaderSettings settings, Model model, Stream stream) {
    // Register temp path with asset file.
    settings.registerPath(model.assets, stream.getLocation());

    // Open asset file.
    FileTokenizer tokenizer;
    try {
      tokenizer = new FileTokenizer(stream);
    } catch (Throwable e) {
      return null;
    }
    Md5LoadContext context;
    try {
      tokenizer.open();
      settings.fireStreamAccess(stream);
      context = new Md5LoadContext();

      // Check that version is O.K.
      skipHeader(tokenizer);

      // Read data from md5anim-file.
      int open = 0;
      String token;
      while (tokenizer.hasMoreTokens()) {
        token = tokenizer.nextString();
        if (token.equals("//")) {
          tokenizer.ignoreLine();
        } else if (token.equals("{")) {
          open++;
        } else if (token.equals("}")) {
          open--;
          if (open < 0) {
            break;
          }
        } else if (open == 0) {
          // Top-level entries.
          if ("commandline".equals(token)) {
            // The command line value is read and discarded.
            tokenizer.nextStringWithSpace(null);
          } else if ("numFrames".equals(token)) {
            // Only the outer array is allocated here; each frame block fills its own slot.
            context.frames = new float[tokenizer.nextInt()][];
          } else if ("baseframe".equals(token)) {
            // Each entry is ( px py pz ) ( qx qy qz ), taken in joint order. counter indexes
            // baseFrame, so more entries than numJoints throw, and the parse returns null.
            int open2 = 0;
            int counter = 0;
            while (tokenizer.hasMoreTokens()) {
              token = tokenizer.nextString();
              if (token.equals("//")) {
                tokenizer.ignoreLine();
              } else if (token.equals("{")) {
                open2++;
              } else if (token.equals("}")) {
                open2--;
                if (open2 <= 0) {
                  break;
                }
              } else if ((open2 == 1) && token.equals("(")) {
                // Read position.
                Vec3 position = new Vec3(tokenizer.nextFloat(), tokenizer.nextFloat(), tokenizer.nextFloat());
                // After the third position float the tokens are ")" and "(".
                tokenizer.ignoreToken(); // Skip the closing and opening parentheses.
                tokenizer.ignoreToken();

                // Read rotation.
                float x = tokenizer.nextFloat();
                float y = tokenizer.nextFloat();
                float z = tokenizer.nextFloat();
                // Same w reconstruction as in buildMotion, negative root, clamped to 0.
                float t = 1.0f - (x * x) - (y * y) - (z * z);
                float w = 0.0f;
                if (t <= 0.0f) {
                  w = 0.0f;
                } else {
                  w = -MathFunc.sqrt(t);
                }
                Quat rotation = new Quat(x, y, z, w);
                tokenizer.ignoreToken(); // Skip the closing parenthesis.

                Transform transform = new Transform();
                transform.setPosition(position);
                transform.setRotation(rotation);
                context.baseFrame[counter] = transform;
                counter++;
              }
            }
          } else if ("frame".equals(token)) {
            // A frame block is "frame N { values }". The first token after the keyword is the
            // index N, and the values fill the array in order.
            int open2 = 0;
            int index = -1;
            int counter = 0;
            // Sized from numAnimatedComponents, so that entry must precede the frame blocks.
            // Otherwise the array is empty, the first value throws, and the parse returns null.
            float[] value = new float[context.numComponents];

            while (tokenizer.hasMoreTokens()) {
              token = tokenizer.nextString();
              if (index == -1) {
                // This token is the frame-index.
                index = ParserUtils.parseInt(token);
                // The array is stored before it is filled; the later writes go into the same array
                // object.
                context.frames[index] = value;
                continue;
              }

              if (token.equals("//")) {
                tokenizer.ignoreLine();
              } else if (token.equals("{")) {
                open2++;
              } else if (token.equals("}")) {
                open2--;
                if (open2 <= 0) {
                  break;
                }
              } else if (open2 == 1) {
                value[counter] = ParserUtils.parseFloat(token);
                counter++;
              }
            }
          } else if ("numJoints".equals(token)) {
            // Sizes both jointInfos and baseFrame, so it must appear before the hierarchy and
            // baseframe sections.
            int numJoints = tokenizer.nextInt();
            context.jointInfos = new JointInfo[numJoints];
            context.baseFrame = new Transform[numJoints];
          } else if ("frameRate".equals(token)) {
            // Read as an integer and stored in a float field, so the time divisions in buildMotion
            // are float divisions.
            context.frameRate = tokenizer.nextInt();
          } else if ("numAnimatedComponents".equals(token)) {
            context.numComponents = tokenizer.nextInt();
          } else if ("hierarchy".equals(token)) {
            int open2 = 0;
            int jointIndex = 0;
            while (tokenizer.hasMoreTokens()) {
              token = tokenizer.nextString();
              if (token.equals("//")) {
                tokenizer.ignoreLine();
              } else if (token.equals("{")) {
                open2++;
              } else if (token.equals("}")) {
                open2--;
                if (open2 <= 0) {
                  break;
                }
              } else if (open2 == 1) {
                // Each hierarchy entry is a name followed by parent index, flags and start index.
                // The name is read starting from the token already taken.
                JointInfo jointInfo = new JointInfo();
                jointInfo.name = tokenizer.nextStringWithSpace(token);
                jointInfo.parentIndex = tokenizer.nextInt();
                jointInfo.flags = tokenizer.nextInt();
                jointInfo.startIndex = tokenizer.nextInt();
                context.jointInfos[jointIndex] = jointInfo;
                jointIndex++;
              }
            }
          }
        }
      }
    } catch (Throwable e) {
      // A failure on close is attached to the original error as suppressed, and null is returned
      // either way.
      try {
        tokenizer.close();
      } catch (Throwable closeError) {
        e.addSuppressed(closeError);
      }
      return null;
    }
    try {
      tokenizer.close();
    } catch (Throwable e) {
      return null;
    }
    // Only the last extension is dropped: "walk.md5anim" becomes "walk" and "a.b.c" becomes "a.b".
    context.name = stream.getName();
    if (context.name.contains(".")) {
      context.name = context.name.substring(0, context.name.lastIndexOf("."));
    }
    return context;
  }

  /**
   * Skips lines until one starts with MD5Version, reads its number and skips the rest of that
   * line. Throws unless the number is 10, including when the keyword never appears and version
   * stays -1.
   */
  public static final void skipHeader(FileTokenizer tokenizer) throws IOException {
    int version = -1;
    while (tokenizer.hasMoreTokens()) {
      if ("MD5Version".equals(tokenizer.nextString())) {
        version = tokenizer.nextInt();
        tokenizer.ignoreLine();
        break;
      } else {
        tokenizer.ignoreLine();
      }
    }
    if (version != 10) {
      throw new IOException("Wrong version: " + version);
    }
  }


  public static final class Md5Model {
    public Joint[] joints = null;
    public Md5Mesh[] meshes = null;
  }


  public static final class Md5Mesh {
    public String shader = null;
    public Md5Vertex[] vertices = null;
    public Md5Weight[] weights = null;
    public int[] triangles = null;
    public SkinData skin = null;
  }


  /**
   * Float.compare gives a total order, so NaN biases sort after all others and -0.0 sorts before
   * 0.0.
   */
  public static final class Md5Weight implements Comparable {
    public int jointIndex = -1;
    public float bias = 0.0f;
    public Vec3 position;

    /**
     * Orders weights ascending by bias.
     */
    @Override
    public final int compareTo(Object object) {
      Md5Weight other = (Md5Weight) object;
      return Float.compare(bias, other.bias);
    }
  }


  public static final class Md5Vertex {
    public int firstWeight;
    public Vec2 texCoord;
    public int weightCount;
  }


  /**
   * Package-private fields, filled by parseContext and read by buildMotion. The package-private
   * constructor limits creation to this package.
   */
  public static final class Md5LoadContext {
    String name;
    float frameRate;
    int numComponents;
    Transform[] baseFrame;
    JointInfo[] jointInfos;
    float[][] frames;

    Md5LoadContext() {}
  }


  /**
   * Flag bits 1, 2 and 4 mark animated position x, y and z, and bits 8, 16 and 32 mark rotation x,
   * y and z. startIndex is the first slot this joint reads in each frame array. parentIndex stays
   * -1 unless the hierarchy sets it.
   */
  static final class JointInfo {
    String name;
    int parentIndex = -1;
    int flags;
    int startIndex;
  }
}
