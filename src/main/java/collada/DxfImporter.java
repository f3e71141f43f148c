/*
 * Reads a DXF drawing, in text or binary form, into a tree of nodes and turns its visible drawable
 * entities into one aggregated shape. DxfStreamReader holds the stream and the current group code.
 * A DocumentRoot's read call pulls code/value pairs; each node's parseGroup takes the codes it
 * knows, and readBody handles the shared ones and nests on code 0. Containers (the root, sections,
 * tables, blocks, and polylines or inserts flagged by group 66) collect children until an end
 * marker, while leaf entities stop at the next code 0 and hand it back to their parent. After
 * reading, document and palette must be set before buildShape walks the ENTITIES section,
 * expanding INSERTs from BLOCKS and resolving colours.
 */
package collada;

import com.ixledex.io.IByteInputStream;
import com.ixledex.io.ParserUtils;
import com.ixledex.io.log.Log;
import com.ixledex.math.Color4b;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.shape.IShapeRepresentation;
import com.ixledex.shape.geometry.Ellipse;
import com.ixledex.shape.geometry.LineStrip;
import com.ixledex.shape.geometry.Lines;
import com.ixledex.shape.geometry.Points;
import com.ixledex.shape.modifier.Aggregation;
import com.ixledex.shape.modifier.Orientation;
import com.ixledex.util.Array;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

public final class DxfImporter {
    /**
     * Segment count passed to every circle, arc and ellipse built here; it is static, so it must
     * be set before buildShape and is shared by all importers.
     */
    public static int defaultSegments;

    /**
     * Root of the parsed tree; buildShape and every colour lookup search its children for the
     * ENTITIES, BLOCKS and TABLES sections.
     */
    public DocumentRoot document;

    /**
     * Colour table indexed by DXF colour number; applyColor indexes it directly for numbers 1 to
     * 255, so it needs at least 256 entries.
     */
    public Color4b[] palette;

    /**
     * Builds one shape per visible top-level entity and aggregates them. An INSERT is expanded
     * here from its block, and each block child is converted with that insert so by-block and
     * by-layer colours come from the insert. Entities whose toShape returns null (no colour,
     * hidden, unsupported) are dropped.
     */
    public final IShapeRepresentation buildShape() {
        Array list = new Array();
        // Both sections must exist: findSection returns null for a missing one, and the loops
        // below dereference the result without a check.
        DxfNode entitiesSection = document.findSection("SECTION", "ENTITIES");
        DxfNode classesSection = document.findSection("SECTION", "BLOCKS");
        for (DxfNode e : entitiesSection.children) {
            if (e.visible) {
                IShapeRepresentation fm;
                if (e instanceof InsertEntity) {
                    InsertEntity insert = (InsertEntity) e;
                    Array list2 = new Array();
                    // The block is found by type BLOCK and the name read from the insert's group
                    // 2; a missing block yields null here.
                    DxfNode blockSection = classesSection.findSection("BLOCK", insert.blockName);
                    for (DxfNode child : blockSection.children) {
                        if (child.visible) {
                            IShapeRepresentation shape = child.toShape(document, insert, palette);
                            if (shape != null)
                                list2.add(shape);
                        }
                    }

                    // A block with no drawable children adds nothing, rather than adding an empty
                    // aggregation.
                    if (list2.isEmpty()) {
                        continue;
                    }

                    Transform trs = new Transform();
                    trs.setPosition(insert.position);
                    trs.setScale(insert.scale);
                    // Rotation is stored in degrees about Z, so 90 becomes a quarter-turn
                    // quaternion; a zero angle leaves the transform's default rotation in place.
                    if (insert.rotation != 0F) {
                        Quat rot = new Quat().setAxisAngle(Vec3.AXIS_Z, MathFunc.toRadians(insert.rotation));
                        trs.setRotation(rot);
                    }

                    // For example, an insert at (0,0,0) with scale (1,1,1) and rotation 0 is an
                    // identity.
                    if (trs.isIdentity()) {
                        trs = null;
                    }

                    // an identity placement (null) leaves the block where it is
                    fm = trs == null ? Aggregation.of(list2) : Aggregation.of(list2).at(trs);
                } else {
                    // Leaf entities get no insert, so a colour index of 0 (by block) resolves to
                    // no colour and the entity is dropped.
                    fm = e.toShape(document, null, palette);
                    if (fm == null)
                        continue;
                }

                list.add(fm);
            }
        }

        // The outer list may be empty if nothing was drawable; the aggregation is still built and
        // returned.
        return (IShapeRepresentation) Aggregation.of(list).wired();
    }

    /**
     * Rejects counts read from the file that are negative or too large to hold three floats per
     * vertex. For example, Integer.MAX_VALUE / 3 is 715827882, so 715827883 fails, while 715827882
     * * 3 still fits in an int.
     */
    private static int checkedCount(int count) throws IOException {
        if (count < 0 || count > Integer.MAX_VALUE / 3)
            throw new IOException("Invalid DXF element count: " + count);
        return count;
    }

    /**
     * Guards per-vertex writes. The array is null when the count group has not yet arrived, and
     * the index comes from a post-incremented counter starting at 0, so only the upper bound can
     * be exceeded.
     */
    private static int checkedIndex(Vec3Array array, int index) throws IOException {
        if (array == null || index >= array.length)
            throw new IOException("DXF vertex index out of range: " + index);
        return index;
    }

    /**
     * Same guard for float arrays; a null array means no element or bulge count was read before
     * the value.
     */
    private static int checkedIndex(float[] array, int index) throws IOException {
        if (array == null || index >= array.length)
            throw new IOException("DXF element index out of range: " + index);
        return index;
    }

