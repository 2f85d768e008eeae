/*
 * Uploads an NV21 frame's Y plane and its interleaved VU plane as two textures, lets the shader
 * convert them to RGB, and then follows the normal node path.
 */
package app.beauty.core.filter.gl.io;

import android.opengl.GLES20;

import java.nio.ByteBuffer;

import app.beauty.core.filter.gl.FilterNode;
import app.beauty.core.filter.gl.GlContext;

/**
 * 输入：NV21数据，Y与VU两个纹理在着色器中转为RGB（BT.601）
 */
public class NV21Filter extends FilterNode {

    public NV21Filter(GlContext context) {
        // In the LUMINANCE_ALPHA texture the first byte of each pair (V) reads as r and the second
        // (U) as a; scale keeps sampling within width, leaving out the padding of stride-wide
        // rows.
        super(context, "uniform sampler2D luminance,vu;uniform float scale;void main(){vec2 p=vec2(uv.x*scale,uv.y);"
                + "float y=1.164*(texture2D(luminance,p).r-0.0625);vec4 c=texture2D(vu,p)-0.5;"
                + "gl_FragColor=vec4(y+1.596*c.r,y-0.392*c.a-0.813*c.r,y+2.017*c.a,1.0);}");
        textures.put("luminance", createTexture());
        textures.put("vu", createTexture());
    }

    public void processFrame(byte[] nv21, int width, int height, int stride) {
        // Alignment 1 accepts rows whose byte length is not a multiple of 4, the GL default.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures.get("luminance"));
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, stride, height, 0,
                GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(nv21, 0, stride * height));
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures.get("vu"));
        // Half width and half height at two bytes per texel, starting after the stride×height luma
        // bytes.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE_ALPHA, stride / 2, height / 2, 0,
                GLES20.GL_LUMINANCE_ALPHA, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(nv21, stride * height, stride * height / 2));
        // E.g. width 3 in a stride-4 row gives scale 0.75, and equal width and stride gives 1.
        setFloats("scale", (float) width / stride);
        // Passes the luminance texture as the input; the shader reads both planes through the
        // luminance and vu samplers.
        onFrame(textures.get("luminance"), width, height);
    }
}
