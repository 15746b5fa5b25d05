/*
 * Converts the upstream RGBA texture on the GPU into a YUV 4:2:0 frame and reads it back into an
 * array the caller supplies. The frame is a full Y plane followed by an interleaved V/U plane at
 * half resolution. The fragment shader packs four output bytes into each RGBA pixel, so
 * width*height*3/2 bytes fit into width × height*3/8 pixels. render reads those pixels with
 * glReadPixels and splits them into the two planes. setFrameData and setInputFramebuffer must run
 * before draw. A ring of bufferCount pixel-pack buffers, created by initBuffers and stepped by
 * advanceIndex, backs a second read path in readPixelsFromPbo.
 */
package com.tormeria.beautylibrary.yuv;

import android.opengl.GLES20;
import android.opengl.GLES30;

import com.tormeria.beautylibrary.opengl.gpuimage.FrameBuffer;
import com.tormeria.beautylibrary.opengl.gpuimage.GlContext;
import com.tormeria.beautylibrary.opengl.gpuimage.GlFilter;
import com.tormeria.beautylibrary.opengl.gpuimage.GlUtil;
import com.tormeria.beautylibrary.opengl.gpuimage.ShaderProgram;
import com.tormeria.beautylibrary.manager.ContextManager;
import com.tormeria.beautylibrary.render.gl.OpenGLJni;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

/**
 * 读出yuv
 */

public class YuvReadFilter implements GlFilter {
    private final String tag = YuvReadFilter.class.getName();
    private GlContext glContext;
    private float[] vertexCoords;
    private float[] textureCoords;
    private float[] cropCoords;

    private Buffer vertexBuffer = GlUtil.createFloatBuffer(GlUtil.squareVertices);

