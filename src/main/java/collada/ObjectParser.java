/*
 * Builds a ModelLoader from the chunks of one object by walking them in stream order with a
 * ChunkReader2; reader and objectName must both be assigned before readObject is called.
 * readObject reads each top-level chunk header and hands the chunk to a helper for layers, points,
 * vertex maps, polygons, tags, surfaces, envelopes and clips. After each chunk it calls
 * finishChunk, so any unread bytes are skipped and the parent's offset moves past the child. Most
 * chunk kinds attach to the current layer, which is either the last LAYR read or a layer created
 * on demand. Tags that match no constant resolve to UNKNOWN and are skipped whole.
 */
package collada;

import com.ixledex.material.Map;
import com.ixledex.material.MaterialStandard;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.math.Color3;
import com.ixledex.math.Color4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.math.VecByteArray;
import com.ixledex.util.Array;

import java.io.IOException;
import java.util.HashMap;

public final class ObjectParser {
   public ChunkReader2 reader;
   public String objectName;

   /**
    * Reads zero-terminated strings back to back until the chunk is used up; an empty chunk yields
    * an empty list.
    */
   private Array<String> readStringList(ChunkReader2.Chunk chunk) throws IOException {
      Array<String> names = new Array<>();

      while(chunk.offset < chunk.size) {
         names.add(this.reader.readString(chunk));
      }

      return names;
   }

   /**
    * The four-byte index comes first, followed by sub-chunks. Only a STIL entry sets path, so a
    * clip without one keeps a null path, and when there are several STIL entries the last one
    * wins.
    */
   private LwoLoader.ClipEntry readClip(ChunkReader2.Chunk chunk) throws IOException {
      LwoLoader.ClipEntry clip = new LwoLoader.ClipEntry();
      clip.index = this.reader.readInt(chunk);
      clip.path = null;

      while(chunk.offset < chunk.size) {
         ChunkReader2.Chunk sub = this.reader.readSubChunkHeader();
         LwoLoader.StillTag tag;
         try {
            tag = LwoLoader.StillTag.valueOf(sub.type);
         } catch (RuntimeException e) {
            tag = LwoLoader.StillTag.UNKNOWN;
         }

         switch(tag) {
         case STIL:
            clip.path = this.reader.readString(sub);
            break;
         default:
            this.skipChunk(sub);
         }

         this.finishChunk(chunk, sub);
      }

      return clip;
   }

