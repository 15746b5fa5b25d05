/*
 * Wraps one GL program. The constructor only stores the two GLSL sources; build compiles both,
 * attaches them and links them into a handle, and use, the two location lookups and destroy act on
 * that handle. build must run on a thread with a current GL context before any other method is
 * called.
 */
package com.tormeria.beautylibrary.opengl.gpuimage;

import android.opengl.GLES20;

/**
 * A vertex and a fragment shader linked into one program by build().
 */
public class ShaderProgram {
    private final String vertexSource;
    private final String fragmentSource;
    /**
     * Stays 0 until build runs, so calls made before build act on program 0.
     */
    private int program;

    public ShaderProgram(String vertexSource, String fragmentSource) {
        this.vertexSource = vertexSource;
        this.fragmentSource = fragmentSource;
    }

    public void build() {
        int vertexShader = compile(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragmentShader = compile(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        // Deleting after the link is allowed: GL only marks the shaders, and frees them once the
        // program no longer holds them.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
    }

    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    public void use() {
        GLES20.glUseProgram(program);
    }

    /**
     * GL returns -1 for a name the linked program does not have or does not use.
     */
    public int getAttribLocation(String name) {
        return GLES20.glGetAttribLocation(program, name);
    }

    public int getUniformLocation(String name) {
        return GLES20.glGetUniformLocation(program, name);
    }

    /**
     * Needs the context that built the program to be current.
     */
    public void destroy() {
        GLES20.glDeleteProgram(program);
    }
}
