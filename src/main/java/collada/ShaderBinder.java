/*
 * Prepares a shader for a draw and feeds it data. bindMaterial binds each material map to a
 * texture unit, binds the shader and calls bindUniforms to load matrices, colours, time,
 * projection planes, lights, clip planes and sampler textures; it then decides which vertex
 * streams the renderer uses. bindVertexBuffers, bindSkinning and bindMorphTargets then enable
 * attribute arrays on a HwVao, read from a GPU buffer or from client memory, and return false when
 * neither is available. Several of those steps upload uniforms to renderer.lastShader, which
 * bindMaterial records and unbindShader later unbinds. Scratch math objects are borrowed from
 * MemoryStack and handed back before each method returns.
 */
package collada;

import com.ixledex.light.ILight;
import com.ixledex.light.Lights;
import com.ixledex.material.ISurface;
import com.ixledex.material.MapList;
import com.ixledex.math.Color3;
import com.ixledex.math.Color4;
import com.ixledex.math.Int;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Percent;
import com.ixledex.math.Plane;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec4;
import com.ixledex.memory.MemoryStack;
import com.ixledex.opengl.GLc;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.LightModel;
import com.ixledex.opengl.helper.MatrixStack;
import com.ixledex.renderer.HwVao;
import com.ixledex.renderer.Renderer;
import com.ixledex.scene.ISceneTarget;
import com.ixledex.shader.LightMaterial;
import com.ixledex.shader.Shader;
import com.ixledex.shader.ShaderIn;
import com.ixledex.shader.ShaderUniform;
import com.ixledex.texture.TextureID;
import com.ixledex.util.TimerSystem;

import java.nio.FloatBuffer;
import java.util.List;
import java.util.Map;

public final class ShaderBinder {
    /**
     * Reused holder for the two-sided lighting value, so bindMaterial allocates nothing per call.
     */
    private final Int twoSidedFlag = new Int();
    private final Renderer renderer;
    /**
     * Shared by every call that passes a null light model. bindLights writes light properties into
     * it through setLightProperties and reset, so its contents carry over between calls.
     */
    private static final LightModel defaultLightModel = new LightModel();

    public ShaderBinder(Renderer renderer) {
        this.renderer = renderer;
    }

    // Inverse of the renderer's matrix applied to the top of the stack; identity without a renderer.
    private static void computeInverseTransform(Mat4x4 mat4x4, Renderer renderer, MatrixStack matrixStack) {
        // The renderer's stored modelview is inverted in place and combined with the current top
        // of the modelview stack. This relates the current model space to the space of that stored
        // matrix.
        if (renderer != null) {
            mat4x4.set(renderer.modelviewMatrix);
            mat4x4.inverse(mat4x4);
            mat4x4.multiply3x4(mat4x4, matrixStack.peek());
            return;
        }
        mat4x4.setIdentity();
    }

    private static void transformPlane(Vec4 vec4, Plane plane, Mat4x4 mat4x4, Mat4x4 scratch) {
        // The scratch copy keeps the caller's matrix unchanged. Transposing an inverse gives the
        // inverse-transpose, which is how plane coefficients (A, B, C, D) are carried from one
        // space to another.
        scratch.set(mat4x4);
        scratch.transpose(scratch);
        vec4.set(plane.getA(), plane.getB(), plane.getC(), plane.getD());
        scratch.multiply(vec4, vec4);
    }