   /**
    * Reads the envelope's leading index only to move past it, then walks the sub-chunks. PRE and
    * POST fill indices 0 and 1. Each KEY starts a new holder, and its two floats are consumed but
    * not kept. A SPAN fills the values of the most recent KEY.
    */
   private LwoLoader.FloatArrayGroup readEnvelope(ChunkReader2.Chunk chunk) throws IOException {
      LwoLoader.FloatArrayGroup envelope = new LwoLoader.FloatArrayGroup();
      this.reader.readVarCount(chunk);
      envelope.indices = new int[2];
      envelope.arrays = new Array<>();

      LwoLoader.FloatArrayHolder key = null;
      while(chunk.offset < chunk.size) {
         ChunkReader2.Chunk sub = this.reader.readSubChunkHeader();
         LwoLoader.CurveKeyword keyword;
         try {
            // Trimming lets a four-byte tag padded with a blank match a three-letter constant such
            // as PRE or KEY.
            keyword = LwoLoader.CurveKeyword.valueOf(sub.type.trim());
         } catch (RuntimeException e) {
            keyword = LwoLoader.CurveKeyword.UNKNOWN;
         }

         switch(keyword) {
         case PRE:
            envelope.indices[0] = this.reader.readUnsignedShort(sub);
            break;
         case POST:
            envelope.indices[1] = this.reader.readUnsignedShort(sub);
            break;
         case KEY:
            key = new LwoLoader.FloatArrayHolder();
            this.reader.readFloat(sub);
            this.reader.readFloat(sub);
            envelope.arrays.add(key);
            break;
         case SPAN:
            // A SPAN has nowhere to store its values unless a KEY came earlier in the same
            // envelope, so in that case the load is aborted.
            if(key == null) {
               throw new IOException("A 'KEY' chunk must be read before.");
            }

            String curveName = this.reader.readTag(sub);
            LwoLoader.CurveType curveType;
            try {
               curveType = LwoLoader.CurveType.valueOf(curveName);
            } catch (RuntimeException e) {
               curveType = LwoLoader.CurveType.UNKNOWN;
            }

            // Counts the whole floats left after the curve tag. Example: a SPAN with 12 payload
            // bytes after its tag has size 6+4+12=22 and offset 10 at this point, giving (22-10)/4
            // = 3, which is the count TCB requires.
            int floatCount = (sub.size - sub.offset) / 4;

            switch(curveType) {
            case STEP:
            case LINE:
               if(floatCount != 0) {
                  throw new IOException("This chunk must contains no floats, number of floats present is: " + floatCount);
               }
               break;
            case TCB:
               if(floatCount != 3) {
                  throw new IOException("This chunk must contains 3 floats, number of floats present is: " + floatCount);
               }

               key.values = new float[3];
               key.values[0] = this.reader.readFloat(sub);
               key.values[1] = this.reader.readFloat(sub);
               key.values[2] = this.reader.readFloat(sub);
               break;
            case HERM:
            case BEZI:
            case BEZ2:
               // Hermite and Bezier spans keep however many floats remain, which may be zero.
               key.values = new float[floatCount];

               for(int i = 0; i < floatCount; ++i) {
                  key.values[i] = this.reader.readFloat(sub);
               }

               break;
            default:
               this.skipChunk(sub);
               break;
            }

            // Consumes any bytes the curve branch left unread, such as a remainder shorter than 4
            // bytes; after a full read it reads nothing.
            this.skipChunk(sub);
            break;
         case NAME:
            this.reader.readString(sub);
            break;
         default:
            this.skipChunk(sub);
         }

         this.finishChunk(chunk, sub);
      }

      return envelope;
   }

   /**
    * Lets chunks that can appear before any LAYR still attach to a layer. The first such call adds
    * a new layer to meshNodes, and later calls return that same layer because readObject stores
    * the result.
    */
   private static LwoLoader.Layer getOrCreateLayer(ModelLoader model, LwoLoader.Layer layer) {
      if(layer == null) {
         layer = new LwoLoader.Layer();
         model.meshNodes.add(layer);
      }

      return layer;
   }

