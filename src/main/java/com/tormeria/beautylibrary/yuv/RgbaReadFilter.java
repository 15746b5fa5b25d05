/*
 * Draws the upstream framebuffer's texture into an offscreen framebuffer using the stock shaders,
 * then reads the result back as tightly packed RGBA bytes into an array the caller supplies.
 * setFrameData gives the target array and the width, height and stride, and sizes the read buffer.
 * setInputFramebuffer gives the source texture. Both must be called before draw, which runs
 * render. The offscreen framebuffer and the read buffer are kept between frames and are
 * reallocated only when the sizes change.
 */
package com.tormeria.beautylibrary.yuv;

import android.opengl.GLES20;

import com.tormeria.beautylibrary.opengl.gpuimage.FrameBuffer;
import com.tormeria.beautylibrary.opengl.gpuimage.GlContext;
import com.tormeria.beautylibrary.opengl.gpuimage.GlFilter;
import com.tormeria.beautylibrary.opengl.gpuimage.GlUtil;
import com.tormeria.beautylibrary.opengl.gpuimage.ShaderProgram;
import com.tormeria.beautylibrary.manager.ContextManager;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class RgbaReadFilter implements GlFilter {
    private GlContext glContext;
    private Buffer vertexBuffer = GlUtil.createFloatBuffer(GlUtil.squareVertices);
    private GlUtil.Rotation rotation = GlUtil.Rotation.kMHGPUImageNoRotation;

    protected FrameBuffer outputFramebuffer;
    protected FrameBuffer inputFramebuffer;

    /**
     * width and height bound the pixel area read back; stride is the width of the offscreen
     * framebuffer, which may be wider than width.
     */
    protected int width, height, stride;

    protected byte[] outputBytes;
    private ByteBuffer readBuffer;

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

    protected int widthUniform;
    protected int heightUniform;


    public RgbaReadFilter(GlContext glContext) {

        this.glContext = glContext;



        (glProgram = new ShaderProgram(
                ContextManager.getInstance().getVertexShader(),
                ContextManager.getInstance().getFragmentShader()
        )).build();

        positionAttrib = glProgram.getAttribLocation("position");
        texCoordAttrib = glProgram.getAttribLocation("inputTextureCoordinate");
        textureUniform = glProgram.getUniformLocation("inputImageTexture");
        glProgram.use();

    }


    protected void render(Buffer vertexBuffer, Buffer textureBuffer) {
        glProgram.use();

        boolean needCreateFramebuffer = false;
        // The framebuffer is kept between frames and rebuilt only when stride or height no longer
        // match its size.
        if (outputFramebuffer != null) {
            needCreateFramebuffer = (stride != outputFramebuffer.width
                    || height != outputFramebuffer.height);
            if (needCreateFramebuffer) {
                outputFramebuffer.destroy();
                outputFramebuffer = null;
            }
        }

        if (outputFramebuffer == null) {
            outputFramebuffer = new FrameBuffer(stride, height);
        }
        outputFramebuffer.bind();

        //设置背景色
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        // The source texture goes on unit 2, and the sampler uniform is pointed at that same unit.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, inputFramebuffer.textures[0]);

        GLES20.glUniform1i(textureUniform, 2);
        GLES20.glUniform1f(widthUniform, this.width);
        GLES20.glUniform1f(heightUniform, this.height);

        GLES20.glEnableVertexAttribArray(positionAttrib);
        GLES20.glEnableVertexAttribArray(texCoordAttrib);

        // 缩放纹理横坐标的右边界
        float[] textureCoord = GlUtil.getTextureCoords(rotation);
        // Each 1.0 horizontal texture coordinate becomes stride/width, so column x of the
        // stride-wide framebuffer samples the source at x/width. The first width columns then hold
        // the image at one texel per pixel. For example, width 720 and stride 768 give a right
        // edge of about 1.0667.
        for (int i = 0; i < textureCoord.length; i += 2) {
            if (textureCoord[i] == 1.0f) {
                textureCoord[i] = (float) stride / (float) width;
            }
        }


        GLES20.glVertexAttribPointer(positionAttrib, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glVertexAttribPointer(texCoordAttrib, 2, GLES20.GL_FLOAT, false, 0, GlUtil.createFloatBuffer(textureCoord));

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);


        // Waits for the draw to complete before the pixels are read from the bound framebuffer.
        GLES20.glFinish();
        GLES20.glReadPixels(0, 0, this.width, this.height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, this.readBuffer);

        // outputBytes must hold at least width*height*4 bytes, or the copy throws
        // IndexOutOfBoundsException.
        System.arraycopy(this.readBuffer.array(), 0, outputBytes, 0, this.width * this.height * 4);


        GLES20.glDisableVertexAttribArray(positionAttrib);
        GLES20.glDisableVertexAttribArray(texCoordAttrib);
    }


    public void release() {
        glProgram.destroy();

        if (outputFramebuffer != null) {
            outputFramebuffer.destroy();
        }

    }


    /**
     * Sets the array that render fills and the sizes it uses. The read buffer is replaced only
     * when width*height*4 changes; for example, 720×1280 needs 3,686,400 bytes.
     */
    public void setFrameData(byte[] bytes, int width, int height, int stride) {

        this.outputBytes = bytes;

        this.width = width;
        this.height = height;
        this.stride = stride;


        int readBufferSize = width * height * 4;
        if (this.readBuffer != null && readBufferSize != this.readBuffer.capacity()) {
            this.readBuffer.clear();
            this.readBuffer = null;
        }

        if (this.readBuffer == null) {
            this.readBuffer = ByteBuffer.allocateDirect(readBufferSize);
        }


    }

    /**
     * The new rotation selects the texture coordinates from the next draw onward.
     */
    public void setRotation(GlUtil.Rotation newRotation) {
        rotation = newRotation;

    }


    /**
     * The size pushed by the upstream filter is not used; render takes its sizes only from
     * setFrameData.
     */
    @Override
    public void onSizeChanged(int width, int height) {


    }

    @Override
    public void setInputFramebuffer(FrameBuffer inputFramebuffer) {
        this.inputFramebuffer = inputFramebuffer;
    }

    @Override
    public void draw() {
        render(vertexBuffer, GlUtil.createFloatBuffer(GlUtil.getTextureCoords(rotation)));
    }

}