    public static void bindUniforms(IGL iGL, Renderer renderer, TimerSystem timerSystem, Shader shader, Lights<?> lights, LightModel lightModel, List<Plane> clipPlanes) {
        // Everything borrowed here is freed at the end. There is no early return in between, and
        // any added return must free these objects too.
        Mat4x4 matrix = MemoryStack.useMat();
        Mat4x4 modelMatrix = MemoryStack.useMat();
        Vec3 vec3 = MemoryStack.useVec3();
        Color3 ambient = MemoryStack.useColor3();
        Color4 color = MemoryStack.useColor4();
        Percent percent = MemoryStack.usePercent();
        GLc glc = iGL.getGLc();
        MatrixStack projection = glc.getProjection();
        MatrixStack modelview = glc.getModelview();
        // Each built-in uniform is looked up by name and skipped when the shader does not declare
        // it (null). A shader pays only for what it uses.
        ShaderUniform projUniform = shader.getUniform(ShaderUniform.BuiltIn.projMatrix);
        if (projUniform != null) {
            matrix.set(projection.peek());
            projUniform.setValue(matrix);
        }
        ShaderUniform modelviewProjUniform = shader.getUniform(ShaderUniform.BuiltIn.modelviewProjMatrix);
        if (modelviewProjUniform != null) {
            // Projection is combined with modelview into one matrix, so the shader needs a single
            // transform per vertex.
            matrix.multiplyProjectionModelview(projection.peek(), modelview.peek());
            modelviewProjUniform.setValue(matrix);
        }
        ShaderUniform modelviewUniform = shader.getUniform(ShaderUniform.BuiltIn.modelviewMatrix);
        if (modelviewUniform != null) {
            matrix.set(modelview.peek());
            modelviewUniform.setValue(matrix);
        }
        ShaderUniform normalUniform = shader.getUniform(ShaderUniform.BuiltIn.normalMatrix);
        if (normalUniform != null) {
            // Built from the modelview with its translation set to zero and unscale3x3 applied to
            // the upper 3×3.
            matrix.set(modelview.peek());
            matrix.setTranslationWorld(Vec3.ZERO);
            matrix.unscale3x3();
            normalUniform.setValue(matrix);
        }
        ShaderUniform modelUniform = shader.getUniform(ShaderUniform.BuiltIn.modelMatrix);
        Mat4x4 clipPlaneMatrix = null;
        if (modelUniform != null) {
            computeInverseTransform(modelMatrix, renderer, modelview);
            modelUniform.setValue(modelMatrix);
            // The model matrix is kept for the clip planes, so bindClipPlanes does not compute it
            // a second time. Without a modelMatrix uniform it stays null and is computed lazily
            // there, only if a clip-plane uniform exists.
            clipPlaneMatrix = modelMatrix;
        }
        // Uses the renderer's render-state colour when there is one, otherwise the GL context's
        // current colour. This colour feeds the alpha and uniformColor uniforms below.
        if (renderer == null || renderer.renderState == null) {
            glc.getColor(color);
        } else {
            color.set(renderer.renderState.color);
        }
        ShaderUniform ambientUniform = shader.getUniform(ShaderUniform.BuiltIn.materialAmbiant);
        if (ambientUniform != null) {
            glc.getMaterialAmbient(vec3);
            ambientUniform.setValue(vec3);
        }
        ShaderUniform diffuseUniform = shader.getUniform(ShaderUniform.BuiltIn.materialDiffuse);
        if (diffuseUniform != null) {
            glc.getMaterialDiffuse(vec3);
            diffuseUniform.setValue(vec3);
        }
        ShaderUniform specularUniform = shader.getUniform(ShaderUniform.BuiltIn.materialSpecular);
        if (specularUniform != null) {
            glc.getMaterialSpecular(vec3);
            specularUniform.setValue(vec3);
        }
        ShaderUniform emissionUniform = shader.getUniform(ShaderUniform.BuiltIn.materialEmission);
        if (emissionUniform != null) {
            glc.getMaterialEmission(vec3);
            emissionUniform.setValue(vec3);
        }
        ShaderUniform alphaUniform = shader.getUniform(ShaderUniform.BuiltIn.materialAlpha);
        if (alphaUniform != null) {
            // With lights, the alpha comes from the material in the context. Without lights it is
            // the alpha of the current colour.
            percent.set(lights != null ? glc.getMaterialAlpha() : color.a);
            alphaUniform.setValue(percent);
        }
        ShaderUniform colorUniform = shader.getUniform(ShaderUniform.BuiltIn.uniformColor);
        if (colorUniform != null) {
            vec3.set(color.r, color.g, color.b);
            colorUniform.setValue(vec3);
        }
        ShaderUniform globalAmbientUniform = shader.getUniform(ShaderUniform.BuiltIn.globalAmbient);
        if (globalAmbientUniform != null) {
            // Emission plus the lights' global ambient, or emission alone without lights. For
            // example, emission (0.1, 0, 0) plus ambient (0.2, 0.2, 0.2) gives (0.3, 0.2, 0.2).
            glc.getMaterialEmission(vec3);
            if (lights != null) {
                lights.getAmbientGlobal(ambient);
                vec3.set(vec3.x + ambient.r, vec3.y + ambient.g, vec3.z + ambient.b);
            }
            globalAmbientUniform.setValue(vec3);
        }
        ShaderUniform timeUniform = shader.getUniform(ShaderUniform.BuiltIn.time);
        if (timeUniform != null && timerSystem != null) {
            // Milliseconds since start become seconds, divided in double and then narrowed to
            // float. For example, 2500 ms gives 2.5.
            percent.set((float) (timerSystem.getTimeSinceStartMillis() / 1000.0d));
            timeUniform.setValue(percent);
        }
        ShaderUniform projPlanesUniform = shader.getUniform(ShaderUniform.BuiltIn.projPlanes);
        if (projPlanesUniform != null) {
            // (near, far, far / (far - near)) of the current projection
            Mat4x4 peek = projection.peek();
            float perspectiveNear = peek.getPerspectiveNear();
            float perspectiveFar = peek.getPerspectiveFar();
            // For example, near 1 and far 101 give (1, 101, 101 / 100 = 1.01).
            vec3.set(perspectiveNear, perspectiveFar, perspectiveFar / (perspectiveFar - perspectiveNear));
            projPlanesUniform.setValue(vec3);
        }
        if (lightModel == null) {
            lightModel = defaultLightModel;
        }
        // Lights are bound even when lights is null. Every declared light slot then gets the reset
        // model.
        bindLights(shader, lights, lightModel, glc);
        // Clip planes and sampler textures need the renderer's state manager, so without a
        // renderer both are skipped.
        if (renderer != null) {
            bindClipPlanes(renderer, glc, shader, clipPlanes, clipPlaneMatrix);
            Map<String, TextureID> map = renderer.samplerState.bindings;
            // Each sampler binding name is matched against the shader's uniforms. When it names a
            // texture-unit uniform, that uniform's Int value is the unit the texture is bound to.
            // Names with no matching uniform are ignored.
            for (Map.Entry<String, TextureID> entry : map.entrySet()) {
                String key = entry.getKey();
                ShaderUniform uniform = shader.getState().getUniform(key);
                if (uniform != null && uniform.getType().isTextureUnit()) {
                    int i = ((Int) uniform.getValue()).get();
                    TextureID value = entry.getValue();
                    renderer.stateManager.setTexture(value, i);
                }
            }
        }
        MemoryStack.freeMat(matrix);
        MemoryStack.freeMat(modelMatrix);
        MemoryStack.freeVec3(vec3);
        MemoryStack.freeColor3(ambient);
        MemoryStack.freeColor4(color);
        MemoryStack.freePercent(percent);
    }