   private LwoLoader.SurfaceEntry readSurface(ChunkReader2.Chunk chunk) throws IOException {
      LwoLoader.SurfaceEntry surface = new LwoLoader.SurfaceEntry();
      MaterialStandard material = new MaterialStandard();
      SurfaceStandard surfaceDefault = material.getSurfaceDefault();
      surface.material = material;
      // The surface chunk opens with two strings: the material name, and a second name that is
      // kept in surface.name only when it is non-empty and differs from the first.
      material.setName(this.reader.readString(chunk));
      surface.name = this.reader.readString(chunk);
      if(surface.name.equals(surface.material.getName()) || surface.name.length() == 0) {
         surface.name = null;
      }

      // Starts as white, so a DIFF or SPEC seen before COLR scales white; COLR only affects the
      // channels that come after it.
      Color4 color = new Color4(1.0F, 1.0F, 1.0F, 1.0F);

      while(chunk.offset < chunk.size) {
         ChunkReader2.Chunk sub = this.reader.readSubChunkHeader();
         LwoLoader.SurfaceChannel channel;
         try {
            channel = LwoLoader.SurfaceChannel.valueOf(sub.type);
         } catch (RuntimeException e) {
            channel = LwoLoader.SurfaceChannel.UNKNOWN;
         }

         float intensity;
         Color3 target;
         switch(channel) {
         case COLR:
            float red = this.reader.readFloat(sub);
            float green = this.reader.readFloat(sub);
            float blue = this.reader.readFloat(sub);
            this.reader.readVarCount(sub);
            color = new Color4(red, green, blue, 1.0F);
            break;
         case DIFF:
            intensity = this.reader.readFloat(sub);
            this.reader.readVarCount(sub);
            // Each component is the base color times the intensity, clamped to 0..1. Example:
            // color (0.8, 0.4, 0.2) with intensity 1.5 gives (1.0, 0.6, 0.3).
            surfaceDefault.diffuse.r = MathFunc.clamp(color.r * intensity, 0.0F, 1.0F);
            surfaceDefault.diffuse.g = MathFunc.clamp(color.g * intensity, 0.0F, 1.0F);
            target = surfaceDefault.diffuse;
            target.b = MathFunc.clamp(color.b * intensity, 0.0F, 1.0F);
            break;
         case SPEC:
            intensity = this.reader.readFloat(sub);
            this.reader.readVarCount(sub);
            surfaceDefault.specular.r = MathFunc.clamp(color.r * intensity, 0.0F, 1.0F);
            surfaceDefault.specular.g = MathFunc.clamp(color.g * intensity, 0.0F, 1.0F);
            target = surfaceDefault.specular;
            target.b = MathFunc.clamp(color.b * intensity, 0.0F, 1.0F);
            break;
         case TRAN:
            intensity = this.reader.readFloat(sub);
            // The rest of the TRAN entry after its float is skipped before the value is applied.
            this.skipChunk(sub);
            surfaceDefault.setTransparency(intensity);
            break;
         case RIMG:
         case TIMG:
            this.reader.readVarCount(sub);
            break;
         case ALPH:
            this.reader.readUnsignedShort(sub);
            this.reader.readFloat(sub);
            break;
         case BLOK:
            // readImageMap returns null for blocks it does not keep, and in that case it has
            // already consumed the whole block.
            LwoLoader.TextureLayer layer = this.readImageMap(sub);
            if(layer != null) {
               surface.layers.add(layer);
            }
            break;
         case SMAN:
            surface.smoothAngle = this.reader.readFloat(sub);
            break;
         default:
            this.skipChunk(sub);
         }

         this.finishChunk(chunk, sub);
      }

      return surface;
   }

   /**
    * Reads the polygon type tag, then reads polygons until the chunk ends; polygons under an
    * unknown type are still read. Example: a header of 0x0403 gives 3 vertices, and each vertex
    * index is read as a two- or four-byte index.
    */
   private LwoLoader.PolygonList readPolygons(ChunkReader2.Chunk chunk) throws IOException {
      String typeName = this.reader.readTag(chunk);
      LwoLoader.PolygonList polygonList = new LwoLoader.PolygonList();
      try {
         polygonList.type = LwoLoader.PolygonType.valueOf(typeName);
      } catch (RuntimeException e) {
         polygonList.type = LwoLoader.PolygonType.UNKNOWN;
      }

      polygonList.polygons = new Array<>();

      while(chunk.offset < chunk.size) {
         int header = this.reader.readUnsignedShort(chunk);
         LwoLoader.Polygon polygon = new LwoLoader.Polygon();
         // the low ten bits hold the vertex count, the rest are flags
         int vertexCount = header & 1023;
         polygon.vertexIndices = new int[vertexCount];

         for(int i = 0; i < vertexCount; ++i) {
            int vertex = this.reader.readVarCount(chunk);
            polygon.vertexIndices[i] = vertex;
         }

         polygonList.polygons.add(polygon);
      }

      return polygonList;
   }

