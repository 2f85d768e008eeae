/*
 * Pairs a GL framebuffer with a 2D texture as its colour attachment, either wrapping a caller's
 * texture or allocating an empty RGBA one of the given size. The constructor leaves the new
 * framebuffer bound, and release deletes the framebuffer but deletes only a texture the holder
 * allocated itself.
 */
package app.filter;

import android.opengl.GLES20;

import app.beauty.core.filter.gl.FilterNode;

/**
 * 帧缓冲及其纹理
 */
public class FrameHolder {

    public final int[] framebuffer = new int[1];
    public final int texture;
    public final int width;
    public final int height;
    /**
     * True when the constructor allocated the texture; decides whether release deletes it.
     */
    private final boolean own;

    /**
     * texture为0时新建纹理
     */
    public FrameHolder(int texture, int width, int height) {
        // A texture id of 0 requests a new texture.
        this.own = texture == 0;
        if (own) {
            texture = FilterNode.createTexture();
            // Null data allocates width × height RGBA storage without initial contents.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        }
        this.texture = texture;
        this.width = width;
        this.height = height;
        GLES20.glGenFramebuffers(1, framebuffer, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, texture, 0);
    }

    public void release() {
        GLES20.glDeleteFramebuffers(1, framebuffer, 0);
        if (own) {
            GLES20.glDeleteTextures(1, new int[]{texture}, 0);
        }
    }
}
