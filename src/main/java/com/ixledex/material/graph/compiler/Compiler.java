/*
 * Compiles a MaterialGraph into a pair of GLSL sources, one vertex and one fragment. The
 * constructor builds a set of shared Blocks (normal, position, eye-space vectors, UVs, per-light
 * directions and half vectors), each keyed to a generated variable, and graph nodes add their own
 * blocks through getBlock(this, scope). compile() must run its steps in a fixed order: it computes
 * a stage for every node, collects blocks from the outputs downward, activates alternative blocks,
 * adds morph and skin inputs, checks declarations, orders and prunes blocks per stage, and
 * assembles headers and main bodies. All steps share the mutable maps and the buildContext, so one
 * Compiler serves one compilation. getGlslVersion, texture2DFunc and textureCubeFunc unbox
 * glslVersion, which is null until buildShaderCode has run, so calling them earlier throws
 * NullPointerException.
 */
package com.ixledex.material.graph.compiler;

import com.ixledex.IxleDex;
import com.ixledex.material.MaterialShader;
import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.MaterialGraph;
import com.ixledex.material.graph.nodes.VertexPosition;
import com.ixledex.math.MathFunc;
import com.ixledex.shader.ShaderIn;
import com.ixledex.shader.ShaderPrecision;
import com.ixledex.shader.ShaderType;
import com.ixledex.shader.ShaderUniform.BuiltIn;
import com.ixledex.util.Array;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;

import collada.FragmentOutputCode;
import collada.VertexPositionNode;
import collada.ShaderBuildContext;
import collada.ShaderVariables;
import collada.VaryingNode;
import collada.MorphSkinCode;

/**
 * MaterialShader compiler implementation.
 */
public final class Compiler {

    /**
     * Closes a clip-plane section opened by CLIP_PLANE_START; the matching else-branch text is the
     * next constant.
     */
    public static final String CLIP_PLANE_END = "#endif\n";
    public static final String CLIP_PLANE_ELSE = "#else\n";

    /**
     * Closes a per-light section opened by LIGHT_START, with LIGHT_ELSE as the optional middle
     * branch.
     */
    public static final String LIGHT_END = "#endif\n";
    public static final String LIGHT_ELSE = "#else\n";

    public static final String MORPHTARGETS_NRMTAN = "IXLEDEX_MORPHTARGETS_NRMTAN";
    public static final String MORPHTARGETS = "IXLEDEX_MORPHTARGETS";

    public static final String MORPH_NRMTAN = "IXLEDEX_MORPHING_NRMTAN";
    public static final String MORPH_UV = "IXLEDEX_MORPHING_UV";
    public static final String MORPH = "IXLEDEX_MORPHING";

    /**
     * Emitted by buildShaderCode as a define whose value is the highest registered light index
     * plus one.
     */
    public static final String MAX_NUM_LIGHTS = "IXLEDEX_MAX_NUM_LIGHTS";
    public static final String MAX_NUM_CLIP_PLANES = "IXLEDEX_MAX_NUM_CLIP_PLANES";

    /**
     * Compared against an index by CLIP_PLANE_START and LIGHT_START's sibling; its value comes
     * from outside this class.
     */
    public static final String NUM_CLIP_PLANES = "IXLEDEX_NUM_CLIP_PLANES";
    public static final String NUM_LIGHTS = "IXLEDEX_NUM_LIGHTS";

    public static final String SKIN_NRMTAN = "IXLEDEX_SKINNING_NRMTAN";
    public static final String SKIN = "IXLEDEX_SKINNING";

    /**
     * Precision used in the constructor for view-space positions, light directions and half
     * vectors; the normal and tangent variables use N_P, and the UV variables use UV_P.
     */
    public static final ShaderPrecision V_P = ShaderPrecision.HIGHP;
    public static final ShaderPrecision N_P = ShaderPrecision.MEDIUMP;
    public static final ShaderPrecision UV_P = ShaderPrecision.MEDIUMP;
    public static final ShaderPrecision W_P = ShaderPrecision.MEDIUMP;
    public static final ShaderPrecision C_P = ShaderPrecision.LOWP;

    /**
     * Maps each ShaderPrecision token to the GLSL qualifier under GL_ES and to nothing on desktop
     * GL, so the same generated declarations compile on both.
     */
    private static final String PRECISION_HEADER = "" +
            "#ifdef GL_ES\n" +
            "#define " + ShaderPrecision.HIGHP + " highp\n" +
            "#define " + ShaderPrecision.MEDIUMP + " mediump\n" +
            "#define " + ShaderPrecision.LOWP + " lowp\n" +
            "#else\n" +
            "#define " + ShaderPrecision.HIGHP + " \n" +
            "#define " + ShaderPrecision.MEDIUMP + " \n" +
            "#define " + ShaderPrecision.LOWP + " \n" +
            "#endif\n\n";

    /**
     * Filled by buildShaderCode and returned by getVertexShaderCode; they stay null until
     * compile() succeeds.
     */
    private String vertexShader;
    private String fragmentShader;
    /**
     * Boxed so that it reads null before buildShaderCode; it becomes the larger of minGlslVersion
     * and every version any sorted block asks for.
     */
    private Integer glslVersion;

    /**
     * Sampler uniforms are shared per compiler, so every block that asks getTexture2DUnit or
     * getTexture3DUnit for the same map type receives the same Uniform instance and name.
     */
    private final Uniform diffuseMapUniform = new Uniform(BuiltIn.diffuseMap);
    /**
     * Built as a samplerCube under the diffuseMap name, so the 2D and cube forms of the diffuse
     * map declare a uniform with the same name.
     */
    private final Uniform diffuseCubeUniform = new Uniform(ShaderType.samplerCube, ShaderPrecision.NOP, -1, BuiltIn.diffuseMap.name(), null);

    private final Uniform diffuse2MapUniform = new Uniform(BuiltIn.diffuse2Map);
    private final Uniform normalMapUniform = new Uniform(BuiltIn.normalMap);
    private final Uniform heightMapUniform = new Uniform(BuiltIn.heightMap);
    private final Uniform opacityMapUniform = new Uniform(BuiltIn.opacityMap);
    private final Uniform reflectMapUniform = new Uniform(BuiltIn.reflectMap);
    private final Uniform reflectCubeUniform = new Uniform(BuiltIn.reflectCubemap);
    private final Uniform refractMapUniform = new Uniform(BuiltIn.refractMap);
    private final Uniform refractCubeUniform = new Uniform(BuiltIn.refractCubemap);
    private final Uniform specularMapUniform = new Uniform(BuiltIn.specularMap);
    private final Uniform emissionMapUniform = new Uniform(BuiltIn.emissionMap);
    private final Uniform lightmapUniform = new Uniform(BuiltIn.lightmapMap);

    private final MaterialGraph graph;
    /**
     * Lower bound for the emitted #version; buildShaderCode raises it when a block requests more.
     */
    private final int minGlslVersion;

    /**
     * Maps a Block or GraphNode to its generated local name "l<n>"; the name is reserved even
     * before a Variable is created for the key.
     */
    private final HashMap<Object, String> variableNames;
    /**
     * Maps a Block or GraphNode to its Variable; the first creation fixes type and precision for
     * that key.
     */
    private final HashMap<Object, Variable> variables;
    /**
     * Holds only the names handed out by createVaryingName, so generated varyings never reuse one
     * another's names.
     */
    private final HashSet<String> usedVaryingNames;
    private final HashMap<String, Varying> varyings;
    /**
     * Every collected block in insertion order, with no duplicates; the primary block is stored
     * even when its alternative is active.
     */
    private final Array<Block> blocks;

    /**
     * Final stage chosen for each node by propagateScope; it also serves as that method's cache,
     * so a node reached from several outputs keeps the first stage assigned.
     */
    private final HashMap<GraphNode, ShaderScope> nodeScopes;
    /**
     * Nodes whose value is computed in one stage but read in another; visitNode adds a VaryingNode
     * block for each to carry the value to the fragment stage.
     */
    private final HashSet<GraphNode> nodesForFragment;
    /**
     * Scope each block was first added with, passed back to getCode when the shader body is
     * written.
     */
    private final HashMap<Block, ShaderScope> blockScopes;
    /**
     * Alternative blocks that markActiveAlternatives accepted; wherever a block's alternative is
     * in this set, the alternative is used in its place.
     */
    private final HashSet<Block> activeBlocks;

    /**
     * -1 means no index was registered, which gives a maximum count of 0 in the emitted defines.
     */
    private int maxLightIndex = -1;
    private int maxClipPlaneIndex = -1;

    private final ShaderBuildContext buildContext = new ShaderBuildContext();

    // Common blocks

    public final Variable vMvVertVar;
    public final Variable positionVar;
    public final Variable normalVar;
    public final Variable tangentVar;

    public final Variable uvVar;
    public final Variable uvSet2Var;

    public final Block normal;
    public final Block nMvVert;
    private Variable tbnVariable;
    public final Block tbn;
    public final Block position;

    public final Block vEyeMvVert;
    public final Block vEyeFrag;
    public final Block vMvFrag;
    public final Block faceSide;
    public final Block nEyeFrag;

    public final Block uv;
    public final Block uv3;
    public final Block uvSet2;

    public final Block[] lightsDirMvVert;
    public final Block[] lightsDirMv;
    public final Block[] lightsDirEye;

    public final Block[] halfVectorsMvVert;
    public final Block[] halfVectorsEyeFrag;

