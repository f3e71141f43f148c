/*
 * Reads and writes a rendering pipeline as a tag tree of framebuffers that hold render targets,
 * post-process shaders, and stages that hold commands with typed parameters. writePipeline walks a
 * Pipeline and emits the tags through an ITagWriter, with a Serializer writing render targets and
 * command parameters. When parsing, the tag parser calls parseTag and parseTagEnd in document
 * order. Fields keep the current framebuffer, stage, command type, parameter map and parameter
 * between those calls, so a tag only works once its parent tag has been seen. The parsed result is
 * read back through get().
 */
package com.ixledex.serialize;

import com.ixledex.io.format.ITagParser;
import com.ixledex.io.format.ITagParser.TagAttributes;
import com.ixledex.io.format.ITagParser.TagContains;
import com.ixledex.io.format.ITagWriter;
import com.ixledex.opengl.GLEnums.Attachment;
import com.ixledex.pipeline.Command;
import com.ixledex.pipeline.Command.Param;
import com.ixledex.pipeline.Command.Type;
import com.ixledex.pipeline.Pipeline;
import com.ixledex.pipeline.PostProcessShader;
import com.ixledex.pipeline.Stage;
import com.ixledex.renderer.deferred.Framebuffer;
import com.ixledex.renderer.deferred.RenderTarget;
import com.ixledex.serialize.api.Serializer;
import com.ixledex.serialize.api.Serializer.Attrib;
import com.ixledex.serialize.api.Serializer.Context;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map.Entry;

import collada.ModelLibraryParser;
import collada.RenderTargetSerializer;

public class PipelineRW implements ITagParser<PipelineRW.PipelineTag, Enum<?>> {

  /**
   * Tag names as they appear in the file; the indentation mirrors the nesting that write emits and
   * parseTag expects.
   */
  public static enum PipelineTag {
    pipeline,
      framebuffer,
        renderTarget,
      postProcessShader,
      stage,
        command,
          param,
            field;

    /**
     * Maps a tag name to its constant, returning null when valueOf throws for a name that matches
     * no constant.
     */
    public static PipelineTag findTag(String name) {
      try {
        return PipelineTag.valueOf(name);
      } catch (Throwable t) {
        return null;
      }
    }
  }

  /**
   * Image attribute names, offered to the tag parser through getAttributeClasses alongside Attrib
   * and Param.
   */
  public static enum ImageAttrib {
    storage,
    format,
    internalFormat,
    data,
    samples
  }

  private Pipeline pipeline;
  private PipelineIO pipelineIO;

  /**
   * Parse state shared between parseTag and parseTagEnd: the stage that receives commands, and the
   * type and parameters of the command being read. params is cleared at each command start and
   * reused.
   */
  private Stage currentStage;
  private Type currentType;
  private final HashMap<Param, Object> params = new HashMap<Param, Object>();

  /**
   * Framebuffer that renderTarget tags are added to; it is set by the enclosing framebuffer tag.
   */
  private Framebuffer currentFramebuffer;

  private final Serializer serializer;
  /**
   * The object stack in this context tells the serializer which object nested field tags belong
   * to; pushes in parseTag are matched by pops in parseTagEnd.
   */
  private final Context serializerContext;
  /**
   * Param and parsed value of the param tag being read, stored into params when that tag ends.
   */
  private Param currentParam;
  private Object paramValue;

  public PipelineRW() {
    serializer = new Serializer();
    serializerContext = serializer.createContext();
    // Registered so the serializer can read and write RenderTarget objects.
    serializer.registerSerializable(new RenderTargetSerializer());
  }

  /**
   * Gives the Java type that a command parameter value is parsed as: Attachment for a single
   * attachment, Attachment[] for Targets, and String for the rest. Any other Param throws, so a
   * new Param needs a case here before it can be read.
   */
  private static Class<?> paramClass(Param param) {
    switch (param) {
    case Framebuffer:
      return String.class;
      
    case Geometry:
      return String.class;

    case PostProcessShader:
      return String.class;

    case Attachment:
      return Attachment.class;

    case Targets:
      return Attachment[].class;
      

    case Sampler:
      return String.class;
      
    case View:
      return String.class;

    case Plugin:
      return String.class;
      
    default:
      throw new RuntimeException();
    }
  }

