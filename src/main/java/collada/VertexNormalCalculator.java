/*
 * Computes normals for triangle meshes stored as one face list per material, points each corner's
 * normal index at the result, and returns the normal array. computeNormals gives every material a
 * running face offset, builds one triangle normal per face, then branches on the lighting mode.
 * PerFace uses face normals directly. PerVertex sums face normals at each mapped position. The
 * smoothing modes seed one normal per corner and blend in the normals of connected corners that
 * pass a smoothing-group test, an angle test or both. Corners are addressed globally as (material
 * face offset + faceID) * 3 + corner, the layout the private helpers share; the mapper and
 * connections may be cached between calls.
 */
package collada;

import com.ixledex.math.MathFunc;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.model.VertexData;
import com.ixledex.model.reader.LightingMode;
import com.ixledex.model.reader.util.FacesIndexed;
import com.ixledex.model.reader.util.VertexConnection;
import com.ixledex.model.reader.util.VertexConnection.VertexIdentifier;

public final class VertexNormalCalculator {

    /**
     * When true, the result is sized to the largest existing normal index plus one, filled at
     * those indices, and the indices stay unchanged; when false, the working array is returned and
     * every corner's normal index is rewritten to point into it.
     */
    public boolean compactNormals;
    /**
     * One face list per material; its array position is the materialID carried by
     * VertexIdentifier.
     */
    private final FacesIndexed[] faces;
    private final LightingMode lightingMode;
    private final float defaultSmoothAngle;
    /**
     * Maps position indices to vertex slots; built on first need and kept across calls until
     * clearCache is passed.
     */
    private Vec3Array.Mapper vertexMapper;
    /**
     * Working array: one slot per mapped vertex for PerVertex, one per corner for the smoothing
     * modes; set to null before computeNormals returns.
     */
    private Vec3Array vertexNormals;

    /**
     * Corner groups compared pairwise in the smoothing modes; cached like vertexMapper, and null
     * elements are skipped.
     */
    private VertexConnection[] vertexConnections;
    /**
     * One triangle normal per face in global face order; every switch case sets it to null, so the
     * next call recomputes it.
     */
    private Vec3Array faceNormals;
    private int totalFaces;
    /**
     * faceOffsets[m] is the global index of material m's first face; materials with 4 and 6 faces
     * give {0, 4} and totalFaces 10.
     */
    private int[] faceOffsets;

    public VertexNormalCalculator(final FacesIndexed[] faces, final LightingMode lightingMode, final float defaultSmoothAngle) {
        this.faces = faces;
        this.lightingMode = lightingMode;
        this.defaultSmoothAngle = defaultSmoothAngle;
    }

    /**
     * Returns the largest normal index over every corner, or -1 when there are no faces, so
     * maxNormalIndex() + 1 is a valid length even for an empty mesh.
     */
    private final int maxNormalIndex() {
        int index = -1;
        for (final FacesIndexed face : faces) {
            final int numIndices = face.getNumFaces() * 3;
            for (int i = 0; i < numIndices; i++) {
                index = MathFunc.max(index, face.getVertexNormal(i));
            }
        }
        return index;
    }

    /**
     * Normalizes the identifier's global corner slot; offset 4, faceID 2, vertexID 1 gives (4 + 2)
     * * 3 + 1 = 19. This only matches the per-corner layout the smoothing modes build.
     */
    private final void normalizeVertex(final VertexIdentifier vertexID) {
        final int vertexOffset = (faceOffsets[vertexID.materialID] + vertexID.faceID) * 3 + vertexID.vertexID;
        vertexNormals.normalize(vertexOffset);
    }

    /**
     * Reads the unblended normal of the identifier's face, found by face offset plus faceID; the
     * corner index plays no part.
     */
    private void loadFaceNormal(final VertexIdentifier vertexID, final Vec3 result) {
        final int faceOffset = faceOffsets[vertexID.materialID] + vertexID.faceID;
        faceNormals.get(faceOffset, result);
    }

    /**
     * Adds normal into the identifier's corner slot, using the same global corner formula as
     * normalizeVertex.
     */
    private final void addToVertex(final VertexIdentifier vertexID, final Vec3 normal) {
        final int vertexOffset = (faceOffsets[vertexID.materialID] + vertexID.faceID) * 3 + vertexID.vertexID;
        vertexNormals.add(vertexOffset, normal);
    }

