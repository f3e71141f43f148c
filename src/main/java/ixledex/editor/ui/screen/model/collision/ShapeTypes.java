/*
 * Plain constants naming each collision shape kind, plus None.
 */
package ixledex.editor.ui.screen.model.collision;

enum ShapeTypes {
        None,
        Box,
        Sphere,
        Cylinder,
        Capsule,
        ConvexHull,
        ConvexDecomposition,
        Mesh,
    }