  /**
   * Wraps the whole pipeline in one root pipeline tag; try-with-resources closes the writer after
   * the root tag ends, and also when writing fails.
   */
  public static final void writePipeline(OutputStream out, boolean binary, Pipeline pipeline) throws IOException {
    try (ITagWriter writer = ModelLibraryParser.createWriter(out, binary)) {
      writer.writeTag(PipelineTag.pipeline);
      PipelineRW rw = new PipelineRW();
      rw.write(writer, pipeline);
      writer.endTag();
    }
  }

  /**
   * Emits the pipeline name, then each framebuffer with one renderTarget tag per attachment, then
   * each shader with its code in the value attribute, then each stage with its commands. This
   * order matches parseTag, which needs framebuffers before their targets and stages before their
   * commands.
   */
  protected final void write(ITagWriter writer, Pipeline pipeline) throws IOException {
    PipelineRW rw = new PipelineRW();
    writer.writeTagAttribute(Attrib.name, pipeline.getId());

    for (Entry<String, Framebuffer> e : pipeline.getFramebuffers()) {
      String id = e.getKey();
      Framebuffer fb = e.getValue();
      
      writer.writeTag(PipelineTag.framebuffer);
      writer.writeTagAttribute(Attrib.id, id);

      final int width = fb.getWidth();
      final int height = fb.getHeight();

      for (Attachment a : fb.getAttachments()) {
        RenderTarget target = fb.getRenderTarget(a);
        writer.writeTag(PipelineTag.renderTarget);
        writer.writeTagAttribute(Attrib.id, a.name());
        rw.serializer.write(serializerContext, writer, target, false);
        writer.endTag();
      }
      writer.endTag();
    }

    for (PostProcessShader s : pipeline.getPostProcessShaders()) {
      writer.writeTag(PipelineTag.postProcessShader);
      writer.writeTagAttribute(Attrib.id, s.getId());
      writer.writeTagAttribute(Attrib.value, s.getCode());
      writer.endTag();
    }

    for (Stage s : pipeline.getStages()) {
      writer.writeTag(PipelineTag.stage);

      writer.writeTagAttribute(Attrib.id, s.getId());

      for (Command cmd : s.getCommands()) {
        writer.writeTag(PipelineTag.command);
        // The command type is written by constant name and read back with Type.valueOf, so
        // renaming a Type constant breaks existing files.
        writer.writeTagAttribute(Attrib.type, cmd.getType().name());
        
        for (Entry<Param, Object> e : cmd.getParams()) {
          Param param = e.getKey();
          Object value = e.getValue();
          Class<?> cls = paramClass(param);
          rw.serializer.write(serializerContext, writer, param, value, false);
        }
        
        for (Entry<Param, Object> e : cmd.getParams()) {
          Param param = e.getKey();
          Object value = e.getValue();
          Class<?> cls = paramClass(param);
        }
        writer.endTag();
      }
      writer.endTag();
    }
  }

