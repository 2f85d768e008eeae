/*
 * Robolectric shadow of GLES20 that records shader and draw calls into static fields for tests to
 * check, and fills pixel readback with a fixed pattern.
 */
package app.filter;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

/**
 * 测试用GPU：记录uniform（键为名称的hashCode）、纹理坐标、绘制目标与删除的程序；读回第0行绿色，其余白色
 */
@Implements(GLES20.class)
public class GlRecorder extends ShadowGLES20 {

    static final Map<Integer, float[]> uniforms = new HashMap<>();
    static final List<float[]> coords = new ArrayList<>();
    static final Map<Integer, Integer> attachments = new HashMap<>();
    static final List<Integer> drawn = new ArrayList<>();
    /**
     * Holds the last bound framebuffer id, so a framebuffer must be bound before its texture
     * attach and draw are recorded against it.
     */
    static int framebuffer;
    static int deleted;

    @Implementation
    protected static int glGetUniformLocation(int program, String name) {
        // Tests can find a uniform by looking up the hashCode of its name in the uniforms map.
        return name.hashCode();
    }

    @Implementation
    protected static void glUniform1fv(int location, int count, float[] values, int offset) {
        uniforms.put(location, values);
    }

    @Implementation
    protected static void glVertexAttribPointer(int index, int size, int type, boolean normalized, int stride, Buffer buffer) {
        // Only attribute 1 is copied, as 8 floats from the buffer's position; a duplicate is read
        // so the caller's position is unchanged.
        if (index == 1) {
            coords.add(new float[8]);
            ((FloatBuffer) buffer).duplicate().get(coords.get(coords.size() - 1));
        }
    }

    @Implementation
    protected static void glBindFramebuffer(int target, int id) {
        framebuffer = id;
    }

    @Implementation
    protected static void glFramebufferTexture2D(int target, int attachment, int textarget, int texture, int level) {
        attachments.put(framebuffer, texture);
    }

    @Implementation
    protected static void glDrawArrays(int mode, int first, int count) {
        // A draw into a framebuffer with no attached texture records null.
        drawn.add(attachments.get(framebuffer));
    }

    @Implementation
    protected static void glDeleteProgram(int program) {
        deleted++;
    }

    @Implementation
    protected static void glReadPixels(int x, int y, int width, int height, int format, int type, Buffer pixels) {
        // Each pixel is one int at byte offset i*4; for width 2, height 2, offsets 0 and 4 form
        // the first row.
        for (int i = 0; i < width * height; i++) {
            ((ByteBuffer) pixels).putInt(i * 4, i < width ? 0x00ff00ff : 0xffffffff);
        }
    }
}
