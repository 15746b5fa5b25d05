/*
 * Uploads an RGBA frame whose rows are stride pixels long to a GL texture and draws it through the
 * stock shaders into a framebuffer sized to the rotated output. That framebuffer is then handed to
 * the target filters held by GpuFilterBase. Each uploadFrame call redraws the frame, gives every
 * target the output size and framebuffer, and then draws the targets. The texture, framebuffer and
 * direct pixel buffer are kept between calls and replaced only when sizes change. destroy frees
 * them along with the shader program and the target list.
 */
package com.tormeria.beautylibrary.yuv;

import android.opengl.GLES20;

import com.tormeria.beautylibrary.opengl.gpuimage.FrameBuffer;
import com.tormeria.beautylibrary.opengl.gpuimage.GlContext;
import com.tormeria.beautylibrary.opengl.gpuimage.GlFilter;
import com.tormeria.beautylibrary.opengl.gpuimage.GlUtil;
import com.tormeria.beautylibrary.opengl.gpuimage.GpuFilterBase;
import com.tormeria.beautylibrary.opengl.gpuimage.ShaderProgram;
import com.tormeria.beautylibrary.manager.ContextManager;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class RgbaUploadFilter extends GpuFilterBase {
    private GlContext glContext;
    private Buffer vertexBuffer = GlUtil.createFloatBuffer(vertexCoords);
    private GlUtil.Rotation rotation = GlUtil.Rotation.kMHGPUImageNoRotation;

    /**
     * Full-screen quad in triangle-strip order: bottom-left, bottom-right, top-left, top-right.
     */
    public static float[] vertexCoords = {
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f};


    protected ByteBuffer pixelBuffer;

    /**
     * Output framebuffer, sized width×height, or height×width when the rotation swaps axes.
     */
    protected FrameBuffer framebuffer;
    /**
     * 纹理索引
     */
    protected int[] textureIds = {0};
    /**
     * 着色器程序
     */
    protected ShaderProgram glProgram;
    /**
     * 对应着色器中的Position属性，顶点坐标
     */
    protected int positionAttrib;
    /**
     * 输入纹理坐标
     */
    protected int texCoordAttrib;
    /**
     * 输入图像纹理
     */
    protected int textureUniform;


    public RgbaUploadFilter(GlContext glContext) {

        (glProgram = new ShaderProgram(
                ContextManager.getInstance().getVertexShader(),
                ContextManager.getInstance().getFragmentShader()
        )).build();

        positionAttrib = glProgram.getAttribLocation("position");
        texCoordAttrib = glProgram.getAttribLocation("inputTextureCoordinate");
        textureUniform = glProgram.getUniformLocation("inputImageTexture");
        glProgram.use();

    }


    /**
     * data must hold at least stride*height*4 bytes of RGBA rows. stride is the row length in
     * pixels, and width is the visible part of each row.
     */
    public void uploadFrame(byte[] data, int width, int height, int stride) {
        int output_width = width;
        int output_height = height;

        // When GlUtil.needsSizeSwap reports that the rotation swaps axes, the output dimensions
        // are exchanged, so a 1280×720 frame gives a 720×1280 framebuffer.
        if (GlUtil.needsSizeSwap(rotation)) {
            output_width = height;
            output_height = width;
        }


        glProgram.use();

        // needCreate becomes true whenever the framebuffer is recreated, and that also forces a
        // new pixel buffer below.
        boolean needCreate = false;
        if (framebuffer != null) {
            needCreate = (output_width != this.framebuffer.width || output_height != this.framebuffer.height);
            if (needCreate) {
                this.framebuffer.destroy();
                this.framebuffer = null;
            }
        }

        if (this.framebuffer == null) {
            needCreate = true;
            this.framebuffer = new FrameBuffer(output_width, output_height);
        }
        this.framebuffer.bind();

        //设置背景色
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        // A zero id means no texture exists yet. The texture is created once, with linear
        // filtering and edge clamping, and reused for later frames.
        if (this.textureIds[0] == 0) {
            GLES20.glGenTextures(1, this.textureIds, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureIds[0]);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);//缩小的过滤
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);//放大的过滤
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);//S轴EDGE超出边界
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);//T轴EDGE超出边界
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }


        // For example, stride 768 and height 720 need 768*720*4 = 2,211,840 bytes. A large enough
        // existing buffer is reused unless the framebuffer was just recreated.
        if (this.pixelBuffer == null || needCreate || this.pixelBuffer.capacity() < stride * height * 4) {
            this.pixelBuffer = ByteBuffer.allocateDirect(stride * height * 4);
        }
        this.pixelBuffer.clear();
        this.pixelBuffer.put(data, 0, stride * height * 4);
        // Rewinding returns the position to zero so glTexImage2D reads the frame from its first
        // byte.
        this.pixelBuffer.rewind();

        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureIds[0]);
        // The whole padded frame, stride×height, is uploaded; the padding is dropped below through
        // the texture coordinates.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA,
                stride, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, this.pixelBuffer);
        GLES20.glUniform1i(this.textureUniform, 2);

        GLES20.glEnableVertexAttribArray(this.positionAttrib);
        GLES20.glEnableVertexAttribArray(this.texCoordAttrib);

        // 只取每行前width个像素
        float[] textureCoord = GlUtil.getTextureCoords(rotation);
        // Each 1.0 horizontal texture coordinate becomes width/stride, so only the first width
        // pixels of every row are sampled. For example, width 720 and stride 768 give 0.9375.
        for (int i = 0; i < textureCoord.length; i += 2) {
            if (textureCoord[i] == 1.0f) {
                textureCoord[i] = (float) width / (float) stride;
            }
        }

        GLES20.glVertexAttribPointer(
                this.positionAttrib, 2,
                GLES20.GL_FLOAT, false,
                0, this.vertexBuffer);
        GLES20.glVertexAttribPointer(this.texCoordAttrib, 2, GLES20.GL_FLOAT,
                false, 0, GlUtil.createFloatBuffer(textureCoord));
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(this.positionAttrib);
        GLES20.glDisableVertexAttribArray(this.texCoordAttrib);

        // The first loop gives every target its size and input framebuffer before any target draws
        // in the second loop.
        for (GlFilter filter : this.getTargets()) {
            filter.onSizeChanged(
                    output_width, output_height
            );
            filter.setInputFramebuffer(this.framebuffer);
        }
        for (GlFilter filter : this.getTargets()) {
            filter.draw();
        }
    }

    public void destroy() {
        clearTargets();
        this.glProgram.destroy();
        if (this.framebuffer != null) {
            this.framebuffer.destroy();
        }
        // Resetting the id to zero keeps a later destroy from deleting the texture twice.
        if (this.textureIds[0] != 0) {
            GLES20.glDeleteTextures(1, this.textureIds, 0);
            this.textureIds[0] = 0;
        }
    }

    /**
     * Takes effect on the next uploadFrame, changing both the output size and the texture
     * coordinates.
     */
    public void setRotation(final GlUtil.Rotation rotation) {
        this.rotation = rotation;
    }


}
