/*
 * Builds a material node graph from a ShaderParam and the generator config, records each enabled
 * option in a ShaderFeature list, turns that list into a cache key, and compiles the graph into
 * vertex and fragment code. createGraph chains the nodes in a fixed order: texture coordinates
 * (possibly parallax-shifted), the normal and specular power, the summed lighting or a chosen base
 * colour, then maps that add to or multiply the colour and alpha, an optional alpha test,
 * refraction and reflection, clip planes and the fragment outputs. The outputs are either one
 * colour-plus-alpha value or, in MRT mode, colour, an encoded normal with depth, and optional
 * depth derivatives. generate(AssetManager, ShaderParam) hands a compile callback and the key to
 * the asset manager's material store, or compiles at once when no asset manager is given. The
 * Model and material overloads walk every material and registered surface type and report whether
 * any surface ended up with a different shader.
 */
package com.ixledex.shader;

import com.ixledex.IxleDex;
import com.ixledex.io.log.Log;
import com.ixledex.material.ISurface;
import com.ixledex.material.ISurfaceType;
import com.ixledex.material.Map;
import com.ixledex.material.MapList;
import com.ixledex.material.MaterialShader;
import com.ixledex.material.MaterialStandard;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.MaterialGraph;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.nodes.AlphaTest;
import com.ixledex.material.graph.nodes.BuiltInUniform;
import com.ixledex.material.graph.nodes.ClippingPlane;
import com.ixledex.material.graph.nodes.ConstantFloat;
import com.ixledex.material.graph.nodes.ConstantVec3;
import com.ixledex.material.graph.nodes.Cubemap;
import com.ixledex.material.graph.nodes.CustomUniform;
import com.ixledex.material.graph.nodes.Derivative;
import com.ixledex.material.graph.nodes.FaceSide;
import com.ixledex.material.graph.nodes.FieldConcatenate;
import com.ixledex.material.graph.nodes.FieldGetter;
import com.ixledex.material.graph.nodes.FieldOp;
import com.ixledex.material.graph.nodes.MathFunction;
import com.ixledex.material.graph.nodes.ObjectSpaceNormal;
import com.ixledex.material.graph.nodes.Parallax;
import com.ixledex.material.graph.nodes.PerPixelLighting;
import com.ixledex.material.graph.nodes.PerVertexLighting;
import com.ixledex.material.graph.nodes.PixelNormal;
import com.ixledex.material.graph.nodes.PixelPosition;
import com.ixledex.material.graph.nodes.PixelUv;
import com.ixledex.material.graph.nodes.SignedDistance;
import com.ixledex.material.graph.nodes.Spheremap;
import com.ixledex.material.graph.nodes.TangentSpace;
import com.ixledex.material.graph.nodes.TbnMatrix;
import com.ixledex.material.graph.nodes.Texture2d;
import com.ixledex.material.graph.nodes.TextureCube;
import com.ixledex.material.graph.nodes.ToonLighting;
import com.ixledex.material.graph.nodes.VertexPixelColor;
import com.ixledex.material.graph.nodes.VertexPosition;
import com.ixledex.math.Vec3;
import com.ixledex.model.Model;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.opengl.IGL;
import com.ixledex.texture.TextureID;
import com.ixledex.texture.TextureUncompress;
import com.ixledex.util.Array;

import java.util.function.Consumer;

/**
 * Its only field is the config; each createGraph call builds fresh nodes and writes features into
 * a list supplied by its caller, so calls share no graph state.
 */
public final class ShaderGenerator {

    // Decompresses a normal stored as its xy components and rebuilds the full vector
    public static final String N_DECOMPRESS_DEFINE =
            "#define N_DECOMPRESS(dst,src) \\\n" +
            "{vec2 nXy = vec2(src) * 2.0 - 1.0; \\\n" +
            "float nF = dot(nXy, nXy); \\\n" +
            "dst = vec3(sqrt(nF * -4.0 + 4.0) * nXy, nF * -2.0 + 1.0);}\n" +
            "#define VZ_DECOMPRESS(src) " + " src.z\n";

    /**
     * Read by createGraph and generateSDFont; it decides which features may be enabled at all, how
     * many lights and clip planes are emitted, and whether the fast path is used.
     */
    public final ShaderGeneratorConfig config;

    /**
     * buildShaderKey sets bit number ordinal() for each feature, so the declaration order decides
     * the key bits and reordering constants changes every key. There are 47 constants, which fits
     * in a long. Java masks long shift distances to six bits, so an ordinal of 64 or more would
     * reuse a lower bit.
     */
    enum ShaderFeature {