    /**
     * Wraps the input and decodes one value per group code. Which field gets filled, and how many
     * bytes or lines are consumed, depends on the code's range. The format is detected lazily on
     * the first DxfNode.read.
     */
    public static final class DxfStreamReader {
        final InputStream input;
        /**
         * Set only for binary input; textReader is set only for text input, so exactly one of them
         * is used after detection.
         */
        IByteInputStream binaryInput;
        BufferedReader textReader;
        /**
         * Set when an EOF entity is met; every open read loop checks it and unwinds.
         */
        boolean eof;
        /**
         * Used both to decode text lines and to read null-terminated binary strings.
         */
        final Charset charset = Charset.forName("windows-1252");

        public DxfStreamReader(InputStream input) {
            this.input = input;
            this.firstRead = true;
        }

        boolean binary;
        /**
         * True until the first key is read; DxfNode.read uses it to sniff the header exactly once.
         */
        boolean firstRead;

        /**
         * Group code of the pair being processed; readValue picks the value type from it, so it
         * must be set before any read call.
         */
        int code;
        /**
         * The last value of each type is kept in its own field. A read method whose type does not
         * match the current code returns whatever the previous value of that type was, so callers
         * must choose the reader that matches the code.
         */
        private String text;
        private float number;
        private int integer;

        private final boolean inRange(int min, int max) {
            return code >= min && code <= max;
        }

        final float readNumber() throws IOException {
            readValue();
            return number;
        }

        final int readInt() throws IOException {
            readValue();
            return integer;
        }

        final String readText() throws IOException {
            readValue();
            return text;
        }

        /**
         * Consumes the value for the current code. In text mode each value is one line; in binary
         * mode the width follows the code range. Groups 290 to 299 and 160 to 169 are consumed
         * without storing anything.
         */
        final void readValue() throws IOException {
            if (inRange(290, 299)) {
                if (binary) {
                    binaryInput.readByte();
                } else {
                    String str = textReader.readLine();
                    ParserUtils.parseInt(str.trim());
                }
            } else if (inRange(60, 79) || inRange(170, 179) || inRange(270, 289)
                    || inRange(370, 389) ||
                    inRange(400, 409) || inRange(1060, 1070)) {
                // A binary 16-bit value is masked to unsigned, so it lands in 0..65535 and is
                // never negative on this path.
                if (binary) {
                    integer = (int) (binaryInput.readShort()) & 0xffff;
                } else {
                    String str = textReader.readLine();
                    integer = ParserUtils.parseInt(str.trim());
                }
            } else if (inRange(90, 99) || inRange(420, 429) || inRange(440, 449) || inRange(1071, 1071)
                    || inRange(450, 459)) {
                if (binary) {
                    integer = binaryInput.readInt();
                } else {
                    String str = textReader.readLine();
                    integer = ParserUtils.parseInt(str.trim());
                }
            } else if (inRange(160, 169)) {
                if (binary) {
                    binaryInput.readLong();
                } else {
                    String str = textReader.readLine();
                    ParserUtils.parseLong(str.trim());
                }
            } else if (inRange(10, 59) || inRange(110, 149) || inRange(210, 239) || inRange(460, 469) || inRange(
                    1010,
                    1059)) {
                // Binary values are 8-byte doubles and text values are parsed as double; both are
                // narrowed to float, so precision beyond float is lost.
                if (binary) {
                    number = (float) binaryInput.readDouble();
                } else {
                    String str = textReader.readLine();
                    number = (float) ParserUtils.parseDouble(str.trim());
                }
            } else if (inRange(0, 9) || inRange(100, 102) || inRange(105, 105) || inRange(300, 309) || inRange(
                    320,
                    369) ||
                    inRange(390, 399) || inRange(410, 419) || inRange(430, 439) || inRange(470, 481) || inRange(
                    999,
                    1003) ||
                    inRange(1005, 1009)) {

                // Binary strings are null-terminated and read with a cap of 2050 bytes; text
                // strings are trimmed, so leading and trailing spaces in DXF text are removed.
                if (binary) {
                    text = binaryInput.readStringNullTerminatedVarLength(2050, charset);
                } else {
                    text = textReader.readLine().trim();
                }
            } else if (inRange(310, 319) || inRange(1004, 1004)) {
                // Binary chunk values carry a one-byte length prefix followed by that many bytes.
                if (binary) {
                    int length = binaryInput.readByte();
                    text = binaryInput.readString(length);
                } else {
                    text = textReader.readLine().trim();
                }
            } else {
                // In text mode an unknown code's value line is skipped, which keeps code and value
                // lines in step. Binary data gives no length for an unknown code, so it cannot be
                // skipped and reading fails.
                if (binary) {
                    throw new UnsupportedOperationException("Dxf code not supported:" + code);
                } else {
                    textReader.readLine();
                }
            }
        }
    }

    /**
     * A node with top set treats code 0 as the start of a child entity rather than as its own end;
     * NamedSection inherits this.
     */
    public static class DocumentRoot extends DxfNode {
        public DocumentRoot() {
            top = true;
        }
    }

    /**
     * Base node of the parse tree. It reads code/value pairs, stores layer, visibility and colour
     * groups, and holds child nodes in file order. Subclasses extend parseGroup to capture their
     * own codes and override toShape to produce geometry.
     */
    public static class DxfNode {
        /**
         * Set when a container meets its end marker (ENDSEC, ENDTAB, ENDBLK, or SEQEND outside a
         * section) or when a leaf meets the next code 0; it stops the read loop.
         */
        private boolean done;
        boolean top;
        boolean visible = true;
        /**
         * 256 is the by-layer value in both colour resolvers; 0 means by block, and 1 to 255 index
         * the palette.
         */
        int colorIndex = 256;
        String layerName;