   /**
    * After the tag type, each entry pairs a polygon index of two or four bytes with a two-byte tag
    * value, repeated until the chunk ends.
    */
   private LwoLoader.PolygonTags readPolygonTags(ChunkReader2.Chunk chunk) throws IOException {
      String tagName = this.reader.readTag(chunk);
      LwoLoader.PolygonTags binding = new LwoLoader.PolygonTags();
      try {
         binding.type = LwoLoader.SubTag.valueOf(tagName);
      } catch (RuntimeException e) {
         binding.type = LwoLoader.SubTag.UNKNOWN;
      }

      binding.entries = new Array<>();

      while(chunk.offset < chunk.size) {
         LwoLoader.PolygonTag entry = new LwoLoader.PolygonTag();
         entry.polygon = this.reader.readVarCount(chunk);
         entry.tag = this.reader.readUnsignedShort(chunk);
         binding.entries.add(entry);
      }

      return binding;
   }

   /**
    * The block starts with a header sub-chunk whose first string is read only to pass it, and
    * whose own sub-chunks set the map channel. The first of those sub-chunks must resolve
    * layer.material; otherwise the rest of the header and the whole block are skipped and null is
    * returned. IMAP and PROC blocks then read one mapping sub-chunk. Only IMAP blocks go on to
    * read image settings and return the layer.
    */
   private LwoLoader.TextureLayer readImageMap(ChunkReader2.Chunk chunk) throws IOException {
      LwoLoader.TextureLayer layer = new LwoLoader.TextureLayer();
      ChunkReader2.Chunk header = this.reader.readSubChunkHeader();
      LwoLoader.TextureType textureType;
      try {
         textureType = LwoLoader.TextureType.valueOf(header.type);
      } catch (RuntimeException e) {
         textureType = LwoLoader.TextureType.UNKNOWN;
      }

      this.reader.readString(header);

      while(header.offset < header.size) {
         ChunkReader2.Chunk sub = this.reader.readSubChunkHeader();
         LwoLoader.EnvelopeTag keyword;
         try {
            keyword = LwoLoader.EnvelopeTag.valueOf(sub.type);
         } catch (RuntimeException e) {
            keyword = LwoLoader.EnvelopeTag.UNKNOWN;
         }

         keywordSwitch:
         switch(keyword) {
         case CHAN:
            String channelName = this.reader.readTag(sub);
            LwoLoader.MaterialChannel channel;
            try {
               channel = LwoLoader.MaterialChannel.valueOf(channelName);
            } catch (RuntimeException e) {
               channel = LwoLoader.MaterialChannel.UNKNOWN;
            }

            Map map;
            switch(channel) {
            case COLR:
            case DIFF:
               map = new Map(Map.MapType.Diffuse);
               break;
            case SPEC:
               map = new Map(Map.MapType.Specular);
               break;
            case REFL:
               map = new Map(Map.MapType.Reflect);
               break;
            case TRAN:
               map = new Map(Map.MapType.Opacity);
               break;
            case RIND:
               map = new Map(Map.MapType.Refract);
               break;
            case BUMP:
               map = new Map(Map.MapType.Height);
               break;
            case LUMI:
               map = new Map(Map.MapType.Emission);
               break;
            default:
               // An unknown channel leaves layer.material null, and the check after finishChunk
               // then turns this into a skipped block.
               break keywordSwitch;
            }

            layer.material = map;
            break;
         case ENAB:
            this.reader.readUnsignedShort(sub);
            break;
         case OPAC:
            this.reader.readUnsignedShort(sub);
            this.reader.readFloat(sub);
            this.reader.readVarCount(sub);
            break;
         default:
            this.skipChunk(sub);
         }

         this.finishChunk(header, sub);
         // a block whose first entry is not a known channel is skipped
         if(layer.material == null) {
            // The order matters here. The header's leftovers are consumed and added to chunk
            // before chunk itself is skipped, so chunk.offset ends at its size and the caller's
            // finishChunk reads nothing more.
            this.skipChunk(header);
            this.finishChunk(chunk, header);
            this.skipChunk(chunk);
            return null;
         }
      }

      this.finishChunk(chunk, header);
      // This is reached when the header had no sub-chunks at all, so the loop above never ran.
      if(layer.material == null) {
         this.skipChunk(chunk);
         return null;
      }

      if(textureType == LwoLoader.TextureType.IMAP || textureType == LwoLoader.TextureType.PROC) {
         ChunkReader2.Chunk mapping = this.reader.readSubChunkHeader();
         LwoLoader.TextureKind mappingTag;
         try {
            mappingTag = LwoLoader.TextureKind.valueOf(mapping.type);
         } catch (RuntimeException e) {
            mappingTag = LwoLoader.TextureKind.UNKNOWN;
         }

         // Every entry of a TMAP mapping is skipped whole, while any other mapping kind is skipped
         // in one step.
         if(mappingTag == LwoLoader.TextureKind.TMAP) {
            while(mapping.offset < mapping.size) {
               ChunkReader2.Chunk sub = this.reader.readSubChunkHeader();
               LwoLoader.TextureMapKeyword mapKeyword;
               try {
                  mapKeyword = LwoLoader.TextureMapKeyword.valueOf(sub.type);
               } catch (RuntimeException e) {
                  mapKeyword = LwoLoader.TextureMapKeyword.UNKNOWN;
               }

               switch(mapKeyword) {
               }

               this.skipChunk(sub);
               this.finishChunk(mapping, sub);
            }
         } else {
            this.skipChunk(mapping);
         }

         this.finishChunk(chunk, mapping);
      }

      // Only image maps keep their settings. WRPW and WRPH each carry a trailing envelope index,
      // which is read only to move past it.
      if(textureType == LwoLoader.TextureType.IMAP) {
         while(chunk.offset < chunk.size) {
            ChunkReader2.Chunk sub = this.reader.readSubChunkHeader();
            LwoLoader.ImageTag imageTag;
            try {
               imageTag = LwoLoader.ImageTag.valueOf(sub.type);
            } catch (RuntimeException e) {
               imageTag = LwoLoader.ImageTag.UNKNOWN;
            }

            switch(imageTag) {
            case IMAG:
               layer.index = this.reader.readVarCount(sub);
               break;
            case PROJ:
               layer.channel = this.reader.readUnsignedShort(sub);
               break;
            case WRPW:
               layer.scaleX = this.reader.readFloat(sub);
               this.reader.readVarCount(sub);
               break;
            case WRPH:
               layer.scaleY = this.reader.readFloat(sub);
               this.reader.readVarCount(sub);
               break;
            case AXIS:
               layer.axis = this.reader.readUnsignedShort(sub);
               break;
            default:
               this.skipChunk(sub);
            }

            this.finishChunk(chunk, sub);
         }

         return layer;
      }

      // PROC blocks and all other types end here, after consuming whatever is left of the block.
      this.skipChunk(chunk);
      return null;
   }