        uniformColor,
        vertexColor,
        alphaTest,
        diffuseMapTest,
        opacityMapTest,
        tangentSpace,
        objectSpace,
        matTwoSided,
        // up to 4 scenes lights
        vertexLighting0,
        pixelLighting0,
        toonLighting0,
        vertexLighting1,
        pixelLighting1,
        toonLighting1,
        vertexLighting2,
        pixelLighting2,
        toonLighting2,
        vertexLighting3,
        pixelLighting3,
        toonLighting3,
        // up to 6 clipping planes
        clippingPlane0,
        clippingPlane1,
        clippingPlane2,
        clippingPlane3,
        clippingPlane4,
        clippingPlane5,
        // material
        materialAmbiant,
        materialDiffuse,
        materialSpecular,
        materialEmission,
        // maps
        diffuseMap,
        diffuse2Map,
        normalMap,
        normalMapGenZGr,
        normalMapGenZAl,
        opacityMap,
        specularMap,
        emissionMap,
        lightmap,
        sphereReflection,
        sphereRefraction,
        cubeReflection,
        cubeRefraction,
        parallax,
        mrt,
        mrtDerivative,
        fast;

        /**
         * Maps light index 0 to 3 onto its feature. Any other index throws, so when lighting is
         * active a config.maxNumLights above 4 makes createGraph throw inside its light loop.
         */
        public static ShaderFeature vertexLightingFor(int lightIndex) {
            switch (lightIndex) {
                case 0: return vertexLighting0;
                case 1: return vertexLighting1;
                case 2: return vertexLighting2;
                case 3: return vertexLighting3;
                default: throw new RuntimeException();
            }
        }

        public static ShaderFeature pixelLightingFor(int lightIndex) {
            switch (lightIndex) {
                case 0: return pixelLighting0;
                case 1: return pixelLighting1;
                case 2: return pixelLighting2;
                case 3: return pixelLighting3;
                default: throw new RuntimeException();
            }
        }

        public static ShaderFeature toonLightingFor(int lightIndex) {
            switch (lightIndex) {
                case 0: return toonLighting0;
                case 1: return toonLighting1;
                case 2: return toonLighting2;
                case 3: return toonLighting3;
                default: throw new RuntimeException();
            }
        }

        /**
         * Maps plane index 0 to 5 onto its feature. A config.maxNumClipPlanes above 6 throws, but
         * only when ClippingPlane.isSupported() lets the clip loop run.
         */
        public static ShaderFeature clippingPlaneFor(int clipPlaneIndex) {
            switch (clipPlaneIndex) {
                case 0: return clippingPlane0;
                case 1: return clippingPlane1;
                case 2: return clippingPlane2;
                case 3: return clippingPlane3;
                case 4: return clippingPlane4;
                case 5: return clippingPlane5;
                default: throw new RuntimeException();
            }
        }
    }

    public ShaderGenerator(ShaderGeneratorConfig config) {
        this.config = config;
    }

