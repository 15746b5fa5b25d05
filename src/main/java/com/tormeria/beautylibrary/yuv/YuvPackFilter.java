/*
 * Converts an RGBA input texture into a packed 4:2:0 YUV byte image (a full luma plane followed by
 * interleaved V/U chroma) by rendering into an offscreen framebuffer whose RGBA channels each
 * carry one output byte, then reading the pixels back into a caller-owned byte array. Callers
 * first run configure to set the sizes and the target array, then onSizeChanged so that initPbo
 * creates two pixel pack buffers, then setInputFramebuffer, then draw, which runs renderFrame. On
 * Android N and later the readback goes through the pack buffers in readPboPixels; on earlier
 * versions it is a plain glReadPixels into yuvBuffer. Every step shares width, height,
 * alignedWidth, yuvBuffer, pboIds and the two PBO indices.
 */
package com.tormeria.beautylibrary.yuv;

import android.opengl.GLES20;
import android.opengl.GLES30;
import android.os.Build;

import com.tormeria.beautylibrary.opengl.gpuimage.FrameBuffer;
import com.tormeria.beautylibrary.opengl.gpuimage.GlContext;
import com.tormeria.beautylibrary.opengl.gpuimage.GlFilter;
import com.tormeria.beautylibrary.opengl.gpuimage.GlUtil;
import com.tormeria.beautylibrary.opengl.gpuimage.GlUtil.Rotation;
import com.tormeria.beautylibrary.opengl.gpuimage.ShaderProgram;
import com.tormeria.beautylibrary.manager.ContextManager;
import com.tormeria.beautylibrary.render.gl.OpenGLJni;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

public class YuvPackFilter implements GlFilter {
    protected int width;
    protected int height;
    /**
     * Caller-supplied array set by configure; renderFrame writes width*height luma bytes and then
     * width*height/2 chroma bytes into it, so it must hold at least width*height*3/2 bytes.
     */
    protected byte[] outputBuffer;
    /**
     * Width of the render target, which may exceed the source width; renderFrame sizes outputFrame
     * with it and stretches the texture coordinates to match.
     */
    protected int alignedWidth;
    /**
     * Fragments in the top quarter of the target (y < 0.25) each pack four luma samples, using the
     * BT.601 limited-range weights. Fragments with y from 0.25 to 0.375 pack V,U,V,U, each
     * averaged over a 2x2 source block. Everything below that is zero. In cPos, a fragment's
     * linear byte index maps back to a source pixel. For example, with width 8 and shiftx 4,
     * column 3 gives 3*4=12, which is x 12 mod 8 = 4 and row offset floor(12/8)=1. The luma
     * fragment therefore reads source row 4*row+1, columns 4 to 7.
     */
    public static final String fragmentShaderSource = "precision highp float;\n" +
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
    protected int positionLocation;
    protected int texCoordLocation;
    protected FrameBuffer inputFrame;
    protected FrameBuffer outputFrame;
    protected int textureLocation;
    protected ShaderProgram program;
    private GlContext glContext;
    private ByteBuffer rgbaBuffer;
    private ByteBuffer yuvBuffer;
    private IntBuffer pboIds;
    /**
     * Bytes per RGBA pixel; used both for the PBO stride and for sizing rgbaBuffer.
     */
    private final int pixelSize = 4;
    private int alignedStride;
    private int pboSize;
    /**
     * readIndex and writeIndex each flip between 0 and 1 in swapPboIndices, choosing which of the
     * two pboIds is read into and which is mapped.
     */
    private int readIndex;
    private int writeIndex;
    /**
     * When set, readPboPixels only issues the read and swaps the indices, and the mapped copy is
     * left for a later frame.
     */
    private boolean skipFirstFrame;
    protected int widthLocation;
    protected int heightLocation;
    private Buffer vertexBuffer = GlUtil.createFloatBuffer(GlUtil.squareVertices);
    private final String className = YuvPackFilter.class.getName();
    private Rotation rotation = Rotation.kMHGPUImageNoRotation;

    @Override
    public void onSizeChanged( int width,  int height) {
        // Has an effect only while pboIds is null, so a size change takes effect only after the
        // PBOs have been released.
        initPbo(width, height);
    }



    @Override
    public void setInputFramebuffer(FrameBuffer frameBuffer) {
        this.inputFrame = frameBuffer;
    }

    @Override
    public void draw() {
        // The rotation's coordinates are rebuilt inside renderFrame, where the x range is widened
        // to alignedWidth.
        renderFrame(vertexBuffer, GlUtil.createFloatBuffer(GlUtil.getTextureCoords(rotation)));
    }
    private void releasePboBuffers() {
        if (pboIds != null) {
            // Setting pboIds to null afterwards keeps a repeated release from deleting the same
            // names twice and lets initPbo run again.
            GLES30.glDeleteBuffers(2, pboIds);
            pboIds = null;
        }
    }