    static void setFloatUniform(IGL iGL, Shader shader, float t) {
        // A location of -1 means the shader lacks the uniform, so nothing is sent.
        int uniformLocation = shader.getUniformLocation(ShaderUniform.BuiltIn.t);
        if (uniformLocation != -1) {
            iGL.glUniform(uniformLocation, t);
        }
    }

    private static void setIntUniform(IGL iGL, Shader shader, int tangentOrientation) {
        int uniformLocation = shader.getUniformLocation(ShaderUniform.BuiltIn.tbnOrientation);
        if (uniformLocation != -1) {
            iGL.glUniform(uniformLocation, tangentOrientation);
        }
    }

    private static void setSkinMatrices(IGL iGL, Shader shader, FloatBuffer matrices, int matrixCount) {
        int uniformLocation = shader.getUniformLocation(ShaderUniform.BuiltIn.skinMatrices);
        if (uniformLocation != -1) {
            // Uploads matrixCount 4×4 matrices from the buffer in one call, with the transpose
            // flag false.
            iGL.glUniformMatrix4(uniformLocation, matrixCount, false, matrices);
        }
    }

    private static void bindClipPlanes(Renderer renderer, GLc glc, Shader shader, List<Plane> clipPlanes, Mat4x4 clipPlaneMatrix) {
        Mat4x4 fallbackMatrix = MemoryStack.useMat();
        Mat4x4 scratch = MemoryStack.useMat();
        Vec4 vec4 = MemoryStack.useVec4();
        // With an empty list, the first loop never runs and every slot is disabled. Planes beyond
        // the last declared slot are not bound.
        int size = clipPlanes.size();
        int i = 0;
        int slot = 0;
        // Planes fill the clip plane slots the shader declares, in order; the remaining slots are disabled.
        while (i < size && slot < ShaderUniform.BuiltIn.MAX_NUM_CLIP_PLANES) {
            int nextSlot = slot + 1;
            ShaderUniform uniform = shader.getUniform(ShaderUniform.BuiltIn.clipPlane(slot));
            // A slot with no uniform is passed over without being enabled or disabled, and no
            // plane is consumed. For example, two planes with uniforms only at slots 1 and 3 put
            // plane 0 in slot 1 and plane 1 in slot 3. Slots 0 and 2 are then left as they were,
            // and slots from 4 up are disabled.
            if (uniform == null) {
                slot = nextSlot;
            } else {
                // Computed at most once per call, because clipPlaneMatrix is non-null afterwards.
                if (clipPlaneMatrix == null) {
                    computeInverseTransform(fallbackMatrix, renderer, glc.getModelview());
                    clipPlaneMatrix = fallbackMatrix;
                }
                transformPlane(vec4, clipPlanes.get(i), clipPlaneMatrix, scratch);
                uniform.setValue(vec4);
                renderer.stateManager.enableClipPlane(slot);
                slot = nextSlot;
                i++;
            }
        }
        // Disables every slot from where the first loop stopped up to the maximum.
        while (slot < ShaderUniform.BuiltIn.MAX_NUM_CLIP_PLANES) {
            renderer.stateManager.disableClipPlane(slot);
            slot++;
        }
        MemoryStack.freeMat(fallbackMatrix);
        MemoryStack.freeMat(scratch);
        MemoryStack.freeVec4(vec4);
    }