    /**
     * Appends features to the caller's list as it goes, possibly more than once (matTwoSided is
     * added once per light and again for MRT). Duplicates are harmless because the key ORs bits
     * together. The local node variables are reassigned step by step, so each stage wraps the
     * output of the one before it.
     */
    private final MaterialGraph createGraph(ShaderParam param, Array<ShaderFeature> features) {

        boolean mrt = param.mrt;
        boolean mrtDerivatives = param.mrtDerivatives;
        // Lighting needs a material, a non-MRT pass and receiveLight; when noMaterial is set,
        // twoSided is forced off too.
        boolean lighting = (!param.noMaterial && !mrt) && param.receiveLight;
        boolean twoSided = !param.noMaterial && param.twoSided;
        boolean useDiffuseAlpha = param.useDiffuseAlpha;
        MapList maps = param.mapList;

        boolean fast = config.fast;

        if (fast) {
            features.add(ShaderFeature.fast);
        }

        boolean vertexLighting, pixelLighting, toonLighting;
        {
            // At most one of the three flags becomes true. With maxNumLights 0, or an algorithm
            // other than the three listed, all stay false even when lighting is requested.
            if (lighting && config.maxNumLights > 0) {
                switch (config.lightingAlgo) {
                    case PerPixel:
                        pixelLighting = true;
                        vertexLighting = false;
                        toonLighting = false;
                        break;
                    case PerVertex:
                        vertexLighting = true;
                        pixelLighting = false;
                        toonLighting = false;
                        break;
                    case ToonShading:
                        toonLighting = true;
                        vertexLighting = false;
                        pixelLighting = false;
                        break;
                    default:
                        vertexLighting = pixelLighting = toonLighting = false;
                        break;
                }
            } else {
                vertexLighting = pixelLighting = toonLighting = false;
            }
        }

        // viewDir is the normalised pixel position and is read only by the reflection and
        // refraction steps further down.
        GraphNode fragPos = new PixelPosition();
        GraphNode pixUv = new PixelUv();
        GraphNode normal = new PixelNormal();
        GraphNode viewDir = MathFunction.normalize.create(fragPos);
        GraphNode specPower;
        GraphNode totalLight;
        // The original uniform node is kept in materialAlpha so the alpha-test step can tell by
        // identity whether anything has multiplied into alpha since.
        GraphNode materialAlpha = new CustomUniform(ShaderUniform.BuiltIn.materialAlpha);
        GraphNode alpha = materialAlpha;
        // color stays null unless the unlit base-colour branch sets it. Later map steps compare
        // totalLight against it by identity to decide whether to replace or combine.
        GraphNode color = null;

        // Normal mapping, specular mapping and parallax are only built for per-pixel lighting or
        // MRT. Otherwise normal stays the interpolated PixelNormal and specPower stays null.
        if (!param.noMaterial && (pixelLighting || mrt)) {

            // Parallax replaces pixUv itself, so every texture created after this point (normal,
            // specular, lightmap, emission, diffuse, opacity) samples the shifted coordinates. It
            // needs per-pixel lighting, an active height map and a non-fast config.
            if (pixelLighting && config.parallaxMapping && maps.hasActiveMap(Map.MapType.Height) && !fast) {
                features.add(ShaderFeature.parallax);
                Parallax parallaxNode = new Parallax();
                parallaxNode.connect(0, pixUv);
                pixUv = parallaxNode;
            }

            if (config.normalMapping && maps.hasActiveMap(Map.MapType.Normal)) {

                features.add(ShaderFeature.normalMap);
                Texture2d normalTex = new Texture2d(Map.MapType.Normal, pixUv);
                TextureUncompress decompressType = TextureUncompress.normal;

                {
                    // The decompress variant follows the normal texture's GL format: 3DC or LATC2
                    // selects normalAl, RGTC2 selects normalGr, and a null texture id or any other
                    // format keeps the plain normal variant.
                    TextureID texId = maps.get(Map.MapType.Normal).getTextureID();
                    if (texId != null) {
                        switch(texId.getFormat()) {
                            case IGL.GL_COMPRESSED_LUMINANCE_ALPHA_3DC: case IGL.GL_COMPRESSED_LUMINANCE_ALPHA_LATC2:
                                features.add(ShaderFeature.normalMapGenZAl);
                                decompressType = TextureUncompress.normalAl;
                                break;
                            case IGL.GL_COMPRESSED_RED_GREEN_RGTC2:
                                features.add(ShaderFeature.normalMapGenZGr);
                                decompressType = TextureUncompress.normalGr;
                                break;
                        }
                    }
                }
                normalTex.setTextureUncompress(decompressType);

                FieldGetter n = new FieldGetter(normalTex, "xyz");

                // Object-space normal maps are refused in MRT mode by throwing; the tangent-space
                // branch is the only one that supports MRT.
                if (config.objectSpaceNormapMap) {
                    features.add(ShaderFeature.objectSpace);
                    normal = new ObjectSpaceNormal();
                    normal.connect(0, n);

                    if (mrt) {
                        throw new RuntimeException();
                    }
                } else {
                    features.add(ShaderFeature.tangentSpace);
                    normal = new TangentSpace();
                    normal.connect(0, n);

                    // In MRT mode the tangent-space result is multiplied by the TBN matrix and
                    // renormalised before output. In the forward path the TangentSpace node feeds
                    // the lighting nodes directly.
                    if (mrt) {
                        GraphNode TBN = new TbnMatrix();
                        GraphNode transformed = MathFunction.multiply.create(TBN, normal);
                        normal = MathFunction.normalize.create(transformed);
                    }
                }
            }

            if (config.specularMapping && maps.hasActiveMap(Map.MapType.Specular)) {
                features.add(ShaderFeature.specularMap);
                Texture2d specTex = new Texture2d(Map.MapType.Specular, pixUv);
                // Specular power is the red channel of the specular map. It is consumed as input 1
                // of each PerPixelLighting node and, in MRT mode, appended to the colour output.
                specPower = new FieldGetter(specTex, "r");
            } else {
                specPower = null;
            }
        } else {
            specPower = null;
        }

        // totalLight starts at the global ambient uniform and each light node is added to it. For
        // example, two per-pixel lights give ambient + light0 + light1, and features
        // pixelLighting0 and pixelLighting1 are recorded.
        if (lighting) {
            BuiltInUniform ambientColor = new BuiltInUniform();
            ambientColor.setBuiltIn(ShaderUniform.BuiltIn.globalAmbient);
            totalLight = ambientColor;

            for (int i = 0; i < config.maxNumLights; i++) {

                GraphNode curLight = null;

                // Only the per-pixel and toon nodes receive the normal; the per-vertex node gets
                // no inputs. An algorithm outside these cases leaves curLight null, so nothing is
                // added for that index.
                switch (config.lightingAlgo) {
                    case PerVertex:
                        features.add(ShaderFeature.vertexLightingFor(i));

                        // matTwoSided is added on every light iteration; the repeats collapse into
                        // a single bit in the key.
                        if (twoSided) {
                            features.add(ShaderFeature.matTwoSided);
                        }

                        PerVertexLighting vLighting = new PerVertexLighting();
                        curLight = vLighting;

                        vLighting.setTwoSided(twoSided);
                        vLighting.setLightIndex(i);
                        // The fast config turns off ambient, specular, distance and spot
                        // attenuation for each light; diffuse is always on.
                        vLighting.setAmbient(!fast);
                        vLighting.setDiffuse(true);
                        vLighting.setSpecular(!fast);
                        vLighting.setAttenuateDistance(!fast);
                        vLighting.setAttenuationFunction(config.lightAttenuationFunction);
                        vLighting.setAttenuateSpot(!fast);

                        break;

                    case PerPixel:
                        features.add(ShaderFeature.pixelLightingFor(i));
                        if (twoSided) {
                            features.add(ShaderFeature.matTwoSided);
                        }

                        PerPixelLighting pLighting = new PerPixelLighting();
                        curLight = pLighting;

                        // Input 0 is whatever normal the earlier steps built (normal-mapped,
                        // tangent or plain), so lighting sees the same normal that is used for
                        // reflection.
                        pLighting.connect(0, normal);
                        if (specPower != null) {
                            pLighting.connect(1, specPower);
                        }

                        pLighting.setTwoSided(twoSided);
                        pLighting.setLightIndex(i);
                        pLighting.setAmbient(!fast);
                        pLighting.setDiffuse(true);
                        pLighting.setSpecular(!fast);
                        pLighting.setAttenuateDistance(!fast);
                        pLighting.setAttenuationFunction(config.lightAttenuationFunction);
                        pLighting.setAttenuateSpot(!fast);
                        break;

                    case ToonShading:
                        features.add(ShaderFeature.toonLightingFor(i));
                        if (twoSided) {
                            features.add(ShaderFeature.matTwoSided);
                        }

                        ToonLighting tLighting = new ToonLighting();
                        curLight = tLighting;

                        tLighting.connect(0, normal);

                        tLighting.setTwoSided(twoSided);
                        tLighting.setLightIndex(i);
                        tLighting.setAmbient(!fast);
                        tLighting.setAttenuateDistance(!fast);
                        tLighting.setAttenuationFunction(config.lightAttenuationFunction);
                        tLighting.setAttenuateSpot(!fast);
                        break;
                }

                if (curLight != null) {
                    totalLight = MathFunction.add.create(totalLight, curLight);
                }
            }
        } else {
            totalLight = null;
        }

        // Reached when no lighting flag is set, including when lighting was requested with zero
        // lights, where the ambient-only sum is discarded. Vertex colour wins when transparency is
        // set, then the configured material source when there is a material and no fog, and
        // otherwise the uniform colour.
        if (!vertexLighting && !pixelLighting && !toonLighting) {
            if (param.hasTransparency) {
                features.add(ShaderFeature.vertexColor);
                VertexPixelColor vColor = new VertexPixelColor();
                FieldGetter vAlpha = new FieldGetter(vColor, "a");
                // Alpha becomes material alpha times vertex alpha, which also lets the later
                // alpha-test check see a modulated alpha.
                alpha = MathFunction.multiply.create(alpha, vAlpha);
                totalLight = new FieldGetter(vColor, "rgb");

            } else if (!param.noMaterial && !param.fog) {
                switch (config.noLightingColorSource) {
                    case MaterialAmbiant:
                        features.add(ShaderFeature.materialAmbiant);
                        totalLight = new CustomUniform(ShaderUniform.BuiltIn.materialAmbiant);
                        break;
                    case MaterialDiffuse:
                        features.add(ShaderFeature.materialDiffuse);
                        totalLight = new CustomUniform(ShaderUniform.BuiltIn.materialDiffuse);
                        break;
                    case MaterialEmission:
                        features.add(ShaderFeature.materialEmission);
                        totalLight = new CustomUniform(ShaderUniform.BuiltIn.materialEmission);
                        break;
                    case MaterialSpecular:
                        features.add(ShaderFeature.materialSpecular);
                        totalLight = new CustomUniform(ShaderUniform.BuiltIn.materialSpecular);
                        break;
                    case White:
                        totalLight = new ConstantVec3(new Vec3(1, 1, 1));
                        break;
                    case Black:
                        totalLight = new ConstantVec3(new Vec3(0, 0, 0));
                        break;
                    default:
                        break;
                }
                // Base color that later maps replace instead of modulating
                color = totalLight;
            } else {
                // Taken when there is no material or fog is on (and no transparency). color stays
                // null here, so later maps multiply into this uniform colour.
                features.add(ShaderFeature.uniformColor);
                totalLight = new CustomUniform(ShaderUniform.BuiltIn.uniformColor);
            }
        }

        if (!param.noMaterial) {

            // Lightmap and emission are added onto totalLight and are skipped in MRT mode.
            if (!mrt && config.lightmap && maps.hasActiveMap(Map.MapType.Lightmap)) {
                features.add(ShaderFeature.lightmap);
                Texture2d lightmapTex = new Texture2d(Map.MapType.Lightmap, pixUv);
                FieldGetter lightmapColor = new FieldGetter(lightmapTex, "rgb");
                totalLight = MathFunction.add.create(totalLight, lightmapColor);
            }

            if (!mrt && config.emissionMapping && maps.hasActiveMap(Map.MapType.Emission)) {
                features.add(ShaderFeature.emissionMap);
                Texture2d emissionTex = new Texture2d(Map.MapType.Emission, pixUv);
                FieldGetter emissionColor = new FieldGetter(emissionTex, "rgb");
                totalLight = MathFunction.add.create(totalLight, emissionColor);
            }

            if (config.diffuseMapping && maps.hasActiveMap(Map.MapType.Diffuse)) {
                features.add(ShaderFeature.diffuseMap);

                GraphNode mix = new Texture2d(Map.MapType.Diffuse, pixUv);
                // The second diffuse map is considered only when the first is active. The two
                // samples are multiplied component-wise before rgb and alpha are split off.
                if (config.diffuse2Mapping && maps.hasActiveMap(Map.MapType.Diffuse2)) {
                    features.add(ShaderFeature.diffuse2Map);
                    Texture2d diffuse2 = new Texture2d(Map.MapType.Diffuse2, pixUv);
                    mix = MathFunction.multiply.create(mix, diffuse2);
                }

                GraphNode diffuseColor = new FieldGetter(mix, "rgb");

                // Identity with color means an unlit base colour is still untouched, so the
                // diffuse texture replaces it. For example, a MaterialDiffuse source with a
                // diffuse map outputs the texture rgb alone, while lit or uniform colour is
                // multiplied.
                if (totalLight == color) {
                    totalLight = diffuseColor;
                } else {
                    totalLight = MathFunction.multiply.create(totalLight, diffuseColor);
                }

                GraphNode diffuseAlpha = new FieldGetter(mix, "a");
                alpha = MathFunction.multiply.create(alpha, diffuseAlpha);
            } else if (param.color != null) {
                GraphNode constantColor = new ConstantVec3(new Vec3(param.color.r, param.color.g, param.color.b));
                totalLight = MathFunction.multiply.create(totalLight, constantColor);
            }

            // Opacity uses the map's red channel. In MRT mode it is only applied when an alpha
            // test will use it.
            if ((!mrt || param.alphaTest) && config.opacityMapping && maps.hasActiveMap(Map.MapType.Opacity)) {
                features.add(ShaderFeature.opacityMap);
                Texture2d opacityTex = new Texture2d(Map.MapType.Opacity, pixUv);
                GraphNode opacityR = new FieldGetter(opacityTex, "r");
                alpha = MathFunction.multiply.create(alpha, opacityR);
            }

            // The test node is only built when something has modulated alpha (vertex, diffuse or
            // opacity alpha). Material alpha alone never produces an alpha test.
            if (param.alphaTest && alpha != materialAlpha) {
                features.add(ShaderFeature.alphaTest);
                AlphaTest alphaTestNode = new AlphaTest();
                alphaTestNode.connect(0, totalLight);
                alphaTestNode.connect(1, alpha);
                totalLight = alphaTestNode;
            }

            // Refraction is forward-only. The texture target picks a cube map or a sphere map
            // lookup, the index is a fixed constant, and the result multiplies totalLight unless
            // it replaces an untouched base colour.
            if (!mrt && config.refraction && maps.hasActiveMap(Map.MapType.Refract)) {

                boolean cubemap = maps.get(Map.MapType.Refract).getTextureID().target == IGL.GL_TEXTURE_CUBE_MAP;
                GraphNode refractIndex = new ConstantFloat(1.204f);
                GraphNode refract = MathFunction.refract2.create(viewDir, normal, refractIndex);
                GraphNode refractionCol;

                if (cubemap) {
                    features.add(ShaderFeature.cubeRefraction);
                    Cubemap cubemapNode = new Cubemap();
                    cubemapNode.connect(0, refract);
                    cubemapNode.setMap(Map.MapType.Refract);
                    refractionCol = cubemapNode;
                } else {
                    features.add(ShaderFeature.sphereRefraction);
                    Spheremap spheremapNode = new Spheremap();
                    spheremapNode.connect(0, refract);
                    spheremapNode.setMap(Map.MapType.Refract);
                    refractionCol = spheremapNode;
                }

                refractionCol = new FieldGetter(refractionCol, "rgb");
                if (totalLight == color) {
                    totalLight = refractionCol;
                } else {
                    totalLight = MathFunction.multiply.create(totalLight, refractionCol);
                }
            }

            // Unlike refraction, reflection is also built in MRT mode. Its colour is added rather
            // than multiplied, again replacing an untouched base colour.
            if (config.reflection && maps.hasActiveMap(Map.MapType.Reflect)) {

                boolean cubemap = maps.get(Map.MapType.Reflect).getTextureID().target == IGL.GL_TEXTURE_CUBE_MAP;

                GraphNode reflect = MathFunction.reflect.create(viewDir, normal);
                GraphNode reflectionColor;

                if (cubemap) {
                    features.add(ShaderFeature.cubeReflection);
                    Cubemap cubemapNode = new Cubemap();
                    cubemapNode.connect(0, reflect);
                    cubemapNode.setMap(Map.MapType.Reflect);
                    reflectionColor = cubemapNode;
                } else {
                    features.add(ShaderFeature.sphereReflection);
                    Spheremap spheremapNode = new Spheremap();
                    spheremapNode.connect(0, reflect);
                    spheremapNode.setMap(Map.MapType.Reflect);
                    reflectionColor = spheremapNode;
                }

                reflectionColor = new FieldGetter(reflectionColor, "rgb");
                if (totalLight == color) {
                    totalLight = reflectionColor;
                } else {
                    totalLight = MathFunction.add.create(totalLight, reflectionColor);
                }
            }
        } else if (config.alphaTestNoMaterial && param.alphaTest) {

            // No-material alpha test: the test alpha is vertex alpha (when transparency is set)
            // times either the opacity red channel or, failing that, the diffuse alpha. When
            // neither map qualifies, no test is built and totalLight is left as chosen above.
            GraphNode testAlpha;
            if (param.hasTransparency) {
                VertexPixelColor vColor = new VertexPixelColor();
                testAlpha = new FieldGetter(vColor, "a");
            } else {
                testAlpha = null;
            }

            AlphaTest alphaTest;
            if (config.opacityMapping && maps.hasActiveMap(Map.MapType.Opacity)) {
                // vertexColor is recorded only when a test node is actually built, since only then
                // does the vertex alpha reach the graph.
                if (param.hasTransparency)
                    features.add(ShaderFeature.vertexColor);

                features.add(ShaderFeature.opacityMapTest);
                Texture2d opacityTex = new Texture2d(Map.MapType.Opacity, pixUv);
                GraphNode opacityR = new FieldGetter(opacityTex, "r");
                testAlpha = testAlpha != null ? MathFunction.multiply.create(testAlpha, opacityR) : opacityR;
                alphaTest = new AlphaTest();
                alphaTest.connect(0, totalLight);
                alphaTest.connect(1, testAlpha);
                totalLight = alphaTest;

            } else if (config.diffuseMapping && useDiffuseAlpha && maps.hasActiveMap(Map.MapType.Diffuse)) {
                    if (param.hasTransparency) {
                        features.add(ShaderFeature.vertexColor);
                    }

                    features.add(ShaderFeature.diffuseMapTest);
                    Texture2d diffuseTex = new Texture2d(Map.MapType.Diffuse, pixUv);
                    GraphNode diffuseAlpha = new FieldGetter(diffuseTex, "a");
                    testAlpha = testAlpha != null ? MathFunction.multiply.create(testAlpha, diffuseAlpha) : diffuseAlpha;
                    alphaTest = new AlphaTest();
                    alphaTest.connect(0, totalLight);
                    alphaTest.connect(1, testAlpha);
                    totalLight = alphaTest;
            }
        }

        Array<GraphNode> fragDatas = new Array<>();
        MaterialGraph graph = new MaterialGraph();

        // One ClippingPlane node per index shares a single VertexPosition. These nodes are placed
        // first in fragDatas, ahead of the colour outputs. If clipping is unsupported, only a log
        // line is written and no clip features enter the key.
        if (config.maxNumClipPlanes > 0) {
            if (!ClippingPlane.isSupported()) {
                Log.println("Clipping is not available, it requires an OpenGL >= 3.0 context");
            } else {
                VertexPosition vertexPosition = new VertexPosition();

                for (int i = 0; i < config.maxNumClipPlanes; i++) {
                    features.add(ShaderFeature.clippingPlaneFor(i));

                    ClippingPlane clippingPlaneNode = new ClippingPlane();
                    clippingPlaneNode.setClipPlaneIndex(i);
                    clippingPlaneNode.connect(0, vertexPosition);
                    fragDatas.add(clippingPlaneNode);
                }
            }
        }

        // MRT outputs, in order: colour (with specular power as an extra component when present),
        // encoded normal plus depth, and optionally the depth derivatives.
        if (mrt) {
            features.add(ShaderFeature.mrt);

            if (specPower != null) {
                totalLight = new FieldConcatenate(totalLight, specPower);
            }

            if (twoSided) {
                features.add(ShaderFeature.matTwoSided);
                GraphNode frontFacing = new FaceSide();
                // Multiplying by the face-side node flips the normal on back faces before it is
                // encoded.
                normal = MathFunction.multiply.create(normal, frontFacing);
            }

            GraphNode normalFinalZ = new FieldGetter(normal, "z");

            // Encode the normal's xy into the [0, 1] range
            GraphNode n1 = new ConstantFloat(8);
            // Builds 1/sqrt(8z + 8) as the scale for xy, then adds 0.5. Normal (0, 0, 1) gives
            // scale 0.25 and encoding (0.5, 0.5); normal (1, 0, 0) gives scale about 0.354 and x
            // about 0.854. N_DECOMPRESS maps both back to the original vectors.
            GraphNode n2 = MathFunction.multiply.create(normalFinalZ, n1);
            GraphNode n3 = MathFunction.add.create(n2, n1);
            GraphNode n4 = MathFunction.inversesqrt.create(n3);

            GraphNode normalXy = new FieldGetter(normal, "xy");
            GraphNode normalNormed = MathFunction.multiply.create(normalXy, n4);
            GraphNode n5 = new ConstantFloat(0.5f);
            GraphNode encodedNormal = MathFunction.add.create(normalNormed, n5);

            // The eye-space z of the vertex position is concatenated after the two encoded normal
            // components, giving a three-component output.
            VertexPosition vPos = new VertexPosition();
            vPos.setEyeSpace(true);

            GraphNode vPosZ = new FieldGetter(vPos, "z");

            GraphNode normalAndDepth = new FieldConcatenate(encodedNormal, vPosZ);

            fragDatas.add(totalLight);
            fragDatas.add(normalAndDepth);

            // Both derivative nodes read the same eye-space depth; the second is switched to axis
            // 1, and the first keeps its node default.
            if (mrtDerivatives) {
                features.add(ShaderFeature.mrtDerivative);

                Derivative xAxis = new Derivative();
                xAxis.connect(0, vPosZ);
                Derivative yAxis = new Derivative();
                yAxis.connect(0, vPosZ);
                yAxis.setAxis(1);

                fragDatas.add(new FieldConcatenate(xAxis, yAxis));
            }
        } else {
            // Forward path: a single output made of the colour with alpha concatenated after it.
            fragDatas.add(new FieldConcatenate(totalLight, alpha));
        }

        graph.setFragDatas(fragDatas.toArray(new GraphNode[fragDatas.size()]));
        return graph;
    }