  /**
   * Returns the result of the last parse, or null before a pipeline tag has been read.
   */
  public PipelineIO get() {
    return pipelineIO;
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T extends Enum<T>> Class<T>[] getAttributeClasses() {
    return (Class<T>[]) new Class<?>[] {
        ImageAttrib.class,
        Attrib.class,
        Param.class
    };
  }

  @Override
  public PipelineTag getTag(String tagName) {
    return PipelineTag.findTag(tagName);
  }

  @Override
  public void parseEnd() {

  }

  @Override
  public void parseTag(PipelineTag tag, TagAttributes<PipelineTag, Enum<?>> attributes) {
    switch (tag) {

    case pipeline: {
      // Must be the outermost tag, because it creates the pipeline that every later tag adds to.
      String id = attributes.getAttribValueAsString(Attrib.name);
      pipeline = new Pipeline(id);
      pipelineIO = new PipelineIO(pipeline);
    }
      break;

    case framebuffer: {
      String id = attributes.getAttribValueAsString(Attrib.id);
      currentFramebuffer = new Framebuffer();
      pipeline.addFramebuffer(id, currentFramebuffer);
      break;
    }

    case postProcessShader: {
      String id = attributes.getAttribValueAsString(Attrib.id);
      String code = attributes.getAttribValueAsString(Attrib.value);
      pipeline.addPostProcessShader(id, code);
      break;
    }

    case renderTarget: {
      // The id attribute names the attachment point; a name that matches no Attachment constant
      // makes valueOf throw.
      Attachment point = Attachment.valueOf(attributes.getAttribValueAsString(Attrib.id));
      Object o;
      try {
        // The serializer builds a RenderTarget from the tag's attributes; checked exceptions are
        // wrapped in RuntimeException because parseTag cannot declare them.
        o = serializer.parseField(serializerContext, null, null, RenderTarget.class.getName(), null, attributes);
        currentFramebuffer.addRenderTarget((RenderTarget )o, point);
      } catch (Throwable e1) {
        if (e1 instanceof RuntimeException) {
          throw (RuntimeException )e1;
        } else {
          throw new RuntimeException(e1);
        }
      }
      // Pushed so that nested field tags set properties on this render target; parseTagEnd pops
      // it.
      serializerContext.pushObject(o);
      break;
    }

    case stage: {
      String id = attributes.getAttribValueAsString(Attrib.id);
      currentStage = new Stage(id);
      pipeline.addStage(currentStage);
    }
      break;

    case command: {
      // Starts a new command; the parameter map and current param are reset so values from the
      // previous command do not carry over.
      currentType = Type.valueOf(attributes.getAttribValueAsString(Attrib.type));
      params.clear();
      currentParam = null;

      HashMap<String, Object> values = new HashMap<String, Object>();
      // Parameters may also be given as attributes on the command tag itself. Attribute names that
      // are not Param constants, such as type, make valueOf throw and are skipped. The rest are
      // parsed with the class from paramClass.
      attributes.getAttributes(values);
      for (Entry<String, Object> e : values.entrySet()) {
        Param p = null;
        try {
          p = Param.valueOf(e.getKey());
        } catch (Exception ex) {
          continue;
        }
        try {
          String name = e.getValue() == null ? null : e.getValue().toString();
          Object o = serializer.parseField(serializerContext, paramClass(p), null, name, attributes);
          serializerContext.pushObject(null);
          serializerContext.pop();
          params.put(p, o);
        } catch (Throwable t) {
          if (t instanceof RuntimeException) {
            throw (RuntimeException) t;
          } else {
            throw new RuntimeException(t);
          }
        }
      }
      break;
    }

    case param: {
      // A param tag gives its Param in name, its value in value and an optional serializable type
      // in type; the parsed value stays on the context stack while nested field tags are read.
      currentParam = Param.valueOf(attributes.getAttribValueAsString(Attrib.name));
      String name = attributes.getAttribValueAsString(Attrib.value);
      String serializable = attributes.getAttribValueAsString(Attrib.type);
      try {
        paramValue = serializer.parseField(serializerContext, paramClass(currentParam), serializable, name, attributes);
      } catch (Throwable t) {
        if (t instanceof RuntimeException) {
          throw (RuntimeException) t;
        } else {
          throw new RuntimeException(t);
        }
      }
      serializerContext.pushObject(paramValue);
    }
      break;

    case field:
      // Sets one field on the object at the top of the context stack.
      serializer.parseField(serializerContext, attributes);
      break;
      
    }

  }

  @Override
  public void parseTagContains(PipelineTag tag, TagContains<PipelineTag, Enum<?>> attributes) {

  }

  @Override
  public void parseTagEnd(PipelineTag tag, TagAttributes<PipelineTag, Enum<?>> attributes) {
    switch (tag) {
    
    case command: {
      // Builds the command from the type and parameters gathered since its start tag and adds it
      // to the current stage.
      Command cmd = Command.internal(currentType, params);
      currentStage.addCommand(cmd);
    }
      break;
      
    // Falls through on purpose: after the value is stored, the object pushed for this param is
    // popped, as at the end of field and renderTarget.
    case param:
      params.put(currentParam, paramValue);
      
    case field:
    case renderTarget:
      serializerContext.pop();
      break;
    }
  }

}
