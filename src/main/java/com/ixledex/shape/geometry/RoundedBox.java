/*
 * Generates the mesh of an axis-aligned box from the origin to extent whose edges and corners are
 * rounded with per-axis radii. It emits triangles when fill is set and lines otherwise. reserve
 * sizes the builder first; triangulate then reads the builder's offset and writes vertices before
 * the indices that refer back to them, so both methods must count the same vertices in the same
 * order. The number of non-zero radius components picks the layout. Three gives eight ellipsoid
 * corner patches, six inset faces and twelve cylinder strips; two gives inset faces and eight
 * strips; one gives four strips along one axis closed by two cap polygons. emitCorners supplies
 * the strip vertices for all three layouts.
 */
package com.ixledex.shape.geometry;

import com.ixledex.math.MathFunc;
import com.ixledex.math.Vec3;
import com.ixledex.renderer.Batch;
import com.ixledex.renderer.BatchUtil;
import com.ixledex.shape.IShapeBuilder;
import com.ixledex.shape.IShapeCuller;
import com.ixledex.shape.IShapeRepresentation;

/**
 * A {@link Box} with its corners rounded.
 */
public class RoundedBox extends AbstractGeometry<RoundedBox> {
    /**
     * Far corner of the box; the near corner is the origin, since vertices lie between 0 and these
     * coordinates and culling tests the box from Vec3.ZERO to this value.
     */
    private Vec3 extent;
    /**
     * radius.x is the radius of the cylinders running along x, and likewise for y and z; a zero
     * component drops those cylinders, and the count of non-zero components selects the layout.
     */
    private Vec3 radius;
    /**
     * Angular steps per quarter turn; each quarter arc has segments + 1 samples, and both sphere
     * patches and cylinder strips are sized from it.
     */
    private int segments;

    public RoundedBox(Vec3 extent, Vec3 radius, int segments) {
        this.extent = extent;
        this.radius = radius;
        this.segments = segments;
    }

    /**
     * Counts components that compare unequal to 0f, so -0f counts as zero; the result, 0 to 3,
     * picks a plain Box in of or one of the three layouts.
     */
    private static int countNonZero(Vec3 v) {
        int c = 0;
        if (v.x != 0f) ++c;
        if (v.y != 0f) ++c;
        if (v.z != 0f) ++c;
        return c;
    }

    /**
     * reserve and triangulate both call this, so the reserved counts and the offset refer to the
     * same polygon type.
     */
    private Batch.PolygonType getPolygonType() {
        return fill ? Batch.PolygonType.TRIANGLES : Batch.PolygonType.LINES;
    }