    /**
     * Opens a conditional section that survives only while the plane count exceeds the index; for
     * example, index 2 yields "#if IXLEDEX_NUM_CLIP_PLANES > 2".
     */
    public final static String CLIP_PLANE_START (int index) {
        return "#if " + NUM_CLIP_PLANES + " > " + index + "\n";
    }


    /**
     * Same pattern for lights: index 0 yields "#if IXLEDEX_NUM_LIGHTS > 0", so the code for light
     * 0 is kept whenever at least one light is configured.
     */
    public final static String LIGHT_START(int index) {
        return "#if " + NUM_LIGHTS + " > " + index + "\n";
    }


    /**
     * Uses the GLSL version reported by the running IxleDex instance as the minimum version.
     */
    public Compiler(MaterialGraph graph) {
        this (graph, IxleDex.get().getGlslVersion());
    }


    /**
     * Builds every shared block up front. Creation order matters because each block reads the
     * variable of the block before it through getVariable, which throws if that variable does not
     * exist yet.
     */
    public Compiler(MaterialGraph graph, int glslVersion) {
        this.graph = graph;
        this.minGlslVersion = glslVersion;

        this.variableNames = new HashMap<Object, String>();
        this.variables = new HashMap<Object, Variable>();
        this.usedVaryingNames = new HashSet<String>();
        this.varyings = new HashMap<String, Varying>();
        this.blocks = new Array<Block>();

        this.nodeScopes = new HashMap<GraphNode, ShaderScope>();
        this.nodesForFragment = new HashSet<GraphNode>();
        this.blockScopes = new HashMap<Block, ShaderScope>();
        this.activeBlocks = new HashSet<Block>();

        // These input variables are created directly rather than through findOrCreateVariable, so
        // they keep fixed names and none of them uses up an "l<n>" slot.
        vMvVertVar = new Variable("positionMvVar", ShaderType.vec3, V_P);
        positionVar = new Variable("positionVar", ShaderType.vec4, V_P);
        normalVar = new Variable("normalVar", ShaderType.vec3, N_P);
        tangentVar = new Variable("tangentVar", ShaderType.vec3, N_P);
        uvVar = new Variable("uvVar", ShaderType.vec2, UV_P);
        uvSet2Var = new Variable("uvSet2Var", ShaderType.vec2, UV_P);

        // This is the first keyed variable created, so the normal block's local becomes "l0",
        // nMvVert's becomes "l1" and the TBN matrix becomes "l2".
        normal = new Block();
        {
            Variable dst = getOrCreateVariable(normal,
                    ShaderType.vec3,
                    ShaderPrecision.MEDIUMP);

            // Declares its local from normalVar; listing normalVar in variables makes
            // addVertexInputs request the normal input whenever this block is collected.
            CodeBlock code = new CodeBlock(
                    "\t" + dst.declaration() + " = " + normalVar + ";\n");

            code.variables.add(normalVar.name);
            code.declarations.add(dst.name);

            normal.vertex = code;
        }

        nMvVert = new Block();
        {
            Variable dst = getOrCreateVariable(nMvVert,
                    getVariable(normal).type,
                    N_P);

            // Transforms the normal into view space with the normal matrix; the normalize step is
            // compiled only when the skinning-normal define is set.
            CodeBlock code = new CodeBlock("" +
                    "\t" + dst.declaration() + " = " + BuiltIn.normalMatrix + " * " + getVariable(normal) + ";\n" +
                    "#ifdef " + SKIN_NRMTAN + "\n" +
                    "\t" + dst + " = normalize(" + dst + ");\n" +
                    "#endif\n");

            code.uniforms.put(BuiltIn.normalMatrix.name(), null);
            code.dependsOn(this, normal);
            code.declarations.add(dst.name);

            nMvVert.vertex = code;
        }

        // Builds the tangent frame as a mat3 whose columns are tangent, bitangent and normal, with
        // the bitangent's sign set by the tbnOrientation uniform; the alternative blocks below
        // multiply by it to move vectors into tangent space.
        tbn = new Block();
        {
            tbnVariable = getOrCreateVariable(tbn,
                    ShaderType.mat3,
                    N_P);

            tbn.vertex = new CodeBlock("" +
                    "\t" + tbnVariable.declaration() + "; {\n" +
                    "\t\t" + getVariable(nMvVert).precision + " vec3 nrmMv = " + getVariable(nMvVert) + ";\n" +
                    "\t\t" + tangentVar.precision + " vec3 tanMv = normalize(" + BuiltIn.normalMatrix + " * " + tangentVar + ");\n" +
                    "\t\t" + tbnVariable + " = mat3(tanMv, cross(nrmMv, tanMv) * float(" + BuiltIn.tbnOrientation + "), nrmMv);\n" +
                    "\t}");

            tbn.vertex.dependsOn(this, nMvVert);
            tbn.vertex.variables.add(tangentVar.name);
            tbn.vertex.uniforms.put(BuiltIn.normalMatrix.name(), null);
            tbn.vertex.uniforms.put(BuiltIn.tbnOrientation.name(), null);
            tbn.vertex.declarations.add(tbnVariable.name);
        }

        // The position block comes from a VertexPositionNode configured with the graph's position
        // modifier and space flags, and is always built for the vertex stage.
        position = new VertexPositionNode(graph.getPositionModifier(), graph.isScreenSpace(), graph.isPositionModifierInEyeSpace()).getBlock(this, ShaderScope.Vertex);

        vEyeMvVert = new Block();
        {
            Variable dst = getOrCreateVariable(vEyeMvVert,
                    ShaderType.vec3,
                    V_P);

            // Writes the view-space position into the fixed vMvVertVar, which several other blocks
            // read by name, and copies it into this block's own local.
            CodeBlock code = new CodeBlock("" +
                    "\t" + vMvVertVar.declaration() + " = vec3(" + BuiltIn.modelviewMatrix + " * " + getVariable(position).name + ");\n" +
                    "\t" + dst.declaration() + " = " + vMvVertVar + ";\n");

            code.uniforms.put(BuiltIn.modelviewMatrix.name(), null);
            code.dependsOn(this, position);
            code.declarations.add(vMvVertVar.name);
            code.declarations.add(dst.name);

            vEyeMvVert.vertex = code;

            // The alternative repeats the same code and then multiplies by the TBN matrix on the
            // right, which in GLSL applies its transpose and moves the vector into the tangent
            // frame.
            Block altCode = vEyeMvVert.withCode(code.getCode(this, vEyeMvVert, null) +
                    "\t" + dst.name + " *= " + getTbnVariable() + ";\n",
                    null);

            // Listing the TBN name makes markActiveAlternatives accept this alternative only when
            // some collected block declares the TBN matrix.
            altCode.vertex.variables.add(getTbnVariable().name);

            vEyeMvVert.alternative = altCode;
        }

        vEyeFrag = new Block();
        {
            Variable src = getVariable(vEyeMvVert);

            // Passes the view-space (or, with the alternative active, tangent-space) position to
            // the fragment stage through a newly named varying.
            Varying var = createVarying(src.type, src.precision, -1);
            Variable dst = getOrCreateVariable(vEyeFrag,
                    var.type,
                    var.precision);

            CodeBlock codeVert = new CodeBlock("" +
                    "\t" + var.name + " = " + src.name + ";\n");

            codeVert.dependsOn(this, vEyeMvVert);
            codeVert.varyings.add(var.name);
            CodeBlock codeFragment = new CodeBlock("" +
                    "\t" + dst.declaration() + " = " + var.name + ";\n");

            codeFragment.variables.add(var.name);
            codeFragment.declarations.add(dst.name);

            vEyeFrag.vertex = codeVert;
            vEyeFrag.fragment = codeFragment;
        }

        // The fragment copy reads vEyeFrag's local, so it follows whichever space vEyeMvVert's
        // active block produced.
        vMvFrag = new Block();
        {
            Variable dst = getVariable(vEyeFrag);

            Variable srcFrag = getOrCreateVariable(vMvFrag,
                    dst.type,
                    dst.precision);

            vMvFrag.fragment = new CodeBlock(
                    "\t" + srcFrag.declaration() + " = " + dst.name + ";\n");

            vMvFrag.fragment.dependsOn(this, vEyeFrag);
            vMvFrag.fragment.declarations.add(srcFrag.name);

            Block alternative = new Block();
            {
                // The alternative sends vMvVertVar itself, the position taken before any TBN
                // multiply, through a separate varying.
                Varying varying = createVarying(dst.type, dst.precision, -1);

                alternative.vertex = new CodeBlock(
                        "\t" + varying.name + " = " + vMvVertVar.name + ";\n");

                alternative.vertex.dependsOn(this, vEyeMvVert);
                alternative.vertex.variables.add(getTbnVariable().name);
                alternative.vertex.varyings.add(varying.name);

                alternative.fragment = new CodeBlock(
                        "\t" + srcFrag.declaration() + " = " + varying.name + ";\n");

                alternative.fragment.variables.add(varying.name);
                alternative.fragment.declarations.add(srcFrag.name);
            }

            vMvFrag.alternative = alternative;
        }

        // Computes in the vertex stage the dot product of the view-space normal with the direction
        // toward the camera at the origin; a positive value means the surface faces the viewer,
        // and the result is interpolated to the fragment stage.
        faceSide = new Block();
        {
            Variable src = getVariable(nMvVert);

            Variable floatFrag = getOrCreateVariable(faceSide,
                    ShaderType.Float,
                    src.precision);

            Varying varying = createVarying(floatFrag.type, floatFrag.precision, -1);

            faceSide.vertex = new CodeBlock(
                    "\t" + floatFrag.declaration() + " = dot(" + src.name + ", -normalize(" + vMvVertVar + "));\n" +
                            "\t" + varying.name + " = " + floatFrag.name + ";\n");

            faceSide.vertex.dependsOn(this, nMvVert);
            faceSide.vertex.dependsOn(this, vEyeMvVert);
            faceSide.vertex.declarations.add(floatFrag.name);
            faceSide.vertex.varyings.add(varying.name);

            faceSide.fragment = new CodeBlock(
                    "\t" + floatFrag.declaration() + " = " + varying.name + ";\n");

            faceSide.fragment.variables.add(varying.name);
            faceSide.fragment.declarations.add(floatFrag.name);
        }

        nEyeFrag = new Block();
        {
            Variable src = getVariable(nMvVert);

            Varying varying = createVarying(src.type, src.precision, -1);
            Variable dst = getOrCreateVariable(nEyeFrag,
                    varying.type,
                    varying.precision);

            CodeBlock codeVert = new CodeBlock("" +
                    "\t" + varying.name + " = " + src.name + ";\n");

            codeVert.dependsOn(this, nMvVert);
            codeVert.varyings.add(varying.name);

            // Interpolation shortens unit vectors between vertices, so the fragment copy
            // normalizes the normal again.
            CodeBlock codeFragment = new CodeBlock("" +
                    "\t" + dst.declaration() + " = normalize(" + varying.name + ");\n");

            codeFragment.variables.add(varying.name);
            codeFragment.declarations.add(dst.name);

            nEyeFrag.vertex = codeVert;
            nEyeFrag.fragment = codeFragment;

            // The alternative sends the normal in tangent space while keeping the same fragment
            // code.
            Block altCode = nEyeFrag.withCode(codeVert.getCode(this, nEyeFrag, null) +
                    "\t" + varying.name + " *= " + getTbnVariable() + ";\n",
                    codeFragment.getCode(this, nEyeFrag, null));

            altCode.vertex.variables.add(getTbnVariable().name);

            nEyeFrag.alternative = altCode;
        }

        uv = new Block();
        {
            Varying varying = createVarying(ShaderType.vec2, uvVar.precision, -1);
            Variable dst = getOrCreateVariable(uv,
                    varying.type,
                    varying.precision);

            CodeBlock codeVert = new CodeBlock(
                    "\t" + varying.name + " = " + uvVar + ";\n");

            codeVert.variables.add(uvVar.name);
            codeVert.varyings.add(varying.name);

            CodeBlock codeFragment = new CodeBlock(
                    "\t" + dst.declaration() + " = " + varying.name + ";\n");

            codeFragment.variables.add(varying.name);
            codeFragment.declarations.add(dst.name);

            uv.vertex = codeVert;
            uv.fragment = codeFragment;
        }

        // Declares its own vec3 attribute under the built-in uv name; because it is listed in
        // userAttributes, findAttribute returns it ahead of the ShaderIn entry whenever this block
        // is collected.
        uv3 = new Block();
        {
            Attribute attributeVert = new Attribute(ShaderType.vec3,
                    ShaderIn.uv.precision,
                    -1, ShaderIn.uv.name(),
                    null);

            uv3.userAttributes.add(attributeVert);

            Varying varying = createVarying(attributeVert.type, attributeVert.precision, attributeVert.length);
            Variable dst = getOrCreateVariable(uv3,
                    attributeVert.type,
                    attributeVert.precision);

            CodeBlock codeVert = new CodeBlock(
                    "\t" + varying.name + " = " + attributeVert.name + ";\n");

            codeVert.attributes.put(attributeVert.name, null);
            codeVert.varyings.add(varying.name);

            CodeBlock codeFragment = new CodeBlock(
                    "\t" + dst.declaration() + " = " + varying.name + ";\n");

            codeFragment.variables.add(varying.name);
            codeFragment.declarations.add(dst.name);

            uv3.vertex = codeVert;
            uv3.fragment = codeFragment;
        }

        uvSet2 = new Block();
        {
            Varying varying = createVarying(ShaderType.vec2, uvSet2Var.precision, -1);
            Variable dst = getOrCreateVariable(uvSet2,
                    varying.type,
                    varying.precision);

            CodeBlock codeVert = new CodeBlock(
                    "\t" + varying.name + " = " + uvSet2Var + ";\n");

            codeVert.variables.add(uvSet2Var.name);
            codeVert.varyings.add(varying.name);

            CodeBlock codeFragment = new CodeBlock(
                    "\t" + dst.declaration() + " = " + varying.name + ";\n");

            codeFragment.variables.add(varying.name);
            codeFragment.declarations.add(dst.name);

            uvSet2.vertex = codeVert;
            uvSet2.fragment = codeFragment;
        }

        // A fixed number of lights, indices 0 to 3, get direction blocks; the arrays are indexed
        // in parallel, so each index in one array refers to the same light as that index in the
        // others.
        lightsDirMvVert = new Block[] {
                createLightPositionBlock(0),
                createLightPositionBlock(1),
                createLightPositionBlock(2),
                createLightPositionBlock(3),
        };

        lightsDirMv = new Block[] {
                createLightDirVaryingBlock(0),
                createLightDirVaryingBlock(1),
                createLightDirVaryingBlock(2),
                createLightDirVaryingBlock(3),
        };

        lightsDirEye = new Block[] {
                createLightDirEyeBlock(0),
                createLightDirEyeBlock(1),
                createLightDirEyeBlock(2),
                createLightDirEyeBlock(3),
        };

        halfVectorsMvVert = new Block[] {
                createHalfVectorMvVertBlock(0),
                createHalfVectorMvVertBlock(1),
                createHalfVectorMvVertBlock(2),
                createHalfVectorMvVertBlock(3),
        };

        halfVectorsEyeFrag = new Block[] {
                createHalfVectorEyeBlock(0),
                createHalfVectorEyeBlock(1),
                createHalfVectorEyeBlock(2),
                createHalfVectorEyeBlock(3),
        };
    }


