/*
 * Lists three manipulation pivots: volume origin, volume center and model origin.
 */
package ixledex.editor.ui.screen.editor;

public enum ManipulationPivot {

    VolumeOrigin,

    VolumeCenter,

    ModelOrigin,
};