    /**
     * Emits cylinder vertices only, with no indices; callers index them by position. For each of
     * four quadrants and segments + 1 angles, one sample writes its vertices in axis order x, y,
     * z, two per rounded axis, doubled to four when only one axis is rounded. Within a pair, x and
     * z put the near end first and y the far end first. Example: three radii and segments = 2 give
     * 4 × 3 × 6 = 72 vertices, matching ((segments + 1) * 12) << 1 in reserve.
     */
    private void emitCorners(IShapeBuilder<?> builder, BatchUtil bu) {
        // A quarter circle split into segments steps; segments = 4 gives π/8, so j = 0..4 spans 0
        // to π/2.
        float angphi = MathFunc.PI / (segments << 1);
        // dy, the larger of radius.y and radius.z, is the inset from the x = 0 face, and px =
        // extent.x - dy is the inset from the far x face; dx and dz are built the same way.
        // Example: radius (1, 2, 3) and extent.x = 10 give dy = 3 and px = 7.
        float dy = MathFunc.max(radius.y, radius.z);
        float dx = MathFunc.max(radius.x, radius.z);
        float dz = MathFunc.max(radius.x, radius.y);
        float px = extent.x - dy;
        float py = extent.y - dx;
        float pz = extent.z - dz;
        boolean rx = radius.x != 0f;
        boolean ry = radius.y != 0f;
        boolean rz = radius.z != 0f;
        int cx = rx ? 1 : 0;
        int cy = ry ? 1 : 0;
        int cz = rz ? 1 : 0;
        // only adds a flat-normal twin after each vertex for the caps; exclusive turns on the
        // angle-dependent end offsets below.
        boolean only = cx + cy + cz == 1;
        boolean exclusive = cx + cy + cz == 2;
        // Quarter-circle centre per quadrant: (y, z) for the x cylinder, (x, z) for y and (x, y)
        // for z. Row 0 uses far insets on both coordinates, and later rows switch to near ones as
        // csx advances.
        float[][] csc = {
                new float[]{py, pz, px, pz, px, py},
                new float[]{dx, pz, dy, pz, dy, py},
                new float[]{dx, dz, dy, dz, dy, dx},
                new float[]{py, dz, px, dz, px, dx}
        };
        // Start angle of the current quadrant; it advances by a quarter turn after each row of
        // csc.
        float csx = 0f;
        for (float[] c : csc) {
            for (int j = 0; j <= segments; ++j) {
                float phi = csx + j * angphi;
                float cosphi = MathFunc.cos(phi);
                float sinphi = MathFunc.sin(phi);
                // Both factors stay zero unless exclusive, so the ends lie on the inset planes.
                // When exclusive, they become |sin φ| or |cos φ| depending on which other axis is
                // rounded, so each end moves along the cylinder axis by up to dy, dx or dz.
                // Example: x and y rounded with φ = 0 gives csphi = 1 and snphi = 1.
                float csphi, snphi = csphi = 0f;
                if (exclusive) {
                    snphi = MathFunc.abs(sinphi);
                    float abscos = MathFunc.abs(cosphi);
                    csphi = rz ? snphi : abscos;
                    snphi = rx ? abscos : snphi;
                }
                // Both ends share the circular offset cos φ and sin φ times the radius across the
                // axis; the near end takes the negative axial offset and the far end the positive
                // one.
                if (rx) {
                    emitVertex(builder, bu, dy, c[0], c[1],
                            -dy * csphi, cosphi * radius.x, sinphi * radius.x,
                            Vec3.PLANE_YZ, only, Vec3.AXIS_NEG_X);
                    emitVertex(builder, bu, px, c[0], c[1],
                            dy * csphi, cosphi * radius.x, sinphi * radius.x,
                            Vec3.PLANE_YZ, only, Vec3.AXIS_X);
                }
                if (ry) {
                    emitVertex(builder, bu, c[2], py, c[3],
                            cosphi * radius.y, dx * snphi, sinphi * radius.y,
                            Vec3.PLANE_XZ, only, Vec3.AXIS_Y);
                    emitVertex(builder, bu, c[2], dx, c[3],
                            cosphi * radius.y, -dx * snphi, sinphi * radius.y,
                            Vec3.PLANE_XZ, only, Vec3.AXIS_NEG_Y);
                }
                if (rz) {
                    emitVertex(builder, bu, c[4], c[5], dz,
                            cosphi * radius.z, sinphi * radius.z, -dz * snphi,
                            Vec3.PLANE_XY, only, Vec3.AXIS_NEG_Z);
                    emitVertex(builder, bu, c[4], c[5], pz,
                            cosphi * radius.z, sinphi * radius.z, dz * snphi,
                            Vec3.PLANE_XY, only, Vec3.AXIS_Z);
                }
            }
            // 1.5707964f is π/2 in float precision; the last sample of one quadrant and the first
            // of the next share an angle but use different centres.
            csx += 1.5707964f;
        }
    }