    /**
     * Searches the collected blocks' own attributes first, using each block's active alternative
     * when there is one, then falls back to the built-in ShaderIn list; only the built-in fallback
     * takes defineConditional. An unknown name throws CompilerException.
     */
    private final Attribute findAttribute(final String name, final String defineConditional) {
        for (Block b : blocks) {
            b = (isBlockActif(b.alternative) ? b.alternative : b);
            for (Attribute a : b.userAttributes) {
                if (a.name.equals(name)) {
                    return a;
                }
            }
        }
        for (ShaderIn pr : ShaderIn.values()) {
            if (pr.name().equals(name)) {
                return new Attribute(pr.type, pr.precision, -1,
                        pr.name(), defineConditional);
            }
        }
        // fail always throws; the return below exists only to satisfy Java's definite-return rule.
        fail();
        return null;
    }


    private final Block createLightPositionBlock(int index) {
        Block b = new Block();
        Variable dst = getOrCreateVariable(b,
                ShaderType.vec3,
                V_P);

        // Subtracting position times w yields the light's direction for w = 0 and the vector from
        // the vertex to the light for w = 1; for example, a light at (0,0,5,1) and a vertex at
        // (0,0,1) give (0,0,4).
        b.vertex = new CodeBlock("\t" + dst.declaration() + " = vec3(lightMaterial" + index + "_position)" + " - " + vMvVertVar + " * lightMaterial" + index + "_position.w;\n");

        b.vertex.dependsOn(this, vEyeMvVert);
        // Requires the light struct definition and the light's uniform, so both appear in the
        // vertex header whenever this block is sorted into the vertex stage.
        b.vertex.structures.add(BuiltInStruct.lightMaterialStruct(index).structCode);
        b.vertex.uniforms.put(BuiltIn.lightMaterial(index).name(), null);
        b.vertex.declarations.add(dst.name);
        return b;
    }


    /**
     * Memoized depth-first pass that intersects a node's own result scope with the scopes of every
     * connected input, giving the stages in which the node's value can be computed.
     */
    private final ShaderScope computeNodeScope(final HashMap<GraphNode, ShaderScope> scopes, final GraphNode node) {
        ShaderScope value = scopes.get(node);
        if (null != value) {
            return value;
        }
        value = node.getResultScope();
        for (int i = 0; i < node.getNumInputs(); i++) {
            GraphNode input = node.getInput(i).getConnection();
            if (null != input) {
                value = value.intersection(computeNodeScope(scopes, input));
            }
        }
        scopes.put(node, value);
        return value;
    }