    private static void bindLights(Shader shader, Lights<?> lights, LightModel lightModel, GLc glc) {
        // lightIndex persists across slots, so each light fills at most one slot, in list order.
        int lightIndex = 0;
        // With null lights the count is 0, so lights is never dereferenced.
        int numLights = lights != null ? lights.getNumLights() : 0;
        int slot = 0;
        while (slot < ShaderUniform.BuiltIn.MAX_NUM_LIGHTS) {
            ShaderUniform uniform = shader.getUniform(ShaderUniform.BuiltIn.lightMaterial(slot));
            // Slots the shader does not declare consume no light. For example, with lights [A
            // inactive, B, C] and slots 0 and 2 declared, slot 0 gets B and slot 2 gets C,
            // provided the model accepts both.
            if (uniform != null) {
                ILight iLight = null;
                // Take the next active light the light model accepts.
                while (lightIndex < numLights) {
                    ILight light = lights.getLight(lightIndex);
                    lightIndex++;
                    if (light.isLightActive() && lightModel.setLightProperties(light, true)) {
                        iLight = light;
                        break;
                    }
                }
                // Once no light remains, the model is reset, so the slot receives reset properties
                // rather than those of the previous light.
                if (iLight == null) {
                    lightModel.reset();
                }
                // The uniform's own LightMaterial object is filled in place from the context and
                // the model. updateValue then passes it back to the uniform.
                LightMaterial lightMaterial = (LightMaterial) uniform.getValue();
                lightMaterial.set(glc, lightModel);
                uniform.updateValue(lightMaterial);
            }
            slot++;
        }
    }