    /**
     * Pixels with texture y below 0.25 each pack four consecutive luma bytes, pixels from 0.25 up
     * to 0.375 each pack two V,U pairs, and all others are zero. For output column c and row r,
     * cPos with shift 4 gives luma source x = 4c mod width and y = 4r + floor(4c/width), which is
     * linear byte 4(r*width+c). At 720×1280, the 320 luma rows hold 921,600 bytes, one per source
     * pixel. Chroma doubles the row and steps two columns, averaging a 2×2 block. The coefficients
     * are BT.601 limited-range.
     */
    public static final String fragmentShader = "" +
            "precision highp float;\n" +
            "precision highp int;\n" +
            "\n" +
            "varying vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "\n" +
            "uniform float width;\n" +
            "uniform float height;\n" +
            "\n" +
            "float cY(float x,float y){\n" +
            "    vec4 c=texture2D(inputImageTexture,vec2(x,y));\n" +
            "    return c.r*0.257+c.g*0.504+c.b*0.098+0.0625;\n" +
            "}\n" +
            "\n" +
            "vec4 cC(float x,float y,float dx,float dy){\n" +
            "    vec4 c0=texture2D(inputImageTexture,vec2(x,y));\n" +
            "    vec4 c1=texture2D(inputImageTexture,vec2(x+dx,y));\n" +
            "    vec4 c2=texture2D(inputImageTexture,vec2(x,y+dy));\n" +
            "    vec4 c3=texture2D(inputImageTexture,vec2(x+dx,y+dy));\n" +
            "    return (c0+c1+c2+c3)/4.;\n" +
            "}\n" +
            "\n" +
            "float cU(float x,float y,float dx,float dy){\n" +
            "    vec4 c=cC(x,y,dx,dy);\n" +
            "    return -0.148*c.r - 0.291*c.g + 0.439*c.b+0.5000;\n" +
            "}\n" +
            "\n" +
            "float cV(float x,float y,float dx,float dy){\n" +
            "    vec4 c=cC(x,y,dx,dy);\n" +
            "    return 0.439*c.r - 0.368*c.g - 0.071*c.b+0.5000;\n" +
            "}\n" +
            "\n" +
            "vec2 cPos(float t,float shiftx,float gy){\n" +
            "    vec2 pos=vec2(floor(width*textureCoordinate.x),floor(height*gy));\n" +
            "    return vec2(mod(pos.x*shiftx,width),(pos.y*shiftx+floor(pos.x*shiftx/width))*t);\n" +
            "}\n" +
            "\n" +
            "vec4 calculateY(){\n" +
            "    vec2 pos=cPos(1.,4.,textureCoordinate.y);\n" +
            "    vec4 oColor=vec4(0);\n" +
            "    float textureYPos=pos.y/height;\n" +
            "    oColor[0]=cY(pos.x/width,textureYPos);\n" +
            "    oColor[1]=cY((pos.x+1.)/width,textureYPos);\n" +
            "    oColor[2]=cY((pos.x+2.)/width,textureYPos);\n" +
            "    oColor[3]=cY((pos.x+3.)/width,textureYPos);\n" +
            "    return oColor;\n" +
            "}\n" +
            "vec4 calculateU(float gy,float dx,float dy){\n" +
            "    vec2 pos=cPos(2.,8.,textureCoordinate.y-gy);\n" +
            "    vec4 oColor=vec4(0);\n" +
            "    float textureYPos=pos.y/height;\n" +
            "    oColor[0]= cU(pos.x/width,textureYPos,dx,dy);\n" +
            "    oColor[1]= cU((pos.x+2.)/width,textureYPos,dx,dy);\n" +
            "    oColor[2]= cU((pos.x+4.)/width,textureYPos,dx,dy);\n" +
            "    oColor[3]= cU((pos.x+6.)/width,textureYPos,dx,dy);\n" +
            "    return oColor;\n" +
            "}\n" +
            "vec4 calculateV(float gy,float dx,float dy){\n" +
            "    vec2 pos=cPos(2.,8.,textureCoordinate.y-gy);\n" +
            "    vec4 oColor=vec4(0);\n" +
            "    float textureYPos=pos.y/height;\n" +
            "    oColor[0]=cV(pos.x/width,textureYPos,dx,dy);\n" +
            "    oColor[1]=cV((pos.x+2.)/width,textureYPos,dx,dy);\n" +
            "    oColor[2]=cV((pos.x+4.)/width,textureYPos,dx,dy);\n" +
            "    oColor[3]=cV((pos.x+6.)/width,textureYPos,dx,dy);\n" +
            "    return oColor;\n" +
            "}\n" +
            "vec4 calculateUV(float dx,float dy){\n" +
            "    vec2 pos=cPos(2.,4.,textureCoordinate.y-0.2500);\n" +
            "    vec4 oColor=vec4(0);\n" +
            "    float textureYPos=pos.y/height;\n" +
            "    oColor[0]= cU(pos.x/width,textureYPos,dx,dy);\n" +
            "    oColor[1]= cV(pos.x/width,textureYPos,dx,dy);\n" +
            "    oColor[2]= cU((pos.x+2.)/width,textureYPos,dx,dy);\n" +
            "    oColor[3]= cV((pos.x+2.)/width,textureYPos,dx,dy);\n" +
            "    return oColor;\n" +
            "}\n" +
            "vec4 calculateVU(float dx,float dy){\n" +
            "    vec2 pos=cPos(2.,4.,textureCoordinate.y-0.2500);\n" +
            "    vec4 oColor=vec4(0);\n" +
            "    float textureYPos=pos.y/height;\n" +
            "    oColor[0]= cV(pos.x/width,textureYPos,dx,dy);\n" +
            "    oColor[1]= cU(pos.x/width,textureYPos,dx,dy);\n" +
            "    oColor[2]= cV((pos.x+2.)/width,textureYPos,dx,dy);\n" +
            "    oColor[3]= cU((pos.x+2.)/width,textureYPos,dx,dy);\n" +
            "    return oColor;\n" +
            "}\n" +
            "void main() {\n" +
            "    if(textureCoordinate.y<0.2500){\n" +
            "        gl_FragColor=calculateY();\n" +
            "    }else if(textureCoordinate.y<0.3750){\n" +
            "        gl_FragColor=calculateVU(1./width,1./height);\n" +
            "    }else{\n" +
            "        gl_FragColor=vec4(0,0,0,0);\n" +
            "    }\n" +
            "}";