    /**
     * Walks down from an output and assigns each node a concrete stage: Vertex or Fragment in the
     * combined result and best scopes forces that stage, while Both and None inherit the caller's
     * stage. A stage above maxScope throws WrongShaderScopeException. An input whose stage differs
     * from its consumer's is marked for transfer through a varying.
     */
    private final ShaderScope propagateScope(final HashMap<GraphNode, ShaderScope> resultScopes,
                                             final HashMap<GraphNode, ShaderScope> bestScopes,
                                             final GraphNode node,
                                             ShaderScope scope,
                                             final ShaderScope maxScope) {
        // Returns early for nodes already assigned, which also prevents revisiting nodes shared
        // between outputs.
        ShaderScope cachedScope = nodeScopes.get(node);
        if (null != cachedScope) {
            return cachedScope;
        }
        ShaderScope resultScope = resultScopes.get(node);
        ShaderScope bestScope = bestScopes.get(node);

        ShaderScope intersection = resultScope.intersection(bestScope);

        switch (intersection) {
            case Both: {
                break;
            }
            case Vertex: {
                scope = ShaderScope.Vertex;
                break;
            }
            case Fragment: {
                scope = ShaderScope.Fragment;
                break;
            }
            case None: {
                break;
            }
            default: {
                throw new CompilerException("Internal error");
            }
        }
        nodeScopes.put(node, scope);
        // With maxScope Vertex, a node forced to Fragment fails here, which keeps
        // position-modifier inputs out of the fragment stage.
        if (maxScope.higherScope(scope) != maxScope) {
            throw new WrongShaderScopeException(node);
        }
        for (int i = 0; i < node.getNumInputs(); i++) {
            GraphNode inputNode = node.getInput(i).getConnection();
            if (null != inputNode) {
                ShaderScope inputScope = propagateScope(resultScopes, bestScopes, inputNode, scope, maxScope);
                if (scope != inputScope) {
                    nodesForFragment.add(inputNode);
                }
            }
        }
        return scope;
    }


    /**
     * Same lookup order as findAttribute: uniforms registered on collected blocks (for example
     * sampler units) come before the BuiltIn list, and only built-in instances receive
     * defineConditional.
     */
    private final Uniform findUniform(final String name, final String defineConditional) {
        for (Block b : blocks) {
            b = (isBlockActif(b.alternative) ? b.alternative : b);
            for (Uniform u : b.userUniforms) {
                if (u.name.equals(name)) {
                    return u;
                }
            }
        }
        for (BuiltIn pr : BuiltIn.values()) {
            if (pr.name().equals(name)) {
                return new Uniform(pr.type, pr.precision, pr.arrayLength, pr.name(), defineConditional);
            }
        }
        fail();
        return null;
    }


    /**
     * Guards calls made before the TBN block's variable exists; in the constructor the tbn block
     * is built before any alternative asks for it.
     */
    private final Variable getTbnVariable() {
        Variable tbnVar = this.tbnVariable;
        if (tbnVar == null) {
            throw new RuntimeException();
        }
        return tbnVar;
    }


    private final Variable getExistingVariable(final Object check) {
        Variable variable = variables.get(check);
        if (variable == null) {
            fail();
        }
        return variable;
    }


    /**
     * If the key already has a Variable, it is returned unchanged and the given type and precision
     * are ignored.
     */
    private final Variable findOrCreateVariable(final Object check, final ShaderType type, final ShaderPrecision precision) {
        Variable variable = variables.get(check);
        if (variable == null) {
            variable = new Variable(generateVariableName(check), type, precision);
            variables.put(check, variable);
        }
        return variable;
    }


    private final Varying getExistingVarying(final String name) {
        Varying variable = varyings.get(name);
        if (variable == null) {
            fail();
        }
        return variable;
    }


    /**
     * Registers a varying by name. Re-registering an equal varying returns the stored one; a
     * differing one throws unless override is set, in which case it replaces the entry in the
     * registry and in any stage variable set that already holds it.
     */
    private final Varying registerVarying(final String name, final ShaderType type, final ShaderPrecision precision, final int length, boolean override) {
        Varying variable = varyings.get(name);
        Varying nVar = new Varying(type, precision, length, name, null);

        if (variable == null) {
            varyings.put(name, nVar);
        }
        else if (!variable.equals(nVar)) {
            if (!override) {
                fail();
            }
            varyings.put(name, nVar);

            if (buildContext.vertexVariables.hasVarying(name)) {
                buildContext.vertexVariables.replaceVarying(name, nVar);
            }
            if (buildContext.fragmentVariables.hasVarying(name)) {
                buildContext.fragmentVariables.replaceVarying(name, nVar);
            }
        }
        else {
            return variable;
        }
        return nVar;
    }


    /**
     * Names are "l" followed by the map size; nothing in this class removes entries, so each key
     * gets a distinct name, and the third key registered becomes "l2".
     */
    private final String generateVariableName(final Object check) {
        if (check == null) {
            fail();
        }
        String name = variableNames.get(check);
        if (name == null) {
            name = "l" + variableNames.size();
            variableNames.put(check, name);
        }
        return name;
    }


    /**
     * Collects blocks for the position modifier and every fragment output, adds the position block
     * to the vertex stage, then builds one fragment block that writes the outputs.
     */
    private final void buildFragmentOutputs() {
        GraphNode positionModifier = graph.getPositionModifier();
        GraphNode[] fragDatas = graph.getFragDatas();
        if (positionModifier != null) {
            // The position modifier gets its own visited list, so nodes it shares with fragment
            // outputs are visited again; addBlock still stores their blocks only once.
            visitNode(positionModifier, new Array<GraphNode>());
        }
        Array<GraphNode> visitedOutputs = new Array<GraphNode>();
        for (GraphNode node : fragDatas) {
            visitNode(node, visitedOutputs);
        }
        addBlock(this.position, ShaderScope.Vertex);
        FragmentOutputCode outputs = new FragmentOutputCode(fragDatas);
        final CodeBlock code = new CodeBlock(outputs);
        final GraphNode[] usedOutputs = outputs.nodes;
        int outs = 0;
        // Each output that is not a PredefinedGLOutput adds its generated name to the output
        // block's variables, so ordering places that block after the code declaring the name.
        for (GraphNode node : usedOutputs) {
            if (!(node instanceof PredefinedGLOutput)) {
                String name = getOutputVariableName(node);
                code.variables.add(name);
                outs++;
            }
        }
        outputs.declareOutput(code, 110, ShaderPrecision.LOWP, outs);
        Block fragOutputs = new Block();
        fragOutputs.fragment = code;
        addBlock(fragOutputs, ShaderScope.Fragment);
    }


    /**
     * Depth-first collection: a node's block is added before the blocks of its inputs, so
     * collection order runs from outputs toward inputs and sortBlocks later reverses the
     * dependencies.
     */
    private final void visitNode(final GraphNode node, Array<GraphNode> all) {
        if (all.contains(node)) {
            return;
        }
        ShaderScope scope = nodeScopes.get(node);
        // A node missing from nodeScopes was never reached by computeNodeScopes, which is treated
        // as an internal error.
        if (scope == null) {
            fail();
        }
        addBlock(node.getBlock(this, scope), scope);

        if (nodesForFragment.contains(node)) {
            Block block = new VaryingNode(node).getBlock(this, ShaderScope.Fragment);
            addBlock(block, ShaderScope.Fragment);
        }
        all.add(node);

        for (int i = 0; i < node.getNumInputs(); i++) {
            GraphNode inputNode = node.getInput(i).getConnection();
            if (inputNode != null) {
                visitNode(inputNode, all);
            }
        }
    }


    /**
     * Throws unless every variable the block's stage code uses is declared by another collected
     * block in that stage, with active alternatives substituted; for the fragment stage the
     * block's own global declarations also count.
     */
    private final void checkDeclarations(final Block block, boolean vertexShader) {
        CodeBlock codeBlockToCheck;
        if (vertexShader) {
            codeBlockToCheck = block.vertex;
        }
        else {
            codeBlockToCheck = block.fragment;
        }
        Array<String> usedVariableNames = new Array<String>(codeBlockToCheck.variables.size());
        usedVariableNames.addAll(codeBlockToCheck.variables);
        Array<String> finalUsedVariableNames = new Array<String>();
        if (!vertexShader) {
            block.getGlobalDeclarations(this, finalUsedVariableNames);
        }
        for (Block otherBlock : blocks) {
            otherBlock = (isBlockActif(otherBlock.alternative) ? otherBlock.alternative : otherBlock);
            if (otherBlock != block) {
                otherBlock.getDeclarations(this, finalUsedVariableNames, vertexShader);
            }
        }
        Array<String> undeclaredVariableNames = new Array<String>();
        for (String name : usedVariableNames) {
            if (!finalUsedVariableNames.contains(name)) {
                undeclaredVariableNames.add(name);
            }
        }
        if (!undeclaredVariableNames.isEmpty()) {fail();}
    }


    /**
     * Nested blocks take the stage of the code that contains them, not the scope the parent was
     * added with.
     */
    private final void addNestedBlocks(final CodeBlock code, ShaderScope scope) {
        for (Block block : code.blocks) {
            addBlock(block, scope);
        }
    }


    /**
     * Adds the uniforms, attributes (vertex stage only) and varyings that a code block needs to
     * the stage's variable set. When a name is already present, an unconditional entry stays
     * unconditional, and a conditional one is widened to the new condition if that condition is
     * null or equal; two different non-null conditions throw. For example, "A" followed by null
     * becomes always declared.
     */
    private void checkBlockInterfaces(CodeBlock code, ShaderVariables scope, boolean vertexScope) {
        for (Map.Entry<String, String> entry : code.uniforms.entrySet()) {
            String uniformName = entry.getKey();
            String defineConditional = entry.getValue();
            Uniform uniform = scope.findUniform(uniformName);
            if (uniform == null) {
                uniform = findUniform(uniformName, defineConditional);
                if (scope.addUniform(uniform)) {
                    continue;
                }
            }
            else {
                if (uniform.defineConditional == null) {
                    continue;
                }
                if (defineConditional == null || defineConditional.equals(uniform.defineConditional)) {
                    uniform.defineConditional = defineConditional;
                    continue;
                }
            }
            fail();
        }
        if (vertexScope) {
            for (Map.Entry<String, String> entry : code.attributes.entrySet()) {
                String attributeName = entry.getKey();
                String defineConditional = entry.getValue();
                Attribute attr = scope.findAttribute(attributeName);
                if (attr == null) {
                    attr = findAttribute(attributeName, defineConditional);
                    if (scope.addAttribute(attr)) {
                        continue;
                    }
                }
                else {
                    if (attr.defineConditional == null) {
                        continue;
                    }
                    if (defineConditional == null || defineConditional.equals(attr.defineConditional)) {
                        attr.defineConditional = defineConditional;
                        continue;
                    }
                }
                fail();
            }
        }
        // Varyings come from the compiler's registry, so a name that was never registered throws.
        for (String varyingName : code.varyings) {
            if (!scope.hasVarying(varyingName)) {
                Varying vary = getExistingVarying(varyingName);

                if (scope.addVarying(vary)) {
                    continue;
                }
                fail();
            }
        }
    }


