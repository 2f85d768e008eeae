/*
 * Final stage that renders straight into a caller's texture, with no listener and no onward
 * targets.
 */
package app.beauty.core.filter.gl.io;

import app.beauty.core.filter.gl.FilterNode;
import app.beauty.core.filter.gl.GlContext;

/**
 * 输出：把每一帧画进目标纹理
 */
public class BlendFilter extends FilterNode {

    public BlendFilter(GlContext context) {
        super(context);
    }

    public void setTargetTexture(int textureId, int width, int height) {
        resize(textureId, width, height);
    }

    @Override
    public void onFrame(int texture, int width, int height) {
        // frame stays null until setTargetTexture, so that call must come before any frame.
        draw(frame, texture);
    }
}