    /**
     * Per-buffer slot values, reset to -1 by initBuffers; readPixelsFromPbo returns the one
     * belonging to the buffer it maps.
     */
    private int[] pboSlots;
    private IntBuffer pboIds;
    /**
     * Size of the PBO ring. initBuffers allocates this many buffers and advanceIndex wraps at it,
     * so the value must not change after initBuffers has run.
     */
    public static int bufferCount = 3;
    private int readIndex;
    private int writeIndex;
    /**
     * Bytes in each PBO and in each mapping: width*height*3/2, for example 1,382,400 for 720×1280.
     */
    private int mapSize;


    /**
     * width and height are the image size in pixels that the shader and the reads use; stride is
     * the width of the offscreen framebuffer.
     */
    protected int width, height, stride;

    protected byte[] outputBytes;

    /**
     * 着色器程序
     */
    protected ShaderProgram glProgram;

    protected FrameBuffer outputFramebuffer;
    protected FrameBuffer inputFramebuffer;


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
    private GlUtil.Rotation rotation = GlUtil.Rotation.kMHGPUImageNoRotation;

    /**
     * 每个像素占用字节数
     */
    private final int bytesPerPixel = 4;

    /**
     * readBuffer receives the packed YUV bytes, width*height*3/2 of them, from either read path.
     */
    private ByteBuffer scratchBuffer, readBuffer;

    private int frameCounter;
    private boolean pending = false;
    private boolean initialized;

    /**
     * The program pairs the stock vertex shader with the YUV shader above. The constructor also
     * looks up the width and height uniforms that cPos needs.
     */
    public YuvReadFilter(GlContext glContext) {

        this.glContext = glContext;

        (glProgram = new ShaderProgram(ContextManager.getInstance().getVertexShader(), fragmentShader))
                .build();

        positionAttrib = glProgram.getAttribLocation("position");
        texCoordAttrib = glProgram.getAttribLocation("inputTextureCoordinate");
        textureUniform = glProgram.getUniformLocation("inputImageTexture");
        widthUniform = glProgram.getUniformLocation("width");
        heightUniform = glProgram.getUniformLocation("height");

        glProgram.use();
    }


    /**
     * 从pbo中读出数据，可以替代glReadPixels
     */

    private int readPixelsFromPbo() {
        // The PBO at readIndex is bound as the pack target while OpenGLJni reads the width ×
        // height*3/8 packed rows. Then the PBO at writeIndex is bound, and mapSize bytes of it are
        // mapped and copied into readBuffer.
        GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, pboIds.get(readIndex));
        OpenGLJni.glReadPixels(0, 0, this.width, this.height * 3 / 8, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE);

        GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, pboIds.get(writeIndex));
        int pboSlot = pboSlots[writeIndex];
        byte[] data = OpenGLJni.glMapBufferRange(mapSize);
        System.arraycopy(data, 0, this.readBuffer.array(), 0, this.width * this.height * 3 / 2);
        // A buffer must be unmapped before GL commands may use it again in a later read.
        GLES30.glUnmapBuffer(GLES30.GL_PIXEL_PACK_BUFFER);

        advanceIndex();
        return pboSlot;
    }

    private void advanceIndex() {
        // Unbinding the pack buffer makes the plain glReadPixels in render write to client memory
        // instead of treating its pointer as a PBO offset.
        GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, 0);
        // Both indices step by one modulo bufferCount, so the distance between them stays fixed;
        // with three buffers, index 2 wraps to 0.
        this.readIndex = ((this.readIndex + 1) % bufferCount);
        this.writeIndex = ((this.writeIndex + 1) % bufferCount);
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

        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, inputFramebuffer.textures[0]);

        GLES20.glUniform1i(textureUniform, 2);
        // The shader works in whole pixels, so width and height are passed as pixel counts rather
        // than normalized values.
        GLES20.glUniform1f(widthUniform, this.width);
        GLES20.glUniform1f(heightUniform, this.height);

        GLES20.glEnableVertexAttribArray(positionAttrib);
        GLES20.glEnableVertexAttribArray(texCoordAttrib);

        // 缩放纹理横坐标的右边界
        float[] textureCoord = GlUtil.getTextureCoords(rotation);
        // With the right edge at stride/width, column c of the stride-wide framebuffer samples at
        // c/width. cPos relies on this when it recovers the column as floor(width*x).
        for (int i = 0; i < textureCoord.length; i += 2) {
            if (textureCoord[i] == 1.0f) {
                textureCoord[i] = (float) stride / (float) width;
            }
        }


        GLES20.glVertexAttribPointer(positionAttrib, 2, GLES30.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glVertexAttribPointer(texCoordAttrib, 2, GLES30.GL_FLOAT, false, 0, GlUtil.createFloatBuffer(textureCoord));

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);


        GLES30.glFinish();
        // Reads width × height*3/8 RGBA pixels, which is exactly width*height*3/2 bytes when
        // height is a multiple of 8. At 720×1280 that is 480 rows and 1,382,400 bytes.
        GLES30.glReadPixels(0, 0, this.width, this.height * 3 / 8, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, this.readBuffer);

        // The first width*height bytes are the Y plane and the next width*height/2 are the
        // interleaved V/U plane. outputBytes must therefore hold at least width*height*3/2 bytes.
        System.arraycopy(this.readBuffer.array(), 0, outputBytes, 0, this.width * this.height);
        System.arraycopy(this.readBuffer.array(), this.width * this.height, outputBytes, this.width * this.height,  this.width * this.height / 2);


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
     * Every call resets all slots to -1 and sets mapSize. The buffer objects are generated, each
     * with mapSize bytes of uninitialised storage, only while pboIds is still null.
     */
    private void initBuffers(int width, int height) {
        this.pboSlots = new int[bufferCount];
        for (int i = 0; i < bufferCount; i++) {
            this.pboSlots[i] = -1;
        }

        this.mapSize = width * height * 3 / 2;


        if (this.pboIds != null)
            return;

        this.pboIds = IntBuffer.allocate(bufferCount);
        GLES30.glGenBuffers(bufferCount, this.pboIds);

        for (int i = 0; i < bufferCount; i++) {
            GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, pboIds.get(i));
            GLES30.glBufferData(GLES30.GL_PIXEL_PACK_BUFFER, this.mapSize, null, GLES30.GL_STATIC_READ);
        }

        GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, 0);
    }

    /**
     * Sets the array that render fills and the sizes it uses. The read buffer is replaced only
     * when width*height*3/2 changes; for example, 1920×1080 needs 3,110,400 bytes.
     */
    public void setFrameData(byte[] bytes, int width, int height, int stride) {

        this.outputBytes = bytes;

        this.width = width;
        this.height = height;
        this.stride = stride;


        int readBufferSize = width * height * 3 / 2;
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

    /**
     * Copies the source from position 0 up to its limit into a new heap buffer of equal capacity,
     * then rewinds the source again. The returned copy's position is left just after the copied
     * bytes.
     */
    public ByteBuffer copyBuffer(ByteBuffer buffer) {

        ByteBuffer duplicate = ByteBuffer.allocate(buffer.capacity());
        buffer.rewind();//copy from the beginning
        duplicate.put(buffer);
        buffer.rewind();
        return duplicate;

    }
}