    /**
     * Moves blocks into compilationBlocks in an order where each block's used variables are
     * already declared. A pass that moves nothing sets loopDetection, and the next empty pass
     * throws; because an empty pass changes no state, a set of blocks that cannot be ordered fails
     * on the following pass.
     */
    private final void sortBlocks(final Array<Block> compilationBlocks, final Array<Block> inputBlocks, boolean vertexShader) {
        boolean loopDetection = false;
        while (!inputBlocks.isEmpty()) {
            int changes = 0;
            // Iterating backward lets remove(i) run without skipping the next candidate, and it
            // tries later-collected blocks, usually inputs, first.
            for (int i = inputBlocks.size() - 1; i >= 0; i--) {
                Block block = inputBlocks.get(i);

                if (!canOrderBlock(compilationBlocks, inputBlocks, block, vertexShader)) {
                    continue;
                }

                CodeBlock code = vertexShader ? block.vertex : block.fragment;
                if (code == null) {fail();}
                compilationBlocks.add(block);
                inputBlocks.remove(i);
                changes++;
            }
            if (changes <= 0) {
                if (loopDetection) {fail();}
                loopDetection = true;
            }
        }
    }


    /**
     * Checks whether every variable the block uses is declared by blocks already placed for this
     * stage; for the fragment stage, global declarations of all sorted vertex blocks also count,
     * so vertex sorting must finish first.
     */
    private final boolean isDeclarationSafe(final Array<Block> compilationBlocks, final Block validatedBlock, boolean vertexShader) {
        CodeBlock codeBlockToCheck;
        if (vertexShader) {
            codeBlockToCheck = validatedBlock.vertex;
        }
        else {
            codeBlockToCheck = validatedBlock.fragment;
        }
        Array<String> usedVariableNames = new Array<String>(codeBlockToCheck.variables.size());
        usedVariableNames.addAll(codeBlockToCheck.variables);
        Array<String> finalUsedVariableNames = new Array<String>();
        if (!vertexShader) {
            for (Block block : buildContext.vertexBlocks) {
                block = (isBlockActif(block.alternative) ? block.alternative : block);
                block.getGlobalDeclarations(this, finalUsedVariableNames);
            }
        }
        for (Block block : compilationBlocks) {
            block.getDeclarations(this, finalUsedVariableNames, vertexShader);
        }
        Array<String> undeclaredVariableNames = new Array<String>();
        for (String name : usedVariableNames) {
            boolean declared = false;
            for (String other : finalUsedVariableNames) {
                if (other.equals(name)) {
                    declared = true;
                    break;
                }
            }
            if (!declared) {
                undeclaredVariableNames.add(name);
            }
        }
        return undeclaredVariableNames.isEmpty();
    }


    /**
     * A block is placed only if its inputs are declared and no block still waiting declares a name
     * it uses, which keeps a user from being placed ahead of a pending declarer.
     */
    private final boolean canOrderBlock(final Array<Block> compilationBlocks, final Array<Block> inputBlocks, final Block block, boolean vertexShader) {
        if (!isDeclarationSafe(compilationBlocks, block, vertexShader)) {
            return false;
        }
        if (!hasNoConflictingVariables(inputBlocks, block, vertexShader)) {
            return false;
        }
        return true;
    }


    /**
     * Helper for node code: only Vertex and Fragment are valid targets, and Both or None throws
     * WrongShaderScopeException.
     */
    public final static void assignCodeWithScope(GraphNode node, Block block, CodeBlock code, ShaderScope scope) {
        switch (scope) {
            case Vertex: {
                block.vertex = code;
                break;
            }
            case Fragment: {
                block.fragment = code;
                break;
            }
            default: {
                throw new WrongShaderScopeException(node);
            }
        }
    }


    /**
     * Copies a light direction computed in the vertex stage into a new varying and declares the
     * fragment-side local from it.
     */
    private final Block createLightDirVaryingBlock(final int index) {
        Block b = new Block();
        Variable src = getVariable(lightsDirMvVert[index]);
        Varying var = createVarying(src.type, src.precision, -1);
        Variable dst = getOrCreateVariable(b, src.type, src.precision);
        b.vertex = new CodeBlock("\t" + var.name + " = " + src + ";\n");
        b.vertex.dependsOn(this, lightsDirMvVert[index]);
        b.vertex.varyings.add(var.name);
        b.fragment = new CodeBlock("\t" + dst.declaration() + " = " + var.name + ";\n");
        b.fragment.variables.add(var.name);
        b.fragment.declarations.add(dst.name);
        return b;
    }

    /**
     * Same memoized intersection as computeNodeScope, but over each node's preferred scope instead
     * of its result scope.
     */
    private final ShaderScope computeBestScope(final HashMap<GraphNode, ShaderScope> scopes, final GraphNode node) {
        ShaderScope value = scopes.get(node);
        if (null != value) {
            return value;
        }
        value = node.getBestScope();
        for (int i = 0; i < node.getNumInputs(); i++) {
            GraphNode input = node.getInput(i).getConnection();
            if (null != input) {
                value = value.intersection(computeBestScope(scopes, input));
            }
        }
        scopes.put(node, value);
        return value;
    }


    /**
     * One pass in collection order: an alternative becomes active only if each stage it defines is
     * complete. Because completeness checks use alternatives already activated, an earlier
     * decision can enable a later one, so the order of blocks affects the outcome.
     */
    private void markActiveAlternatives() {
        for (Block block : blocks) {
            Block altBlock = block.alternative;

            boolean valide = (altBlock != null) && !isBlockActif(altBlock);

            if (valide) {
                if (altBlock.vertex != null) {
                    valide &= isBlockComplete(altBlock, true);
                }
                if (altBlock.fragment != null) {
                    valide &= isBlockComplete(altBlock, false);
                }
                if (valide) {
                    activeBlocks.add(altBlock);
                }
            }
        }
    }


    /**
     * True when every name the block's stage code uses is declared by some collected block (active
     * alternatives substituted) or, for fragment code, by the block's own global declarations; the
     * primary block whose alternative is being tested still counts.
     */
    private boolean hasAllVariables(Block block, boolean vertexShader) {
        CodeBlock codeToCheck;
        if (vertexShader) {
            codeToCheck = block.vertex;
        }
        else {
            codeToCheck = block.fragment;
        }
        Array<String> usedVariableNames = new Array<String>(codeToCheck.variables.size());
        usedVariableNames.addAll(codeToCheck.variables);
        Array<String> allDeclaredVariableNames = new Array<String>();
        if (!vertexShader) {
            block.getGlobalDeclarations(this, allDeclaredVariableNames);
        }
        for (Block otherBlock : blocks) {
            if (isBlockActif(otherBlock.alternative)) {
                otherBlock = otherBlock.alternative;
                if (otherBlock == block) {
                    // Guards against an alternative counting its own declarations as proof of its
                    // completeness.
                    throw new IllegalStateException();
                }
            }
            otherBlock.getDeclarations(this, allDeclaredVariableNames, vertexShader);
        }

        for (String str : usedVariableNames) {
            if (!allDeclaredVariableNames.contains(str)) {
                return false;
            }
        }
        return true;
    }


    /**
     * False if any other waiting block declares a name this block uses; the iteration assumes
     * every waiting block has code for the stage, which holds because the callers filter on it.
     */
    private static boolean hasNoConflictingVariables(final Array<Block> inputBlocks, final Block lowGraphPriorityBlock, boolean vertexShader) {
        CodeBlock codeToCheck;
        if (vertexShader) {
            codeToCheck = lowGraphPriorityBlock.vertex;
        }
        else {
            codeToCheck = lowGraphPriorityBlock.fragment;
        }
        for (String var : codeToCheck.variables) {
            for (Block b : inputBlocks) {
                if (b == lowGraphPriorityBlock) {
                    continue;
                }
                CodeBlock highCode;
                if (vertexShader) {
                    highCode = b.vertex;
                }
                else {
                    highCode = b.fragment;
                }
                if (highCode.declarations.contains(var)) {
                    return false;
                }
            }
        }
        return true;
    }