    // With a buffer object the attribute is read at an offset in the bound buffer, else from client memory.
    private boolean enableSkinAttrib(HwVao hwVao, boolean useVbo, SkinBuffers skinBuffers, int location, int offset, int count) {
        // A location of -1 means the shader lacks the attribute, and an offset of -1 means the
        // buffer lacks the data. Either one leaves the attribute off and returns false. Skin data
        // is four unsigned bytes, not normalised, and in the buffer path its offset is used as-is,
        // in bytes.
        boolean enabled = (location == -1 || offset == -1) ? false : true;
        if (enabled) {
            IGL iGL = renderer.stateManager.gl;
            if (useVbo) {
                hwVao.enableVertexAttribArray(iGL, location, 4, IGL.GL_UNSIGNED_BYTE, false, 0, offset, 0);
            } else {
                hwVao.enableVertexAttribArray(iGL, location, 4, false, 0, skinBuffers.byteView(offset, count), 0);
            }
        }
        return enabled;
    }

    private boolean enableByteAttrib(HwVao hwVao, boolean useVbo, VertexBuffer vertexBuffer, int location, int offset) {
        // Four bytes per vertex, normalised (true), so in GL each byte reaches the shader scaled
        // into 0..1. Vertex-buffer offsets count 4-byte units, so the buffer path shifts left by
        // 2: colour offset 6 means byte 24.
        boolean enabled = (location == -1 || offset == -1) ? false : true;
        if (enabled) {
            IGL iGL = renderer.stateManager.gl;
            if (useVbo) {
                hwVao.enableVertexAttribArray(iGL, location, 4, IGL.GL_UNSIGNED_BYTE, true, 0, offset << 2, 0);
            } else {
                hwVao.enableVertexAttribArray(iGL, location, 4, true, 0, vertexBuffer.byteView(offset), 0);
            }
        }
        return enabled;
    }

    private boolean enableFloatAttrib(HwVao hwVao, boolean useVbo, VertexBuffer vertexBuffer, int location, int offset, int size) {
        // size floats per vertex. The offset counts floats and becomes bytes by the shift, so
        // texCoordOffset 3 means byte 12.
        boolean enabled = (location == -1 || offset == -1) ? false : true;
        if (enabled) {
            IGL iGL = renderer.stateManager.gl;
            if (useVbo) {
                hwVao.enableVertexAttribArray(iGL, location, size, IGL.GL_FLOAT, false, 0, offset << 2, 0);
            } else {
                hwVao.enableVertexAttribArray(iGL, location, size, false, 0, vertexBuffer.floatView(offset, size), 0);
            }
        }
        return enabled;
    }

    final void bindMaterial() {
        Shader shader = renderer.shader;
        // Without a shader nothing is bound and lastShader keeps its previous value.
        if (shader == null) {
            return;
        }
        // Recorded before binding, because bindSkinning, bindVertexBuffers and unbindShader act on
        // lastShader.
        renderer.lastShader = shader;
        IGL iGL = renderer.stateManager.gl;
        RenderStateCache renderStateCache = renderer.stateManager;
        ISurface iSurface = renderer.surface;
        com.ixledex.material.Map map;
        if (iSurface != null) {
            MapList mapList = iSurface.getMapList();
            // The diffuse map is kept only for its tiling and offset, which are copied below.
            map = mapList.get(com.ixledex.material.Map.MapType.Diffuse);
            // Each map type goes to the texture unit of its ordinal.
            for (com.ixledex.material.Map.MapType mapType : com.ixledex.material.Map.MapType.valuesCached()) {
                int value = mapType.ordinal();
                com.ixledex.material.Map typeMap = mapList.get(mapType);
                TextureID textureID = typeMap != null ? typeMap.getTextureID() : null;
                if (textureID != null) {
                    renderStateCache.setTexture(textureID, value);
                } else {
                    renderStateCache.unbindTexture(value);
                }
            }
        } else {
            renderStateCache.resetTextures();
            map = null;
        }
        ShaderUniform shaderUniform = shader.getUniform(ShaderUniform.BuiltIn.lightingTwoSided);
        if (shaderUniform != null) {
            // Set to 1 when lightModelDirty is true on the state cache, and to 0 otherwise.
            twoSidedFlag.set(renderStateCache.lightModelDirty ? 1 : 0);
            shaderUniform.setValue(twoSidedFlag);
        }
        ISceneTarget sceneTarget = renderer.stateManager.glApi.getSceneTarget();
        // Without a scene target there is no timer, so bindUniforms skips the time uniform.
        TimerSystem timer = sceneTarget != null ? sceneTarget.getRenderLoop().getTimer() : null;
        // Order matters. The program is bound first, bindUniforms stores values on the uniform
        // objects, and sendUniforms then uploads them. In GL, uniform uploads go to the program
        // currently in use.
        shader.bind(iGL);
        bindUniforms(iGL, renderer, timer, shader, renderer.options.getLights(), renderer.options.getLightModel(), renderer.options.getClipPlanes());
        shader.sendUniforms(iGL);
        // A stream is used only when the mesh has the data and the shader declares the attribute.
        // These use flags are only ever set to true here, never cleared.
        if (renderer.hasTexCoords && shader.getAttributeLocation(ShaderIn.uv) >= 0) {
            renderer.useTexCoords = true;
            if (map != null) {
                // Tiling and offset are copied only when UVs are used and the surface has a
                // diffuse map. Otherwise the renderer keeps its previous values.
                renderer.uTile = map.uTile;
                renderer.vTile = map.vTile;
                renderer.offsetX = map.uOffset;
                renderer.offsetY = map.vOffset;
            }
        }
        if (renderer.hasTexCoords2 && shader.getAttributeLocation(ShaderIn.uvSet2) >= 0) {
            renderer.useTexCoords2 = true;
        }
        if (renderer.hasColors && shader.getAttributeLocation(ShaderIn.color) >= 0) {
            renderer.useColors = true;
        }
        // Unlike the other flags, useNormals is assigned on every call, true or false.
        renderer.useNormals = shader.getAttributeLocation(ShaderIn.normal) >= 0;
    }