        final Array<DxfNode> children = new Array<DxfNode>();

        /**
         * Reads pairs until this node ends. It returns true when the node ended on its own end
         * marker or at EOF, and false when a leaf stopped at a code 0 whose type string it left
         * unread, so the caller must handle that pending code.
         */
        public final boolean read(DxfStreamReader r) throws IOException {
            down: while (true) {
                if (r.eof || done) {
                    break down;
                }

                int key;
                readKey: {
                    if (r.firstRead) {
                        r.firstRead = false;

                        // the first byte tells a binary DXF from a text DXF
                        byte[] first = new byte[1];
                        // The byte is read straight from the raw stream before any reader wraps
                        // it, so it must be put back by hand into the first header or key text.
                        first[0] = (byte) r.input.read();
                        byte[] head = "AutoCAD Binary DXF\r\n\u001a\0".getBytes();
                        // Only the first header byte is compared here; the full header is checked
                        // below once the rest is read.
                        if (first[0] == head[0]) {
                            r.binary = true;
                        }
                        String text = new String(first, r.charset);

                        if (r.binary) {
                            r.binaryInput = IByteInputStream.of(r.input, ByteOrder.LITTLE_ENDIAN);
                            // The byte already consumed plus the remaining header length completes
                            // the sentinel; after this check, control falls through to read the
                            // first binary group code.
                            text += r.binaryInput.readString(head.length - 1);
                            if (!text.equals("AutoCAD Binary DXF\r\n\u001a\0")) {
                                throw new IOException("Invalid binary DXF header");
                            }
                        } else {
                            r.textReader = new BufferedReader(new InputStreamReader(r.input, r.charset));
                        }

                        if (!r.binary) {
                            // The consumed first character is joined to the rest of the first line
                            // to form the first group code; for example "0" from the byte plus ""
                            // from the line gives code 0.
                            text += r.textReader.readLine();
                            key = ParserUtils.parseInt(text.trim());
                            break readKey;
                        }
                    }

                    // Binary group codes are 16-bit little-endian and masked to unsigned.
                    if (r.binary) {
                        key = ((int) r.binaryInput.readShort()) & 0xffff;
                    } else {
                        String str = r.textReader.readLine();
                        key = ParserUtils.parseInt(str.trim());
                    }
                }

                r.code = key;
                // On return, any value for this code has been consumed, unless a leaf stopped at
                // code 0.
                readBody(r);

                // A leaf that stopped at code 0 returns at once, without reading another key, so
                // the parent sees that same code 0 in r.code.
                if (!retain) {
                    return false;
                }
            }

            return true;
        }

        /**
         * Cleared only when a leaf ends at a code 0, which makes read return false.
         */
        private boolean retain = true;

        /**
         * Dispatches the current code. parseGroup gets the first chance; otherwise shared codes
         * are handled here. The loop repeats only after a child returned false, because r.code
         * then still holds that child's unread code 0 and this node must process it.
         */
        private void readBody(DxfStreamReader r) throws IOException {
            boolean go = true;
            while (go) {
                if (parseGroup(r)) {
                    break;
                }

                switch (r.code) {
                    case 0:
                        // Only containers start children. A leaf that sees code 0 marks itself
                        // done without reading the type, leaving it for its container.
                        if (top) {
                            DxfNode entity = null;
                            String typeStr = r.readText();
                            switch (typeStr) {
                                case "SECTION": {
                                    entity = new NamedSection(typeStr);
                                    break;
                                }
                                // End markers leave entity null, which ends this container below;
                                // the end marker itself creates no node.
                                case "ENDSEC":
                                    break;
                                case "TABLE": {
                                    entity = new NamedSection(typeStr);
                                    break;
                                }
                                case "ENDTAB":
                                    break;
                                case "BLOCK": {
                                    entity = new NamedSection(typeStr);
                                    break;
                                }
                                case "ENDBLK":
                                    break;
                                // The EOF node's read exits at once because r.eof is set, and
                                // every enclosing loop then breaks on the same flag.
                                case "EOF":
                                    r.eof = true;
                                    entity = new DxfNode();
                                    break;
                                // Inside the root or a section, a stray SEQEND is parsed and
                                // discarded. Inside a polyline or insert made into a container by
                                // group 66, it ends that container.
                                case "SEQEND":
                                    if (this instanceof DocumentRoot) {
                                        entity = new DxfNode();
                                    }
                                    break;
                                case "LAYER":
                                    entity = new LayerEntry();
                                    break;
                                case "INSERT":
                                    entity = new InsertEntity();
                                    break;
                                case "POINT":
                                    entity = new PointEntity();
                                    break;
                                case "LINE":
                                    entity = new LineEntity();
                                    break;
                                case "MLINE":
                                    entity = new MLineEntity();
                                    break;
                                case "POLYLINE":
                                    entity = new PolylineEntity();
                                    break;
                                case "VERTEX":
                                    entity = new VertexEntity();
                                    break;
                                case "LWPOLYLINE":
                                    entity = new LwPolylineEntity();
                                    break;
                                case "CIRCLE":
                                    entity = new CircleEntity();
                                    break;
                                case "ARC":
                                    entity = new ArcEntity();
                                    break;
                                case "ELLIPSE":
                                    entity = new EllipseEntity();
                                    break;
                                case "TEXT":
                                    entity = new TextEntity();
                                    break;
                                case "MTEXT":
                                    entity = new MTextEntity();
                                    break;
                                // Unknown entity types are still read, so their groups are
                                // consumed, but the getClass check below keeps them out of
                                // children.
                                default:
                                    entity = new DxfNode();
                                    break;
                            }

                            if (entity == null) {
                                done = true;
                                return;
                            } else {
                                if (entity.getClass() != DxfNode.class) {
                                    children.add(entity);
                                }
                                // A child that returned false has left its terminating code 0
                                // pending, so the loop goes round again with that code. A child
                                // that returned true consumed its end marker, so this method
                                // returns and read fetches a new key.
                                go = !entity.read(r);
                            }
                        } else {
                            // A leaf ends at the next entity; retain false tells read to return
                            // without fetching a new code.
                            done = true;
                            retain = false;
                            go = false;
                        }
                        break;

                    case 8:
                        layerName = r.readText();
                        go = false;
                        break;
                    case 60:
                        // Group 60 value 0 keeps the node visible; any other value hides it, and
                        // hidden nodes are skipped by buildShape and block expansion.
                        visible = r.readInt() == 0;
                        go = false;
                        break;
                    case 62:
                        colorIndex = r.readInt();
                        go = false;
                        break;
                    case 67:
                        r.readInt();
                        go = false;
                        break;
                    default:
                        r.readValue();
                        go = false;
                        break;
                }
            }
        }