    /**
     * Writes one vertex at (vx, vy, vz) plus (tx, ty, tz), whose normal is the offset scaled by
     * nrm and then normalized. When norm is true, it writes a second vertex at the same position
     * with the fixed normal amp. Texture coordinates are (0, 0) in both.
     */
    private void emitVertex(IShapeBuilder<?> builder, BatchUtil bu, float vx, float vy, float vz,
                            float tx, float ty, float tz, Vec3 nrm, boolean norm, Vec3 amp) {
        Vec3 pos = bu.pos.set(vx + tx, vy + ty, vz + tz);
        // Only the offset feeds the normal, so the centre position never changes its direction.
        Vec3 nr = bu.nrm.set(tx, ty, tz).multiply(nrm);
        nr.normalize();
        builder.vertex(pos, bu.uv(0f, 0f), nr, color);
        // The twin exists for the single-axis layout, whose caps index it to get a flat axis
        // normal instead of the rounded one.
        if (norm)
            builder.vertex(pos, bu.uv(0f, 0f), amp, color);
    }

    /**
     * With every radius component zero, reserve and triangulate would emit nothing, so a plain Box
     * spanning the origin to extent is returned instead.
     */
    public static IShapeRepresentation<?> of(Vec3 extent, Vec3 radius, int segments) {
        if (countNonZero(radius) == 0)
            return new Box(Vec3.ZERO, extent, null);
        return new RoundedBox(extent, radius, segments);
    }

    /**
     * Reserves the exact vertex and index counts triangulate writes for the current layout and
     * fill flag, and nothing when all radii are zero. Example with three radii, fill and segments
     * = 2: vertices are 8 × 9 + 24 + 72 = 168, and indices are 192 + 36 + 144 = 372.
     */
    @Override
    public void reserve(IShapeBuilder<?> builder) {
        int numVertices = 0;
        int numIndices = 0;

        int count = countNonZero(radius);
        if (count == 3) {
            //Corner spheres: 8 patches of (segments+1)² vertices
            numVertices += 8 * ((segments + 1) * ((segments + 1)));
            if (fill) {
                numIndices += ((8 * ((segments) * (segments))) << 1) * 3;
            } else {
                // Per patch, lines run along (segments + 1) rows and (segments + 1) columns of
                // segments lines each, two indices per line, hence the factor 4.
                numIndices += (8 * ((segments) * (segments + 1))) << 2;
            }
            //Edge-edge filling planes (fill only): 6 quads
            if (fill) {
                // Six inset faces of four vertices each, drawn as two triangles per face.
                numVertices += 8 * 3;

                numIndices += 36;
            }
            //Edge quarter cylinders
            numVertices += ((segments + 1) * 12) << 1;

            // Filled strips get segments quads per quadrant and axis; line mode gets one axial
            // line per sample.
            if (fill) {
                numIndices += (((segments) * 12) << 1) * 3;
            } else {
                numIndices += ((segments + 1) * 12) << 1;
            }
        } else if (count == 2) {
            // Two rounded axes give four vertices per sample, (segments + 1) samples per quadrant
            // and four quadrants.
            numVertices += (segments + 1) * 8 << 1;

            if (fill) {
                numIndices += (((segments) * 8) << 1) * 3;
            } else {
                // Line mode draws one axial line and two ring lines per sample and axis, so six
                // indices each.
                numIndices += (((segments + 1) * 8) << 1) * 3;
            }
            if (fill) {
                numIndices += 36;

                numVertices += 8 * 3;
            }
        } else if (count == 1) {
            // One rounded axis: the doubled vertices of emitCorners give four per sample across 4
            // × (segments + 1) samples.
            numVertices += ((segments + 1) * 4) << 2;

            if (fill) {
                // Two cap polygons of (segments + 1) × 4 corners, plus one quad per sample around
                // the tube, the closing quad included.
                numIndices += IShapeBuilder.polygonIndices((segments + 1) * 4) * 2
                        + (((segments + 1) * 4) << 1) * 3;
            } else {
                numIndices += (((segments + 1) * 4) << 1) * 3;
            }
        } else
            return;
        // Reached only when one to three axes are rounded.
        builder.reserve(numVertices, numIndices, getPolygonType());
    }