   private void skipChunk(ChunkReader2.Chunk chunk) throws IOException {
      this.reader.skipRemaining(chunk);
   }

   /**
    * Accepts indices from 0 to count-1. Example: with 4 points, index 3 passes and index 4 throws.
    */
   private static int checkVertexIndex(int index, int count) throws IOException {
      if(index < 0 || index >= count) {
         throw new IOException("Vertex index out of range: " + index + ", number of points is: " + count);
      }

      return index;
   }

   /**
    * Every child header read from the stream must pass through here exactly once. Skipping brings
    * child.offset up to child.size, and adding it moves the parent past both the child's header
    * and its payload. Example: a sub-chunk with 10 payload bytes, of which 4 were read, is skipped
    * by 6, and the parent grows by 16.
    */
   private void finishChunk(ChunkReader2.Chunk parent, ChunkReader2.Chunk child) throws IOException {
      this.reader.skipRemaining(child);
      ChunkReader2.advanceOffset(parent, child);
   }

   /**
    * The loop runs while offset is below size, so chunk must arrive with a positive size and with
    * its offset past whatever the caller already read. Each child header is read straight from the
    * stream and is counted into chunk only by finishChunk.
    */
   public final ModelLoader readObject(ChunkReader2.Chunk chunk) throws IOException {
      ModelLoader model = new ModelLoader(this.objectName);
      LwoLoader.Layer layer = null;

      while(chunk.offset < chunk.size) {
         ChunkReader2.Chunk sub = this.reader.readChunkHeader();
         LwoLoader.ChunkTag tag;
         try {
            // A null type left by a failed header read also ends up as UNKNOWN, because
            // Enum.valueOf throws NullPointerException for a null name.
            tag = LwoLoader.ChunkTag.valueOf(sub.type);
         } catch (RuntimeException e) {
            tag = LwoLoader.ChunkTag.UNKNOWN;
         }

         switch(tag) {
         case LAYR:
            // LAYR always starts a new layer and makes it current, so later chunks attach to it
            // until the next LAYR.
            layer = new LwoLoader.Layer();
            layer.parentIndex = this.reader.readUnsignedShort(sub);
            layer.index = this.reader.readUnsignedShort(sub);
            // the pivot is read but not kept
            new Vec3(this.reader.readFloat(sub), this.reader.readFloat(sub), this.reader.readFloat(sub));
            layer.name = this.reader.readString(sub);
            // Flags are optional: they are read only if at least two bytes remain, and otherwise
            // -1 is stored. Example: size 30 with offset 28 reads them.
            if(sub.offset <= sub.size - 2) {
               layer.flags = this.reader.readUnsignedShort(sub);
            } else {
               layer.flags = -1;
            }

            model.meshNodes.add(layer);
            break;
         case PNTS:
            layer = getOrCreateLayer(model, layer);
            // Only the first PNTS chunk of a layer is kept; any later one is skipped.
            if(layer.channels == null) {
               // sub.size includes the 8-byte header, and because 8 is less than 12 the integer
               // division still yields the point count. Example: 3 points take 36 payload bytes,
               // giving size 44, and 44/12 = 3.
               int pointCount = sub.size / 12;
               LwoLoader.ChannelSet channels = new LwoLoader.ChannelSet();
               channels.positions = new LwoLoader.NamedValue<>();
               channels.positions.name = null;
               channels.positions.value = new Vec3Array(pointCount);
               Vec3 point = new Vec3();

               for(int i = 0; i < pointCount; ++i) {
                  // The third coordinate is negated as it is read, which flips the z axis of every
                  // point.
                  point.set(this.reader.readFloat(sub), this.reader.readFloat(sub), -this.reader.readFloat(sub));
                  channels.positions.value.set(i, point);
               }

               layer.channels = channels;
               break;
            }

            this.skipChunk(sub);
            break;
         case VMAP:
            // Vertex maps need points on the current layer, because their array sizes and index
            // checks use the point count; without points the chunk is skipped.
            if(layer != null && layer.channels != null && layer.channels.positions != null) {
               LwoLoader.ChannelSet channels = layer.channels;
               String mapType = this.reader.readTag(sub).trim();
               // The two-byte value after the map type is read only to move past it; the kind of
               // map is taken from the tag.
               this.reader.readUnsignedShort(sub);
               String mapName = this.reader.readString(sub);
               LwoLoader.VertexAttributeTag attribute;
               try {
                  attribute = LwoLoader.VertexAttributeTag.valueOf(mapType);
               } catch (RuntimeException e) {
                  attribute = LwoLoader.VertexAttributeTag.UNKNOWN;
               }

               switch(attribute) {
               case TXUV:
                  Vec2 uv = new Vec2();
                  LwoLoader.NamedValue<Vec2Array> uvMap = new LwoLoader.NamedValue<>();
                  uvMap.name = mapName;
                  // The array is sized to the point count, and each entry names its vertex, which
                  // checkVertexIndex keeps within range.
                  uvMap.value = new Vec2Array(channels.positions.value.length);

                  while(sub.offset < sub.size) {
                     int index = checkVertexIndex(this.reader.readVarCount(sub), channels.positions.value.length);
                     uv.set(this.reader.readFloat(sub), this.reader.readFloat(sub));
                     uvMap.value.set(index, uv);
                  }

                  channels.uvs.add(uvMap);
                  break;
               case RGB:
                  byte[] rgb = new byte[4];
                  // -1 is the byte 0xFF, the largest unsigned value, so every RGB color gets the
                  // same fixed fourth byte while only the first three bytes change per entry.
                  rgb[3] = -1;
                  // Each RGB or RGBA map replaces channels.colors, so the last one read for the
                  // layer wins.
                  channels.colors = new LwoLoader.NamedValue<>();
                  channels.colors.name = mapName;
                  channels.colors.value = new VecByteArray(4, channels.positions.value.length);

                  while(sub.offset < sub.size) {
                     int index = checkVertexIndex(this.reader.readVarCount(sub), channels.positions.value.length);
                     rgb[0] = Color4.floatToByte(this.reader.readFloat(sub));
                     rgb[1] = Color4.floatToByte(this.reader.readFloat(sub));
                     rgb[2] = Color4.floatToByte(this.reader.readFloat(sub));
                     channels.colors.value.set(index, rgb);
                  }
                  break;
               case RGBA:
                  byte[] rgba = new byte[4];
                  channels.colors = new LwoLoader.NamedValue<>();
                  channels.colors.name = mapName;
                  channels.colors.value = new VecByteArray(4, channels.positions.value.length);

                  while(sub.offset < sub.size) {
                     int index = checkVertexIndex(this.reader.readVarCount(sub), channels.positions.value.length);
                     rgba[0] = Color4.floatToByte(this.reader.readFloat(sub));
                     rgba[1] = Color4.floatToByte(this.reader.readFloat(sub));
                     rgba[2] = Color4.floatToByte(this.reader.readFloat(sub));
                     rgba[3] = Color4.floatToByte(this.reader.readFloat(sub));
                     channels.colors.value.set(index, rgba);
                  }
                  break;
               case WGHT:
                  LwoLoader.NamedValue<Float[]> weights = new LwoLoader.NamedValue<>();
                  weights.name = mapName;
                  // The entries are boxed, so vertices that do not appear in the map stay null.
                  weights.value = new Float[channels.positions.value.length];

                  while(sub.offset < sub.size) {
                     int index = checkVertexIndex(this.reader.readVarCount(sub), weights.value.length);
                     float weight = this.reader.readFloat(sub);
                     weights.value[index] = weight;
                  }

                  channels.floatChannels.add(weights);
                  break;
               default:
                  this.skipChunk(sub);
               }
            } else {
               this.skipChunk(sub);
            }
            break;
         case VMAD:
            // Discontinuous maps store each value per polygon and vertex. Each entry is read
            // vertex first but stored under PairKey(polygon, vertex), and layer.maps is created
            // the first time it is needed.
            if(layer != null && layer.channels != null && layer.channels.positions != null) {
               if(layer.maps == null) {
                  layer.maps = new LwoLoader.ColorMapping();
               }

               LwoLoader.ColorMapping maps = layer.maps;
               String mapType = this.reader.readTag(sub).trim();
               this.reader.readUnsignedShort(sub);
               String mapName = this.reader.readString(sub);
               LwoLoader.VertexAttributeTag attribute;
               try {
                  attribute = LwoLoader.VertexAttributeTag.valueOf(mapType);
               } catch (RuntimeException e) {
                  attribute = LwoLoader.VertexAttributeTag.UNKNOWN;
               }

               switch(attribute) {
               case TXUV:
                  LwoLoader.VertexMap<Vec2> uvMap = new LwoLoader.VertexMap<>();
                  uvMap.name = mapName;
                  uvMap.values = new HashMap<>();

                  while(sub.offset < sub.size) {
                     int vertex = this.reader.readVarCount(sub);
                     int polygon = this.reader.readVarCount(sub);
                     Vec2 uv = new Vec2(this.reader.readFloat(sub), this.reader.readFloat(sub));
                     uvMap.values.put(new LwoLoader.PairKey(polygon, vertex), uv);
                  }

                  maps.uvMaps.add(uvMap);
                  break;
               case RGB:
                  LwoLoader.VertexMap<Color4> rgbMap = new LwoLoader.VertexMap<>();
                  rgbMap.name = mapName;
                  rgbMap.values = new HashMap<>();

                  while(sub.offset < sub.size) {
                     int vertex = this.reader.readVarCount(sub);
                     int polygon = this.reader.readVarCount(sub);
                     Color4 color = new Color4(this.reader.readFloat(sub), this.reader.readFloat(sub), this.reader.readFloat(sub), 1.0F);
                     rgbMap.values.put(new LwoLoader.PairKey(polygon, vertex), color);
                  }

                  // The RGB and RGBA branches both assign colorMap, so the last color map read
                  // replaces any earlier one.
                  maps.colorMap = rgbMap;
                  break;
               case RGBA:
                  LwoLoader.VertexMap<Color4> rgbaMap = new LwoLoader.VertexMap<>();
                  rgbaMap.name = mapName;
                  rgbaMap.values = new HashMap<>();

                  while(sub.offset < sub.size) {
                     int vertex = this.reader.readVarCount(sub);
                     int polygon = this.reader.readVarCount(sub);
                     Color4 color = new Color4(this.reader.readFloat(sub), this.reader.readFloat(sub), this.reader.readFloat(sub), this.reader.readFloat(sub));
                     rgbaMap.values.put(new LwoLoader.PairKey(polygon, vertex), color);
                  }

                  maps.colorMap = rgbaMap;
                  break;
               case WGHT:
                  // weights are read but not kept
                  LwoLoader.VertexMap<Float> weightMap = new LwoLoader.VertexMap<>();
                  weightMap.name = mapName;
                  weightMap.values = new HashMap<>();

                  while(sub.offset < sub.size) {
                     int vertex = this.reader.readVarCount(sub);
                     int polygon = this.reader.readVarCount(sub);
                     float weight = this.reader.readFloat(sub);
                     weightMap.values.put(new LwoLoader.PairKey(polygon, vertex), weight);
                  }
                  break;
               default:
                  this.skipChunk(sub);
               }
            } else {
               this.skipChunk(sub);
            }
            break;
         case POLS:
            // Each POLS chunk appends a new list to the current layer.
            layer = getOrCreateLayer(model, layer);
            layer.polygonLists.add(this.readPolygons(sub));
            break;
         case PTAG:
            // Tags always apply to the latest polygon list of the current layer; if the layer has
            // no polygon list, the chunk is skipped.
            if(layer != null && !layer.polygonLists.isEmpty()) {
               layer.polygonLists.get(layer.polygonLists.size() - 1).tags.add(this.readPolygonTags(sub));
               break;
            }

            this.skipChunk(sub);
            break;
         case TAGS:
            // Only the first TAGS chunk sets the material names; later ones are skipped.
            if(model.materialNames == null) {
               model.materialNames = this.readStringList(sub);
               break;
            }

            this.skipChunk(sub);
            break;
         case ENVL:
            // ENVL, SURF and CLIP create a layer when none exists yet, just as PNTS and POLS do.
            layer = getOrCreateLayer(model, layer);
            this.readEnvelope(sub);
            break;
         case SURF:
            layer = getOrCreateLayer(model, layer);
            layer.materials.add(this.readSurface(sub));
            break;
         case CLIP:
            layer = getOrCreateLayer(model, layer);
            layer.clips.add(this.readClip(sub));
            break;
         default:
            this.skipChunk(sub);
         }

         // Consumes any bytes of sub that a branch left unread, then moves chunk past it.
         this.finishChunk(chunk, sub);
      }

      return model;
   }
}