    /**
     * Fragment code copies lightsDirMv's local, while the alternative moves the vertex direction
     * into tangent space and sends it through its own varying into the same fragment local name.
     */
    private final Block createLightDirEyeBlock(int index) {
        Block b = new Block();
        Variable src = getVariable(lightsDirMv[index]);
        Variable dst = getOrCreateVariable(b, src.type, src.precision);
        b.fragment = new CodeBlock("\t" + dst.declaration() + " = " + src + ";\n");
        b.fragment.dependsOn(this, lightsDirMv[index]);
        b.fragment.declarations.add(dst.name);

        Block alternative = new Block();
        {
            Variable src2 = getVariable(lightsDirMvVert[index]);
            Varying var = createVarying(src2.type, src2.precision, -1);

            alternative.vertex = new CodeBlock("\t" + var.name + " = " + src2 + ";\n" +
                    "\t" + var.name + " *= " + getTbnVariable() + ";\n");

            alternative.vertex.dependsOn(this, lightsDirMvVert[index]);
            alternative.vertex.variables.add(getTbnVariable().name);
            alternative.vertex.varyings.add(var.name);
            alternative.fragment = new CodeBlock("\t" + dst.declaration() + " = " + var.name + ";\n");
            alternative.fragment.variables.add(var.name);
            alternative.fragment.declarations.add(dst.name);
        }

        b.alternative = alternative;
        return b;
    }


    /**
     * Scans the vertex code of collected blocks, with active alternatives substituted, for reads
     * of the normal, tangent and two UV input variables, and passes those flags to MorphSkinCode,
     * whose block is added to the vertex stage; it must run after markActiveAlternatives.
     */
    private final void addVertexInputs() {
        boolean needNormal = false;
        boolean needTangent = false;
        boolean needTexcoord0 = false;
        boolean needTexcoord1 = false;
        for (Block block : blocks) {
            block = (isBlockActif(block.alternative) ? block.alternative : block);
            if (block.vertex != null) {
                needNormal |= block.vertex.variables.contains(normalVar.name);
                needTangent |= block.vertex.variables.contains(tangentVar.name);
                needTexcoord0 |= block.vertex.variables.contains(uvVar.name);
                needTexcoord1 |= block.vertex.variables.contains(uvSet2Var.name);
            }
        }
        MorphSkinCode code = new MorphSkinCode(needNormal, needTangent, needTexcoord0, needTexcoord1);
        addBlock(code.createBlock(this), ShaderScope.Vertex);
    }


    private final Block createHalfVectorMvVertBlock(int index) {
        Block b = new Block();
        Variable src = getVariable(lightsDirMvVert[index]);
        Variable dst = getOrCreateVariable(b, ShaderType.vec3, V_P);
        // Subtracting the normalized position equals adding the unit direction toward the camera,
        // so the result is the Blinn half vector before normalization.
        b.vertex = new CodeBlock("\t" + dst.declaration() + " = normalize(" + src + ") - normalize(" + vMvVertVar + ");\n");
        b.vertex.dependsOn(this, lightsDirMvVert[index]);
        b.vertex.dependsOn(this, vEyeMvVert);
        b.vertex.declarations.add(dst.name);

        return b;
    }


    /**
     * Despite its name, emits nothing: it validates every collected stage code through
     * checkDeclarations and throws on the first undeclared name.
     */
    private final void emitBlocks() {
        for (int i = 0; i < blocks.size(); i++) {
            Block block = blocks.get(i);
            block = (isBlockActif(block.alternative) ? block.alternative : block);

            if (block.vertex != null) {
                checkDeclarations(block, true);
            }
            if (block.fragment != null) {
                checkDeclarations(block, false);
            }
        }
    }


    private final Block createHalfVectorEyeBlock(int index) {
        Block b = new Block();
        Variable src = getVariable(halfVectorsMvVert[index]);
        Varying var = createVarying(src.type, src.precision, -1);
        Variable dst = getOrCreateVariable(b, var.type, var.precision);
        b.vertex = new CodeBlock("\t" + var.name + " = " + src + ";\n");
        b.vertex.dependsOn(this, halfVectorsMvVert[index]);
        b.vertex.varyings.add(var.name);
        b.fragment = new CodeBlock("\t" + dst.declaration() + " = " + var.name + ";\n");
        b.fragment.variables.add(var.name);
        b.fragment.declarations.add(dst.name);

        Block alternative = b.withCode(b.vertex.getCode(this, b, null) +
                        "\t" + var.name + " *= " + getTbnVariable() + ";\n",
                b.fragment.getCode(this, b, null));

        alternative.vertex.variables.add(getTbnVariable().name);
        b.alternative = alternative;
        return b;
    }


    /**
     * Orders the vertex blocks, prunes and orders the fragment blocks, then fills each stage's
     * uniform, attribute and varying sets from the sorted blocks.
     */
    private final void pruneFragmentBlocks() {
        // Add blocks based on priority to the corresponding shader
        {
            Array<Block> inputBlocks = new Array<Block>(0);

            for (Block block : blocks) {
                block = (isBlockActif(block.alternative) ? block.alternative : block);

                if (block.vertex != null) {
                    inputBlocks.add(block);
                }
            }

            sortBlocks(buildContext.vertexBlocks, inputBlocks, true);
        }
        {
            Array<Block> inputBlocks = new Array<Block>(0);
            for (int i = 0; i < blocks.size(); i++) {
                Block block = blocks.get(i);
                block = (isBlockActif(block.alternative) ? block.alternative : block);

                if (block.fragment != null) {
                    inputBlocks.add(block);
                }
            }

            // Retirer les blocs sans sortie et inutilisés
            outerLoop:
            for (int i = 0; i < inputBlocks.size(); i++) {
                // A fragment block with no outputs whose declarations no other fragment block
                // reads is removed. Setting i to -1 restarts the scan, so removing one block can
                // expose its feeders: if A only feeds B and B has no outputs, B goes first, then
                // A.
                Block block = inputBlocks.get(i);
                CodeBlock codeToCheck = block.fragment;
                if (codeToCheck.outputs.isEmpty()) {
                    for (int j = 0; j < inputBlocks.size(); j++) {
                        if (i == j) {
                            continue;
                        }
                        Block otherBlock = inputBlocks.get(j);
                        for (String varName : otherBlock.fragment.variables) {
                            if (codeToCheck.declarations.contains(varName)) {
                                continue outerLoop;
                            }
                        }
                    }
                    inputBlocks.remove(i);
                    i = -1;
                    continue;
                }
            }

            // Vertex blocks are not pruned; only the fragment list shrinks before sorting.
            sortBlocks(buildContext.fragmentBlocks, inputBlocks, false);
        }
        for (Block block : buildContext.vertexBlocks) {
            checkBlockInterfaces(block.vertex, buildContext.vertexVariables, true);
        }
        for (Block block : buildContext.fragmentBlocks) {
            checkBlockInterfaces(block.fragment, buildContext.fragmentVariables, false);
        }

        // A varying that the vertex stage writes but no fragment block listed is still declared in
        // the fragment stage if some fragment block reads it as a variable.
        for (Varying vary : buildContext.vertexVariables.varyings) {
            if (!buildContext.fragmentVariables.hasVarying(vary.name)) {
                for (Block b : buildContext.fragmentBlocks) {
                    if (b.fragment.variables.contains(vary.name)) {
                        buildContext.fragmentVariables.addVarying(vary);
                        break;
                    }
                }
            }
        }

        buildContext.vertexVariables.sortAll();
        buildContext.fragmentVariables.sortAll();
    }


