/*
 * Reads and writes a position, rotation and scale as a transform tag holding optional pos, rot and
 * scl child tags. writeTransform emits the tags from a Transform. An instance, used as a tag
 * parser callback, builds a Transform from those tags, and parseRot turns a rotation string into a
 * Quat according to a named RotationType. The instance creates its Transform lazily on the first
 * child tag, so get returns null until a pos, rot or scl tag has been parsed.
 */
package com.ixledex.serialize;

import com.ixledex.io.format.ITagParser;
import com.ixledex.io.format.ITagWriter;
import com.ixledex.io.format.TagUtil;
import com.ixledex.io.log.Log;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec4;
import com.ixledex.serialize.api.Serializer;

import java.io.IOException;

public class TransformRW implements ITagParser<TransformRW.Tag, Enum<?>> {
   public enum Tag {
      transform,
      pos,
      rot,
      scl;

      public static Tag findTag(String name) {
         try { return valueOf(name); } catch (Throwable th) { return null; }
      }
   }

   /**
    * Constant names are the accepted values of the rot tag's type attribute, and parseRot looks
    * them up with valueOf, so spelling and case must match exactly.
    */
   public enum RotationType {
      quaternion,
      eulerangles_radian,
      eulerangles_degree,
      axisangle_radian,
      axisangle_degree
   }

   private Transform transform;

   /**
    * Called before each child tag's setter, so a transform tag with no children leaves the result
    * null rather than an empty Transform.
    */
   private final void ensureTransform() {
      if (this.transform == null)
         this.transform = new Transform();
   }

   /**
    * A type string that names no RotationType throws from valueOf instead of returning null.
    * Degree variants convert through MathFunc.toRadians and then build the quaternion the same way
    * as their radian counterparts; the axis-angle forms take the angle from w and the axis from
    * Vec3.set of the same vector.
    */
   public static final Quat parseRot(String rotValue, String rotType) {
      switch (RotationType.valueOf(rotType)) {
      case eulerangles_degree:
         Vec3 ea = TagUtil.parseVec3(rotValue);
         return new Quat().setAnglesXYZ(MathFunc.toRadians(ea.x), MathFunc.toRadians(ea.y), MathFunc.toRadians(ea.z));
      case eulerangles_radian:
         ea = TagUtil.parseVec3(rotValue);
         return new Quat().setAnglesXYZ(ea.x, ea.y, ea.z);
      case axisangle_degree:
         Vec4 aa = TagUtil.parseVec4(rotValue);
         // Converted in place so that setAxisAngle receives radians, as in the radian case.
         aa.w = MathFunc.toRadians(aa.w);
         return new Quat().setAxisAngle(new Vec3().set(aa), aa.w);
      case axisangle_radian:
         aa = TagUtil.parseVec4(rotValue);
         return new Quat().setAxisAngle(new Vec3().set(aa), aa.w);
      case quaternion:
         return TagUtil.parseQuat(rotValue);
      }
      // Every constant returns above, so this is reached only if a RotationType constant is added
      // without a case, and the caller then gets null.
      Log.printf("Type not recognized: %s\n", rotType);
      return null;
   }

   /**
    * An identity transform writes nothing, which the reader sees as no transform at all, so get
    * returns null for it. The rotation is always written with type quaternion, whatever form it
    * was read in, and v is reused first for position and then for scale.
    */
   public static final void writeTransform(ITagWriter writer, Transform transform) throws IOException {
      if (transform.isIdentity())
         return;
      Vec3 v = new Vec3();
      Quat q = new Quat();
      writer.writeTag(Tag.transform);
      {
         if (transform.hasPosition()) {
            writer.writeTag(Tag.pos);
            transform.getPosition(v);
            writer.writeTagAttribute(Serializer.Attrib.value, TagUtil.writeVec3(v));
            writer.endTag();
         }

         if (transform.hasRotation()) {
            writer.writeTag(Tag.rot);
            writer.writeTagAttribute(Serializer.Attrib.type, RotationType.quaternion.toString());
            transform.getRotation(q);
            writer.writeTagAttribute(Serializer.Attrib.value, TagUtil.writeQuat(q));
            writer.endTag();
         }

         if (transform.hasScale()) {
            writer.writeTag(Tag.scl);
            transform.getScale(v);
            writer.writeTagAttribute(Serializer.Attrib.value, TagUtil.writeVec3(v));
            writer.endTag();
         }
      }
      writer.endTag();
   }

   public final Transform get() {
      return this.transform;
   }

   @Override
   @SuppressWarnings("unchecked")
   public <T extends Enum<T>> Class<T>[] getAttributeClasses() {
      return new Class[] {Serializer.Attrib.class};
   }

   @Override
   public Tag getTag(String name) {
      return Tag.findTag(name);
   }

   @Override
   public void parseEnd() {
   }

   @Override
   public void parseTag(Tag tag, ITagParser.TagAttributes<Tag, Enum<?>> attribs) {
      // The transform tag itself carries nothing; each child creates the Transform if needed and
      // sets one component, so a missing child leaves that component as a new Transform has it.
      switch (tag) {
      case transform:
         break;

      case pos:
         ensureTransform();
         transform.setPosition(TagUtil.parseVec3(attribs.getAttribValueAsString(Serializer.Attrib.value)));
         break;

      case rot:
         ensureTransform();
         // Both the value and the type attributes are read, and parseRot throws on a type that
         // names no RotationType.
         Quat quat = parseRot(attribs.getAttribValueAsString(Serializer.Attrib.value), attribs.getAttribValueAsString(Serializer.Attrib.type));
         transform.setRotation(quat);
         break;

      case scl:
         ensureTransform();
         transform.setScale(TagUtil.parseVec3(attribs.getAttribValueAsString(Serializer.Attrib.value)));
         break;
      }
   }

   @Override
   public void parseTagContains(Tag tag, ITagParser.TagContains<Tag, Enum<?>> nestedContains) {
   }

   @Override
   public void parseTagEnd(Tag tag, ITagParser.TagAttributes<Tag, Enum<?>> attribs) {
   }

}
