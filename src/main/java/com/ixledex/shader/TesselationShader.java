/*
 * Builds the shader ids for a pipeline with tessellation control and evaluation stages.
 * createShaderIds first gets the base class ids, then compiles the control stage and then the
 * evaluation stage. On any failure it deletes every shader it has already created and returns
 * null. load refuses to run at all when the GL context does not report tessellation support.
 */
package com.ixledex.shader;

import com.ixledex.opengl.GLApiExt;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;

public class TesselationShader extends Shader {

    private String tesselationControlCode;
    private String tesselationEvaluationCode;

    public TesselationShader(String vertexCode, String fragmentCode, String thirdCode,
            String tesselationControlCode, String tesselationEvaluationCode) {
        super(vertexCode, fragmentCode, thirdCode);
        this.tesselationControlCode = tesselationControlCode;
        this.tesselationEvaluationCode = tesselationEvaluationCode;
    }

    @Override
    int[] createShaderIds(IGL gl) {
        // Both tessellation sources are required. If either is null, null is returned before any
        // GL shader object is created, so there is nothing to clean up.
        if (tesselationControlCode == null || tesselationEvaluationCode == null) return null;
        int[] shaderIds = super.createShaderIds(gl);
        if (shaderIds == null) return null;

        int tesselationControlShaderId = createAndLoadShader(gl, IGL.GL_TESS_CONTROL_SHADER, tesselationControlCode);
        // The control stage failed, so the base shaders are deleted and null is returned.
        if (tesselationControlShaderId == 0) {
            for (int id : shaderIds) {
                gl.glDeleteShader(id);
            }
            return null;
        }

        int tesselationEvaluationShaderId = createAndLoadShader(gl, IGL.GL_TESS_EVALUATION_SHADER, tesselationEvaluationCode);
        // The evaluation stage failed, so the already compiled control shader is deleted along
        // with the base shaders.
        if (tesselationEvaluationShaderId == 0) {
            for (int id : shaderIds) {
                gl.glDeleteShader(id);
            }
            gl.glDeleteShader(tesselationControlShaderId);
            return null;
        }

        // Stage order in the result: base id 0, then control, then evaluation, then base id 1.
        // Only indices 0 and 1 of the base result are copied.
        return new int[] {
                shaderIds[0],
                tesselationControlShaderId,
                tesselationEvaluationShaderId,
                shaderIds[1]
        };
    }

    public String getTesselationControlCode() {
        return tesselationControlCode;
    }

    public String getTesselationEvaluationCode() {
        return tesselationEvaluationCode;
    }

    @Override
    public boolean load(IGLApi glApi) {
        // The capability check comes before the base load, so an unsupported context gets false
        // without any shader being compiled.
        if (!glApi.getGL().isSupported(GLApiExt.tesselationShader)) return false;
        return super.load(glApi);
    }

    public void setTesselationControlCode(String tesselationControlCode) {
        this.tesselationControlCode = tesselationControlCode;
    }

    public void setTesselationEvaluationCode(String tesselationEvaluationCode) {
        this.tesselationEvaluationCode = tesselationEvaluationCode;
    }
}