        /**
         * Subclasses return true when they consumed the current code's value. Returning false
         * passes the code to readBody's shared handling.
         */
        boolean parseGroup(DxfStreamReader r) throws IOException {
            return false;
        }

        /**
         * Drawable subclasses override this; nodes that reach it without an override throw
         * IllegalStateException.
         */
        IShapeRepresentation toShape(DxfNode document, InsertEntity insert, Color4b[] palette) {
            throw new IllegalStateException();
        }

        /**
         * Resolves this node's colour. By-layer (256) looks up the named layer in the LAYER table
         * of the TABLES section and uses that layer's own colour index; any other non-negative
         * index below the palette length is used directly. Hidden nodes, negative indexes, unknown
         * layers and out-of-range indexes give null.
         */
        final Color4b resolveColor(DxfNode document, Color4b[] palette) {
            Color4b color = null;

            if (visible && colorIndex >= 0) {
                // A layer node has its own colour but no layer name, so this recursion ends at the
                // layer. With a 256-entry palette, a layer whose own index is 256 falls through
                // and gets null.
                if (colorIndex == 256 && layerName != null) {
                    DxfNode tablesSection = document.findSection("SECTION", "TABLES");
                    DxfNode layersTable = tablesSection.findSection("TABLE", "LAYER");
                    for (LayerEntry layer : layersTable.findChildren(LayerEntry.class)) {
                        if (layerName.equals(layer.name)) {
                            color = layer.resolveColor(document, palette);
                            break;
                        }
                    }
                } else if (colorIndex < palette.length) {
                    color = palette[colorIndex];
                }
            }

            return color;
        }

        /**
         * Returns children whose class is the given type or a subclass of it, in file order.
         */
        final <T extends DxfNode> Array<T> findChildren(Class<T> type) {
            Array<T> result = new Array<T>();
            for (DxfNode child : children) {
                if (type.isAssignableFrom(child.getClass()))
                    result.add((T) child);
            }
            return result;
        }

        /**
         * Linear search of direct children only. It matches both the node type (the code-0 string
         * that created the section) and its group-2 name, and returns the first match or null.
         */
        final DxfNode findSection(String type, String name) {
            DxfNode oSection = null;

            for (DxfNode n : children) {
                if (n instanceof NamedSection) {
                    NamedSection section = (NamedSection) n;
                    if (type.equals(section.type) && name.equals(section.name)) {
                        oSection = section;
                        break;
                    }
                }
            }

            return oSection;
        }
    }

    static class EntityBase extends DxfNode {
        /**
         * Picks the entity's colour and attaches it, or returns null when the entity is hidden or
         * no colour can be found. Callers drop a null result, so an uncoloured entity disappears
         * from the output rather than drawing in a default colour.
         */
        final IShapeRepresentation<?> applyColor(IShapeRepresentation<?> shape, DxfNode document,
                                                 InsertEntity insert, Color4b[] palette) {
            // Inside a block, by-layer colour follows the insert's layer rather than the entity's
            // own.
            String layerName = this.layerName;
            if (insert != null)
                layerName = insert.layerName;

            Color4b color = null;

            // By block: the insert's resolved colour is used; without an insert the colour stays
            // null and the entity is dropped.
            if (colorIndex == 0) {
                if (insert != null) {
                    color = insert.resolveColor(document, palette);
                }
            } else if (colorIndex > 0 && colorIndex <= 255) {
                // Indexes 1 to 255 read the palette directly, with no length check.
                color = palette[colorIndex];
            } else if (colorIndex == 256) {
                // Same table lookup as resolveColor, but keyed by the layer chosen above.
                if (layerName != null) {
                    DxfNode tablesSection = document.findSection("SECTION", "TABLES");
                    DxfNode layersTable = tablesSection.findSection("TABLE", "LAYER");
                    for (LayerEntry layer : layersTable.findChildren(LayerEntry.class)) {
                        if (layerName.equals(layer.name)) {
                            color = layer.resolveColor(document, palette);
                            break;
                        }
                    }
                }
            }

            if (visible && color != null)
                shape = (IShapeRepresentation<?>) shape.withColor(color);
            else
                shape = null;

            return shape;
        }
    }

