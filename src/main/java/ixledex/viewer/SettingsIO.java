/*
 * Saves and restores viewer Settings as a nested tag tree in XML or JSON. On read the format comes
 * from the file-name suffix; on write it comes from an explicit format string. write emits a fixed
 * hierarchy rooted at modelviewer_settings, with each leaf tag carrying its value in the
 * Attrib.value attribute as text produced by TagUtil. read passes a Reader callback object to the
 * matching parser. Reader maps each leaf tag back onto the shared Settings, hands the texture
 * subtree to TextureParamRW, and collects light tags into a separate Lights list that reaches the
 * settings only when parsing ends.
 */
package ixledex.viewer;

import ixledex.tool.plugin.settings.Attrib;

import com.ixledex.io.ParserUtils;
import com.ixledex.io.Stream;
import com.ixledex.io.format.ITagParser;
import com.ixledex.io.format.ITagWriter;
import com.ixledex.io.format.JsonTagParser;
import com.ixledex.io.format.JsonWriter;
import com.ixledex.io.format.TagUtil;
import com.ixledex.io.format.XmlTagParser;
import com.ixledex.io.format.XmlWriter;
import com.ixledex.light.Light;
import com.ixledex.light.LightType;
import com.ixledex.light.Lights;
import com.ixledex.math.Color3;
import com.ixledex.serialize.TextureParamRW;
import com.ixledex.texture.TextureParam;

import java.io.IOException;
import java.io.OutputStream;

/**
 * {@link Settings} serialization.
 *
 */
public class SettingsIO {

  /**
   * These suffix strings also serve as format identifiers: write compares its format argument
   * against them exactly, while read matches JSON_EXT case-insensitively at the end of the stream
   * path.
   */
  private static final String JSON_EXT = "modelviewer.json";
  public static final String XML_EXT = "modelviewer.xml";
  /**
   * Constant names are the literal tag names stored in files, so renaming a constant stops older
   * saved settings from being read. A name used in more than one group resolves to a single
   * constant, and Reader tells the uses apart only by its own state.
   */
  protected static enum Tag {
    modelviewer_settings,
    guiGL,
    modelImport, openFolder, openFilter,
    gl, renderSkeleton, renderJointAxis, renderJointName, renderJointBv, frustumCulling,
    renderOptions, renderMode, bvOptions,
    zUp, drawGridAndAxis, drawBV,
    texture,
    camera, perspective,
    lights, ambientGlobal, renderLights, renderLightSize, relToModel,
    light, enabled, ambient, diffuse, specular, position,
    attenuation,
    spotCutOff, spotExponent, spotDirection;
    /**
     * Returns null instead of throwing for a name outside the enum, since valueOf throws for
     * unknown names. A null name also yields null, because valueOf throws NullPointerException in
     * that case.
     */
    static Tag findTag(String s) {
      try {
        return Tag.valueOf(s);
      } catch(Throwable t) {
        return null;
      }
    }
  }

  /**
   * Shared target: write reads from it, and read writes into it tag by tag as each one is parsed,
   * so values are applied before the whole file has been seen.
   */
  private final Settings settings;

  public SettingsIO(Settings settings) {
    this.settings = settings;
  }

  /**
   * Any path not ending in the JSON suffix, in any letter case, is parsed as XML. For example,
   * "a/b.MODELVIEWER.JSON" goes to the JSON parser and "x.txt" goes to the XML parser. Being
   * synchronized, concurrent read calls on one instance run one after another.
   */
  public synchronized void read(Stream stream) throws IOException {
    Reader reader = new Reader();
    // The stream is closed in finally, so it is released even when opening or parsing throws.
    try {
      if(stream.getPath().toLowerCase().endsWith(JSON_EXT)) {
        JsonTagParser.parse(reader, stream.open());
      } else {
        XmlTagParser.parse(reader, stream.open());
      }
    } finally {
      stream.close();
    }
  }

  /**
   * format must equal XML_EXT or JSON_EXT exactly; any other value, null included, throws
   * IllegalArgumentException before a writer is created.
   */
  public final void write(OutputStream os, String format) throws IOException {
    ITagWriter writer;
    if(XML_EXT.equals(format)) {
      writer = new XmlWriter(os);
    } else if(JSON_EXT.equals(format)) {
      writer = new JsonWriter(os);
    } else {
      throw new IllegalArgumentException("Bad format: " + format);
    }
    // The root tag opened here is closed by the endTag after writeTags, and writer.close runs even
    // if a settings getter throws midway.
    try {
      writer.writeTag(Tag.modelviewer_settings);
      writeTags(writer);
      writer.endTag();
    } finally {
      writer.close();
    }
  }

