/*
 * Reads and writes texture sampling settings as a flat series of tags, one tag per setting, each
 * holding its setting in a value attribute. The static writeTextureParam emits tags from a
 * TextureParam. An instance acts as a tag parser callback: getTag maps a tag name to a TextureTag,
 * parseTag stores the parsed value into the one TextureParam the instance owns, and get hands that
 * object back after parsing. Settings the writer skipped because they equal the defaults are never
 * touched by the parser, so they keep the values a new TextureParam starts with.
 */
package com.ixledex.serialize;

import com.ixledex.io.ParserUtils;
import com.ixledex.io.format.ITagParser;
import com.ixledex.io.format.ITagWriter;
import com.ixledex.io.format.TagUtil;
import com.ixledex.serialize.api.Serializer;
import com.ixledex.texture.TextureParam;

import java.io.IOException;

public final class TextureParamRW implements ITagParser<TextureParamRW.TextureTag, Serializer.Attrib> {
   /**
    * Constant names double as tag names in both directions, so renaming one changes the format and
    * stops existing files' tags of that name from being recognized.
    */
   public enum TextureTag {
      mipmap,
      anisotropicDegree,
      minFilter,
      magFilter,
      wrapS,
      wrapT,
      wrapR,
      target,
      numChannelBits,
      alphaTestThreshold,
      compression,
      swizzling,
      lodBias;

      /**
       * Returns null rather than throwing for any name that is not exactly a constant name,
       * including a null name, which valueOf rejects with an exception that the catch absorbs.
       */
      public static TextureTag findTag(String name) {
         try { return TextureTag.valueOf(name); } catch (Throwable th) { return null; }
      }
   }

   /**
    * Filled in place by parseTag, and get returns this same object, so reusing an instance for a
    * second input carries over settings that the second input does not mention.
    */
   private final TextureParam texture = new TextureParam();

   /**
    * When tagAttribute is false, a setting is written only if it differs from a freshly built
    * TextureParam, so a default texture produces no tags at all; when true, every setting is
    * written. skipTextureTarget suppresses the target tag even when tagAttribute is true. Each
    * encoding must match parseTag: filters, wraps, target, compression and swizzling go out as hex
    * ints, channel bits and alpha threshold as plain ints, anisotropy and lod bias as floats.
    */
   public static final void writeTextureParam(ITagWriter w, TextureParam param, boolean tagAttribute, boolean skipTextureTarget) throws IOException {
      // Reference values for the skip-if-default checks below, compared with != so float settings
      // must match exactly to be skipped.
      TextureParam def = new TextureParam();
      // Mip Mapping 
      if (tagAttribute || param.isMipmap() != def.isMipmap()) {
         w.writeTag(TextureTag.mipmap);
         w.writeTagAttribute(Serializer.Attrib.value, TagUtil.writeBool(param.isMipmap()));
         w.endTag();
      }

      // Anisotropy degree
      if (tagAttribute || param.getAnisotropicDegree() != def.getAnisotropicDegree()) {
         w.writeTag(TextureTag.anisotropicDegree);
         w.writeTagAttribute(Serializer.Attrib.value, TagUtil.writeFloat(param.getAnisotropicDegree()));
         w.endTag();
      }

      // texture min filter
      if (tagAttribute || param.getMinFilter() != def.getMinFilter()) {
         w.writeTag(TextureTag.minFilter);
         w.writeTagAttribute(Serializer.Attrib.value, TagUtil.writeHexInt(param.getMinFilter()));
         w.endTag();
      }

      // texture mag filter
      if (tagAttribute || param.getMagFilter() != def.getMagFilter()) {
         w.writeTag(TextureTag.magFilter);
         w.writeTagAttribute(Serializer.Attrib.value, TagUtil.writeHexInt(param.getMagFilter()));
         w.endTag();
      }

      // texture wrap s
      if (tagAttribute || param.getWrapS() != def.getWrapS()) {
         w.writeTag(TextureTag.wrapS);
         w.writeTagAttribute(Serializer.Attrib.value, TagUtil.writeHexInt(param.getWrapS()));
         w.endTag();
      }

      // texture wrap t
      if (tagAttribute || param.getWrapT() != def.getWrapT()) {
         w.writeTag(TextureTag.wrapT);
         w.writeTagAttribute(Serializer.Attrib.value, TagUtil.writeHexInt(param.getWrapT()));
         w.endTag();
      }

      // texture wrap r
      if (tagAttribute || param.getWrapR() != def.getWrapR()) {
         w.writeTag(TextureTag.wrapR);
         w.writeTagAttribute(Serializer.Attrib.value, TagUtil.writeHexInt(param.getWrapR()));
         w.endTag();
      }

      // texture target
      if ((!skipTextureTarget) && (tagAttribute || param.getTarget() != def.getTarget())) {
         w.writeTag(TextureTag.target);
         w.writeTagAttribute(Serializer.Attrib.value, TagUtil.writeHexInt(param.getTarget()));
         w.endTag();
      }

      // texture num channel bit
      if (tagAttribute || param.getNumChannelBits() != def.getNumChannelBits()) {
         w.writeTag(TextureTag.numChannelBits);
         w.writeTagAttribute(Serializer.Attrib.value, TagUtil.writeInt(param.getNumChannelBits()));
         w.endTag();
      }

      // Alpha Test
      if (tagAttribute || param.getAlphaTestThreshold() != def.getAlphaTestThreshold()) {
         w.writeTag(TextureTag.alphaTestThreshold);
         w.writeTagAttribute(Serializer.Attrib.value, TagUtil.writeInt(param.getAlphaTestThreshold()));
         w.endTag();
      }

      // Compression
      if (tagAttribute || param.getCompression() != def.getCompression()) {
         w.writeTag(TextureTag.compression);
         w.writeTagAttribute(Serializer.Attrib.value, TagUtil.writeHexInt(param.getCompression()));
         w.endTag();

         // Nested inside the compression check, so a swizzling value that differs from the default
         // is still omitted whenever compression equals its default and tagAttribute is false, and
         // reading that output leaves swizzling at its default.
         if (tagAttribute || param.getCompressionSwizzling() != def.getCompressionSwizzling()) {
            w.writeTag(TextureTag.swizzling);
            w.writeTagAttribute(Serializer.Attrib.value, TagUtil.writeHexInt(param.getCompressionSwizzling()));
            w.endTag();
         }
      }

      // lod bias
      if (tagAttribute || param.getLodBias() != def.getLodBias()) {
         w.writeTag(TextureTag.lodBias);
         w.writeTagAttribute(Serializer.Attrib.value, TagUtil.writeFloat(param.getLodBias()));
         w.endTag();
      }
   }

