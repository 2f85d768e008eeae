/*
 * Base render stage. Each node owns a GL program made from a shared vertex shader and its own
 * fragment body. It draws the input texture over a full-viewport quad into its own framebuffer,
 * then passes that framebuffer's texture to an optional listener and to each added target in
 * order, which is how nodes chain into a pipeline. Uniform values and bitmaps may be set from
 * other threads and take effect at the next draw on the GL thread.
 */
package app.beauty.core.filter.gl;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.filter.FrameHolder;
import media.output.OutputListener;

/**
 * 滤镜节点：用自己的程序把输入纹理画进帧缓冲，再交给每个目标
 */
public class FilterNode implements FilterPipe, FilterInput {

    /**
     * Full-viewport quad in triangle-strip order: bottom-left, bottom-right, top-left, top-right;
     * the rotation coords list texture points in the same corner order.
     */
    private static final FloatBuffer POSITIONS = buffer(new float[]{-1, -1, 1, -1, -1, 1, 1, 1});

    /**
     * uniforms与images可在调用方线程设置，下一帧在GL线程使用
     */
    private final Map<String, float[]> uniforms = new ConcurrentHashMap<>();
    protected final Map<String, Bitmap> images = new ConcurrentHashMap<>();
    /**
     * Texture ids by sampler name, filled at construction or during draw and bound to units 1 and
     * up.
     */
    protected final Map<String, Integer> textures = new HashMap<>();
    private final List<FilterInput> targets = new ArrayList<>();
    /**
     * Created while the object is built, so a GL context must be current then; the test arranges
     * this by building nodes inside queueEvent.
     */
    private final int program = GLES20.glCreateProgram();
    private FloatBuffer coords = buffer(Rotation.RotationMode.kMHGPUImageNoRotation.coords);
    protected FrameHolder frame;
    /**
     * Zero means no fixed output size, so onFrame keeps the incoming size.
     */
    private int outputWidth;
    private int outputHeight;
    private OutputListener listener;

    public FilterNode(GlContext context) {
        this(context, "void main(){gl_FragColor=texture2D(tex,uv);}");
    }

    /**
     * fragment: 片元着色器，uv、tex与texel已声明
     */
    protected FilterNode(GlContext context, String fragment) {
        shader(GLES20.GL_VERTEX_SHADER, "attribute vec4 position;attribute vec2 coord;varying vec2 uv;"
                + "void main(){gl_Position=position;uv=coord;}");
        shader(GLES20.GL_FRAGMENT_SHADER, "precision mediump float;varying vec2 uv;uniform sampler2D tex;uniform float texel[2];" + fragment);
        // Attribute locations only take effect if bound before glLinkProgram; draw relies on
        // position at 0 and coord at 1.
        GLES20.glBindAttribLocation(program, 0, "position");
        GLES20.glBindAttribLocation(program, 1, "coord");
        GLES20.glLinkProgram(program);
    }