    /**
     * An INSERT places a named block with position, per-axis scale and a Z rotation in degrees.
     * Group 66 with value 1 turns it into a container, so following entities up to SEQEND become
     * its children instead of siblings.
     */
    static final class InsertEntity extends DxfNode {
        String blockName;
        Vec3 position = new Vec3();
        /**
         * Scale defaults to one on each axis, so an insert without groups 41 to 43 leaves the
         * block at its size.
         */
        Vec3 scale = new Vec3().setUnit();
        float rotation;

        /**
         * Expands a nested insert the same way buildShape expands a top-level one, but passes
         * itself to its children, so by-block and by-layer colours inside come from this insert
         * and not the outer one.
         */
        @Override
        final IShapeRepresentation<?> toShape(DxfNode document, InsertEntity insert, Color4b[] palette) {
            DxfNode blockSection = document.findSection("SECTION", "BLOCKS").findSection("BLOCK", blockName);
            Array list = new Array();
            for (DxfNode child : blockSection.children) {
                if (child.visible) {
                    IShapeRepresentation shape = child.toShape(document, this, palette);
                    if (shape != null)
                        list.add(shape);
                }
            }
            if (list.isEmpty())
                return null;
            Transform trs = new Transform();
            trs.setPosition(position);
            trs.setScale(scale);
            if (rotation != 0F)
                trs.setRotation(new Quat().setAxisAngle(Vec3.AXIS_Z, MathFunc.toRadians(rotation)));
            return trs.isIdentity() ? Aggregation.of(list) : Aggregation.of(list).at(trs);
        }

        @Override
        final boolean parseGroup(DxfStreamReader r) throws IOException {
            switch (r.code) {
                case 2:
                    blockName = r.readText();
                    break;
                case 10:
                    position.x = r.readNumber();
                    break;
                case 20:
                    position.y = r.readNumber();
                    break;
                case 30:
                    position.z = r.readNumber();
                    break;
                case 41:
                    scale.x = r.readNumber();
                    break;
                case 42:
                    scale.y = r.readNumber();
                    break;
                case 43:
                    scale.z = r.readNumber();
                    break;
                case 50:
                    rotation = r.readNumber();
                    break;
                case 66:
                    // Only the value 1 makes this insert a container.
                    top = r.readInt() == 1;
                    break;
                default:
                    return super.parseGroup(r);
            }
            return true;
        }
    }

    static final class LineEntity extends EntityBase {
        /**
         * Two points; group codes 10/20/30 fill point 0 and 11/21/31 fill point 1, and unset
         * coordinates stay 0.
         */
        private Vec3Array endpoints = new Vec3Array(2);

        @Override
        final IShapeRepresentation<?> toShape(DxfNode document, InsertEntity insert, Color4b[] palette) {
            // One two-point Lines shape is one segment.
            return applyColor(new Lines(endpoints), document, insert, palette);
        }

        @Override
        final boolean parseGroup(DxfStreamReader r) throws IOException {
            switch (r.code) {
                case 10:
                    endpoints.setX(0, r.readNumber());
                    break;
                case 20:
                    endpoints.setY(0, r.readNumber());
                    break;
                case 30:
                    endpoints.setZ(0, r.readNumber());
                    break;
                case 11:
                    endpoints.setX(1, r.readNumber());
                    break;
                case 21:
                    endpoints.setY(1, r.readNumber());
                    break;
                case 31:
                    endpoints.setZ(1, r.readNumber());
                    break;
                default:
                    return super.parseGroup(r);
            }
            return true;
        }
    }

    static final class PointEntity extends EntityBase {
        /**
         * Single point filled by groups 10, 20 and 30.
         */
        private Vec3Array position = new Vec3Array(1);

        @Override
        final IShapeRepresentation<?> toShape(DxfNode document, InsertEntity insert, Color4b[] palette) {
            return applyColor(new Points(position), document, insert, palette);
        }

        @Override
        final boolean parseGroup(DxfStreamReader r) throws IOException {
            switch (r.code) {
                case 10:
                    position.setX(0, r.readNumber());
                    break;
                case 20:
                    position.setY(0, r.readNumber());
                    break;
                case 30:
                    position.setZ(0, r.readNumber());
                    break;
                default:
                    return super.parseGroup(r);
            }
            return true;
        }
    }

    static final class MLineEntity extends EntityBase {
        /**
         * One float array per group 74, in file order; toShape uses the first two as the scales
         * for offsetA and offsetB.
         */
        private Array<float[]> scaleArrays = new Array<float[]>();
        /**
         * Write position into the most recent elementParams, reset by each group 74.
         */
        private int elementIndex;
        private float[] elementParams;
        private int vertexXIndex;
        private int vertexYIndex;
        private int vertexZIndex;
        private int offsetAXIndex;
        private int offsetAYIndex;
        private int offsetAZIndex;
        private int offsetBXIndex;
        private int offsetBYIndex;
        private int offsetBZIndex;
        private Vec3Array vertices;
        private Vec3 pending = new Vec3();

        private Vec3Array offsetA;
        private Vec3Array offsetB;