   @Override
   @SuppressWarnings("unchecked")
   public final <T extends Enum<T>> Class<T>[] getAttributeClasses() {
      return new Class[] {Serializer.Attrib.class};
   }

   @Override
   public final TextureTag getTag(String name) {
      return TextureTag.findTag(name);
   }

   /**
    * Nothing is left to finish here, because each setting is stored as soon as its tag is parsed.
    */
   @Override
   public final void parseEnd() {
   }

   /**
    * Each case reads the value attribute with the parser that matches the writer's encoding for
    * that tag; pairing a hex-written field with a decimal parser, or the reverse, would misread
    * it. Tags may arrive in any order, and a repeated tag overwrites the earlier value.
    */
   @Override
   public final void parseTag(TextureTag tag, TagAttributes<TextureTag, Serializer.Attrib> attribs) {
      switch (tag) {
      case mipmap:
         texture.setMipmap(ParserUtils.parseBool(attribs.getAttribValueAsString(Serializer.Attrib.value)));
         break;

      case anisotropicDegree:
         texture.setAnisotropicDegree(ParserUtils.parseFloat(attribs.getAttribValueAsString(Serializer.Attrib.value)));
         break;

      case minFilter:
         texture.setMinFilter(TagUtil.parseHexInt(attribs.getAttribValueAsString(Serializer.Attrib.value)));
         break;

      case magFilter:
         texture.setMagFilter(TagUtil.parseHexInt(attribs.getAttribValueAsString(Serializer.Attrib.value)));
         break;

      case wrapS:
         texture.setWrapS(TagUtil.parseHexInt(attribs.getAttribValueAsString(Serializer.Attrib.value)));
         break;

      case wrapT:
         texture.setWrapT(TagUtil.parseHexInt(attribs.getAttribValueAsString(Serializer.Attrib.value)));
         break;

      case wrapR:
         texture.setWrapR(TagUtil.parseHexInt(attribs.getAttribValueAsString(Serializer.Attrib.value)));
         break;

      case target:
         texture.setTarget(TagUtil.parseHexInt(attribs.getAttribValueAsString(Serializer.Attrib.value)));
         break;

      case numChannelBits:
         texture.setNumChannelBits(ParserUtils.parseInt(attribs.getAttribValueAsString(Serializer.Attrib.value)));
         break;

      case compression:
         texture.setCompression(TagUtil.parseHexInt(attribs.getAttribValueAsString(Serializer.Attrib.value)));
         break;

      case swizzling:
         texture.setCompressionSwizzling(TagUtil.parseHexInt(attribs.getAttribValueAsString(Serializer.Attrib.value)));
         break;

      case alphaTestThreshold:
         texture.setAlphaTestThreshold(ParserUtils.parseInt(attribs.getAttribValueAsString(Serializer.Attrib.value)));
         break;

      case lodBias:
         texture.setLodBias(ParserUtils.parseFloat(attribs.getAttribValueAsString(Serializer.Attrib.value)));
         break;
      }
   }

   /**
    * The texture tags carry no nested content, so nested parts are ignored.
    */
   @Override
   public final void parseTagContains(TextureTag tag, TagContains<TextureTag, Serializer.Attrib> nestedContains) {
   }

   @Override
   public final void parseTagEnd(TextureTag tag, TagAttributes<TextureTag, Serializer.Attrib> attribs) {
   }

   public final TextureParam get() {
      return texture;
   }
}