    final boolean bindSkinning(HwVao hwVao, Shader shader, SkinBuffers skinBuffers, BoneMatrixBuffer boneMatrixBuffer, SkinAttribs skinAttribs) {
        IGL iGL = renderer.stateManager.gl;
        // A GPU buffer is used when its id is positive. Otherwise client-memory arrays must be
        // supported, or the method returns false so the caller knows skinning could not be bound.
        boolean useVbo = skinBuffers.glBuffer > 0;
        if (useVbo || renderer.stateManager.vaSupported) {
            int attributeLocation = shader.getAttributeLocation(ShaderIn.skinIDs);
            // A shader without skin IDs binds nothing, yet the method still returns true. Weights
            // are enabled only after the IDs.
            if (attributeLocation != -1) {
                // Uploads the slice of matrixCount bone matrices starting at matrixOffset to
                // lastShader, the shader bindMaterial recorded.
                setSkinMatrices(iGL, renderer.lastShader, boneMatrixBuffer.getMatrices(skinAttribs.matrixOffset, skinAttribs.matrixCount), skinAttribs.matrixCount);
                enableSkinAttrib(hwVao, useVbo, skinBuffers, attributeLocation, skinAttribs.matrixIdOffset, skinAttribs.vertexCount);
                enableSkinAttrib(hwVao, useVbo, skinBuffers, shader.getAttributeLocation(ShaderIn.skinWeights), skinAttribs.weightOffset, skinAttribs.vertexCount);
            }
            return true;
        }
        return false;
    }

