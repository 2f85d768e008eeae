/*
 * After drawing each frame at the target size, reads it back as RGBA and converts it on the CPU
 * into I420 planes in the caller's array.
 */
package app.beauty.core.filter.gl.io;

import android.opengl.GLES20;

import java.nio.ByteBuffer;

import app.beauty.core.filter.gl.FilterNode;
import app.beauty.core.filter.gl.GlContext;

/**
 * 输出：读回每一帧，按I420（BT.601）写入目标数组
 */
public class I420Filter extends FilterNode {

    private byte[] data;
    private int stride;
    private ByteBuffer pixels;

    public I420Filter(GlContext context) {
        super(context);
    }

    public void setTargetBuffer(byte[] data, int width, int height, int stride) {
        this.data = data;
        this.stride = stride;
        setOutputSize(width, height);
    }

    @Override
    public void onFrame(int texture, int width, int height) {
        super.onFrame(texture, width, height);
        width = frame.width;
        height = frame.height;
        // Reallocated only when the size changes; e.g. 4×4 needs 64 bytes.
        if (pixels == null || pixels.capacity() != width * height * 4) {
            pixels = ByteBuffer.allocate(width * height * 4);
        }
        // Reads the framebuffer left bound by the draw inside super.onFrame.
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        int u = stride * height;
        // Plane offsets follow from the stride: with stride 4 and height 4, U starts at 16 and V
        // at 20.
        int v = u + u / 4;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = (y * width + x) * 4;
                int r = pixels.get(i) & 0xff;
                int g = pixels.get(i + 1) & 0xff;
                int b = pixels.get(i + 2) & 0xff;
                // Integer BT.601 luma: green (0,255,0) gives 144 and white gives 235.
                data[y * stride + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if (x % 2 == 0 && y % 2 == 0) {
                    // Chroma comes from the top-left pixel of each 2×2 block, with a row stride of
                    // stride/2; e.g. green gives U 54 and V 34, and white gives 128 for both.
                    int c = y / 2 * stride / 2 + x / 2;
                    data[u + c] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    data[v + c] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
    }
}