    /**
     * Reads the builder's offset, emits vertices, then adds quads, lines or polygons whose indices
     * count from that offset, so every index expression assumes the exact emission order. Nothing
     * is written when the culler rejects the box or no radius is non-zero.
     */
    @Override
    public void triangulate(IShapeBuilder<?> builder) {
        IShapeCuller culler = builder.getCuller();
        // The test uses the whole unrounded bounds, so a culled box returns before any vertex is
        // added.
        if (culler != null && culler.isCulled(new com.ixledex.visibility.Box(Vec3.ZERO, extent)))
            return;

        int off;

        int count = countNonZero(radius);
        if (count == 3) {
            //Corner spheres: 8 patches of (segments+1)² vertices
            BatchUtil bu = BatchUtil.get();
            // off is the index of the first vertex written below; it moves past each group as that
            // group is indexed.
            off = builder.offset(getPolygonType());
            float[] uv = bu.uv(0f, 0f);
            float angphi = MathFunc.PI / (segments << 1);
            float dy = MathFunc.max(radius.y, radius.z);
            float dx = MathFunc.max(radius.x, radius.z);
            float dz = MathFunc.max(radius.x, radius.y);
            float px = extent.x - dy;
            float py = extent.y - dx;
            float pz = extent.z - dz;
            // Ellipsoid centres for the four xz corners, in the order phiStart advances; py and dx
            // select the upper and lower layer.
            float[][] csy = {
                    new float[]{px, pz},
                    new float[]{dy, pz},
                    new float[]{dy, dz},
                    new float[]{px, dz}
            };
            float csx = 0f;
            // The upper layer uses theta from 0 to π/2 and the lower from π/2 to π, each crossed
            // with four phi quadrants, giving eight patches in that order.
            for (float csyj : new float[]{py, dx}) {
                float phiStart = 0f;
                for (float[] cx : csy) {
                    for (int i = 0; i <= segments; ++i) {
                        // Each patch is a (segments + 1)-square grid stored row by row, with theta
                        // picking the row and phi the column, which the indexing below relies on.
                        float theta = csx + i * angphi;
                        float sintheta = MathFunc.sin(theta);
                        float costheta = MathFunc.cos(theta);
                        for (int j = 0; j <= segments; ++j) {
                            float phi = phiStart + j * angphi;
                            float cosphi = MathFunc.cos(phi);
                            float sinphi = MathFunc.sin(phi);
                            // The spherical direction is scaled per axis by radius, so each patch
                            // is an eighth of an ellipsoid around its centre.
                            float x = cosphi * sintheta;
                            float z = sinphi * sintheta;
                            emitVertex(builder, bu, cx[0], csyj, cx[1],
                                    x * radius.x, costheta * radius.y, z * radius.z,
                                    Vec3.ONE, false, null);
                        }
                    }
                    // phiStart reaches a full turn after four corners and restarts at zero for the
                    // second layer.
                    phiStart += 1.5707964f;
                }
                csx += 1.5707964f;
            }
            //Index spheres
            if (fill) {
                // Each cell (s, d) becomes a quad from two corners in row s to the matching
                // corners in row s + 1; sl is the row length.
                for (int k = 0; k < 8; ++k) {
                    int sl = segments + 1;
                    for (int s = 0; s < segments; ++s) {
                        int ds = sl * s;
                        for (int d = 0; d < segments; ++d) {
                            int v00 = off + ds + d;
                            int v01 = v00 + 1;
                            builder.quad(v00, v01, v01 + sl, v00 + sl);
                        }
                    }
                    // Skips the patch's (segments + 1)² vertices.
                    off += sl * (segments + 1);
                }
            } else {
                // Line mode draws each row and each column once, so grid edges shared by
                // neighbouring cells are not repeated.
                for (int k = 0; k < 8; ++k) {
                    int sl = segments + 1;
                    int dl = segments + 1;
                    for (int s = 0; s <= segments; ++s) {
                        int ds = sl * s;
                        for (int d = 0; d < segments; ++d) {
                            int v0 = off + ds + d;
                            int v1 = v0 + 1;
                            builder.line(v0, v1);
                        }
                    }
                    for (int s = 0; s < segments; ++s) {
                        int ds = dl * s;
                        for (int d = 0; d <= segments; ++d) {
                            int v0 = off + ds + d;
                            int v1 = v0 + dl;
                            builder.line(v0, v1);
                        }
                    }
                    off += sl * (segments + 1);
                }
            }
            //Edge-edge filling planes
            if (fill) {
                // Fill mode only. Each face is an inset rectangle on one side; for example, the +x
                // face spans y from dx to py and z from dz to pz. Its four vertices are listed in
                // the order that sets its winding.
                builder.vertex(bu.pos.set(extent.x, py, pz), uv, Vec3.AXIS_X, color);
                builder.vertex(bu.pos.set(extent.x, dx, pz), uv, Vec3.AXIS_X, color);
                builder.vertex(bu.pos.set(extent.x, dx, dz), uv, Vec3.AXIS_X, color);
                builder.vertex(bu.pos.set(extent.x, py, dz), uv, Vec3.AXIS_X, color);
                builder.vertex(bu.pos.set(0f, py, dz), uv, Vec3.AXIS_NEG_X, color);
                builder.vertex(bu.pos.set(0f, dx, dz), uv, Vec3.AXIS_NEG_X, color);
                builder.vertex(bu.pos.set(0f, dx, pz), uv, Vec3.AXIS_NEG_X, color);
                builder.vertex(bu.pos.set(0f, py, pz), uv, Vec3.AXIS_NEG_X, color);

                builder.vertex(bu.pos.set(dy, extent.y, dz), uv, Vec3.AXIS_Y, color);
                builder.vertex(bu.pos.set(dy, extent.y, pz), uv, Vec3.AXIS_Y, color);
                builder.vertex(bu.pos.set(px, extent.y, pz), uv, Vec3.AXIS_Y, color);
                builder.vertex(bu.pos.set(px, extent.y, dz), uv, Vec3.AXIS_Y, color);
                builder.vertex(bu.pos.set(dy, 0f, pz), uv, Vec3.AXIS_NEG_Y, color);
                builder.vertex(bu.pos.set(dy, 0f, dz), uv, Vec3.AXIS_NEG_Y, color);
                builder.vertex(bu.pos.set(px, 0f, dz), uv, Vec3.AXIS_NEG_Y, color);
                builder.vertex(bu.pos.set(px, 0f, pz), uv, Vec3.AXIS_NEG_Y, color);

                builder.vertex(bu.pos.set(px, py, 0f), uv, Vec3.AXIS_NEG_Z, color);
                builder.vertex(bu.pos.set(px, dx, 0f), uv, Vec3.AXIS_NEG_Z, color);
                builder.vertex(bu.pos.set(dy, dx, 0f), uv, Vec3.AXIS_NEG_Z, color);
                builder.vertex(bu.pos.set(dy, py, 0f), uv, Vec3.AXIS_NEG_Z, color);
                builder.vertex(bu.pos.set(dy, py, extent.z), uv, Vec3.AXIS_Z, color);
                builder.vertex(bu.pos.set(dy, dx, extent.z), uv, Vec3.AXIS_Z, color);
                builder.vertex(bu.pos.set(px, dx, extent.z), uv, Vec3.AXIS_Z, color);
                builder.vertex(bu.pos.set(px, py, extent.z), uv, Vec3.AXIS_Z, color);

                // Four consecutive vertices per face, matching the 24 reserved.
                for (int k = 0; k < 6; ++k) {
                    builder.quad(off, off + 1, off + 2, off + 3);
                    off += 4;
                }
            }
            //Edge quarter cylinders
            emitCorners(builder, bu);
            // Each sample holds six vertices: near and far x, far and near y, near and far z. The
            // pair for axis d starts at off + 2d, and the same pair in the next sample lies six
            // further on.
            for (int k = 0; k < 4; ++k) {
                for (int d = 0; d < 3; ++d) {
                    if (fill) {
                        for (int s = 0; s < segments; ++s) {
                            int i = off + s * 3 * 2;
                            // Joins both ends at sample s to both ends at sample s + 1; quadrants
                            // are not joined, so each strip has segments quads.
                            builder.quad(i + 1, i, i + 6, i + 7);
                        }
                    } else {
                        // Line mode draws only the axial line at each sample.
                        for (int s = 0; s <= segments; ++s) {
                            int i = off + s * 3 * 2;
                            builder.line(i + 1, i);
                        }
                    }
                    // Moves to the next axis's pair within the quadrant's first sample.
                    off += 2;
                }
                // With the three steps of 2, this skips the quadrant's 6 × (segments + 1)
                // vertices.
                off += segments * 3 * 2;
            }
        } else if (count == 2) {
            BatchUtil bu = BatchUtil.get();
            off = builder.offset(getPolygonType());
            float[] uv = bu.uv(0f, 0f);
            // The min-based insets dmx, dmy and dmz serve faces whose axis has a non-zero radius;
            // a face whose axis has zero radius keeps the max-based insets. Example: radius (0, 2,
            // 3) makes the x faces span y from 3 to extent.y − 3 and z from 2 to extent.z − 2,
            // while the y faces span x from 2 to extent.x − 2 and the full z range.
            if (fill) {
                float dy = MathFunc.max(radius.y, radius.z);
                float dx = MathFunc.max(radius.x, radius.z);
                float dz = MathFunc.max(radius.x, radius.y);
                float px = extent.x - dy;
                float py = extent.y - dx;
                float pz = extent.z - dz;
                float dmx = MathFunc.min(radius.y, radius.z);
                float dmy = MathFunc.min(radius.x, radius.z);
                float dmz = MathFunc.min(radius.x, radius.y);
                float pmx = extent.x - dmx;
                float pmy = extent.y - dmy;
                float pmz = extent.z - dmz;
                if (radius.x == 0f) {
                    builder.vertex(bu.pos.set(extent.x, py, pz), uv, Vec3.AXIS_X, color);
                    builder.vertex(bu.pos.set(extent.x, dx, pz), uv, Vec3.AXIS_X, color);
                    builder.vertex(bu.pos.set(extent.x, dx, dz), uv, Vec3.AXIS_X, color);
                    builder.vertex(bu.pos.set(extent.x, py, dz), uv, Vec3.AXIS_X, color);
                    builder.vertex(bu.pos.set(0f, py, dz), uv, Vec3.AXIS_NEG_X, color);
                    builder.vertex(bu.pos.set(0f, dx, dz), uv, Vec3.AXIS_NEG_X, color);
                    builder.vertex(bu.pos.set(0f, dx, pz), uv, Vec3.AXIS_NEG_X, color);
                    builder.vertex(bu.pos.set(0f, py, pz), uv, Vec3.AXIS_NEG_X, color);
                } else {
                    builder.vertex(bu.pos.set(extent.x, pmy, pmz), uv, Vec3.AXIS_X, color);
                    builder.vertex(bu.pos.set(extent.x, dmy, pmz), uv, Vec3.AXIS_X, color);
                    builder.vertex(bu.pos.set(extent.x, dmy, dmz), uv, Vec3.AXIS_X, color);
                    builder.vertex(bu.pos.set(extent.x, pmy, dmz), uv, Vec3.AXIS_X, color);
                    builder.vertex(bu.pos.set(0f, pmy, dmz), uv, Vec3.AXIS_NEG_X, color);
                    builder.vertex(bu.pos.set(0f, dmy, dmz), uv, Vec3.AXIS_NEG_X, color);
                    builder.vertex(bu.pos.set(0f, dmy, pmz), uv, Vec3.AXIS_NEG_X, color);
                    builder.vertex(bu.pos.set(0f, pmy, pmz), uv, Vec3.AXIS_NEG_X, color);
                }
                if (radius.y == 0f) {
                    builder.vertex(bu.pos.set(dy, extent.y, dz), uv, Vec3.AXIS_Y, color);
                    builder.vertex(bu.pos.set(dy, extent.y, pz), uv, Vec3.AXIS_Y, color);
                    builder.vertex(bu.pos.set(px, extent.y, pz), uv, Vec3.AXIS_Y, color);
                    builder.vertex(bu.pos.set(px, extent.y, dz), uv, Vec3.AXIS_Y, color);
                    builder.vertex(bu.pos.set(dy, 0f, pz), uv, Vec3.AXIS_NEG_Y, color);
                    builder.vertex(bu.pos.set(dy, 0f, dz), uv, Vec3.AXIS_NEG_Y, color);
                    builder.vertex(bu.pos.set(px, 0f, dz), uv, Vec3.AXIS_NEG_Y, color);
                    builder.vertex(bu.pos.set(px, 0f, pz), uv, Vec3.AXIS_NEG_Y, color);
                } else {
                    builder.vertex(bu.pos.set(dmx, extent.y, dmz), uv, Vec3.AXIS_Y, color);
                    builder.vertex(bu.pos.set(dmx, extent.y, pmz), uv, Vec3.AXIS_Y, color);
                    builder.vertex(bu.pos.set(pmx, extent.y, pmz), uv, Vec3.AXIS_Y, color);
                    builder.vertex(bu.pos.set(pmx, extent.y, dmz), uv, Vec3.AXIS_Y, color);
                    builder.vertex(bu.pos.set(dmx, 0f, pmz), uv, Vec3.AXIS_NEG_Y, color);
                    builder.vertex(bu.pos.set(dmx, 0f, dmz), uv, Vec3.AXIS_NEG_Y, color);
                    builder.vertex(bu.pos.set(pmx, 0f, dmz), uv, Vec3.AXIS_NEG_Y, color);
                    builder.vertex(bu.pos.set(pmx, 0f, pmz), uv, Vec3.AXIS_NEG_Y, color);
                }
                if (radius.z == 0f) {
                    builder.vertex(bu.pos.set(px, py, 0f), uv, Vec3.AXIS_NEG_Z, color);
                    builder.vertex(bu.pos.set(px, dx, 0f), uv, Vec3.AXIS_NEG_Z, color);
                    builder.vertex(bu.pos.set(dy, dx, 0f), uv, Vec3.AXIS_NEG_Z, color);
                    builder.vertex(bu.pos.set(dy, py, 0f), uv, Vec3.AXIS_NEG_Z, color);
                    builder.vertex(bu.pos.set(dy, py, extent.z), uv, Vec3.AXIS_Z, color);
                    builder.vertex(bu.pos.set(dy, dx, extent.z), uv, Vec3.AXIS_Z, color);
                    builder.vertex(bu.pos.set(px, dx, extent.z), uv, Vec3.AXIS_Z, color);
                    builder.vertex(bu.pos.set(px, py, extent.z), uv, Vec3.AXIS_Z, color);
                } else {
                    builder.vertex(bu.pos.set(pmx, pmy, 0f), uv, Vec3.AXIS_NEG_Z, color);
                    builder.vertex(bu.pos.set(pmx, dmy, 0f), uv, Vec3.AXIS_NEG_Z, color);
                    builder.vertex(bu.pos.set(dmx, dmy, 0f), uv, Vec3.AXIS_NEG_Z, color);
                    builder.vertex(bu.pos.set(dmx, pmy, 0f), uv, Vec3.AXIS_NEG_Z, color);
                    builder.vertex(bu.pos.set(dmx, pmy, extent.z), uv, Vec3.AXIS_Z, color);
                    builder.vertex(bu.pos.set(dmx, dmy, extent.z), uv, Vec3.AXIS_Z, color);
                    builder.vertex(bu.pos.set(pmx, dmy, extent.z), uv, Vec3.AXIS_Z, color);
                    builder.vertex(bu.pos.set(pmx, pmy, extent.z), uv, Vec3.AXIS_Z, color);
                }

                // Same six-face indexing as the three-axis case; off then points at the first
                // emitCorners vertex.
                for (int k = 0; k < 6; ++k) {
                    builder.quad(off, off + 1, off + 2, off + 3);
                    off += 4;
                }
            }
            //Edge quarter cylinders
            emitCorners(builder, bu);
            // sl is the total cylinder vertex count at four per sample; base counts from off
            // within it.
            int sl = ((segments + 1) * 8) << 1;
            int base = 0;
            for (int k = 0; k < 4; ++k) {
                // Two rounded axes give two pairs per sample, at base and base + 2.
                for (int d = 0; d < 2; ++d) {
                    if (fill) {
                        for (int s = 0; s < segments; ++s) {
                            int i = off + base + (s << 2);
                            int j = i + 4;
                            // Quad from both ends at sample s to both ends at sample s + 1 of the
                            // same axis.
                            builder.quad(i + 1, i, j, j + 1);
                        }
                    } else {
                        for (int s = 0; s <= segments; ++s) {
                            int i = off + base + (s << 2);
                            builder.line(i, i + 1);
                        }
                        // Ring lines link each end to the same end at the next sample. After a
                        // quadrant's last sample that is the next quadrant's first, and modulo sl
                        // wraps the fourth quadrant to the first. Example: segments = 1 gives sl =
                        // 32, and the last x sample maps 32 back to 0.
                        for (int s = 0; s <= segments; ++s) {
                            int i = off + base + (s << 2);
                            int j = (((s + 1) << 2) + base) % sl + off;
                            builder.line(i, j);
                            builder.line(i + 1, j + 1);
                        }
                    }
                    base += 2;
                }
                // With the two steps of 2, this skips the quadrant's 4 × (segments + 1) vertices.
                base += segments << 2;
            }
        } else if (count == 1) {
            BatchUtil bu = BatchUtil.get();
            off = builder.offset(getPolygonType());
            // Each sample holds the first end, its flat twin, the second end and its twin, so i is
            // the rounded first end and i + 2 the rounded second end.
            int sl = ((segments + 1) * 4) << 2;
            emitCorners(builder, bu);
            int base = 0;
            // Here the loop runs to s = segments and wraps with modulo sl, so a quad also bridges
            // each quadrant to the next and the last back to the first.
            for (int k = 0; k < 4; ++k) {
                if (fill) {
                    for (int s = 0; s <= segments; ++s) {
                        int i = off + base + (s << 2);
                        int j = (((s + 1) << 2) + base) % sl + off;
                        builder.quad(i + 2, i, j, j + 2);
                    }
                } else {
                    for (int s = 0; s <= segments; ++s) {
                        int i = off + base + (s << 2);
                        builder.line(i + 2, i);
                    }
                }
                base += (segments + 1) << 2;
            }
            // Shifts off by one, so i and i + 2 below address the flat-normal twins, which the
            // caps use.
            off++;
            if (fill) {
                int l = (segments + 1) * 4;
                int[] il = new int[l];
                int[] ir = new int[l];
                // il takes the first-end twins in reverse order and ir the second-end twins in
                // forward order, so the two caps wind opposite ways; each holds 4 × (segments + 1)
                // indices.
                int lr = l - 1;
                int ir0 = 0;
                int il0 = 0;
                for (int k = 0; k < 4; ++k) {
                    for (int s = 0; s <= segments; ++s) {
                        int i = off + ir0 + (s << 2);
                        il[lr] = i;
                        ir[il0] = i + 2;
                        ++il0;
                        --lr;
                    }
                    ir0 += (segments + 1) << 2;
                }
                // reserve sized each cap with polygonIndices over its 4 × (segments + 1) corners.
                builder.polygon(il);
                builder.polygon(ir);
            } else {
                // Line mode outlines both caps, linking each twin to the twin at the next sample
                // and wrapping with modulo sl.
                int ir0 = 0;
                for (int k = 0; k < 4; ++k) {
                    for (int s = 0; s <= segments; ++s) {
                        int i = off + ir0 + (s << 2);
                        int j = (((s + 1) << 2) + ir0) % sl + off;
                        builder.line(j, i);
                        builder.line(i + 2, j + 2);
                    }
                    ir0 += (segments + 1) << 2;
                }
            }
        }
    }
}