    final boolean bindVertexBuffers(HwVao hwVao, Shader shader, VertexBuffer vertexBuffer, VertexBuffer vertexBuffer2) {
        IGL iGL = renderer.stateManager.gl;
        boolean useVbo = vertexBuffer.bufferId > 0;
        if (useVbo || renderer.stateManager.vaSupported) {
            // Binding buffer 0 in the client path means, in GL, that the attribute pointers are
            // read as client-memory addresses rather than buffer offsets.
            hwVao.bindBuffer(iGL, IGL.GL_ARRAY_BUFFER, useVbo ? vertexBuffer.bufferId : 0);
            enableFloatAttrib(hwVao, useVbo, vertexBuffer, shader.getAttributeLocation(ShaderIn.vertex), vertexBuffer.positionOffset, 3);
            enableFloatAttrib(hwVao, useVbo, vertexBuffer, shader.getAttributeLocation(ShaderIn.uv), vertexBuffer.texCoordOffset, 2);
            enableFloatAttrib(hwVao, useVbo, vertexBuffer, shader.getAttributeLocation(ShaderIn.uvSet2), vertexBuffer.texCoord2Offset, 2);
            enableFloatAttrib(hwVao, useVbo, vertexBuffer, shader.getAttributeLocation(ShaderIn.normal), vertexBuffer.normalOffset, 3);
            // The tangent-orientation uniform is sent only when the tangent attribute was actually
            // enabled.
            if (enableFloatAttrib(hwVao, useVbo, vertexBuffer, shader.getAttributeLocation(ShaderIn.tangent), vertexBuffer.tangentOffset, 3)) {
                setIntUniform(iGL, renderer.lastShader, renderer.tangentOrientation);
            }
            enableByteAttrib(hwVao, useVbo, vertexBuffer, shader.getAttributeLocation(ShaderIn.color), vertexBuffer.colorOffset);
            // The second buffer is bound only after the first one's attributes are enabled. In GL
            // an attribute keeps the buffer bound when it was set up, so this rebinding does not
            // disturb them. If the second buffer cannot be used, false is returned with the first
            // buffer's attributes already enabled.
            if (vertexBuffer2 != null) {
                boolean useVbo2 = vertexBuffer2.bufferId > 0;
                if (useVbo2 || renderer.stateManager.vaSupported) {
                    hwVao.bindBuffer(iGL, IGL.GL_ARRAY_BUFFER, useVbo2 ? vertexBuffer2.bufferId : 0);
                    enableFloatAttrib(hwVao, useVbo2, vertexBuffer2, shader.getAttributeLocation(ShaderIn.vertex2), vertexBuffer2.positionOffset, 3);
                    enableFloatAttrib(hwVao, useVbo2, vertexBuffer2, shader.getAttributeLocation(ShaderIn.uv2), vertexBuffer2.texCoordOffset, 2);
                    enableFloatAttrib(hwVao, useVbo2, vertexBuffer2, shader.getAttributeLocation(ShaderIn.normal2), vertexBuffer2.normalOffset, 3);
                    enableFloatAttrib(hwVao, useVbo2, vertexBuffer2, shader.getAttributeLocation(ShaderIn.tangent2), vertexBuffer2.tangentOffset, 3);
                    enableByteAttrib(hwVao, useVbo2, vertexBuffer2, shader.getAttributeLocation(ShaderIn.color2), vertexBuffer2.colorOffset);
                } else {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    final boolean bindMorphTargets(HwVao hwVao, Shader shader, VertexBuffer[] morphBuffers, float[] morphWeights) {
        IGL iGL = renderer.stateManager.gl;
        // Indices 0 to 3 of morphBuffers are always read, so it needs at least four entries. A
        // morphWeights entry is read only when its weight uniform exists.
        int uniformLocation = shader.getUniformLocation(ShaderUniform.BuiltIn.targetWeight0);
        if (uniformLocation != -1) {
            iGL.glUniform(uniformLocation, morphWeights[0]);
        }
        int uniformLocation2 = shader.getUniformLocation(ShaderUniform.BuiltIn.targetWeight1);
        if (uniformLocation2 != -1) {
            iGL.glUniform(uniformLocation2, morphWeights[1]);
        }
        int uniformLocation3 = shader.getUniformLocation(ShaderUniform.BuiltIn.targetWeight2);
        if (uniformLocation3 != -1) {
            iGL.glUniform(uniformLocation3, morphWeights[2]);
        }
        int uniformLocation4 = shader.getUniformLocation(ShaderUniform.BuiltIn.targetWeight3);
        if (uniformLocation4 != -1) {
            iGL.glUniform(uniformLocation4, morphWeights[3]);
        }
        // Each non-null target is bound like the main buffer, into its own attribute set. Null
        // targets are skipped. The first target that has neither a buffer nor client-array support
        // ends the method with false, leaving earlier targets enabled.
        if (morphBuffers[0] != null) {
            VertexBuffer vertexBuffer = morphBuffers[0];
            boolean useVbo = vertexBuffer.bufferId > 0;
            if (useVbo || renderer.stateManager.vaSupported) {
                hwVao.bindBuffer(iGL, IGL.GL_ARRAY_BUFFER, useVbo ? vertexBuffer.bufferId : 0);
                enableFloatAttrib(hwVao, useVbo, vertexBuffer, shader.getAttributeLocation(ShaderIn.targetPos0), vertexBuffer.positionOffset, 3);
                enableFloatAttrib(hwVao, useVbo, vertexBuffer, shader.getAttributeLocation(ShaderIn.targetNrm0), vertexBuffer.normalOffset, 3);
                enableFloatAttrib(hwVao, useVbo, vertexBuffer, shader.getAttributeLocation(ShaderIn.targetTan0), vertexBuffer.tangentOffset, 3);
            } else {
                return false;
            }
        }
        if (morphBuffers[1] != null) {
            VertexBuffer vertexBuffer2 = morphBuffers[1];
            boolean useVbo2 = vertexBuffer2.bufferId > 0;
            if (useVbo2 || renderer.stateManager.vaSupported) {
                hwVao.bindBuffer(iGL, IGL.GL_ARRAY_BUFFER, useVbo2 ? vertexBuffer2.bufferId : 0);
                enableFloatAttrib(hwVao, useVbo2, vertexBuffer2, shader.getAttributeLocation(ShaderIn.targetPos1), vertexBuffer2.positionOffset, 3);
                enableFloatAttrib(hwVao, useVbo2, vertexBuffer2, shader.getAttributeLocation(ShaderIn.targetNrm1), vertexBuffer2.normalOffset, 3);
                enableFloatAttrib(hwVao, useVbo2, vertexBuffer2, shader.getAttributeLocation(ShaderIn.targetTan1), vertexBuffer2.tangentOffset, 3);
            } else {
                return false;
            }
        }
        if (morphBuffers[2] != null) {
            VertexBuffer vertexBuffer3 = morphBuffers[2];
            boolean useVbo3 = vertexBuffer3.bufferId > 0;
            if (useVbo3 || renderer.stateManager.vaSupported) {
                hwVao.bindBuffer(iGL, IGL.GL_ARRAY_BUFFER, useVbo3 ? vertexBuffer3.bufferId : 0);
                enableFloatAttrib(hwVao, useVbo3, vertexBuffer3, shader.getAttributeLocation(ShaderIn.targetPos2), vertexBuffer3.positionOffset, 3);
                enableFloatAttrib(hwVao, useVbo3, vertexBuffer3, shader.getAttributeLocation(ShaderIn.targetNrm2), vertexBuffer3.normalOffset, 3);
                enableFloatAttrib(hwVao, useVbo3, vertexBuffer3, shader.getAttributeLocation(ShaderIn.targetTan2), vertexBuffer3.tangentOffset, 3);
            } else {
                return false;
            }
        }
        if (morphBuffers[3] != null) {
            VertexBuffer vertexBuffer4 = morphBuffers[3];
            boolean useVbo4 = vertexBuffer4.bufferId > 0;
            if (useVbo4 || renderer.stateManager.vaSupported) {
                hwVao.bindBuffer(iGL, IGL.GL_ARRAY_BUFFER, useVbo4 ? vertexBuffer4.bufferId : 0);
                enableFloatAttrib(hwVao, useVbo4, vertexBuffer4, shader.getAttributeLocation(ShaderIn.targetPos3), vertexBuffer4.positionOffset, 3);
                enableFloatAttrib(hwVao, useVbo4, vertexBuffer4, shader.getAttributeLocation(ShaderIn.targetNrm3), vertexBuffer4.normalOffset, 3);
                enableFloatAttrib(hwVao, useVbo4, vertexBuffer4, shader.getAttributeLocation(ShaderIn.targetTan3), vertexBuffer4.tangentOffset, 3);
                return true;
            }
            return false;
        }
        // Reached when target 3 is null. Every earlier target either bound or was skipped.
        return true;
    }

    final void unbindShader() {
        // Uses the shader last recorded by bindMaterial, so nothing happens if no shader has been
        // recorded yet.
        Shader shader = renderer.lastShader;
        if (shader != null) {
            shader.unbind(renderer.stateManager.gl);
        }
    }
}
