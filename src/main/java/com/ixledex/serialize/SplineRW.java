/*
 * Writes and parses one spline: a type tag, a weight tag, then control_point tags. Each
 * control_point's id attribute holds the key time, and its children give the tangent and, through
 * TransformRW, the transform. While parsing, the control point created at the last control_point
 * start tag is kept in a field, so tangent and transform data apply to that point.
 */
package com.ixledex.serialize;

import com.ixledex.animation.KeyData;
import com.ixledex.io.ParserUtils;
import com.ixledex.io.format.ITagParser;
import com.ixledex.io.format.ITagParser.TagAttributes;
import com.ixledex.io.format.ITagParser.TagContains;
import com.ixledex.io.format.ITagWriter;
import com.ixledex.io.format.TagUtil;
import com.ixledex.math.Transform;
import com.ixledex.serialize.api.Serializer.Attrib;
import com.ixledex.spline.ControlPoint;
import com.ixledex.spline.Spline;

import java.io.IOException;

public final class SplineRW implements ITagParser<SplineRW.Tag, Attrib> {

  public static enum Tag {
    type,
    weight,
    control_point,
    tangent,
    ;

    public static Tag findTag(String name) {
      try {
        return Tag.valueOf(name);
      } catch (Throwable t) {
        return null;
      }
    }
  }

  /**
   * Built up while parsing and returned by get; one parser instance reads one spline.
   */
  private final Spline spline = new Spline();
  private ControlPoint controlPoint;

  public final static void writeSpline(ITagWriter writer, Spline spline) throws IOException {
    writer.writeTag(Tag.type);
    writer.writeTagAttribute(Attrib.value, spline.getType().name());
    writer.endTag();

    writer.writeTag(Tag.weight);
    writer.writeTagAttribute(Attrib.value, TagUtil.writeFloat(spline.getWeight()));
    writer.endTag();

    for (KeyData<ControlPoint> keyData : spline.getControlPoints()) {
      writer.writeTag(Tag.control_point);
      // The key time is written as id; parseTag also accepts a time attribute when id is missing.
      writer.writeTagAttribute(Attrib.id, TagUtil.writeFloat(keyData.time));

      writer.writeTag(Tag.tangent);
      writer.writeTagAttribute(Attrib.value, TagUtil.writeVec3(keyData.value.getTangent()));
      writer.endTag();

      TransformRW.writeTransform(writer, keyData.value.getTransform());

      writer.endTag();
    }
  }

  public final Spline get() {
    return spline;
  }

  @SuppressWarnings("unchecked")
  @Override
  public final <T extends Enum<T>> Class<T>[] getAttributeClasses() {
    return (Class<T>[]) new Class<?>[] {Attrib.class};
  }

  @Override
  public final Tag getTag(String tagName) {
    return Tag.findTag(tagName);
  }

  @Override
  public final void parseTag(Tag tag, TagAttributes<Tag, Attrib> attributes) {
    switch (tag) {
      
    case control_point: {
      String id = attributes.getAttribValueAsString(Attrib.id);
      // Takes the time from id when present, otherwise from the time attribute; for example, id
      // "0.5" adds a key at time 0.5.
      float time = ParserUtils.parseFloat(id==null ? attributes.getAttribValueAsString(Attrib.time) : id);
      // Created empty and added at once; its tangent and transform are filled in by later tags.
      controlPoint = new ControlPoint(null, null);
      spline.add(controlPoint, time);
      attributes.setSubTagParser(new TransformRW());
    }
      break;

    case type:
      spline.setType(Spline.SplineType.valueOf(attributes.getAttribValueAsString(Attrib.value)));
      break;

    case weight:
      float weight = ParserUtils.parseFloat(attributes.getAttribValueAsString(Attrib.value));
      spline.setWeight(weight);
      break;

    case tangent:
      // Needs an earlier control_point tag, otherwise controlPoint is still null.
      controlPoint.setTangent(TagUtil.parseVec3(attributes.getAttribValueAsString(Attrib.value)));
      break;
      
    }
  }

  @Override
  public final void parseTagEnd(Tag tag, TagAttributes<Tag, Attrib> attributes) {
    switch (tag) {
    
    case control_point:
      TransformRW tp = (TransformRW )attributes.getSubTagParser();
      Transform transform = tp.get();
      // When the sub-parser produced no transform, a newly constructed Transform is passed to set
      // instead.
      if (transform == null) {
        transform = new Transform();
      }
      controlPoint.getTransform().set(transform);
      break;
    }
  }

  @Override
  public final void parseEnd() { }

  @Override
  public final void parseTagContains(Tag tag, TagContains<Tag, Attrib> attributes) { }

}
