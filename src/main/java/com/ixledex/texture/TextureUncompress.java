package com.ixledex.texture;

/**
 * How a shader decodes a texture sample.
 */
public enum TextureUncompress {
    /** The sample is used as it is. */
    rgba,
    /** Normal map with x, y, z in red, green, blue, from 0..1 to -1..1. */
    normal,
    /** Normal map with x in red and y in green; z is rebuilt. */
    normalGr,
    /** Normal map with x in alpha and y in green; z is rebuilt. */
    normalAl
}
