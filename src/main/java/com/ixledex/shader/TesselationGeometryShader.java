/*
 * Adds a geometry stage to the tessellation pipeline. It takes the shader ids the parent creates
 * and appends the compiled geometry shader's id to them. If there is no geometry source, the
 * parent's result is passed through unchanged.
 */
package com.ixledex.shader;

import com.ixledex.opengl.IGL;

import java.util.Arrays;

public class TesselationGeometryShader extends TesselationShader {

    private String geometryCode;

    public TesselationGeometryShader(String vertexCode, String fragmentCode, String thirdCode,
                                     String tesselationControlCode, String tesselationEvaluationCode, String geometryCode) {

        super(vertexCode, fragmentCode, thirdCode, tesselationControlCode, tesselationEvaluationCode);
        this.geometryCode = geometryCode;
    }

    @Override
    final int[] createShaderIds(IGL gl) {
        int[] shaderIds = super.createShaderIds(gl);
        // A null parent result means the parent failed and is passed on as is. Null geometry code
        // simply leaves the geometry stage out.
        if (shaderIds == null || geometryCode == null) return shaderIds;
        int geomShaderId = createAndLoadShader(gl, IGL.GL_GEOMETRY_SHADER, geometryCode);
        // A zero id means the geometry shader failed. Every id the parent created is deleted so
        // nothing leaks, and null reports the failure.
        if (geomShaderId == 0) {
            for (int id : shaderIds) {
                gl.glDeleteShader(id);
            }
            return null;
        }

        // Example: the parent's four ids become a five-element array with the geometry id in the
        // last slot.
        int[] result = Arrays.copyOf(shaderIds, shaderIds.length + 1);
        result[result.length - 1] = geomShaderId;
        return result;
    }

    public final String getGeometryCode() {
        return geometryCode;
    }

    public final void setGeometryCode(String geometryCode) {
        this.geometryCode = geometryCode;
    }
}
