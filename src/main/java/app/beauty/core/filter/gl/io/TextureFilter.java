/*
 * Entry stage: hands a caller's texture id and size to the usual draw-and-forward path, through
 * the pass-through shader.
 */
package app.beauty.core.filter.gl.io;

import app.beauty.core.filter.gl.FilterNode;
import app.beauty.core.filter.gl.GlContext;

/**
 * 输入：调用方的GL_TEXTURE_2D纹理
 */
public class TextureFilter extends FilterNode {

    public TextureFilter(GlContext context) {
        super(context);
    }

    public void processTexture(int textureId, int width, int height) {
        onFrame(textureId, width, height);
    }
}
