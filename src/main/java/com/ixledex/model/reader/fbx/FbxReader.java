/*
 * Loads a binary FBX file into a Model by walking its node records one after another in a single
 * flat loop. Each record's fields are handed to a collada.FbxParser, which collects objects, layer
 * data, animation takes, curves and connections. Nesting is not followed through record end
 * offsets. Instead, section records set tokenState, object records set currentToken and start a
 * new object, and layer element records set parentToken, so later field records attach to the
 * object and layer seen last. Each record is bounded by its property list length, and unread bytes
 * are skipped before the next header. Once the stream ends, resolveScene links the collected parts
 * into the model and settings.postProcess runs.
 */
package com.ixledex.model.reader.fbx;

import com.ixledex.io.IByteInputStream;
import com.ixledex.io.Stream;
import com.ixledex.math.Color3;
import com.ixledex.math.Vec3;
import com.ixledex.model.Model;
import com.ixledex.model.reader.IModelReader;
import com.ixledex.model.reader.ModelReaderSettings;
import collada.FbxParser.AnimationCurveGroup;
import collada.FbxParser.AnimationLayer;
import collada.FbxParser.Channel;
import collada.FbxParser.Cluster;
import collada.FbxParser.Connection;
import collada.FbxParser.CurveData;
import collada.FbxParser.CurveNode;
import collada.FbxParser.Document;
import collada.FbxParser.EmbeddedTexture;
import collada.FbxParser.Geometry;
import collada.FbxParser.Header;
import collada.FbxParser.LayerElement;
import collada.FbxParser.FbxMaterial;
import collada.FbxParser.MaterialMap;
import collada.FbxParser.FbxModel;
import collada.FbxParser.NodeToken;
import collada.FbxParser.PropertyName;
import collada.FbxParser.TransformChain;
import collada.FbxParser.TransformTrack;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;

/**
 * reader for the Autodesk FBX 3D model format
 */
public final class FbxReader implements IModelReader{
    /**
     * Matches on the file extension alone, ignoring case. Because the literal is the receiver of
     * equalsIgnoreCase, a null extension returns false rather than throwing.
     */
    @Override
    public final boolean isSupported(ModelReaderSettings settings) {
        return "fbx".equalsIgnoreCase(settings.getFormatExtension());
    }

