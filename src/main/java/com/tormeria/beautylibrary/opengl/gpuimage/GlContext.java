/*
 * Creates an offscreen EGL context so GL calls can run with no window. It initialises the default
 * display, chooses an 8-bit RGBA config that supports both ES3 rendering and pbuffers, creates an
 * ES3 context and a 1x1 pbuffer, and makes them current on the calling thread. release undoes
 * these steps in reverse: it detaches first and then destroys the surface, the context and the
 * display connection.
 */
package com.tormeria.beautylibrary.opengl.gpuimage;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;

/**
 * An OpenGL ES 3 context on a 1x1 pbuffer, current on the thread that creates it.
 */
public class GlContext {
    private final EGLDisplay display;
    private final EGLContext context;
    private final EGLSurface surface;

    public GlContext() {
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // The major and minor EGL versions land in slots 0 and 1 of the same array; they are not
        // read afterwards.
        EGL14.eglInitialize(display, version, 0, version, 1);
        int[] configAttribs = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGLExt.EGL_OPENGL_ES3_BIT_KHR,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_NONE};
        // Only one config is requested, so the first match is the one used.
        EGLConfig[] configs = new EGLConfig[1];
        // The count of matching configs is written to a throwaway array.
        EGL14.eglChooseConfig(display, configAttribs, 0, configs, 0, 1, new int[1], 0);
        context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 3, EGL14.EGL_NONE}, 0);
        // Nothing is drawn to this surface; its 1x1 size only gives eglMakeCurrent a surface to
        // bind.
        surface = EGL14.eglCreatePbufferSurface(display, configs[0],
                new int[]{EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
        EGL14.eglMakeCurrent(display, surface, surface, context);
    }

    public void release() {
        // Detaching first lets the destroy calls below free the surface and the context at once;
        // EGL delays freeing objects that are still current.
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        EGL14.eglDestroySurface(display, surface);
        EGL14.eglDestroyContext(display, context);
        EGL14.eglTerminate(display);
    }
}