        @Override
        final IShapeRepresentation<?> toShape(DxfNode document, InsertEntity insert, Color4b[] palette) {
            // Needs the vertex count (group 72) and at least two element parameter lists;
            // otherwise nothing is drawn.
            if (vertices == null || scaleArrays.size() < 2)
                return null;
            // Rounded down to even so the points pair up into segments, as with LineEntity's
            // two-point Lines; for example, 5 vertices give end 4 and the last vertex is dropped.
            int end = vertices.length - vertices.length % 2;
            // Each of the two scale lists must cover every point used, or the entity is dropped.
            if (scaleArrays.get(0).length < end || scaleArrays.get(1).length < end)
                return null;
            Vec3Array points = new Vec3Array(end);
            for (int i = 0; i < points.length; i++) {
                Vec3 p0 = vertices.get(i, new Vec3());
                Vec3 a = offsetA.get(i, new Vec3());
                Vec3 b = offsetB.get(i, new Vec3());
                float sa = scaleArrays.get(0)[i];
                float sb = scaleArrays.get(1)[i];
                // Each point is the vertex moved along offsetA by the first list's value and along
                // offsetB by the second's. For example, vertex (1,0,0), a (0,1,0) with 2, and b
                // (1,0,0) with 0.5 give (1.5,2,0).
                p0.addScale(p0, a, sa);
                p0.addScale(p0, b, sb);
                points.set(i, p0);
            }
            return applyColor(new Lines(points), document, insert, palette);
        }

        @Override
        final boolean parseGroup(DxfStreamReader r) throws IOException {
            switch (r.code) {
                case 71:
                    r.readInt();
                    break;
                case 72: {
                    // Allocates all three per-vertex arrays at once from group 72; their write
                    // counters are not reset, so a second 72 keeps counting from the old
                    // positions.
                    int count = checkedCount(r.readInt());

                    vertices = new Vec3Array(count);
                    offsetA = new Vec3Array(count);
                    offsetB = new Vec3Array(count);
                    break;
                }
                case 74: {
                    // Each group 74 starts a new list and adds it to scaleArrays; its 41 values
                    // then fill it from index 0.
                    elementParams = new float[checkedCount(r.readInt())];
                    elementIndex = 0;
                    scaleArrays.add(elementParams);
                    break;
                }
                case 41: {
                    // A 41 before any 74 meets a null array and fails in checkedIndex.
                    elementParams[checkedIndex(elementParams, elementIndex++)] = r.readNumber();
                    break;
                }
                case 10:
                    pending.x = r.readNumber();
                    break;
                case 20:
                    pending.y = r.readNumber();
                    break;
                case 30:
                    pending.z = r.readNumber();
                    break;
                case 11:
                    // Groups 11/21/31 fill vertices in order, each axis with its own counter, so
                    // x, y and z of a vertex may arrive in any interleaving.
                    vertices.setX(checkedIndex(vertices, vertexXIndex++), r.readNumber());
                    break;
                case 21:
                    vertices.setY(checkedIndex(vertices, vertexYIndex++), r.readNumber());
                    break;
                case 31:
                    vertices.setZ(checkedIndex(vertices, vertexZIndex++), r.readNumber());
                    break;
                case 12:
                    // Groups 12/22/32 fill offsetB and 13/23/33 fill offsetA.
                    offsetB.setX(checkedIndex(offsetB, offsetBXIndex++), r.readNumber());
                    break;
                case 22:
                    offsetB.setY(checkedIndex(offsetB, offsetBYIndex++), r.readNumber());
                    break;
                case 32:
                    offsetB.setZ(checkedIndex(offsetB, offsetBZIndex++), r.readNumber());
                    break;
                case 13:
                    offsetA.setX(checkedIndex(offsetA, offsetAXIndex++), r.readNumber());
                    break;
                case 23:
                    offsetA.setY(checkedIndex(offsetA, offsetAYIndex++), r.readNumber());
                    break;
                case 33:
                    offsetA.setZ(checkedIndex(offsetA, offsetAZIndex++), r.readNumber());
                    break;
                default:
                    return super.parseGroup(r);
            }
            return true;
        }
    }

    static final class MTextEntity extends EntityBase {
        private Vec3 position = new Vec3();
        private Vec3 direction = new Vec3();
        /**
         * Starts empty so chunks from groups 3 and 1 can be appended in arrival order.
         */
        private String text = "";

        @Override
        final IShapeRepresentation<?> toShape(DxfNode document, InsertEntity insert, Color4b[] palette) {
            // Text is parsed but not drawn; the null result makes callers skip it.
            return null;
        }

        @Override
        final boolean parseGroup(DxfStreamReader r) throws IOException {
            switch (r.code) {
                case 1:
                case 3:
                    text += r.readText();
                    break;
                case 40:
                case 41:
                case 42:
                case 43:
                case 50:
                    r.readNumber();
                    break;
                case 63:
                case 72:
                case 90:
                    r.readInt();
                    break;
                case 10:
                    position.x = r.readNumber();
                    break;
                case 11:
                    direction.x = r.readNumber();
                    break;
                case 20:
                    position.y = r.readNumber();
                    break;
                case 21:
                    direction.y = r.readNumber();
                    break;
                case 30:
                    position.z = r.readNumber();
                    break;
                case 31:
                    direction.z = r.readNumber();
                    break;
                default:
                    return super.parseGroup(r);
            }
            return true;
        }
    }

    static final class TextEntity extends EntityBase {
        private Vec3 position = new Vec3();
        private Vec3 alignPoint = new Vec3();

        @Override
        final IShapeRepresentation<?> toShape(DxfNode document, InsertEntity insert, Color4b[] palette) {
            // Like MTextEntity, it produces nothing; its groups are read so that parsing stays in
            // step.
            return null;
        }

