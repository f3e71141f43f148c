/*
 * Result of the import dialog: the chosen source stream and its normal-map flag.
 */
package ixledex.editor.ui.screen.asset.texture;

import com.ixledex.io.Stream;

public class TextureSettings {

    public boolean normalMap;
    public Stream stream;
}
