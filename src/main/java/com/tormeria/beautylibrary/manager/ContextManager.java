/*
 * Holds one pass-through GLSL shader pair as constants behind an eagerly created singleton. The
 * vertex shader puts each position straight into clip space and forwards the texture coordinate.
 * The fragment shader samples inputImageTexture at that coordinate, so a quad drawn with this pair
 * copies its input unchanged.
 */
package com.tormeria.beautylibrary.manager;

/**
 * Shared shader sources for the frame filters.
 */
public class ContextManager {
    private static final ContextManager INSTANCE = new ContextManager();

    /**
     * A caller must look up the attribute names position and inputTextureCoordinate, for example
     * through ShaderProgram.getAttribLocation, before it can feed the quad.
     */
    private static final String VERTEX_SHADER = "" +
            "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            "varying vec2 textureCoordinate;\n" +
            "void main() {\n" +
            "    gl_Position = position;\n" +
            "    textureCoordinate = inputTextureCoordinate.xy;\n" +
            "}";

    /**
     * The precision line is needed because GLSL ES fragment shaders have no default float
     * precision.
     */
    private static final String FRAGMENT_SHADER = "" +
            "precision mediump float;\n" +
            "varying vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "}";

    public static ContextManager getInstance() {
        return INSTANCE;
    }

    public String getVertexShader() {
        return VERTEX_SHADER;
    }

    public String getFragmentShader() {
        return FRAGMENT_SHADER;
    }
}