    /**
     * Builds the final sources. It raises the version, unions the extensions, structures and
     * functions of each stage, writes main bodies in sorted order, and prepends headers.
     */
    private final void buildShaderCode() {
        Array<Block> vertBlocks = new Array<Block>();
        Array<Block> fragBlocks = new Array<Block>();

        vertBlocks.addAll(buildContext.vertexBlocks);
        fragBlocks.addAll(buildContext.fragmentBlocks);

        final String lineSeparator = "\n";
        int version = minGlslVersion;

        // HashSets drop duplicate strings but give no stable order, so extensions, structures and
        // functions may be written in any order.
        HashSet<String> allVertExtensions = new HashSet<String>();
        HashSet<String> allFragExtensions = new HashSet<String>();
        HashSet<String> allFragStructures = new HashSet<String>();
        HashSet<String> allFragFunctions = new HashSet<String>();
        HashSet<String> allVertStructures = new HashSet<String>();
        HashSet<String> allVertFunctions = new HashSet<String>();

        for (Block block : vertBlocks) {
            for (Integer v : block.vertex.versions) {
                version = MathFunc.max(version, v);
            }
            for (String extension : block.vertex.extensions) {
                allVertExtensions.add(extension);
            }
            for (String structure : block.vertex.structures) {
                allVertStructures.add(structure);
            }
            for (String function : block.vertex.functions) {
                allVertFunctions.add(function);
            }
        }
        for (Block block : fragBlocks) {
            for (Integer v : block.fragment.versions) {
                version = MathFunc.max(version, v);
            }
            for (String extension : block.fragment.extensions) {
                allFragExtensions.add(extension);
            }
            for (String structure : block.fragment.structures) {
                allFragStructures.add(structure);
            }
            for (String function : block.fragment.functions) {
                allFragFunctions.add(function);
            }
        }

        // Set before any block's getCode runs, so code emitted below can call texture2DFunc and
        // textureCubeFunc.
        this.glslVersion = version;

        StringBuilder vertCode = new StringBuilder();
        StringBuilder fragCode = new StringBuilder();

        vertCode.append("void main() {");
        vertCode.append(lineSeparator);
        for (Block block : vertBlocks) {
            ShaderScope scope = blockScopes.get(block);
            String name = block.vertex.getCode(this, block, scope);
            if (name.length() > 0) {
                vertCode.append(name);
                vertCode.append(lineSeparator);
            }
        }

        vertCode.append("}");
        vertCode.append(lineSeparator);

        fragCode.append("void main() {");
        fragCode.append(lineSeparator);
        // The fragment main always declares this color variable ahead of the block code, so any
        // block may assign it.
        fragCode.append(ShaderPrecision.LOWP + " vec4 IXLEDEX_FRAGCOLOR_VALUE;");
        fragCode.append(lineSeparator);

        for (Block block : fragBlocks) {
            ShaderScope scope = blockScopes.get(block);
            String name = block.fragment.getCode(this, block, scope);
            if (name.length() > 0) {
                fragCode.append(name);
                fragCode.append(lineSeparator);
            }
        }

        fragCode.append("}");
        fragCode.append(lineSeparator);

        StringBuilder vertHeader = new StringBuilder();
        StringBuilder fragHeader = new StringBuilder();

        vertHeader.append("" +
                "/*\n" +
                " * ===================================\n" +
                " * Shader generated by Bonzai Engine\n" +
                " * http://shaders.example/\n" +
                " * Copyright @ 2007-2019 Sam Example\n" +
                " * ===================================\n" +
                " */\n\n");

        fragHeader.append("" +
                "/*\n" +
                " * ===================================\n" +
                " * Shader generated by Bonzai Engine\n" +
                " * http://shaders.example/\n" +
                " * Copyright @ 2007-2019 Sam Example\n" +
                " * ===================================\n" +
                " */\n\n");

        // GLSL assumes 110 when #version is absent, so the directive is written only for higher
        // versions.
        if (version > 110) {
            vertHeader.append("#version ").append(version).append(lineSeparator);
            vertHeader.append(lineSeparator);

            fragHeader.append("#version ").append(version).append(lineSeparator);
            fragHeader.append(lineSeparator);
        }
        vertHeader.append(PRECISION_HEADER);
        fragHeader.append(PRECISION_HEADER);

        // For example, if registerLight was called only with 2, this adds "IXLEDEX_MAX_NUM_LIGHTS
        // 3"; both headers receive the same defines.
        buildContext.names.add(MAX_NUM_LIGHTS + " " + (maxLightIndex + 1));
        buildContext.names.add(MAX_NUM_CLIP_PLANES + " " + (maxClipPlaneIndex + 1));

        appendDefines(vertHeader, buildContext);
        appendDefines(fragHeader, buildContext);

        // Each extension is enabled only when the driver defines its macro, so a missing extension
        // does not stop compilation.
        for (String extension : allVertExtensions) {
            vertHeader.append("#ifdef ").append(extension).append(lineSeparator);
            vertHeader.append("#extension ").append(extension).append(" : enable").append(lineSeparator);
            vertHeader.append("#endif").append(lineSeparator);
        }
        for (String extension : allFragExtensions) {
            fragHeader.append("#ifdef ").append(extension).append(lineSeparator);
            fragHeader.append("#extension ").append(extension).append(" : enable").append(lineSeparator);
            fragHeader.append("#endif").append(lineSeparator);
        }
        // Structures are written before declarations so uniforms of struct type can name them, and
        // functions come last so they can refer to the declared globals.
        for (String str : allVertStructures) {
            vertHeader.append(str).append(lineSeparator);
        }
        for (String str : allFragStructures) {
            fragHeader.append(str).append(lineSeparator);
        }

        appendStageDeclarations(vertHeader, buildContext.vertexVariables, ShaderScope.Vertex, version);
        appendStageDeclarations(fragHeader, buildContext.fragmentVariables, ShaderScope.Fragment, version);

        appendOutputs(vertHeader, vertBlocks, ShaderScope.Vertex, version);
        appendOutputs(fragHeader, fragBlocks, ShaderScope.Fragment, version);

        for (String str : allVertFunctions) {
            vertHeader.append(str).append(lineSeparator);
        }

        for (String str : allFragFunctions) {
            fragHeader.append(str).append(lineSeparator);
        }

        this.vertexShader = vertHeader.toString() + vertCode.toString();
        this.fragmentShader = fragHeader.toString() + fragCode.toString();
    }


    /**
     * Writes one #define per collected entry, followed by a blank line when there is at least one
     * entry.
     */
    private static final void appendDefines(StringBuilder sb, ShaderBuildContext context) {
        for (String def : context.names) {
            sb.append("#define ").append(def).append("\n");
        }
        if (!context.names.isEmpty()) {
            sb.append("\n");
        }
    }


    /**
     * Attributes (vertex stage only) and uniforms are grouped into #ifdef sections: a change of
     * condition closes the open section and opens a new one, and the last open section is closed
     * after the loop.
     */
    private static void appendStageDeclarations(StringBuilder sb, ShaderVariables vars, ShaderScope scope, int version) {
        if (scope == ShaderScope.Vertex) {
            String attrDefine = null;
            for (Attribute attribute : vars.attributes) {
                String define = attribute.defineConditional;
                if (null != define) {
                    if (!Objects.equals(define, attrDefine)) {
                        if (attrDefine != null) {
                            sb.append("#endif").append("\n");
                        }
                        attrDefine = define;

                        sb.append("#ifdef ").append(define).append("\n");
                    }
                }
                sb.append(attribute.code(version, scope)).append("\n");
            }
            if (attrDefine != null) {
                sb.append("#endif").append("\n");
            }
            if (!vars.attributes.isEmpty()) {
                sb.append("\n");
            }
        }

        String uniformDefine = null;

        for (Uniform u : vars.uniforms) {
            String define = u.defineConditional;
            if (u.precision != null) {
                if (null != define) {
                    if (!Objects.equals(define, uniformDefine)) {
                        if (uniformDefine != null) {
                            sb.append("#endif").append("\n");
                        }
                        uniformDefine = define;

                        sb.append("#ifdef ").append(define).append("\n");
                    }
                }
                sb.append(u.code(version, scope)).append("\n");
            }
            else if (u.type == ShaderType.LightMaterial) {
                continue;
            }
            else {
                throw new IllegalStateException();
            }
        }

        if (uniformDefine != null) {
            sb.append("#endif").append("\n");
        }

        if (!vars.uniforms.isEmpty()) {
            sb.append("\n");
        }
        for (Varying varying : vars.varyings) {
            sb.append(varying.code(version, scope)).append("\n");
        }
        if (!vars.varyings.isEmpty()) {
            sb.append("\n");
        }
    }


    /**
     * Declares each stage's outputs from the sorted blocks, skipping names starting with "gl_",
     * which GLSL already provides.
     */
    private static void appendOutputs(StringBuilder sb, Array<Block> blocks, ShaderScope scope, int version) {

        int count = 0;
        for (Block block : blocks) {
            CodeBlock code = (scope == ShaderScope.Vertex ? block.vertex : block.fragment);

            for (Output output : code.outputs) {
                if (output.name.startsWith("gl_")) {
                    continue;
                }
                sb.append(output.code(version, scope)).append("\n");
                count++;
            }
        }
        if (count > 0) {
            sb.append("\n");
        }

    }


    /**
     * Fills resultScopes and bestScopes for every node reachable from the outputs before
     * propagating, because propagateScope reads both maps for each node it visits.
     */
    private final void computeNodeScopes(final GraphNode[] outputs, ShaderScope targetScope) {
        HashMap<GraphNode, ShaderScope> resultScopes = new HashMap<GraphNode, ShaderScope>();
        HashMap<GraphNode, ShaderScope> bestScopes = new HashMap<GraphNode, ShaderScope>();

        for (GraphNode node : outputs) {
            computeNodeScope(resultScopes, node);
        }
        for (GraphNode node : outputs) {
            computeBestScope(bestScopes, node);
        }

        for (GraphNode node : outputs) {
            ShaderScope scope = propagateScope(resultScopes, bestScopes, node, targetScope, targetScope);

            // An output that ends up in the vertex stage must still reach the fragment stage, so
            // it is marked for transfer, except for predefined outputs.
            if (scope == ShaderScope.Vertex && !(node instanceof PredefinedGLOutput)) {
                nodesForFragment.add(node);
            }
        }
    }


    /**
     * Returns false and changes nothing for a block already collected, so a block's recorded scope
     * is the one from its first addition.
     */
    private final boolean addBlock(final Block block, final ShaderScope scope) {
        boolean added = !blocks.contains(block);
        if (added) {
            blocks.add(block);
            blockScopes.put(block, scope);

            if (block.vertex != null) {
                addNestedBlocks(block.vertex, ShaderScope.Vertex);
            }
            if (block.fragment != null) {
                addNestedBlocks(block.fragment, ShaderScope.Fragment);
            }
        }
        return added;
    }


    /**
     * An alternative's stage is complete when all its nested blocks were already collected and all
     * its used variables are declared.
     */
    private boolean isBlockComplete(final Block block, final boolean vertexCode) {
        for (Block nested : (vertexCode ? block.vertex : block.fragment).blocks) {
            if (!blocks.contains(nested)) {
                return false;
            }
        }
        if (!hasAllVariables(block, vertexCode)) {
            return false;
        }
        return true;
    }


    private static final void fail() {
        throw new CompilerException("Internal error");
    }