    /**
     * Runs the graph compiler once and wraps its vertex and fragment code in a Shader under the
     * given key.
     */
    private static final Shader compileShader(MaterialGraph graph, String key) {
        Compiler compiler = new Compiler(graph);
        compiler.compile();
        return new Shader(key, compiler.getVertexShaderCode(), compiler.getFragmentShaderCode());
    }

    /**
     * ORs 1 << ordinal for each feature (the +1 - 1 cancels) and prints the result in hex.
     * uniformColor (0) plus matTwoSided (7) gives 0x81, so the key is "81". An empty list gives
     * "0", and neither order nor duplicates change the result.
     */
    private static final String buildShaderKey(Array<ShaderFeature> features) {
        long hashed = 0;

        for (ShaderFeature feature : features) {
            hashed |= (1L << (feature.ordinal() + 1 - 1));
        }

        return Long.toHexString(hashed);
    }

    /**
     * Compiles from scratch and copies the resulting code into an existing MaterialShader; this is
     * the body of the callback built in generate.
     */
    private static void compileInto(MaterialGraph graph, String key, MaterialShader shader) {
        Shader s = compileShader(graph, key);
        shader.set(s.getVertexCode(), s.getFragmentCode());
    }

    /**
     * Samples the diffuse slot as a cube texture using three-component pixel coordinates. It
     * ignores config, so it can be static and uses the fixed key "skydome".
     */
    public static final Shader generateSkydome() {
        PixelUv uv = new PixelUv();
        uv.setNumComponents(3);
        TextureCube texture = new TextureCube(Map.MapType.Diffuse, uv);
        MaterialGraph graph = new MaterialGraph();
        graph.setFragColor(texture);

        return compileShader(graph, "skydome");
    }