    private void swapPboIndices() {
        // Unbind PBO before swapping
        GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, 0);
        readIndex = (readIndex + 1) % 2;
        writeIndex = (writeIndex + 1) % 2;
    }
    public YuvPackFilter(GlContext glContext) {
        this.glContext = glContext;
        // Builds the program with the shared vertex shader and caches its attribute and uniform
        // locations. Like every GL call here, this needs a current GL context on the calling
        // thread.
        program = new ShaderProgram(ContextManager.getInstance().getVertexShader(),fragmentShaderSource);
        program.build();
        positionLocation = program.getAttribLocation("position");
        texCoordLocation = program.getAttribLocation("inputTextureCoordinate");
        textureLocation =  program.getUniformLocation("inputImageTexture");
        widthLocation =  program.getUniformLocation("width");
        heightLocation =  program.getUniformLocation("height");
        program.use();
    }

    protected void renderFrame(Buffer vertexBuffer, Buffer texBuffer) {
        program.use();

        // Rebuilds the target whenever alignedWidth or height has changed since it was created.
        if (outputFrame != null && (alignedWidth != outputFrame.width  || height != outputFrame.height)) {
            outputFrame.destroy();
            outputFrame = null;
        }

        if(outputFrame == null){
            outputFrame = new FrameBuffer( alignedWidth,  height);
        }

        outputFrame.bind();

        GLES20.glClearColor(0.0f,0.0f,0.0f,0.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // Texture unit 2 must match the value given to the sampler uniform just below.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, inputFrame.textures[0]);
        GLES20.glUniform1i(textureLocation, 2);
        // Source dimensions, not the aligned target width; cPos uses them to turn texture
        // coordinates into pixel indices.
        GLES20.glUniform1f(widthLocation, width);
        GLES20.glUniform1f(heightLocation, height);


        GLES20.glEnableVertexAttribArray(positionLocation);
        GLES20.glEnableVertexAttribArray(texCoordLocation);

        float[] textureCords = GlUtil.getTextureCoords(rotation);

        // Only the x entries (even indices) are changed. A value of 1.0 becomes
        // alignedWidth/width, so across the wider target floor(width*textureCoordinate.x) equals
        // the framebuffer column index. For example, with width 100 and alignedWidth 128 the right
        // edge becomes 1.28.
        for (int i = 0; i < textureCords.length; i +=2) {
            if( textureCords[i] == 1.0f ) {
                textureCords[i] = (float) alignedWidth / (float)width;
            }
        }
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 0, GlUtil.createFloatBuffer(textureCords));

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        // Resets the position and limit so that the readback fills the buffer from index 0.
        yuvBuffer.clear();
        // N and later read through the double-buffered PBOs; older devices read synchronously into
        // yuvBuffer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            readbackToOutput(inputFrame.textures[0]);
        } else {
            // height*3/8 RGBA rows of width pixels give width*height*3/2 bytes, exactly the luma
            // and chroma regions drawn by the shader.
            GLES20.glReadPixels(0, 0, width, height * 3/8, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, yuvBuffer);
        }
        // The luma plane fills the first width*height bytes, and the interleaved chroma follows it
        // in the next width*height/2 bytes.
        System.arraycopy(yuvBuffer.array(), 0, outputBuffer, 0, width * (height ));
        System.arraycopy(yuvBuffer.array(), width * (height), outputBuffer, width * (height ), width * height / 2);
        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(texCoordLocation);
    }

    /**
     * Also deletes PBOs that no readback released, e.g. on the pre-N path.
     */
    public void release() {
        program.destroy();
        releasePboBuffers();
        if (outputFrame != null) {
            outputFrame.destroy();
        }
    }

    private void readbackToOutput(int texture) {
        // readPboPixels copies straight into yuvBuffer and returns null on both of its paths, so
        // the branch below does not run with the shown code.
        ByteBuffer pboData = readPboPixels(texture);

        if (pboData != null) {
            System.arraycopy(pboData.array(), 0, yuvBuffer.array(), 0, width * height * 3/2);
        }

        // The PBOs are deleted after every readback, so the next onSizeChanged call recreates them;
        // initPbo returns early only while pboIds is non-null.
        releasePboBuffers();
    }

    public void initPbo(int width, int height) {
        // Called through onSizeChanged; repeated calls are no-ops until releasePboBuffers clears
        // pboIds.
        if (pboIds != null) return;

        // 计算对齐的stride和PBO大小
        int ALIGNMENT = 128;
        // Rounds the row size up to a multiple of 128 bytes. For example, width 100 gives 400
        // bytes, then (400+127)&~127 = 512.
        alignedStride = ((width * pixelSize + (ALIGNMENT - 1)) & ~(ALIGNMENT - 1));
        // Sized for a full-height RGBA frame, which is larger than the height*3/8 rows that are
        // actually read.
        pboSize = alignedStride * height;

        // 生成两个PBO ID，用于双缓冲区
        pboIds = IntBuffer.allocate(2);
        GLES30.glGenBuffers(2, pboIds);

        // 初始化第一个PBO缓冲区
        GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, pboIds.get(0));
        // Passing null reserves the storage without uploading anything; GL_STATIC_READ hints that
        // the GPU writes the data and the app reads it.
        GLES30.glBufferData(GLES30.GL_PIXEL_PACK_BUFFER, pboSize, null, GLES30.GL_STATIC_READ);

        // 初始化第二个PBO缓冲区
        GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, pboIds.get(1));
        GLES30.glBufferData(GLES30.GL_PIXEL_PACK_BUFFER, pboSize, null, GLES30.GL_STATIC_READ);

        // 解绑PBO
        GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, 0);
    }

    public void configure(byte[] yuvBytes, int width, int height, int alignedWidth) {
        outputBuffer = yuvBytes;
        this.width = width;
        this.height = height;
        this.alignedWidth = alignedWidth;
        // Both are direct buffers sized from the source width; yuvBuffer holds exactly one packed
        // frame of width*height*3/2 bytes.
        rgbaBuffer = ByteBuffer.allocateDirect(this.width * this.height * pixelSize);
        yuvBuffer = ByteBuffer.allocateDirect(this.width * this.height * 3 /2);
    }

    public void setRotation(Rotation rotation) {
        this.rotation = rotation;
    }

    public ByteBuffer copyBuffer(ByteBuffer originalBuffer ) {
        // Copies the original from position 0 to its limit into a new heap buffer of equal
        // capacity. The original is rewound again afterwards, and the copy's position is left at
        // the end of the copied data.
        ByteBuffer newBuffer = ByteBuffer.allocate(originalBuffer.capacity());
        originalBuffer.rewind();
        newBuffer.put(originalBuffer);
        originalBuffer.rewind();
        return newBuffer;
    }

    private ByteBuffer readPboPixels(int texture) {
        ByteBuffer buffer = null;
        int w = width;
        // Same region as the pre-N path: the luma quarter plus the chroma eighth of the target.
        int h = height * 3/8;
        int format =  GLES30.GL_RGBA ;
        int type = GLES30.GL_UNSIGNED_BYTE;
        // 绑定 PBO 读取缓冲区
        GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, pboIds.get(readIndex));

        // Issued while the PBO at readIndex is bound to GL_PIXEL_PACK_BUFFER, so the native read
        // targets that buffer and not a client array.
        OpenGLJni.glReadPixels(0, 0, w, h, format, type);
        // 需要跳过本帧时只交换PBO索引
        if (skipFirstFrame) {
            swapPboIndices();
            skipFirstFrame = false;
            return null;
        }

        // 绑定写入缓冲区并映射内存
        GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, pboIds.get(writeIndex));
        // Maps the whole PBO for reading; glMapBufferRange returns null if mapping fails.
        buffer = (ByteBuffer) GLES30.glMapBufferRange(GLES30.GL_PIXEL_PACK_BUFFER, 0, pboSize, GLES30.GL_MAP_READ_BIT);

        yuvBuffer.position(0);
        // 如果缓冲区成功映射，先读取前8个字节
        if (buffer != null) {
            // Reads the first 8 bytes and then resets the position to 0, so the full copy below
            // still starts at the beginning.
            int maxPeekSize = 8;
            byte[] array = new byte[maxPeekSize];
            buffer.get(array, 0, maxPeekSize);
            buffer.position(0);
        }
        int size = width * height * 3/2;
        byte[] subBuffer = new byte[size];
        // Copies one packed frame of width*height*3/2 bytes. This fits because pboSize is at least
        // width*4*height.
        buffer.get(subBuffer, 0, size);
        // 复制数据到 YUV 缓冲区
        System.arraycopy(subBuffer, 0, yuvBuffer.array(), 0, width * height * 3/2);

        // 解除映射
        GLES30.glUnmapBuffer(GLES30.GL_PIXEL_PACK_BUFFER);
        // Unbinds the PBO and alternates the indices so the next frame uses the other buffer.
        swapPboIndices();

        return null;
    }
}