    /**
     * Runs only when lighting is on, positions exist and vd has no normals. noDuplicate picks the
     * mapper type when one must be built, and clearCache drops the cached mapper and connections
     * after this call. Every face is read as three corners.
     */
    public final Vec3Array computeNormals(final VertexData vd, final boolean noDuplicate, final boolean clearCache) {
        final Vec3Array pos = vd.positions;
        if (lightingMode != LightingMode.None && pos != null && vd.normals == null) {
            //create mapping for materials
            totalFaces = 0;
            faceOffsets = new int[faces.length];
            for (int i = 0; i < faces.length; i++) {
                final FacesIndexed f = faces[i];
                // A face list with no smoothing angle gets the default written into it, so the
                // angle tests and later calls see a concrete value.
                f.smoothAngleRadians = f.smoothAngleRadians == null ? defaultSmoothAngle : f.smoothAngleRadians.floatValue();
                faceOffsets[i] = totalFaces;
                totalFaces += f.getNumFaces();
            }

            // Face normals come from the three corner positions and are stored at the running face
            // index, which equals faceOffsets[m] + face.
            if (faceNormals == null) {
                final Vec3 p0 = new Vec3();
                final Vec3 p1 = new Vec3();
                final Vec3 p2 = new Vec3();
                final Vec3 normal = new Vec3();

                faceNormals = new Vec3Array(totalFaces);
                int normalIndex = 0;
                for (final FacesIndexed face : faces) {
                    final int polygonCount = face.getNumFaces();
                    for (int j = 0; j < polygonCount; j++) {
                        pos.get(face.getVertexPosition(j, 0), p0);
                        pos.get(face.getVertexPosition(j, 1), p1);
                        pos.get(face.getVertexPosition(j, 2), p2);

                        normal.triangleNormal(p0, p1, p2);
                        faceNormals.set(normalIndex, normal);
                        normalIndex++;
                    }
                }
            }

            Vec3Array normals = null;

            switch (lightingMode) {
                case PerFace: {
                    if (compactNormals) {
                        // Each face's normal is stored at the slots held by all three of its
                        // corners.
                        normals = new Vec3Array(maxNormalIndex() + 1);
                    } else {
                        // The face normal array itself is returned, and the loop below points all
                        // three corners of each face at its global face index.
                        normals = faceNormals;
                    }

                    if (compactNormals) {
                        final Vec3 normal = new Vec3();
                        int faceIndexGlobal = 0;
                        for (final FacesIndexed face : faces) {
                            final int faceCount = face.getNumFaces();
                            for (int i = 0; i < faceCount; i++) {
                                faceNormals.get(faceIndexGlobal, normal);
                                for (int k = 0; k < 3; k++) {
                                    // When faces share a normal slot, the slot keeps the normal of
                                    // the face written last.
                                    normals.set(face.getVertexNormal(i, k), normal);
                                }
                                faceIndexGlobal++;
                            }
                        }
                        // Face normals are no longer needed once copied into the compact array.
                        faceNormals = null;
                    } else {
                        int faceIndexGlobal = 0;
                        for (final FacesIndexed face : faces) {
                            final int faceCount = face.getNumFaces();
                            for (int i = 0; i < faceCount; i++) {
                                for (int k = 0; k < 3; k++) {
                                    // All three corners of a face point at the same slot, so no
                                    // normal is shared between faces.
                                    face.setVertexNormal(i, k, faceIndexGlobal);
                                }
                                faceIndexGlobal++;
                            }
                        }
                        // Dropping the reference matters here because faceNormals is the returned
                        // array, and the next call must build a fresh one.
                        faceNormals = null;
                    }
                    break;
                }
                case SmoothAngle:
                case SmoothGroup:
                case SmoothGroupAndAngle:
                case PerVertex: {

                    if (vertexMapper == null) {
                        // Built only when no mapper is cached, so noDuplicate has no effect on
                        // calls that reuse one; noDuplicate uses Mapper.noDuplicate sized by the
                        // position count, otherwise the mapper is built from the position values.
                        vertexMapper = noDuplicate ? Vec3Array.Mapper.noDuplicate(pos.length) : new Vec3Array.Mapper(pos);
                    }

                    if (lightingMode == LightingMode.PerVertex) {
                        // One accumulator per mapped vertex; each face adds its normal to the
                        // slots of its three corners, then every sum is normalized, so a vertex
                        // shared by three faces ends with their normalized sum.
                        vertexNormals = new Vec3Array(vertexMapper.getSize());
                        final Vec3 normal = new Vec3();
                        int faceIndexGlobal = 0;
                        for (final FacesIndexed face : faces) {
                            final int faceCount = face.getNumFaces();
                            for (int i = 0; i < faceCount; i++) {
                                faceNormals.get(faceIndexGlobal, normal);
                                for (int j = 0; j < 3; j++) {
                                    final int vertexIndex = face.getVertexPosition(i, j);
                                    final int mappedIndex = vertexMapper.map(vertexIndex);
                                    vertexNormals.add(mappedIndex, normal);
                                }
                                faceIndexGlobal++;
                            }
                        }
                        for (int i = 0; i < vertexNormals.length; i++) {
                            vertexNormals.normalize(i);
                        }
                    } else {
                        // One slot per corner in global corner order, seeded with its own face
                        // normal, so a corner with no accepted neighbour keeps the flat face
                        // normal.
                        vertexNormals = new Vec3Array(totalFaces * 3);
                        final Vec3 normal = new Vec3();
                        int faceIndexGlobal = 0;
                        int outIndex = 0;
                        for (final FacesIndexed face : faces) {
                            final int faceCount = face.getNumFaces();
                            for (int i = 0; i < faceCount; i++) {
                                faceNormals.get(faceIndexGlobal, normal);
                                for (int j = 0; j < 3; j++) {
                                    vertexNormals.set(outIndex, normal);
                                    outIndex++;
                                }
                                faceIndexGlobal++;
                            }
                        }

                        if (vertexConnections == null) {
                            vertexConnections = VertexConnection.buildConnections(faces, vertexMapper);
                        }

                        if (lightingMode == LightingMode.SmoothAngle) {
                            final Vec3 curNormal = new Vec3();
                            final Vec3 testNormal = new Vec3();
                            final VertexIdentifier v0 = new VertexIdentifier();
                            final VertexIdentifier v1 = new VertexIdentifier();
                            for (final VertexConnection c : vertexConnections) {
                                if (c != null) {
                                    final int entryCount = c.entryCount;
                                    // Each unordered pair of entries is visited once, since vTest
                                    // starts after vIndex, and an accepted pair gives each corner
                                    // the other's face normal.
                                    for (int vIndex = 0; vIndex < entryCount; vIndex++) {
                                        c.readEntry(vIndex, v0);
                                        final FacesIndexed f0 = faces[v0.materialID];
                                        loadFaceNormal(v0, curNormal);

                                        for (int vTest = vIndex + 1; vTest < entryCount; vTest++) {
                                            c.readEntry(vTest, v1);
                                            final FacesIndexed f1 = faces[v1.materialID];
                                            loadFaceNormal(v1, testNormal);
                                            //check angle; a non-positive limit always smooths
                                            final float angle = (f0.smoothAngleRadians + f1.smoothAngleRadians) / 2;
                                            // Example: face limits 0.4 and 0.8 give 0.6; a normal
                                            // pair whose angle is 0.5 blends, one at 0.7 does not.
                                            // A NaN average also fails angle > 0 and blends.
                                            final boolean smooth = !(angle > 0) || (curNormal.angle(testNormal) < angle);
                                            if (smooth) {
                                                // Raw face normals are added, not the corner sums
                                                // built so far, so the result does not depend on
                                                // visiting order.
                                                addToVertex(v0, testNormal);
                                                addToVertex(v1, curNormal);
                                            }
                                        }

                                        // Pairs with earlier entries were handled when v0 was
                                        // their v1, and the inner loop just finished the later
                                        // ones, so v0 gets no more additions after this.
                                        normalizeVertex(v0);
                                    }
                                }
                            }
                        } else if (lightingMode == LightingMode.SmoothGroup) {
                            final Vec3 curNormal = new Vec3();
                            final Vec3 testNormal = new Vec3();

                            final VertexIdentifier v0 = new VertexIdentifier();
                            final VertexIdentifier v1 = new VertexIdentifier();
                            for (final VertexConnection c : vertexConnections) {
                                if (c != null) {
                                    final int entryCount = c.entryCount;
                                    for (int vIndex = 0; vIndex < entryCount; vIndex++) {
                                        c.readEntry(vIndex, v0);
                                        final FacesIndexed f0 = faces[v0.materialID];
                                        loadFaceNormal(v0, curNormal);

                                        for (int vTest = vIndex + 1; vTest < entryCount; vTest++) {
                                            c.readEntry(vTest, v1);
                                            final FacesIndexed f1 = faces[v1.materialID];
                                            //check for smooth group intersection
                                            final long v0s = f0.getSmoothGroups(v0.faceID), v1s = f1.getSmoothGroups(v1.faceID);
                                            // Smoothing groups are bitmasks and faces blend when
                                            // they share any bit: 0b0101 and 0b0100 blend, 0b01
                                            // and 0b10 do not, and a face with mask 0 never
                                            // blends.
                                            final boolean intersects = (v0s & v1s) != 0;
                                            if (intersects) {
                                                loadFaceNormal(v1, testNormal);
                                                addToVertex(v0, testNormal);
                                                addToVertex(v1, curNormal);
                                            }
                                        }

                                        normalizeVertex(v0);
                                    }
                                }
                            }
                        } else if (lightingMode == LightingMode.SmoothGroupAndAngle) {
                            final Vec3 curNormal = new Vec3();
                            final Vec3 testNormal = new Vec3();

                            final VertexIdentifier v0 = new VertexIdentifier();
                            final VertexIdentifier v1 = new VertexIdentifier();
                            for (final VertexConnection c : vertexConnections) {
                                if (c != null) {
                                    final int entryCount = c.entryCount;
                                    for (int vIndex = 0; vIndex < entryCount; vIndex++) {
                                        c.readEntry(vIndex, v0);
                                        final FacesIndexed f0 = faces[v0.materialID];
                                        loadFaceNormal(v0, curNormal);

                                        for (int vTest = vIndex + 1; vTest < entryCount; vTest++) {
                                            c.readEntry(vTest, v1);
                                            final FacesIndexed f1 = faces[v1.materialID];
                                            //check for smooth group
                                            final long v0s = f0.getSmoothGroups(v0.faceID), v1s = f1.getSmoothGroups(v1.faceID);
                                            // Same group test as SmoothGroup; the neighbour's
                                            // normal is loaded only for pairs that pass it, and
                                            // the angle limit is then applied as in SmoothAngle.
                                            final boolean intersects = (v0s & v1s) != 0;
                                            if (intersects) {
                                                loadFaceNormal(v1, testNormal);
                                                //check angle; a non-positive limit always smooths
                                                final float angle = (f0.smoothAngleRadians + f1.smoothAngleRadians) / 2;
                                                final boolean smooth = !(angle > 0) || (curNormal.angle(testNormal) < angle);
                                                if (smooth) {
                                                    addToVertex(v0, testNormal);
                                                    addToVertex(v1, curNormal);
                                                }
                                            }
                                        }

                                        normalizeVertex(v0);
                                    }
                                }
                            }

                        }

                    }

                    if (compactNormals) {
                        // The working array is copied into the faces' existing normal slots; a
                        // slot used by several corners keeps the last value written.
                        normals = new Vec3Array(maxNormalIndex() + 1);
                        faceNormals = null;
                        final boolean usePosIndex = lightingMode == LightingMode.PerVertex;
                        int cornerIndex = 0;

                        final Vec3 normal = new Vec3();
                        for (final FacesIndexed face : faces) {
                            final int numIndices = face.getNumFaces() * 3;
                            for (int i = 0; i < numIndices; i++) {
                                // Normals are looked up through the mapped position for PerVertex
                                // and through the running corner index for the smoothing modes.
                                final int vertexIndex = face.getVertexPosition(i);
                                final int nIndex = usePosIndex ? vertexMapper.map(vertexIndex) : cornerIndex;
                                // cornerIndex advances for every corner across all materials,
                                // matching the global corner layout of vertexNormals.
                                cornerIndex++;
                                vertexNormals.get(nIndex, normal);
                                normals.set(face.getVertexNormal(i), normal);
                            }
                        }
                        vertexNormals = null;
                    } else {
                        // The working array is returned, and each corner's normal index is
                        // rewritten to its mapped position for PerVertex or to its running corner
                        // index otherwise.
                        normals = vertexNormals;
                        faceNormals = null;
                        int normalIndex = 0;
                        final boolean usePosIndex = lightingMode == LightingMode.PerVertex;
                        for (final FacesIndexed face : faces) {
                            final int numIndices = face.getNumFaces() * 3;
                            for (int i = 0; i < numIndices; i++) {
                                face.setVertexNormal(i, usePosIndex ? vertexMapper.map(face.getVertexPosition(i)) : normalIndex);
                                normalIndex++;
                            }
                        }
                        vertexNormals = null;
                    }
                    break;
                }
            }

            // Without clearCache, the mapper and connections stay as built from this call's
            // positions and faces and are reused by the next call.
            if (clearCache) {
                vertexMapper = null;
                vertexConnections = null;
            }

            return normals;
        } else {
            // Reached when lighting is off, positions are missing or normals already exist;
            // existing normals come back as they are and the face indices are left untouched.
            return lightingMode == LightingMode.None ? null : vd.normals;
        }
    }
}