    /**
     * reads an FBX file into the given {@link Model}
     * @param settings input definition
     * @param model target model
     * @throws IOException if the file could not be loaded
     */
    @Override
    public final void read (final Model model, final ModelReaderSettings settings) throws IOException{
        // The stream is opened inside the try below and closed in the finally block, so it is
        // closed even when parsing throws.
        final Stream stream = settings.stream;

        // The model takes the settings id as its name, and the stream location is registered among
        // its assets before any bytes are read.
        model.name = settings.getId();
        settings.registerPath(model.assets, stream.getLocation());

        // All parse state lives in this one parser instance, created fresh for each read: the
        // object lists, the current and parent tokens, the section state, the dirty flag, the UV
        // depth and the position counter.
        final collada.FbxParser reader = new collada.FbxParser();
        try (final InputStream inputStream = stream.open()){
            // Multi-byte values such as the ints in each record header are read in the platform's
            // native byte order.
            try (final IByteInputStream in = IByteInputStream.of(inputStream, ByteOrder.nativeOrder())){
                settings.fireStreamAccess(stream);

                reader.settings = settings;
                // readAnimations gates every Shape, take, cluster and curve branch below. When it
                // is false, those records fall through to the skip at the end of the loop.
                reader.readAnimations = settings.animated;

                // file header
                in.readString(18);
                // The 18 bytes read as a string and the further HEADER_LEFTOVERCOUNT bytes are
                // discarded without being checked, so the contents of this file prefix are never
                // validated.
                reader.readBytes(in, FbxReader.HEADER_LEFTOVERCOUNT);

                boolean keepReading = false;
                do{
                    // position is reset for every record, so requiredLength and the skip at the
                    // end of the loop are measured from the start of this record's header, not
                    // from the start of the file.
                    reader.position = 0;
                    keepReading = false;

                    final Header header = reader.header;
                    // A -1 from readByte marks the end of the stream. The record is then treated
                    // as unparsed, keepReading stays false and the loop stops.
                    final int firstRead = reader.readByte(in);
                    header.firstByte = (byte) firstRead;

                    final boolean parsedHeader;
                    if(firstRead != -1){
                        // The header is read in this order: a byte, an unsigned count byte, a
                        // byte, one discarded byte, an int later used as the property count, an
                        // int used as the property list length in bytes, and a final byte giving
                        // the node name length.
                        header.firstCount = reader.readByte(in) & 0xFF;
                        header.secondByte = (byte) reader.readByte(in);
                        reader.readByte(in);
                        header.secondCount = reader.readInt(in);
                        header.thirdCount = reader.readInt(in);
                        header.thirdByte = (byte) reader.readByte(in);

                        // A record whose first byte is -6 with count 188, a nonzero second byte
                        // and a negative property list length is treated as a terminator and stops
                        // the loop. End of stream stops it too.
                        parsedHeader = !(header.firstByte == -6 && header.firstCount == 188 && header.secondByte != 0
                                && header.thirdCount < 0);
                    } else parsedHeader = false;
                    if(parsedHeader){
                        // Although it is named firstCount, this is the unsigned node name length.
                        // An empty name skips the whole switch and the trailing skip, and the loop
                        // goes straight on to the next header.
                        final int firstCount = header.thirdByte & 0xFF;
                        if (firstCount > 0){
                            final String nodeName = reader.readString(in, firstCount);
                            final NodeToken token = NodeToken.fromName(nodeName);
                            // requiredLength is the position just past this record's property
                            // list. Child records lie beyond it, so the same loop reads them next,
                            // as ordinary records that follow.
                            final int requiredLength = reader.position + header.thirdCount;
                            final int propertiesEnd = header.secondCount;
                            // every property takes at least one byte of the property list
                            if(propertiesEnd < 0 || (propertiesEnd > 0 && propertiesEnd > header.thirdCount)){
                                throw new IOException("Invalid FBX node property count: " + propertiesEnd);
                            }
                            // Each case either reads some of the record's properties into the
                            // parser or only updates token state. Whatever a case leaves unread is
                            // skipped after the switch, so a case may stop early without losing
                            // its place in the stream.
                            switch (token){
                                case Vertices:
                                    // Vertices are used only while a Model object (as in the older
                                    // layout) or a Geometry object is current.
                                    if(reader.currentToken == NodeToken.Model || reader.currentToken == NodeToken.Geometry){
                                        final boolean useDouble = reader.settings.options.isReaderFbxHighAccuracyDoubleConversion();
                                        // Inside a Shape, the vertices fill the current layer
                                        // element once, as doubles; a later Vertices record for
                                        // the same layer keeps the first array.
                                        if(reader.readAnimations && reader.parentToken == NodeToken.Shape){
                                            if(reader.currentLayerElement().values == null){
                                                final LayerElement layer = reader.currentLayerElement();
                                                final double[] values;
                                                if(propertiesEnd != 0){
                                                    // The array may arrive as one packed float[] or
                                                    // double[] property, or as propertiesEnd separate
                                                    // Double properties. In the separate case the first
                                                    // Double has already been read, and each later value
                                                    // is preceded by a type byte that is read and
                                                    // dropped.
                                                    final Object property = reader.readProperty(in);
                                                    if(property instanceof Double){
                                                        values = new double[propertiesEnd];
                                                        values[0] = (Double) property;
                                                        for (int i = 1; i < propertiesEnd; i++){
                                                            reader.readByte(in);
                                                            values[i] = reader.readDouble(in);
                                                        }
                                                    } else if(property instanceof float[]){
                                                        // Packed floats are widened one by one into a new
                                                        // double array of the same length.
                                                        final float[] f = (float[]) property;
                                                        values = new double[f.length];
                                                        for (int i = 0; i < f.length; i++){
                                                            values[i] = f[i];
                                                        }
                                                    } else if(property instanceof double[]){
                                                        values = (double[])property;
                                                    } else values = null;
                                                } else {
                                                    values = null;
                                                }
                                                layer.values = values;
                                            }

                                            // Resetting parentToken here ends the Shape context,
                                            // so later Normals, Colors, UV or Indexes records are
                                            // no longer routed into this layer element.
                                            reader.parentToken =NodeToken.IGNORE;
                                        } else{
                                            final Geometry object = reader.currentObject();
                                            // Only the first vertex array of an object is kept. A
                                            // repeated Vertices record is left unread and skipped
                                            // as a whole.
                                            if(object.vertices == null){
                                                // With the high-accuracy option, coordinates are
                                                // stored as float offsets from object.translation,
                                                // which is set from the leading values. This way
                                                // large double coordinates keep their low digits
                                                // after narrowing to float.
                                                if(useDouble){
                                                    final float[] vertices;
                                                    final Vec3 reductor = object.translation;
                                                    if(propertiesEnd != 0){
                                                        Object property = reader.readProperty(in);
                                                        // Per-value form: the first value sets the x of the
                                                        // reference point, and value i is stored minus
                                                        // reference component i % 3. Example: doubles 1000.5
                                                        // at index 0 and 1001.0 at index 3 are stored as 0.0
                                                        // and 0.5.
                                                        if(property instanceof Double){
                                                            vertices = new float[propertiesEnd];
                                                            final double first = (Double) property;
                                                            reductor.setX((float) first);
                                                            vertices[0] = (float) (first - reductor.x);
                                                            for (int i = 1; i < propertiesEnd; i++){
                                                                reader.readByte(in);
                                                                final double dbl = reader.readDouble(in);
                                                                if(i < 2){
                                                                    reductor.set(i, (float) dbl);
                                                                }

                                                                vertices[i] = (float) (dbl - reductor.get(i % 3));
                                                            }
                                                        } else if(property instanceof float[]){
                                                            final float[] f = (float[]) property;
                                                            reductor.setZero();
                                                            vertices = f;
                                                        } else if(property instanceof double[]){
                                                            // Packed doubles take their first three values as
                                                            // the reference point. Example: {10, 20, 30, 11, 20,
                                                            // 30} is stored as {0, 0, 0, 1, 0, 0}, with
                                                            // translation (10, 20, 30).
                                                            final double[] dbls = (double[])property;
                                                            vertices = new float[dbls.length];
                                                            if(dbls.length != 0){
                                                                reductor.set((float) dbls[0], (float) dbls[1], (float) dbls[2]);
                                                                for (int i = 0; i < dbls.length; i++){
                                                                    vertices[i] = (float) (dbls[i] - reductor.get(i % 3));
                                                                }
                                                            }
                                                        } else vertices = null;
                                                    } else vertices = null;
                                                    object.vertices = vertices;
                                                } else {
                                                    // Without the option, the values are read straight
                                                    // into a float array of propertiesEnd entries, and
                                                    // translation is left untouched.
                                                    object.vertices = reader.readFloatArray(in, propertiesEnd);
                                                }
                                            }
                                        }
                                    }
                                    break;
                                case Normals:
                                    // Normals are read only when the settings option enables them.
                                    // Otherwise the whole record falls to the trailing skip.
                                    if(reader.settings.options.isReaderFbxNormals()){
                                        // In a dirty file, normals are accepted without a
                                        // LayerElementNormal parent. In a Shape context they go to
                                        // the layer element's coords field instead, first record
                                        // only.
                                        if(reader.dirty || reader.parentToken == NodeToken.LayerElementNormal){
                                            if(reader.currentToken == NodeToken.Model || reader.currentToken == NodeToken.Geometry){
                                                final Geometry object = reader.currentObject();
                                                if(object.normals == null){
                                                    object.normals = reader.readFloatArray(in, propertiesEnd);
                                                }
                                            }
                                        } else{
                                            if(reader.readAnimations && reader.parentToken == NodeToken.Shape && reader.currentLayerElement().coords == null){
                                                reader.currentLayerElement().coords = reader.readFloatArray(in, propertiesEnd);
                                            }
                                        }
                                    }
                                    break;
                                // Edges and Visibility carry nothing that is kept; their
                                // properties are skipped after the switch.
                                case Edges:
                                case Visibility:
                                    break;
                                case PolygonVertexIndex:
                                    // polygonIndexes keeps the first array read for the current
                                    // object; later ones are ignored.
                                    if(reader.currentToken == NodeToken.Model || reader.currentToken == NodeToken.Geometry){
                                        final Geometry object = reader.currentObject();
                                        if(object.polygonIndexes == null){
                                            object.polygonIndexes = reader.readIntArray(in, propertiesEnd);
                                        }
                                    }
                                    break;
                                case Smoothing:
                                    // Smoothing groups need a LayerElementSmoothing parent unless
                                    // the file is dirty, and only the first array per object is
                                    // kept.
                                    if(reader.dirty || reader.parentToken == NodeToken.LayerElementSmoothing){
                                        if(reader.currentToken == NodeToken.Model || reader.currentToken == NodeToken.Geometry){
                                            final Geometry object = reader.currentObject();
                                            if(object.smoothingGroups == null){
                                                object.smoothingGroups = reader.readIntArray(in, propertiesEnd);
                                            }
                                        }
                                    }
                                    break;
                                case Colors:
                                    // Outside a color layer element and in a Shape context, Colors
                                    // are stored into the layer element's normals field, first
                                    // record only.
                                    if(reader.dirty || reader.parentToken == NodeToken.LayerElementColor){
                                        if(reader.currentToken == NodeToken.Model || reader.currentToken == NodeToken.Geometry){
                                            final Geometry object = reader.currentObject();
                                            if(object.colors == null){
                                                object.colors = reader.readFloatArray(in, propertiesEnd);
                                            }
                                        }
                                    } else {
                                        if(reader.readAnimations){
                                            if(reader.parentToken == NodeToken.Shape){
                                                if(reader.currentLayerElement().normals == null){
                                                    reader.currentLayerElement().normals = reader.readFloatArray(in, propertiesEnd);
                                                }
                                            }
                                        }
                                    }
                                    break;
                                case ColorIndex:
                                    // ColorIndex follows the same parent rule as Colors but has no
                                    // Shape branch, so shape color indexes are skipped.
                                    if(reader.dirty || reader.parentToken == NodeToken.LayerElementColor){
                                        if(reader.currentToken == NodeToken.Model || reader.currentToken == NodeToken.Geometry){
                                            final Geometry object = reader.currentObject();
                                            if(object.colorIndexes == null){
                                                object.colorIndexes = reader.readIntArray(in, propertiesEnd);
                                            }
                                        }
                                    }
                                    break;
                                case UV:
                                case TextureUV:
                                    // UV arrays are keyed by reader.depth, the set index taken
                                    // from the last LayerElementUV. Several UV sets of one object
                                    // live side by side, and a repeated set index keeps its first
                                    // array.
                                    if(reader.dirty || reader.parentToken == NodeToken.LayerElementUV){
                                        if(reader.currentToken == NodeToken.Model || reader.currentToken == NodeToken.Geometry){
                                            final Geometry object = reader.currentObject();
                                            if(!object.uvs.containsKey(reader.depth)){
                                                object.uvs.put(reader.depth, reader.readFloatArray(in, propertiesEnd));
                                            }
                                        }
                                    } else{
                                        // In a Shape context, UVs go to the layer element's
                                        // valuesByLayer map under the same depth key.
                                        if(reader.readAnimations && reader.parentToken == NodeToken.Shape && !reader.currentLayerElement().valuesByLayer.containsKey(reader.depth)){
                                            reader.currentLayerElement().valuesByLayer.put(reader.depth, reader.readFloatArray(in, propertiesEnd));
                                        }
                                    }
                                    break;
                                case UVIndex:
                                    // UV index arrays use the same depth key as the UV values, so
                                    // set n's values and indexes pair up under key n.
                                    if(reader.dirty || reader.parentToken == NodeToken.LayerElementUV){
                                        if(reader.currentToken == NodeToken.Model || reader.currentToken == NodeToken.Geometry){
                                            final Geometry object = reader.currentObject();
                                            if(!object.vertexIndexes.containsKey(reader.depth)){
                                                object.vertexIndexes.put(reader.depth, reader.readIntArray(in, propertiesEnd));
                                            }
                                        }
                                    }
                                    break;
                                case Materials:
                                    // Material indexes are kept once per object, under a
                                    // LayerElementMaterial parent or in a dirty file.
                                    if(reader.dirty || reader.parentToken == NodeToken.LayerElementMaterial){
                                        if(reader.currentToken == NodeToken.Model || reader.currentToken == NodeToken.Geometry){
                                            final Geometry object = reader.currentObject();
                                            if(object.materialIndexes == null){
                                                object.materialIndexes = reader.readIntArray(in, propertiesEnd);
                                            }
                                        }
                                    }
                                    break;
                                case TextureId:
                                    if(reader.dirty || reader.parentToken == NodeToken.LayerElementTexture){
                                        if(reader.currentToken == NodeToken.Model || reader.currentToken == NodeToken.Geometry){
                                            final Geometry object = reader.currentObject();
                                            // The array is read before the null check so that both
                                            // the first-assignment branch and the merge branch can
                                            // use it.
                                            final int[] value = reader.readIntArray(in, propertiesEnd);
                                            // a later TextureId field fills the entries still unset (negative)
                                            if(object.textureIndexes == null){
                                                object.textureIndexes = value;
                                            } else{
                                                // Example merge: existing {-1, 2} and new {5, 7}
                                                // give {5, 2}. A new array of a different length is
                                                // read but dropped.
                                                if(value.length == object.textureIndexes.length){
                                                    for (int i = 0; i < value.length; i++){
                                                        if(object.textureIndexes[i] < 0){
                                                            object.textureIndexes[i] = value[i];
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    break;
                                case FBXVersion:
                                    // The first property must be an Integer. dirty is true for
                                    // FBXVersion values below 6000; in such files many field cases
                                    // accept data without a matching LayerElement parent, and
                                    // Models and Children records are honoured.
                                    reader.dirty = (Integer)reader.readProperty(in) < 6000;
                                    break;
                                case Models:
                                    // In a dirty file, a Models record opens the object section
                                    // the same way an Objects record does.
                                    if(reader.dirty){
                                        reader.tokenState = NodeToken.Objects;
                                    }
                                    break;
                                case Objects:
                                    // Section records such as Objects, Takes, Relations and
                                    // Connections only set tokenState. Object records below check
                                    // it with isToken before creating anything.
                                    reader.tokenState = NodeToken.Objects;
                                    break;
                                case Model:
                                    // In the object section, a Model record starts a new FbxModel,
                                    // makes it current, clears any layer context and reads its own
                                    // properties into it. Inside a Take, a Model record instead
                                    // adds a new TransformChain to the current track.
                                    if(reader.isToken(NodeToken.Objects)){
                                        reader.currentToken = token;
                                        reader.parentToken =NodeToken.IGNORE;
                                        reader.models.add(new FbxModel());
                                        final FbxModel current = reader.currentModel();
                                        reader.readProperties(in, requiredLength, current);
                                    } else if(reader.isToken(NodeToken.Takes)){
                                        if(reader.currentToken == NodeToken.Take){
                                            if(reader.readAnimations){
                                                final TransformChain chain = new TransformChain();
                                                reader.currentTrack().chains.add(chain);
                                                final TransformChain current = reader.currentTransformChain();
                                                reader.readProperties(in, requiredLength, current);
                                            }
                                        }
                                    }
                                    break;
                                case Material:
                                    // Material, Texture, Geometry, NodeAttribute and Video records
                                    // follow one pattern: append a new object, make its token
                                    // current, clear parentToken, then read the record's
                                    // properties into the new object.
                                    if(reader.isToken(NodeToken.Objects)){
                                        reader.currentToken = token;
                                        reader.parentToken =NodeToken.IGNORE;
                                        reader.materials.add(new FbxMaterial());
                                        final FbxMaterial current = reader.currentMaterial();
                                        reader.readProperties(in, requiredLength, current);
                                    }
                                    break;
                                case Texture:
                                    if(reader.isToken(NodeToken.Objects)){
                                        reader.currentToken = token;
                                        reader.parentToken =NodeToken.IGNORE;
                                        reader.mapLinks.add(new MaterialMap());
                                        final MaterialMap current = reader.currentMapLink();
                                        reader.readProperties(in, requiredLength, current);
                                    }
                                    break;
                                case Children:
                                    // Children lists are read only in dirty files while a Model is
                                    // current. Every id is read as a String first, then each
                                    // becomes a connection from the child to the current model's
                                    // name.
                                    if(reader.dirty){
                                        if(reader.currentToken == NodeToken.Model){
                                            final FbxModel current = reader.currentModel();
                                            final String[] childIds = new String[propertiesEnd];
                                            for (int i = 0; i < propertiesEnd; i++){
                                                childIds[i] = (String)reader.readProperty(in);
                                            }
                                            for (int i = 0; i < propertiesEnd; i++){
                                                final String child = childIds[i];
                                                reader.connections.add(new Connection(child, current.getName(), null));
                                            }
                                        }
                                    }
                                    break;
                                case TypeFlags:
                                    // TypeFlags sets the type of the current model, or the name of
                                    // the current Document when a NodeAttribute is current;
                                    // otherwise it is skipped.
                                    if(reader.currentToken == NodeToken.Model){
                                        reader.currentModel().type = (String)reader.readProperty(in);
                                    } else if(reader.currentToken == NodeToken.NodeAttribute){
                                        reader.currentDocument().name = (String)reader.readProperty(in);
                                    }
                                    break;
                                case Geometry:
                                    if(reader.isToken(NodeToken.Objects)){
                                        reader.currentToken = token;
                                        reader.parentToken =NodeToken.IGNORE;
                                        reader.geometries.add(new Geometry());
                                        final Geometry current = reader.currentGeometry();
                                        reader.readProperties(in, requiredLength, current);
                                    }
                                    break;
                                case NodeAttribute:
                                    if(reader.isToken(NodeToken.Objects)){
                                        reader.currentToken = token;
                                        reader.parentToken =NodeToken.IGNORE;
                                        reader.documents.add(new Document());
                                        final Document current = reader.currentDocument();
                                        reader.readProperties(in, requiredLength, current);
                                    }
                                    break;
                                case Name:
                                    // Layer names are keyed by the same depth as UV sets, so each
                                    // name is stored alongside the UV set with that index.
                                    if(reader.dirty || reader.parentToken == NodeToken.LayerElementUV){
                                        if(reader.currentToken == NodeToken.Model || reader.currentToken == NodeToken.Geometry){
                                            final Geometry object = reader.currentObject();
                                            if(!object.names.containsKey(reader.depth)){
                                                object.names.put(reader.depth, (String)reader.readProperty(in));
                                            }
                                        }
                                    }
                                    break;
                                case RelativeFilename:
                                    // RelativeFilename goes to the texture link or to the embedded
                                    // video, depending on which object is current. FileName
                                    // applies only to textures, and Filename only to videos.
                                    if(reader.currentToken == NodeToken.Texture){
                                        reader.currentMapLink().relFileName = (String)reader.readProperty(in);
                                    } else if(reader.currentToken == NodeToken.Video){
                                        reader.currentEmbeddedTexture().relFileName = (String)reader.readProperty(in);
                                    }
                                    break;
                                case FileName:
                                    if(reader.currentToken == NodeToken.Texture){
                                        reader.currentMapLink().fileName = (String)reader.readProperty(in);
                                    }
                                    break;
                                case Filename:
                                    if(reader.currentToken == NodeToken.Video){
                                        reader.currentEmbeddedTexture().fileName = (String)reader.readProperty(in);
                                    }
                                    break;
                                case C:
                                case Connect:
                                    // Both connection forms need the Connections section. Connect
                                    // carries String ids, while C carries Long ids that are turned
                                    // into decimal strings, so both end up keyed alike. The first
                                    // property is read and dropped, and a fourth property, when
                                    // present, is kept as nodeId.
                                    if(reader.isToken(NodeToken.Connections)){
                                        reader.currentToken = token;
                                        reader.parentToken =NodeToken.IGNORE;

                                        final Connection con;
                                        if(reader.currentToken == NodeToken.Connect){
                                            reader.readProperty(in);
                                            final String baseId = (String)reader.readProperty(in);
                                            final String targetId = (String)reader.readProperty(in);
                                            final String nodeId;
                                            if(propertiesEnd > 3){
                                                nodeId = (String) reader.readProperty(in);
                                            } else nodeId = null;
                                            con = new Connection(baseId, targetId, nodeId);
                                        } else if(reader.currentToken == NodeToken.C){
                                            reader.readProperty(in);
                                            final String baseId = ((Long)reader.readProperty(in)).toString();
                                            final String targetId = ((Long)reader.readProperty(in)).toString();
                                            final String nodeId;
                                            if(propertiesEnd > 3){
                                                nodeId = (String) reader.readProperty(in);
                                            } else nodeId = null;
                                            con = new Connection(baseId, targetId, nodeId);
                                        } else con = null;

                                        if(con != null){
                                            reader.connections.add(con);
                                        }
                                    }
                                    break;
                                case Content:
                                    if(reader.currentToken == NodeToken.Video){
                                        // Embedded data is read only when the record has at least
                                        // one property. The first property is taken as the raw
                                        // bytes.
                                        if(header.secondCount > 0){
                                            reader.currentEmbeddedTexture().data = (byte[]) reader.readProperty(in);
                                        }
                                    }
                                    break;
                                case Shape:
                                    // A Shape adds a LayerElement to the current object and sets
                                    // parentToken to Shape. The following Normals, Colors, UV and
                                    // Indexes records are then routed into it until a Vertices
                                    // record clears the context.
                                    if(reader.readAnimations){
                                        if(reader.currentToken == NodeToken.Model || reader.currentToken == NodeToken.Geometry){
                                            reader.currentObject().layers.add(new LayerElement());
                                            reader.readProperties(in, requiredLength, reader.currentLayerElement());
                                            reader.parentToken =NodeToken.Shape;
                                        }
                                    }
                                    break;
                                case LayerElementNormal:
                                case LayerElementColor:
                                case LayerElementTransparentUV:
                                case LayerElementMaterial:
                                case LayerElementTexture:
                                case LayerElementSmoothing:
                                case LayerElementTransparentTextures:
                                    // These records only note which layer kind is open. The field
                                    // records that follow compare parentToken against it.
                                    reader.parentToken = token;
                                    break;
                                case LayerElementUV:
                                    // The UV set index is the first property when there is one,
                                    // and 0 otherwise. It becomes reader.depth for the later UV,
                                    // UVIndex and Name records.
                                    if(header.secondCount > 0){
                                        reader.depth = (Integer)reader.readProperty(in);
                                        reader.parentToken = token;
                                    } else {
                                        reader.depth = 0;
                                        reader.parentToken = token;
                                    }
                                    break;
                                case Deformer:
                                case SubDeformer:
                                    // Deformer and SubDeformer always become current, so that
                                    // Indexes is routed to a cluster. A Cluster is created only
                                    // when animations are read.
                                    reader.currentToken = token;
                                    reader.parentToken =NodeToken.IGNORE;
                                    if(reader.readAnimations){
                                        reader.clusters.add(new Cluster());
                                        final Cluster current = reader.currentCluster();
                                        reader.readProperties(in, requiredLength, current);
                                    }
                                    break;
                                case Transform:
                                    if(reader.readAnimations){
                                        // Transform and TransformLink fill the most recent
                                        // cluster, so they must follow its Deformer or SubDeformer
                                        // record.
                                        reader.currentCluster().linkTransform = reader.readMatrix(in, propertiesEnd);
                                    }
                                    break;
                                case TransformLink:
                                    if(reader.readAnimations){
                                        reader.currentCluster().transformLink = reader.readMatrix(in, propertiesEnd);
                                    }
                                    break;
                                case Indexes:
                                    if(reader.readAnimations){
                                        // Indexes go to the current cluster inside a deformer, or
                                        // to the Shape's layer element inside a Model or Geometry.
                                        if(reader.currentToken == NodeToken.Deformer || reader.currentToken == NodeToken.SubDeformer){
                                            reader.currentCluster().indexes = reader.readIntArray(in, propertiesEnd);
                                        } else if(reader.currentToken == NodeToken.Model || reader.currentToken == NodeToken.Geometry){
                                            if(reader.parentToken == NodeToken.Shape){
                                                reader.currentLayerElement().indices = reader.readIntArray(in, propertiesEnd);
                                            }
                                        }
                                    }
                                    break;
                                case Weights:
                                    if(reader.readAnimations){
                                        // Weights always go to the latest cluster, whichever
                                        // object is current.
                                        reader.currentCluster().weights = reader.readFloatArray(in, propertiesEnd);
                                    }
                                    break;
                                case Takes:
                                    reader.tokenState = NodeToken.Takes;
                                    break;
                                case Take:
                                    // A Take starts a new TransformTrack, and Model records inside
                                    // it then add transform chains to that track.
                                    if(reader.isToken(NodeToken.Takes)){
                                        reader.currentToken = token;
                                        reader.parentToken =NodeToken.IGNORE;
                                        if(reader.readAnimations){
                                            reader.tracks.add(new TransformTrack());
                                            final TransformTrack current = reader.currentTrack();
                                            reader.readProperties(in, requiredLength, current);
                                        }
                                    }
                                    break;
                                case Channel:
                                    if(reader.currentToken == NodeToken.Take){
                                        if(reader.readAnimations){
                                            final TransformChain chain = reader.currentTransformChain();
                                            if(chain != null){
                                                // The channel's properties are read before it is
                                                // pushed. Its slot in channelGrid is then chosen:
                                                // axisIndex gives the column, and the channel below
                                                // the axis channels on the stack gives the row, with
                                                // 0 for T, 1 for R and 2 for S.
                                                final Channel channel = new Channel();
                                                reader.readProperties(in, requiredLength, channel);
                                                chain.axisStack.push(channel);
                                                int axisName = -1;
                                                if(!chain.axisStack.isEmpty()){
                                                    final int ai = chain.axisIndex();
                                                    if(ai >= 0){
                                                        // the enclosing T/R/S channel lies below the axis channels on the stack
                                                        final int stackSize = chain.axisStack.size() - 1 - 1;
                                                        // Example: with stack [T, X] and axisIndex 0,
                                                        // stackSize is 0 and the lookup reads element 0, the
                                                        // T channel, which gives row 0.
                                                        final Channel cb = chain.axisStack.get(stackSize - ai);
                                                        final String id = cb.getName();
                                                        if(id.equals("T")){
                                                            axisName = 0;
                                                        } else if(id.equals("R")){
                                                            axisName = 1;
                                                        } else if(id.equals("S")){
                                                            axisName = 2;
                                                        }
                                                    }
                                                }
                                                int axisIndex = chain.axisIndex();
                                                if(axisName >= 0 && axisIndex >= 0){
                                                    // A second channel for an already filled slot aborts
                                                    // the read with an unchecked exception.
                                                    if(chain.channelGrid[axisName][axisIndex] != null){
                                                        throw new RuntimeException();
                                                    }
                                                    chain.channelGrid[axisName][axisIndex] = channel;
                                                }
                                            }
                                        }
                                    }
                                    break;
                                case Key:
                                    if(reader.currentToken == NodeToken.Take){
                                        if(reader.readAnimations){
                                            final Channel channel = reader.peekCurrentChannel();
                                            if(channel != null && reader.currentTransformChain().containsChannel(channel)){
                                                // Key relies on keyCount from an earlier KeyCount
                                                // record. The count may not exceed the bytes left in
                                                // the record (for example, 4 keys with 3 bytes left
                                                // throws). The loop also stops at the record end,
                                                // leaving any remaining slots zero.
                                                final int keyCount = channel.keyCount;
                                                if(keyCount < 0 || keyCount > requiredLength - reader.position){
                                                    throw new IOException("Invalid FBX key count: " + keyCount);
                                                }
                                                final CurveData curve = new CurveData();
                                                curve.times = new long[keyCount];
                                                curve.values = new float[keyCount];
                                                channel.curve = curve;
                                                for (int i = 0; requiredLength > reader.position && i < keyCount; i++){
                                                    // Each key is a time read as a long, followed by a
                                                    // Double value that is narrowed to float.
                                                    final long time = reader.readLongProperty(in);
                                                    final double value = (Double)reader.readProperty(in);
                                                    curve.times[i] = time;
                                                    curve.values[i] = (float) value;
                                                }
                                            }
                                        }
                                    }
                                    break;
                                case Default:
                                    if(reader.currentToken == NodeToken.Take){
                                        if(reader.readAnimations){
                                            final Channel channel = reader.peekCurrentChannel();
                                            if(channel != null && reader.currentTransformChain().containsChannel(channel)){
                                                // Default stores the channel's constant value, and
                                                // only for a channel that belongs to the current
                                                // chain.
                                                channel.value = (float)((Double)reader.readProperty(in)).doubleValue();
                                            }
                                        }
                                    }
                                    break;
                                case KeyCount:
                                    if(reader.currentToken == NodeToken.Take){
                                        if(reader.readAnimations){
                                            final Channel channel = reader.peekCurrentChannel();
                                            if(channel != null && reader.currentTransformChain().containsChannel(channel)){
                                                // KeyCount must come before Key for the same
                                                // channel, because Key sizes its arrays from this
                                                // value.
                                                channel.keyCount = (Integer)reader.readProperty(in);
                                            }
                                        }
                                    }
                                    break;
                                case Video:
                                    if(reader.isToken(NodeToken.Objects)){
                                        reader.currentToken = token;
                                        reader.parentToken =NodeToken.IGNORE;
                                        reader.embeddedTextures.add(new EmbeddedTexture());
                                        final EmbeddedTexture current = reader.currentEmbeddedTexture();
                                        reader.readProperties(in, requiredLength, current);
                                    }
                                    break;
                                case AnimationCurveNode:
                                    // AnimationCurveNode, AnimationStack, AnimationCurve and
                                    // AnimationLayer always become current and clear parentToken,
                                    // even when animations are off. An AnimationStack is stored as
                                    // an AnimationLayer in reader.layers, and an AnimationLayer as
                                    // an AnimationCurveGroup in reader.curveGroups.
                                    reader.currentToken = token;
                                    reader.parentToken =NodeToken.IGNORE;
                                    if(reader.readAnimations){
                                        reader.curveNodes.add(new CurveNode());
                                        final CurveNode current = reader.curveNodes.get(reader.curveNodes.size() - 1);
                                        reader.readProperties(in, requiredLength, current);
                                    }
                                    break;
                                case AnimationStack:
                                    reader.currentToken = token;
                                    reader.parentToken =NodeToken.IGNORE;
                                    if(reader.readAnimations){
                                        reader.layers.add(new AnimationLayer());
                                        final AnimationLayer current = reader.layers.get(reader.layers.size() - 1);
                                        reader.readProperties(in, requiredLength, current);
                                    }
                                    break;
                                case AnimationCurve:
                                    reader.currentToken = token;
                                    reader.parentToken =NodeToken.IGNORE;
                                    if(reader.readAnimations){
                                        reader.curves.add(new CurveData());
                                        final CurveData current = reader.currentCurve();
                                        reader.readProperties(in, requiredLength, current);
                                    }
                                    break;
                                case AnimationLayer:
                                    reader.currentToken = token;
                                    reader.parentToken =NodeToken.IGNORE;
                                    if(reader.readAnimations){
                                        reader.curveGroups.add(new AnimationCurveGroup());
                                        final AnimationCurveGroup current = reader.curveGroups.get(reader.curveGroups.size() - 1);
                                        reader.readProperties(in, requiredLength, current);
                                    }
                                    break;
                                case KeyTime:
                                    if(reader.readAnimations){
                                        // KeyTime and KeyValueFloat fill the most recent
                                        // AnimationCurve, so they must follow that curve's record.
                                        reader.currentCurve().times = reader.readLongArray(in, propertiesEnd);
                                    }
                                    break;
                                case KeyValueFloat:
                                    if(reader.readAnimations){
                                        reader.currentCurve().values = reader.readFloatArray(in, propertiesEnd);
                                    }
                                    break;
                                case P:
                                case Property:
                                    // A property record needs a name plus at least one value.
                                    // Names that PropertyName does not know map to IGNORE, and
                                    // their values fall to the trailing skip.
                                    if(propertiesEnd > 1){
                                        final String nameStr = (String) reader.readProperty(in);
                                        final PropertyName name = PropertyName.fromName(nameStr);
                                        if(name != PropertyName.IGNORE){
                                            switch (reader.currentToken){
                                                case Model:
                                                    final FbxModel modelNode = reader.currentModel();
                                                    switch (name){
                                                        case Lcl_Translation:
                                                            final Vec3 lclT = reader.readVec3(in);
                                                            // Local translation, rotation and scaling fill
                                                            // components 0 to 2, 3 to 5 and 6 to 8 of
                                                            // lclTransform. The Geometric values below use the
                                                            // same layout in preTransform.
                                                            modelNode.lclTransform.components[0] = lclT.x;
                                                            modelNode.lclTransform.components[1] = lclT.y;
                                                            modelNode.lclTransform.components[2] = lclT.z;
                                                            break;
                                                        case Lcl_Rotation:
                                                            final Vec3 lclR = reader.readVec3(in);
                                                            modelNode.lclTransform.components[3] = lclR.x;
                                                            modelNode.lclTransform.components[4] = lclR.y;
                                                            modelNode.lclTransform.components[5] = lclR.z;
                                                            break;
                                                        case Lcl_Scaling:
                                                            final Vec3 lclS = reader.readVec3(in);
                                                            modelNode.lclTransform.components[6] = lclS.x;
                                                            modelNode.lclTransform.components[7] = lclS.y;
                                                            modelNode.lclTransform.components[8] = lclS.z;
                                                            break;
                                                        case ScalingPivot:
                                                            final Vec3 v4 = reader.readVec3(in);
                                                            modelNode.lclTransform.scalingPivot = v4;
                                                            break;
                                                        case RotationPivot:
                                                            final Vec3 v5 = reader.readVec3(in);
                                                            modelNode.lclTransform.rotationPivot = v5;
                                                            break;
                                                        case ScalingOffset:
                                                            final Vec3 v6 = reader.readVec3(in);
                                                            modelNode.lclTransform.scalingOffset = v6;
                                                            break;
                                                        case RotationOffset:
                                                            final Vec3 v7 = reader.readVec3(in);
                                                            modelNode.lclTransform.rotationOffset = v7;
                                                            break;
                                                        case GeometricScaling:
                                                            final Vec3 v1 = reader.readVec3(in);
                                                            modelNode.preTransform.components[6] = v1.x;
                                                            modelNode.preTransform.components[7] = v1.y;
                                                            modelNode.preTransform.components[8] = v1.z;
                                                            break;
                                                        case GeometricTranslation:
                                                            final Vec3 v2 = reader.readVec3(in);
                                                            modelNode.preTransform.components[0] = v2.x;
                                                            modelNode.preTransform.components[1] = v2.y;
                                                            modelNode.preTransform.components[2] = v2.z;
                                                            break;
                                                        case GeometricRotation:
                                                            final Vec3 v3 = reader.readVec3(in);
                                                            modelNode.preTransform.components[3] = v3.x;
                                                            modelNode.preTransform.components[4] = v3.y;
                                                            modelNode.preTransform.components[5] = v3.z;
                                                            // preTransform.active is set only here. It is true
                                                            // only when the record came through the P token
                                                            // rather than Property.
                                                            modelNode.preTransform.active = token == NodeToken.P;
                                                            break;
                                                        case PreRotation:
                                                            final Vec3 rv = reader.readVec3(in);
                                                            // An all-zero pre or post rotation is stored as null
                                                            // instead of a zero vector.
                                                            modelNode.lclTransform.preRotation = (!rv.isZeroVector()) ? rv : null;
                                                            break;
                                                        case PostRotation:
                                                            final Vec3 rv2 = reader.readVec3(in);
                                                            modelNode.lclTransform.postRotation = (!rv2.isZeroVector()) ? rv2 : null;
                                                            break;
                                                    }
                                                    break;
                                                case Material:
                                                    final FbxMaterial material = reader.currentMaterial();
                                                    switch (name){
                                                        case DiffuseColor:
                                                            // Color properties are read with readColor and
                                                            // factors with readFloatProperty. Opacity is stored
                                                            // in the transparency field.
                                                            final Color3 vec = reader.readColor(in);
                                                            material.diffuse = vec;
                                                            break;
                                                        case DiffuseFactor:
                                                            final float diffuse = reader.readFloatProperty(in);
                                                            material.diffuseFactor = diffuse;
                                                            break;
                                                        case EmissiveColor:
                                                            final Color3 emissive = reader.readColor(in);
                                                            material.emission = emissive;
                                                            break;
                                                        case EmissiveFactor:
                                                            final float emissiveFct = reader.readFloatProperty(in);
                                                            material.emissiveFactor = emissiveFct;
                                                            break;
                                                        case AmbientColor:
                                                            final Color3 ambient = reader.readColor(in);
                                                            material.ambient = ambient;
                                                            break;
                                                        case AmbientFactor:
                                                            final float ambientFct = reader.readFloatProperty(in);
                                                            material.ambientFactor = ambientFct;
                                                            break;
                                                        case SpecularColor:
                                                            final Color3 specColor = reader.readColor(in);
                                                            material.specular = specColor;
                                                            break;
                                                        case SpecularFactor:
                                                            final float specFactor = reader.readFloatProperty(in);
                                                            material.specularFactor = specFactor;
                                                            break;
                                                        case ShininessExponent:
                                                            final float shininess = reader.readFloatProperty(in);
                                                            material.shininess = shininess;
                                                            break;
                                                        case Opacity:
                                                            final float opacity = reader.readFloatProperty(in);
                                                            material.transparency = opacity;
                                                            break;
                                                    }
                                                    break;
                                                case Texture:
                                                    reader.currentMapLink();
                                                    switch (name){
                                                        case UVSet:
                                                            // UVSet values are read and dropped: propertiesEnd
                                                            // minus 2 in the loop plus one more, which together
                                                            // with the name accounts for all propertiesEnd
                                                            // properties. Example: 5 properties give the name, 3
                                                            // in the loop and 1 after it.
                                                            for (int i = 0; i < propertiesEnd - 2; i++){
                                                                reader.readProperty(in);
                                                            }
                                                            reader.readProperty(in);
                                                            break;
                                                    }
                                                    break;
                                            }
                                        }
                                    }
                                    break;
                                case Relations:
                                    reader.tokenState = NodeToken.Relations;
                                    break;
                                case Connections:
                                    reader.tokenState = NodeToken.Connections;
                                    break;
                                case SceneInfo:
                                    if(reader.isToken(NodeToken.Objects)){
                                        reader.currentToken = token;
                                        reader.parentToken =NodeToken.IGNORE;
                                    }
                                    break;
                            }
                            // Moves the stream to the end of this record's property list. The
                            // skipped count is added to position by hand because the skip goes to
                            // the stream directly, not through the parser.
                            if(requiredLength > reader.position){
                                final int dif = requiredLength - reader.position;
                                in.skip(dif);
                                reader.position += dif;
                            }
                        }

                        // Any record with a readable header, even one with an empty name, keeps
                        // the loop going. Only end of stream or the terminator record stops it.
                        keepReading = true;
                    }
                } while (keepReading);
            }
        } finally {
            // The try-with-resources blocks close the byte streams first; the Stream itself is
            // closed here, even if opening or parsing fails.
            stream.close();
        }

        // Linking happens only after every record has been read, so connections may name objects
        // that appear later in the file.
        reader.resolveScene(model);
        settings.postProcess(model);
    }

    /**
     * Number of header bytes discarded after the 18-byte string at the start of the file.
     */
    final static private int HEADER_LEFTOVERCOUNT = 9;
}