    private void shader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        GLES20.glAttachShader(program, shader);
        // Deleting a shader after attaching it only flags it; GL frees it once the program is
        // deleted.
        GLES20.glDeleteShader(shader);
    }

    private static FloatBuffer buffer(float[] values) {
        // GL vertex calls need a direct buffer in native byte order; position is reset to 0 so GL
        // reads from the first value.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * Float.BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    public static int createTexture() {
        int[] texture = new int[1];
        GLES20.glGenTextures(1, texture, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0]);
        // Linear filtering without mipmaps and clamp-to-edge wrapping, which ES 2.0 needs for
        // sizes that are not powers of two; the new texture is left bound on the active unit.
        for (int name : new int[]{GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_TEXTURE_MAG_FILTER}) {
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, name, GLES20.GL_LINEAR);
        }
        for (int name : new int[]{GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_TEXTURE_WRAP_T}) {
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, name, GLES20.GL_CLAMP_TO_EDGE);
        }
        return texture[0];
    }

    @Override
    public void addTarget(FilterInput target) {
        targets.add(target);
    }

    public void setOutputSize(int width, int height) {
        outputWidth = width;
        outputHeight = height;
    }

    public void setRotationMode(Rotation.RotationMode mode) {
        // Takes effect from the next draw.
        coords = buffer(mode.coords);
    }

    public void setOutputListener(OutputListener listener) {
        this.listener = listener;
    }

    protected void setFloats(String name, float... values) {
        // The array is stored as given and sent with glUniform1fv on every later draw, so its
        // length sets how many uniform array elements are written.
        uniforms.put(name, values);
    }

    /**
     * 按列表顺序的开关
     */
    protected void setFlags(String name, int[] flags) {
        // Flags become floats that shaders test against 0.5; e.g. {0,0,1} switches on slot 2 only.
        float[] values = new float[flags.length];
        for (int i = 0; i < flags.length; i++) {
            values[i] = flags[i];
        }
        setFloats(name, values);
    }

    /**
     * 帧缓冲与尺寸或目标纹理不符时重建
     */
    protected FrameHolder resize(int texture, int width, int height) {
        // onFrame passes texture 0, so only a size change rebuilds its frame; BlendFilter passes
        // the caller's texture, so a different target id rebuilds too, and the old holder is
        // released first.
        if (frame == null || frame.width != width || frame.height != height || (texture != 0 && frame.texture != texture)) {
            if (frame != null) {
                frame.release();
            }
            frame = new FrameHolder(texture, width, height);
        }
        return frame;
    }

    @Override
    public void onFrame(int texture, int width, int height) {
        // A fixed output size replaces the incoming one, and the listener and targets receive that
        // size; e.g. a 4×4 input with output 2×2 is drawn at 2×2.
        if (outputWidth > 0) {
            width = outputWidth;
            height = outputHeight;
        }
        draw(resize(0, width, height), texture);
        if (listener != null) {
            listener.onOutput(frame.texture, width, height);
        }
        for (FilterInput target : targets) {
            target.onFrame(frame.texture, width, height);
        }
    }

    protected void draw(FrameHolder out, int texture) {
        // Each pending bitmap is uploaded once into a texture created the first time its name
        // appears, then removed from images, so the texture keeps the picture on later frames
        // until a new bitmap is put under that name.
        for (String name : images.keySet()) {
            if (!textures.containsKey(name)) {
                textures.put(name, createTexture());
            }
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures.get(name));
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, images.remove(name), 0);
        }
        // This framebuffer is left bound when draw returns, and I420Filter's readback relies on
        // that.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, out.framebuffer[0]);
        GLES20.glViewport(0, 0, out.width, out.height);
        GLES20.glUseProgram(program);
        // Recomputed on every draw from the output size; e.g. 4×4 gives 0.25, 0.25, the step
        // shaders use to move one pixel.
        setFloats("texel", 1f / out.width, 1f / out.height);
        // Input goes on unit 0 and named textures on units 1, 2 and so on, in map order; each
        // sampler is told its unit by name, so that order does not matter.
        bind(0, "tex", texture);
        int unit = 1;
        for (Map.Entry<String, Integer> entry : textures.entrySet()) {
            bind(unit++, entry.getKey(), entry.getValue());
        }
        for (Map.Entry<String, float[]> entry : uniforms.entrySet()) {
            // Every stored uniform is sent on each draw; a name the program lacks gives location
            // -1, which GL ignores, and uniforms never set keep 0, their value after linking.
            GLES20.glUniform1fv(GLES20.glGetUniformLocation(program, entry.getKey()), entry.getValue().length, entry.getValue(), 0);
        }
        GLES20.glVertexAttribPointer(0, 2, GLES20.GL_FLOAT, false, 0, POSITIONS);
        GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, 0, coords);
        GLES20.glEnableVertexAttribArray(0);
        GLES20.glEnableVertexAttribArray(1);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    private void bind(int unit, String name, int texture) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, name), unit);
    }

    public void release() {
        destroy();
    }

    public void destroy() {
        // Frees the program, the frame holder and the named textures, which needs the creating GL
        // context to be current.
        GLES20.glDeleteProgram(program);
        if (frame != null) {
            frame.release();
        }
        for (int texture : textures.values()) {
            GLES20.glDeleteTextures(1, new int[]{texture}, 0);
        }
    }
}