    /**
     * Builds the graph and key first; the callback captures both and compiles only when it is
     * invoked. With an asset manager, the key and callback go to materials.useShader. Without one,
     * a new MaterialShader is created, use() is called on it, and it is compiled immediately.
     */
    public final MaterialShader generate(AssetManager assets, ShaderParam param) {

        if (assets != null && assets.materials == null)
            throw new IllegalArgumentException("Missing AssetManager.materials");

        Array<ShaderFeature> features = new Array<>();
        MaterialGraph graph = createGraph(param, features);
        // A constant colour is baked into the graph, so it must be part of the key as well.
        String key = (!param.noMaterial && param.color != null)
                ? buildShaderKey(features) + "_" + param.color.r + "_" + param.color.g + "_" + param.color.b
                : buildShaderKey(features);

        Consumer<MaterialShader> onCompile  = (s) -> compileInto(graph, key, s);

        MaterialShader shader;
        if (assets != null) {
            shader = assets.materials.useShader(assets, key, onCompile);
        } else {
            shader = new MaterialShader(assets, key);
            shader.use();
            onCompile.accept(shader);
        }

        return shader;
    }

    // Generate shaders for a model's materials and submodels
    public final void generate(Model model) {
        // Same as generate(model, true): processes the model and all of its descendants.
        generate(model, true);
    }

