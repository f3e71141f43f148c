/*
 * Maps an attribute id minus one to a decoding case: slot 1 selects vertex bounds, slot 2 selects
 * texture bounds, and every other slot stays zero.
 */
package collada;

import com.ixledex.model.reader.osgjs.OsgjsStruct;

final class ComponentMap {


    static final int[] ordinals;

    static {
        ordinals = new int[OsgjsStruct.ValueKind.values().length];
        try {
            int vectorKind = OsgjsStruct.ValueKind.vectorKind;
            ordinals[1] = 1;
        } catch (NoSuchFieldError e) {
        }

        try {
            int matrixKind = OsgjsStruct.ValueKind.matrixKind;
            ordinals[2] = 2;
        } catch (NoSuchFieldError e) {
        }
    }
}