  /**
   * Each writeTag must be matched by exactly one later endTag. The paired endTags close an inner
   * group and then its parent: modelImport then guiGL, and later renderOptions then gl.
   */
  private void writeTags(ITagWriter writer) throws IOException {
    writer.writeTag(Tag.guiGL);
    writer.writeTag(Tag.modelImport);

    writer.writeTag(Tag.openFolder);
    writer.writeTagAttribute(Attrib.value, settings.getModelImportFolder());
    writer.endTag();

    writer.writeTag(Tag.openFilter);
    writer.writeTagAttribute(Attrib.value, settings.getModelImportFilter());
    writer.endTag();

    writer.endTag();
    writer.endTag();

    writer.writeTag(Tag.gl);
    writer.writeTag(Tag.renderSkeleton);
    writer.writeTagAttribute(Attrib.value, TagUtil.writeBool(settings.isRenderSkeleton()));
    writer.endTag();

    writer.writeTag(Tag.renderJointAxis);
    writer.writeTagAttribute(Attrib.value, TagUtil.writeBool(settings.isRenderJointAxis()));
    writer.endTag();

    writer.writeTag(Tag.renderJointName);
    writer.writeTagAttribute(Attrib.value, TagUtil.writeBool(settings.isRenderJointName()));
    writer.endTag();

    writer.writeTag(Tag.renderJointBv);
    writer.writeTagAttribute(Attrib.value, TagUtil.writeBool(settings.isRenderJointBv()));
    writer.endTag();

    writer.writeTag(Tag.frustumCulling);
    writer.writeTagAttribute(Attrib.value, TagUtil.writeBool(settings.isFrustumCulling()));
    writer.endTag();


    // zUp, drawGridAndAxis and drawBV are also nested inside renderOptions, which stays open until
    // the first of the two endTags that follow drawBV.
    writer.writeTag(Tag.renderOptions);

    writer.writeTag(Tag.renderMode);
    writer.writeTagAttribute(Attrib.value, TagUtil.writeInt(settings.getRenderOptions().getRenderMode()));
    writer.endTag();

    writer.writeTag(Tag.bvOptions);
    writer.writeTagAttribute(Attrib.value, TagUtil.writeInt(settings.getRenderOptions().getBoundingVolumeOptions()));
    writer.endTag();


    writer.writeTag(Tag.zUp);
    writer.writeTagAttribute(Attrib.value, TagUtil.writeBool(settings.isZUp()));
    writer.endTag();

    writer.writeTag(Tag.drawGridAndAxis);
    writer.writeTagAttribute(Attrib.value, TagUtil.writeBool(settings.isDrawGridAndAxis()));
    writer.endTag();

    writer.writeTag(Tag.drawBV);
    writer.writeTagAttribute(Attrib.value, TagUtil.writeBool(settings.getRenderOptions().isDrawBoundingVolume()));
    writer.endTag();

    writer.endTag();
    writer.endTag();

    // TextureParamRW writes its own child tags inside texture; on read, Reader hands this whole
    // subtree to a TextureParamRW sub-parser.
    writer.writeTag(Tag.texture);

    TextureParam textureParam = settings.getTextureParam();
    TextureParamRW.writeTextureParam(writer, textureParam, false, true);

    writer.endTag();


    writer.writeTag(Tag.camera);
    writer.writeTag(Tag.perspective);
    writer.writeTagAttribute(Attrib.value, TagUtil.writeBool(settings.isPerspective()));
    writer.endTag();
    writer.endTag();

    writer.writeTag(Tag.lights);
    writer.writeTag(Tag.ambientGlobal);
    writer.writeTagAttribute(Attrib.value, TagUtil.writeColor3(settings.getLights().getAmbientGlobal(new Color3())));
    writer.endTag();

    writer.writeTag(Tag.renderLights);
    writer.writeTagAttribute(Attrib.value, TagUtil.writeBool(settings.isRenderLights()));
    writer.endTag();

    writer.writeTag(Tag.renderLightSize);
    writer.writeTagAttribute(Attrib.value, TagUtil.writeFloat(settings.getRenderLightSize()));
    writer.endTag();

    writer.writeTag(Tag.relToModel);
    writer.writeTagAttribute(Attrib.value, TagUtil.writeBool(settings.isLightRelToModel()));
    writer.endTag();

    // Each light becomes one light tag, in index order. On read, Reader appends lights in the
    // order their tags appear, so indices survive a round trip.
    for(int i = 0; i < settings.getLights().getNumLights(); i++) {
      Light light = settings.getLights().getLight(i);
      writer.writeTag(Tag.light);
      writer.writeTag(Tag.enabled);
      writer.writeTagAttribute(Attrib.value, TagUtil.writeBool(light.isEnabled()));
      writer.endTag();
      writer.writeTag(Tag.ambient);
      writer.writeTagAttribute(Attrib.value, TagUtil.writeColor3(light.getAmbient()));
      writer.endTag();
      writer.writeTag(Tag.diffuse);
      writer.writeTagAttribute(Attrib.value, TagUtil.writeColor3(light.getDiffuse()));
      writer.endTag();
      writer.writeTag(Tag.specular);
      writer.writeTagAttribute(Attrib.value, TagUtil.writeColor3(light.getSpecular()));
      writer.endTag();
      writer.writeTag(Tag.position);
      writer. writeTagAttribute(Attrib.value, TagUtil.writeVec4(light.getPositionOrDirection()));
      writer.endTag();
      // attenuation is written only for positional light types, and the three spot tags only for
      // spot types. On read, any tag that is absent leaves that field at the value held by the
      // newly created Light.
      LightType type = light.getLightType();
      if(type.isPositional()) {
        writer.writeTag(Tag.attenuation);
        writer.writeTagAttribute(Attrib.value, TagUtil.writeVec3(light.getAttenuation()));
        writer.endTag();
      }
      if(type.isSpot()) {
        writer.writeTag(Tag.spotCutOff);
        writer.writeTagAttribute(Attrib.value, TagUtil.writeFloat(light.getSpotCutoff()));
        writer.endTag();
        writer.writeTag(Tag.spotExponent);
        writer.writeTagAttribute(Attrib.value, TagUtil.writeFloat(light.getSpotExponent()));
        writer.endTag();
        writer.writeTag(Tag.spotDirection);
        writer.writeTagAttribute(Attrib.value, TagUtil.writeVec3(light.getSpotDirection()));
        writer.endTag();
      }
      writer.endTag();
    }

    writer.endTag();
  }