    /**
     * The per-material results are ORed, and onMaterialChanged runs once per model, only if some
     * surface's shader changed. Children are processed afterwards with the same recursive flag.
     */
    public final void generate(Model model, boolean recursive) {

        boolean anyMaterialUpdated = false;

        for (int i = 0; i < model.getNumMaterials(); i++) {
            MaterialStandard material = model.getMaterial(i);
            anyMaterialUpdated |= generate(model.assets, material);
        }

        if (anyMaterialUpdated) {
            model.assets.onMaterialChanged(model, null);
        }

        if (recursive) {
            for (Model child : model.getChilds()) {
                generate(child, recursive);
            }
        }
    }

    /**
     * Visits every surface type name registered with IxleDex. Because |= on booleans does not
     * short-circuit, every type is still generated after one reports a change.
     */
    public final boolean generate(AssetManager assets, MaterialStandard material) {
        boolean updated = false;

        String[] types = IxleDex.get().getSurfaceTypeNames();

        for (String type : types) {
            updated |= generate(assets, material, type);
        }

        return updated;
    }

    /**
     * Each surface type builds its shader from the material's default surface. A null shader
     * returns false after getOrCreateSurface has already run. Otherwise the result reports whether
     * the surface's shader reference changed, and release runs only after setShader, even when the
     * surface already held the same shader.
     */
    public final boolean generate(AssetManager assets, MaterialStandard material, String type) {
        IxleDex bonzai = IxleDex.get();
        SurfaceStandard defaultSurface = material.getSurfaceDefault();
        ISurfaceType surfaceType = bonzai.getSurfaceType(type);
        ISurface surfaceToUpdate = material.getOrCreateSurface(type);


        MaterialShader shader = surfaceType.createShader(assets, this, defaultSurface);

        if (shader == null)
            return false;

        boolean updated = surfaceToUpdate.getShader() != shader;

        surfaceToUpdate.setShader(shader);
        shader.release();

        return updated;
    }

    /**
     * Signed-distance text shader: the alpha channel of the diffuse slot, sampled at medium
     * precision, feeds a SignedDistance node together with the UVs. The node is simplified when
     * config.fast is set, and its output is combined with the vertex colour through a FieldOp
     * multiply restricted to the a field. It reads config, so unlike the skydome it is an instance
     * method, and it uses the fixed key "sdfont".
     */
    public final Shader generateSDFont() {

        PixelUv pixUv = new PixelUv();
		VertexPixelColor vertColor = new VertexPixelColor();

		// Retrieve signed distance function from the distance map
		Texture2d sdf = new Texture2d(Map.MapType.Diffuse, pixUv);
		sdf.setPrecision(ShaderPrecision.MEDIUMP);
		FieldGetter d = new FieldGetter(sdf, "a");

		SignedDistance distance = new SignedDistance();
		distance.connect(0, d);
		distance.connect(1, pixUv);
		distance.setSimplified(config.fast);

		FieldOp fragColor = FieldOp.multiply(vertColor, distance);
		fragColor.setFields("a");

		MaterialGraph graph = new MaterialGraph();
		graph.setFragColor(fragColor);

        return compileShader(graph, "sdfont");
    }
}