        @Override
        final boolean parseGroup(DxfStreamReader r) throws IOException {
            switch (r.code) {
                case 1:
                    r.readText();
                    break;
                case 40:
                case 50:
                    r.readNumber();
                    break;
                case 72:
                case 73:
                    r.readInt();
                    break;
                case 10:
                    position.x = r.readNumber();
                    break;
                case 11:
                    alignPoint.x = r.readNumber();
                    break;
                case 20:
                    position.y = r.readNumber();
                    break;
                case 21:
                    alignPoint.y = r.readNumber();
                    break;
                case 30:
                    position.z = r.readNumber();
                    break;
                case 31:
                    alignPoint.z = r.readNumber();
                    break;
                default:
                    return super.parseGroup(r);
            }
            return true;
        }
    }

    /**
     * Not final so ArcEntity can reuse its centre and radius parsing.
     */
    static class CircleEntity extends EntityBase {
        final Vec3 center = new Vec3();
        float radius;

        @Override
        IShapeRepresentation<?> toShape(DxfNode document, InsertEntity insert, Color4b[] palette) {
            // The circle is placed at the centre with the fixed AXIS_MINUS_Z orientation; the same
            // orientation is used for arcs and ellipses.
            return applyColor(Ellipse.circle(radius, defaultSegments).at(center, Orientation.AXIS_MINUS_Z), document,
                    insert, palette);
        }

        @Override
        boolean parseGroup(DxfStreamReader r) throws IOException {
            switch (r.code) {
                case 10:
                    center.x = r.readNumber();
                    break;
                case 20:
                    center.y = r.readNumber();
                    break;
                case 30:
                    center.z = r.readNumber();
                    break;
                case 40:
                    radius = r.readNumber();
                    break;
                default:
                    return super.parseGroup(r);
            }
            return true;
        }
    }

    /**
     * Adds start and end angles in degrees to a circle; all other groups fall through to
     * CircleEntity.
     */
    static final class ArcEntity extends CircleEntity {
        private float startAngle = 0f;
        private float endAngle = 360f;

        @Override
        final IShapeRepresentation<?> toShape(DxfNode document, InsertEntity insert, Color4b[] palette) {
            // Angles become fractions of a turn: 90 and 180 give (0.25, 0.5), and the defaults 0
            // and 360 give (0, 1), a full circle.
            return applyColor(Ellipse.arc(radius, new Vec2(startAngle / 360, endAngle / 360), defaultSegments)
                    .at(center, Orientation.AXIS_MINUS_Z), document, insert, palette);
        }

        @Override
        final boolean parseGroup(DxfStreamReader r) throws IOException {
            switch (r.code) {
                case 50:
                    startAngle = r.readNumber();
                    break;
                case 51:
                    endAngle = r.readNumber();
                    break;
                default:
                    return super.parseGroup(r);
            }
            return true;
        }
    }

    static final class EllipseEntity extends EntityBase {
        private Vec3 center = new Vec3();
        private Vec3 majorAxis = new Vec3();
        private float ratio;
        private float startAngle = 0f;
        /**
         * Ellipse angles are in radians, so the default end is a full turn.
         */
        private float endAngle = (float) (2 * Math.PI);

        @Override
        final IShapeRepresentation<?> toShape(DxfNode document, InsertEntity insert, Color4b[] palette) {
            // Width is the length of the major axis vector and height is that length times the
            // ratio; for example, axis (0,2,0) with ratio 0.5 gives width 2 and height 1.
            float width = majorAxis.magnitude();
            float height = this.ratio * width;

            Transform trs = new Transform();
            trs.setPosition(center);

            // Oriented angle about Z from the X axis to the major axis; for axis (0,2,0) it is a
            // quarter turn.
            float angle = Vec3.AXIS_X.angleOriented(majorAxis, Vec3.AXIS_Z);
            Quat rot;
            if (angle != 0f) {
                rot = new Quat().setAxisAngle(Vec3.AXIS_Z, angle);
                // The turn about Z is combined with the same base orientation used for circles, so
                // an axis along X uses that base orientation unchanged.
                rot.multiply(rot, Orientation.AXIS_MINUS_Z);
            } else {
                rot = Orientation.AXIS_MINUS_Z;
            }

            trs.setRotation(rot);

            // Radian angles are turned into fractions of a full turn; for example, 0 and π give
            // (0, 0.5).
            return applyColor(new Ellipse(width, height, new Vec2(startAngle / (float) (2 * Math.PI), endAngle / (float) (2 * Math.PI)),
                    defaultSegments).at(trs), document, insert, palette);
        }

        @Override
        final boolean parseGroup(DxfStreamReader r) throws IOException {
            switch (r.code) {
                case 10:
                    center.x = r.readNumber();
                    break;
                case 20:
                    center.y = r.readNumber();
                    break;
                case 30:
                    center.z = r.readNumber();
                    break;
                case 11:
                    majorAxis.x = r.readNumber();
                    break;
                case 21:
                    majorAxis.y = r.readNumber();
                    break;
                case 31:
                    majorAxis.z = r.readNumber();
                    break;
                case 40:
                    ratio = r.readNumber();
                    break;
                case 41:
                    startAngle = r.readNumber();
                    break;
                case 42:
                    endAngle = r.readNumber();
                    break;
                default:
                    return super.parseGroup(r);
            }
            return true;
        }
    }

    static final class LwPolylineEntity extends EntityBase {

        private float constantWidth = 0f;
        private int flags = 0;
        /**
         * Sized by group 90; groups 10/20/30 fill it with separate counters per axis.
         */
        private Vec3Array vertices;
        /**
         * Allocated on the first group 42 with the vertex count at that time; a 42 before group 90
         * gets length 0 and fails in checkedIndex.
         */
        private float[] bulges;
        private int xIndex;
        private int yIndex;
        private int zIndex;
        private int bulgeIndex;