    /**
     * Rejects a graph with no fragment outputs and a position modifier whose exact class is
     * VertexPosition with isEyeSpace() set; a subclass of VertexPosition is not checked here.
     */
    public final Compiler compile() throws CompilerException {
        GraphNode[] fragDatas = graph.getFragDatas();
        if (fragDatas == null || fragDatas.length == 0) {
            throw new CompilerException("Color not written");
        }
        GraphNode positionModifier = graph.getPositionModifier();
        if (positionModifier != null) {
            if (positionModifier.getClass() == VertexPosition.class) {
                VertexPosition node = (VertexPosition) positionModifier;
                if (node.isEyeSpace()) {
                    throw new CompilerException(VertexPosition.class.getSimpleName() + " with world space property can't be connected to position modifier."
                            + "\nUse MaterialGraph's world space property instead.");
                }
            }
        }

        GraphNode positionModifier1 = graph.getPositionModifier();
        GraphNode[] fragDatas1 = graph.getFragDatas();

        if (positionModifier1 != null) {
            // The position modifier is scoped first, so nodes it shares with fragment outputs keep
            // the vertex stage from the nodeScopes cache and become varying transfers.
            computeNodeScopes(new GraphNode[]{positionModifier1}, ShaderScope.Vertex);
        }
        computeNodeScopes(fragDatas1, ShaderScope.Fragment);

        // Each later step depends on the previous one: outputs fill the block list, alternatives
        // must be chosen before inputs are detected and declarations checked, and sorting must
        // precede code generation.
        buildFragmentOutputs();

        markActiveAlternatives();
        addVertexInputs();
        emitBlocks();
        pruneFragmentBlocks();
        buildShaderCode();
        return this;
    }


    /**
     * Compiles and then hands both sources to the shader; the shader is not touched if compilation
     * throws.
     */
    public final void compile(MaterialShader shader) throws CompilerException {
        this.compile();
        shader.set(vertexShader, fragmentShader);
    }


    public final Varying createVarying(final ShaderType type, final ShaderPrecision precision, final int length) {
        return getOrCreateVarying(createVaryingName(), type, precision, length);
    }


    /**
     * Starts counting at the varying registry's size and skips names already handed out; for
     * example, with three registered varyings and "v3" taken, it returns "v4".
     */
    public final String createVaryingName() {
        for (int i = varyings.size(); ; i++) {
            String name = "v" + i;
            if (!usedVaryingNames.contains(name)) {
                usedVaryingNames.add(name);
                return name;
            }
        }
    }


    public final String getFragmentShaderCode() {
        return fragmentShader;
    }


    /**
     * Returns the GLSL version used by both compiled shaders.
     */
    public final int getGlslVersion() {
        return glslVersion;
    }


    /**
     * A missing input returns null when optional and otherwise throws MissingInputException; a
     * connected input must already have a Variable, or getOutputVariable throws.
     */
    public final Variable getInputVariable(GraphNode node, final int index, final boolean optional) {
        GraphNode connection = node.getInput(index).getConnection();
        if (connection == null) {
            if (!optional) {
                throw new MissingInputException(node, index);
            }
            else {
                return null;
            }
        }
        return getOutputVariable(connection);
    }


    /**
     * Unlike getInputVariable, this needs only the name, which generateVariableName reserves even
     * if the connected node has not created its Variable yet.
     */
    public final String getInputVariableName(GraphNode node, final int index, final boolean optional) {
        GraphNode connection = node.getInput(index).getConnection();
        if (connection == null) {
            if (!optional) {
                throw new MissingInputException(node, index);
            }
            else {
                return null;
            }
        }
        return getOutputVariableName(connection);
    }


    public final Variable getOrCreateOutputVariable(final GraphNode node, final ShaderType type, final ShaderPrecision precision) {
        return findOrCreateVariable(node, type, precision);
    }


    public final Variable getOrCreateVariable(final Block block, final ShaderType type, final ShaderPrecision precision) {
        return findOrCreateVariable(block, type, precision);
    }


    protected final Varying getOrCreateVarying(final String name, final ShaderType type, final ShaderPrecision precision, final int length) {
        return registerVarying(name, type, precision, length, false);
    }


    public final Variable getOutputVariable(final GraphNode node) {
        return getExistingVariable(node);
    }


    /**
     * Reserves and returns the node's name, so the same name is later used if the node creates its
     * Variable.
     */
    public final String getOutputVariableName(final GraphNode node) {
        return generateVariableName(node);
    }


    /**
     * Registers the shared sampler uniform on the block so findUniform resolves the name to it;
     * map types without a 2D sampler return null and add nothing.
     */
    public final String getTexture2DUnit(Block b, final com.ixledex.material.Map.MapType type) {
        final Uniform unit;
        switch (type) {
            case Diffuse: {
                unit = diffuseMapUniform;
                break;
            }
            case Diffuse2: {
                unit = diffuse2MapUniform;
                break;
            }
            case Normal: {
                unit = normalMapUniform;
                break;
            }
            case Height: {
                unit = heightMapUniform;
                break;
            }
            case Opacity: {
                unit = opacityMapUniform;
                break;
            }
            case Reflect: {
                unit = reflectMapUniform;
                break;
            }
            case Refract: {
                unit = refractMapUniform;
                break;
            }
            case Specular: {
                unit = specularMapUniform;
                break;
            }
            case Emission: {
                unit = emissionMapUniform;
                break;
            }
            case Lightmap: {
                unit = lightmapUniform;
                break;
            }
            default: {
                unit = null;
                break;
            }
        }
        if (unit == null) {
            return null;
        }
        b.userUniforms.add(unit);
        return unit.name;
    }


    /**
     * Only the diffuse, reflect and refract maps have cube samplers; other types return null.
     */
    public final String getTexture3DUnit(Block b, final com.ixledex.material.Map.MapType type) {
        final Uniform unit;
        switch (type) {
            case Diffuse: {
                unit = diffuseCubeUniform;
                break;
            }
            case Reflect: {
                unit = reflectCubeUniform;
                break;
            }
            case Refract: {
                unit = refractCubeUniform;
                break;
            }
            default: {
                unit = null;
                break;
            }
        }
        if (unit == null) {
            return null;
        }
        b.userUniforms.add(unit);
        return unit.name;
    }


    public final Variable getVariable(Block block) {
        return getExistingVariable(block);
    }


    /**
     * Derives a stable name from the input property, such as "vUv" for uv; requesting the same
     * name with a different type or precision throws, because override is off.
     */
    public final Varying getVarying(final ShaderIn property, final ShaderType type, final ShaderPrecision precision, final int length) {
        String varyingName = property.name();
        varyingName = "v" + Character.toUpperCase(varyingName.charAt(0)) + varyingName.substring(1);

        return getOrCreateVarying(varyingName, type, precision, length);
    }


    public final String getVertexShaderCode() {
        return vertexShader;
    }


    /**
     * Builds a GLSL expression that widens a value to vec3 or vec4. For example, a vec2 becomes
     * "vec4(x, 0.0, 1.0)" and a float is splatted across the color channels. Narrowing, such as
     * vec4 to vec3, or any other target type throws CompilerException.
     */
    public final String impliciteConversion(final ShaderType outputType, final Variable var) {
        String expression = null;
        if (outputType == ShaderType.vec4) {
            switch (var.type) {
                case vec3: {
                    expression = "vec4(" + var + ", 1.0)";
                    break;
                }
                case vec4: {
                    expression = var.name;
                    break;
                }
                case vec2: {
                    expression = "vec4(" + var + ", 0.0, 1.0)";
                    break;
                }
                case Float: {
                    expression = "vec4(vec3(" + var + "), 1.0)";
                    break;
                }
            }
        }
        else if (outputType == ShaderType.vec3) {
            switch (var.type) {
                case vec2: {
                    expression = "vec3(" + var + ", 0.0)";
                    break;
                }
                case vec3: {
                    expression = var.name;
                    break;
                }
                case Float: {
                    expression = "vec3(" + var + ")";
                    break;
                }
            }
        }
        if (expression == null) {
            throw new CompilerException("Implicit conversion from " + var.type + " " + outputType + " not supported.");
        }
        return expression;
    }


    /**
     * Usage : is this optional block active ?
     */
    protected final boolean isBlockActif(final Block block) {
        // A null block is never active, so callers can pass a block's alternative field directly.
        return (null != block) && activeBlocks.contains(block);
    }


    /**
     * Check is a variable of one of genType family (Float, vec2, vec3, vec4).
     */
    public final boolean isGenType(final Variable var) {
        switch (var.type) {
            case vec2:
            case vec3:
            case vec4:
            case Float: {
                return true;
            }
            default: {
                return false;
            }
        }
    }


    /**
     * Keeps only the highest index seen; buildShaderCode turns it into the maximum clip-plane
     * count.
     */
    public final void registerClippingPlane(final int index) {
        maxClipPlaneIndex = MathFunc.max(maxClipPlaneIndex, index);
    }


    public final void registerLight(final int index) {
        maxLightIndex = MathFunc.max(maxLightIndex, index);
    }


    /**
     * Same as getOrCreateVarying but with override on, so a differing registration replaces the
     * old one, including in stage sets already built.
     */
    public final Varying setVarying(final String name, final ShaderType type, final ShaderPrecision precision, final int length) {
        return registerVarying(name, type, precision, length, true);
    }


    /**
     * Returns texture 2D call function based on compiled shader GLSL version.
     * Texture2D function is no longer present in GLSL 1.3+.
     */
    public final String texture2DFunc() {
        if (glslVersion >= 130) {
            return "texture";
        }
        return "texture2D";
    }


    /**
     * Returns texture Cube call function based on compiled shader GLSL version.
     * TextureCube function is no longer present in GLSL 1.3+.
     */
    public final String textureCubeFunc() {
        if (glslVersion >= 130) {
            return "texture";
        }
        return "textureCube";
    }

}
