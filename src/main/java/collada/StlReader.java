/*
 * Parses ASCII STL text line by line into indexed faces grouped per solid name, then converts them
 * into meshes added to the model. The read method resets the builders, streams lines, and reacts
 * only to the solid, vertex and endfacet keywords. Other lines, such as facet normals, are
 * ignored. The solid counter lives on the instance, so generated names keep counting across calls.
 */
package collada;

import com.ixledex.io.ParserUtils;
import com.ixledex.io.Stream;
import com.ixledex.material.MaterialStandard;
import com.ixledex.math.Vec3;
import com.ixledex.model.Model;
import com.ixledex.model.reader.LightingMode;
import com.ixledex.model.reader.MeshStorage;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.reader.util.VertexDataBuilder;
import com.ixledex.model.reader.util.VertexIndexed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

/**
 * Reads ASCII STL files.
 */
public final class StlReader {
    private int solidCounter;
    private MeshStorage meshStorage;
    private VertexDataBuilder vertexBuilder;
    private VertexIndexed.Array vertexIndex;
    private String solidName;
    private final Vec3 scratchVertex = new Vec3();

    public final void read(Model model, ModelReaderSettings settings, Stream stream) throws IOException {
        var profile = settings.lighting;
        // Default is replaced by PerVertex before it is passed to meshStorage.convert.
        if (profile == LightingMode.Default) profile = LightingMode.PerVertex;
        this.meshStorage = new MeshStorage();
        // Fresh builders are created for each call, so faces from an earlier read are not carried
        // over.
        this.vertexBuilder = new VertexDataBuilder(false, false, false);
        this.vertexIndex = new VertexIndexed.SingleIndexArray(false, false, false, false);
        var context = stream.open();
        settings.fireStreamAccess(stream);
        var lineGenerator = new BufferedReader(new InputStreamReader(context));
        // StringTokenizer splits on whitespace, and blank lines are skipped before any keyword is
        // read.
        for (String line; (line = lineGenerator.readLine()) != null; ) {
            var tokenizer = new StringTokenizer(line);
            if (!tokenizer.hasMoreTokens()) continue;
            var delimiter = tokenizer.nextToken();
            switch (delimiter) {
                case "solid":
                    solidName = null;
                    if (tokenizer.hasMoreTokens()) solidName = tokenizer.nextToken();
                    // An unnamed solid gets a generated name, for example "solid-name-0" and then
                    // "solid-name-1".
                    if (solidName == null) solidName = "solid-name-" + (solidCounter++);
                    break;
                case "vertex":
                    // A vertex line with fewer than three numbers makes nextToken throw
                    // NoSuchElementException, which ends the read.
                    var x = ParserUtils.parseFloat(tokenizer.nextToken());
                    var y = ParserUtils.parseFloat(tokenizer.nextToken());
                    var z = ParserUtils.parseFloat(tokenizer.nextToken());
                    var vertexIndexed = vertexBuilder.addPosition(scratchVertex.set(x, y, z));
                    // Only the position index is recorded; the -1 arguments leave the other
                    // attribute slots unset.
                    vertexIndex.addVertex(vertexIndexed, -1, -1, -1, -1, -1);
                    break;
                case "endfacet":
                    // The vertices collected since the previous facet go into face group 0 of the
                    // current solid name.
                    meshStorage.getFacesIndexed(solidName, 0).storePolygon(-1L, vertexIndex, vertexBuilder.positions);
                    break;
            }
        }
        model.addMaterial(new MaterialStandard());
        // Conversion uses the resolved lighting mode and the smoothing angle from the settings.
        model.getMeshes().addAll(meshStorage.convert(vertexBuilder, profile, settings.lightingSmoothAngle));
        meshStorage.clear();
        vertexIndex.clear();
    }
}