        @Override
        final IShapeRepresentation<?> toShape(DxfNode document, InsertEntity insert, Color4b[] palette) {
            if (vertices == null)
                return null;
            // Returns a strip with one point per vertex slot; slots never written stay at the
            // origin.
            Vec3Array points = new Vec3Array(vertices.length);
            for (int i = 0; i < vertices.length; i++) {
                // vertices must be flat; their z is taken from group 38
                if (vertices.raw()[i * 3 + 2] != 0)
                    throw new IllegalStateException();
                points.set(i, vertices.get(i, new Vec3()));
                // Every vertex gets the group 38 value as its z.
                points.raw()[i * 3 + 2] = constantWidth;
            }
            // Bit 1 of group 70 closes the strip back to its first point.
            return applyColor(new LineStrip(points, (flags & 1) != 0), document, insert, palette);
        }

        @Override
        final boolean parseGroup(DxfStreamReader r) throws IOException {
            switch (r.code) {
                case 90: {
                    int count = checkedCount(r.readInt());
                    vertices = new Vec3Array(count);
                    break;
                }
                case 42: {
                    // Sized once, so a later group 90 does not resize it.
                    if (bulges == null)
                        bulges = new float[vertices == null ? 0 : vertices.length];
                    bulges[checkedIndex(bulges, bulgeIndex++)] = r.readNumber();
                    break;
                }
                case 38: {
                    constantWidth = r.readNumber();
                    break;
                }
                case 70: {
                    flags = r.readInt();
                    break;
                }
                case 10:
                    vertices.setX(checkedIndex(vertices, xIndex++), r.readNumber());
                    break;
                case 20:
                    vertices.setY(checkedIndex(vertices, yIndex++), r.readNumber());
                    break;
                case 30:
                    vertices.setZ(checkedIndex(vertices, zIndex++), r.readNumber());
                    break;
                default:
                    return super.parseGroup(r);
            }
            return true;
        }
    }

    /**
     * An old-style polyline whose points arrive as VERTEX children. Group 66 with value 1 makes it
     * a container, so those vertices are stored under it until SEQEND.
     */
    static final class PolylineEntity extends EntityBase {
        private float thickness = 0f;
        private int flags;
        private int polylineType;

        @Override
        final IShapeRepresentation<?> toShape(DxfNode document, InsertEntity insert, Color4b[] palette) {
            // Only type 0 from group 75 is drawn; other types are logged and skipped.
            if (this.polylineType != 0) {
                Log.println("Dxf polyline not supported with type " + polylineType);
                return null;
            }

            // When none of these flag bits are set, each vertex z is replaced by the group 38
            // value; otherwise vertex z values are kept.
            int FLAG_MASK = 0x58;
            boolean noFlags = (flags & FLAG_MASK) == 0;

            // Vertices are read in file order; with none stored, the strip is empty.
            Array<VertexEntity> vertices = findChildren(VertexEntity.class);
            Vec3Array array = new Vec3Array(vertices.size());
            for (int i = 0; i < array.length; i++) {
                array.set(i, vertices.get(i).position);
                if (noFlags) {
                    array.raw()[i * 3 + 2] = thickness;
                }
            }

            // Bit 1 of group 70 closes the strip.
            return applyColor(new LineStrip(array, (flags & 1) != 0), document, insert, palette);
        }

        @Override
        final boolean parseGroup(DxfStreamReader r) throws IOException {
            switch (r.code) {
                // Without value 1 the polyline stays a leaf, so its vertices end up as siblings
                // and the strip built here has no points.
                case 66:
                    top = r.readInt() == 1;
                    break;
                case 70:
                    flags = r.readInt();
                    break;
                case 75:
                    polylineType = r.readInt();
                    break;
                case 38:
                    thickness = r.readNumber();
                    break;
                default:
                    return super.parseGroup(r);
            }
            return true;
        }
    }

    /**
     * Only the position is kept; flags and bulge are consumed to keep parsing in step. It has no
     * toShape of its own, so it is meant to be read through PolylineEntity.
     */
    static class VertexEntity extends EntityBase {
        final Vec3 position = new Vec3();

        @Override
        final boolean parseGroup(DxfStreamReader r) throws IOException {
            switch (r.code) {
                case 70:
                    r.readInt();
                    break;
                case 42:
                    r.readNumber();
                    break;
                case 10:
                    position.x = r.readNumber();
                    break;
                case 20:
                    position.y = r.readNumber();
                    break;
                case 30:
                    position.z = r.readNumber();
                    break;
                default:
                    return super.parseGroup(r);
            }
            return true;
        }
    }

    /**
     * Container node for SECTION, TABLE and BLOCK; the type is the code-0 string that created it
     * and the name comes from group 2, which findSection matches together.
     */
    static final class NamedSection extends DocumentRoot {
        final String type;
        String name;

        NamedSection(String type) {
            this.type = type;
        }

        @Override
        final boolean parseGroup(DxfStreamReader r) throws IOException {
            switch (r.code) {
                // A section's second group-2 value replaces the first, so the last name read is
                // the one findSection matches.
                case 2:
                    name = r.readText();
                    break;
                default:
                    return super.parseGroup(r);
            }
            return true;
        }

    }

    /**
     * Row of the LAYER table. Its name is matched against an entity's layer name, and its colour
     * index (group 62, read by DxfNode) is what by-layer colour resolves to.
     */
    static final class LayerEntry extends DxfNode {
        String name;

        @Override
        final boolean parseGroup(DxfStreamReader r) throws IOException {
            switch (r.code) {
                case 2:
                    name = r.readText();
                    break;
                default:
                    return super.parseGroup(r);
            }
            return true;
        }
    }
}