  /**
   * Callback target for the tag parsers. lastLight points at the light whose tag is currently
   * open, and lights gathers every parsed light apart from the settings until parseEnd.
   */
  private class Reader implements ITagParser<Tag, Attrib> {

    private Light lastLight;
    private final Lights<Light> lights = new Lights<Light>();

    @Override
    public Tag getTag(String name) {
      // Names with no matching constant map to null through findTag.
      return Tag.findTag(name);
    }

    @Override
    public <T extends Enum<T>> Class<T>[] getAttributeClasses() {
      // Attrib is the only attribute enum offered to the parser; the raw array is returned through
      // an unchecked conversion to Class<T>[].
      return new Class[] {Attrib.class};
    }

    @Override
    public void parseTagContains(Tag tag, TagContains<Tag, Attrib> tagContains) {
    }

    @Override
    public void parseTag(Tag tag, TagAttributes<Tag, Attrib> tagAttrib) {
      // Each leaf case reads Attrib.value as text and converts it with the parser matching its
      // write format. Group tags such as guiGL, modelImport, gl, renderOptions, camera and lights
      // have no case here and change nothing.
      switch(tag) {
        case openFolder:
          settings.setModelImportFolder(tagAttrib.getAttribValueAsString(Attrib.value));
          break;
        case openFilter:
          settings.setModelImportFilter(tagAttrib.getAttribValueAsString(Attrib.value));
          break;
        case renderSkeleton:
          settings.setRenderSkeleton(ParserUtils.parseBool(tagAttrib.getAttribValueAsString(Attrib.value)));
          break;
        case renderJointAxis:
          settings.setRenderJointAxis(ParserUtils.parseBool(tagAttrib.getAttribValueAsString(Attrib.value)));
          break;
        case renderJointName:
          settings.setRenderJointName(ParserUtils.parseBool(tagAttrib.getAttribValueAsString(Attrib.value)));
          break;
        case renderJointBv:
          settings.setRenderJointBv(ParserUtils.parseBool(tagAttrib.getAttribValueAsString(Attrib.value)));
          break;
        case frustumCulling:
          settings.setFrustumCulling(ParserUtils.parseBool(tagAttrib.getAttribValueAsString(Attrib.value)));
          break;
        case renderMode:
          settings.getRenderOptions().setRenderMode(ParserUtils.parseInt(tagAttrib.getAttribValueAsString(Attrib.value)));
          break;
        case bvOptions:
          settings.getRenderOptions().setBoundingVolumeOptions(ParserUtils.parseInt(tagAttrib.getAttribValueAsString(Attrib.value)));
          break;
        case zUp:
          settings.setZup(ParserUtils.parseBool(tagAttrib.getAttribValueAsString(Attrib.value)));
          break;
        case drawGridAndAxis:
          settings.setDrawGridAndAxis(ParserUtils.parseBool(tagAttrib.getAttribValueAsString(Attrib.value)));
          break;
        case drawBV:
          settings.getRenderOptions().setDrawBoundingVolume(ParserUtils.parseBool(tagAttrib.getAttribValueAsString(Attrib.value)));
          break;
        // A fresh TextureParamRW consumes the texture's child tags; its result is copied into
        // settings in parseTagEnd.
        case texture:
          tagAttrib.setSubTagParser(new TextureParamRW());
          break;
        case ambientGlobal:
          settings.getLights().setAmbientGlobal(TagUtil.parseColor3(tagAttrib.getAttribValueAsString(Attrib.value)));
          break;
        case renderLights:
          settings.setRenderLights(ParserUtils.parseBool(tagAttrib.getAttribValueAsString(Attrib.value)));
          break;
        case renderLightSize:
          settings.setRenderLightSize(ParserUtils.parseFloat(tagAttrib.getAttribValueAsString(Attrib.value)));
          break;
        case relToModel:
          settings.setLightRelToModel(ParserUtils.parseBool(tagAttrib.getAttribValueAsString(Attrib.value)));
          break;
        case perspective:
          boolean isPerspective = ParserUtils.parseBool(tagAttrib.getAttribValueAsString(Attrib.value));
          settings.setPerspective(isPerspective);
          break;
        // Opening a light tag creates a Light and appends it. The cases from enabled to
        // spotDirection then write into it through lastLight, so they depend on appearing inside a
        // light tag.
        case light:
          lastLight = new Light();
          lights.addLight(lastLight);
          break;
        case enabled:
          lastLight.setEnabled(ParserUtils.parseBool(tagAttrib.getAttribValueAsString(Attrib.value)));
          break;
        case ambient:
          lastLight.setAmbient(TagUtil.parseColor3(tagAttrib.getAttribValueAsString(Attrib.value)));
          break;
        case diffuse:
          lastLight.setDiffuse(TagUtil.parseColor3(tagAttrib.getAttribValueAsString(Attrib.value)));
          break;
        case specular:
          lastLight.setSpecular(TagUtil.parseColor3(tagAttrib.getAttribValueAsString(Attrib.value)));
          break;
        case position:
          lastLight.setPositionOrDirection(TagUtil.parseVec4(tagAttrib.getAttribValueAsString(Attrib.value)));
          break;
        case attenuation:
          // The parsed vector is copied into the light's existing attenuation vector instead of
          // replacing that object.
          lastLight.getAttenuation().set(TagUtil.parseVec3(tagAttrib.getAttribValueAsString(Attrib.value)));
          break;
        case spotCutOff:
          lastLight.setSpotCutoff(ParserUtils.parseFloat(tagAttrib.getAttribValueAsString(Attrib.value)));
          break;
        case spotExponent:
          lastLight.setSpotExponent(ParserUtils.parseFloat(tagAttrib.getAttribValueAsString(Attrib.value)));
          break;
        case spotDirection:
          lastLight.setSpotDirection(TagUtil.parseVec3(tagAttrib.getAttribValueAsString(Attrib.value)));
          break;
      }
    }

    @Override
    public void parseTagEnd(Tag tag, TagAttributes<Tag, Attrib> tagAttrib) {
      // Closing texture copies the sub-parser's TextureParam into the existing settings object
      // through set. Closing light clears lastLight, so later light-property tags no longer reach
      // the finished light.
      switch(tag) {
        case texture:
          TextureParam param = ((TextureParamRW)tagAttrib.getSubTagParser()).get();
          settings.getTextureParam().set(param);
          break;
        case light:
          lastLight = null;
          break;
      }
    }

    @Override
    public void parseEnd() {
      // Only here do the collected lights reach the settings, even when the list is empty.
      // ambientGlobal, by contrast, was applied to settings.getLights() directly as soon as its
      // tag was read.
      settings.getLights().set(lights);
    }
  }
}
