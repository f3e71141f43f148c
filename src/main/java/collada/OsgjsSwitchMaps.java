/*
 * Builds three lookup tables that turn OsgjsStruct constants into small case numbers, so callers
 * can switch on a table value read at a constant's ordinal. Each table is sized from its enum's
 * values() and filled once in the static initializer, when the class is first used. A slot left at
 * 0 means no case applies. ComponentType and ValueKind slots are written at fixed indices, while
 * OsgType slots are located through ordinal().
 */
package collada;

import com.ixledex.model.reader.osgjs.OsgjsStruct;

final class OsgjsSwitchMaps {
    /**
     * The length comes from ComponentType.values(), so the fixed writes up to index 6 need at
     * least seven constants. A shorter enum raises ArrayIndexOutOfBoundsException, which the
     * NoSuchFieldError handlers do not catch. Case numbers 1 to 7 land in indices 3, 4, 5, 0, 1,
     * 2, 6 in that order, so for example slot 0 holds 4.
     */
    static final int[] componentTypeOrdinals = new int[OsgjsStruct.ComponentType.values().length];
    /**
     * Assigned in the static block just after the ComponentType table. Its writes use indices 1
     * and 2, so ValueKind needs at least three constants, and index 0 keeps 0, meaning no case.
     */
    static final int[] valueKindOrdinals;
    /**
     * Holds case numbers 1 to 21 keyed by OsgType ordinal. For example, the slot at
     * osg_Geometry.ordinal() holds 3 and the slot at Values.ordinal() holds 21.
     */
    static final int[] osgTypeOrdinals;

    static {
        // each constant is read first so that a missing one is skipped via NoSuchFieldError
        try {
            // The local is only read and then discarded; the slot that receives case 1 is the
            // fixed index 3, not anything derived from the field's value.
            int unsignedIntType = OsgjsStruct.ComponentType.unsignedIntType;
            componentTypeOrdinals[3] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            int floatType = OsgjsStruct.ComponentType.floatType;
            componentTypeOrdinals[4] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            int doubleType = OsgjsStruct.ComponentType.doubleType;
            componentTypeOrdinals[5] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            int byteType = OsgjsStruct.ComponentType.byteType;
            componentTypeOrdinals[0] = 4;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            int shortType = OsgjsStruct.ComponentType.shortType;
            componentTypeOrdinals[1] = 5;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            int intType = OsgjsStruct.ComponentType.intType;
            componentTypeOrdinals[2] = 6;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            int booleanType = OsgjsStruct.ComponentType.booleanType;
            componentTypeOrdinals[6] = 7;
        } catch (NoSuchFieldError ignored) {
        }
        // Every slot starts at 0, so a kind with no matching write, such as index 0, is left
        // without a case.
        valueKindOrdinals = new int[OsgjsStruct.ValueKind.values().length];
        try {
            int vectorKind = OsgjsStruct.ValueKind.vectorKind;
            valueKindOrdinals[1] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            int matrixKind = OsgjsStruct.ValueKind.matrixKind;
            valueKindOrdinals[2] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        // Unlike the tables above, these slots use ordinal() directly, so reordering OsgType
        // constants keeps the mapping correct.
        osgTypeOrdinals = new int[OsgjsStruct.OsgType.values().length];
        try {
            // An OsgType constant that cannot be resolved throws NoSuchFieldError here and only its
            // slot stays 0.
            osgTypeOrdinals[OsgjsStruct.OsgType.osg_Node.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            osgTypeOrdinals[OsgjsStruct.OsgType.osg_MatrixTransform.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            osgTypeOrdinals[OsgjsStruct.OsgType.osg_Geometry.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            osgTypeOrdinals[OsgjsStruct.OsgType.osg_StateSet.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            osgTypeOrdinals[OsgjsStruct.OsgType.osg_Material.ordinal()] = 5;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            osgTypeOrdinals[OsgjsStruct.OsgType.osg_Texture.ordinal()] = 6;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            osgTypeOrdinals[OsgjsStruct.OsgType.DrawElementsUByte.ordinal()] = 7;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            osgTypeOrdinals[OsgjsStruct.OsgType.DrawElementsUShort.ordinal()] = 8;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            osgTypeOrdinals[OsgjsStruct.OsgType.DrawElementsUInt.ordinal()] = 9;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            osgTypeOrdinals[OsgjsStruct.OsgType.Indices.ordinal()] = 10;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            osgTypeOrdinals[OsgjsStruct.OsgType.TexCoord0.ordinal()] = 11;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            osgTypeOrdinals[OsgjsStruct.OsgType.TexCoord1.ordinal()] = 12;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            osgTypeOrdinals[OsgjsStruct.OsgType.Vertex.ordinal()] = 13;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            osgTypeOrdinals[OsgjsStruct.OsgType.Uint8Array.ordinal()] = 14;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            osgTypeOrdinals[OsgjsStruct.OsgType.Uint16Array.ordinal()] = 15;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            osgTypeOrdinals[OsgjsStruct.OsgType.Uint32Array.ordinal()] = 16;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            osgTypeOrdinals[OsgjsStruct.OsgType.Int8Array.ordinal()] = 17;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            osgTypeOrdinals[OsgjsStruct.OsgType.Int16Array.ordinal()] = 18;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            osgTypeOrdinals[OsgjsStruct.OsgType.Int32Array.ordinal()] = 19;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            osgTypeOrdinals[OsgjsStruct.OsgType.Float32Array.ordinal()] = 20;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            // Any OsgType constant not listed in this block keeps slot 0.
            osgTypeOrdinals[OsgjsStruct.OsgType.Values.ordinal()] = 21;
        } catch (NoSuchFieldError ignored) {
        }
    }
}
