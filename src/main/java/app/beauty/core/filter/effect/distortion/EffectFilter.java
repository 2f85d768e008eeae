/*
 * Warps the frame around its centre, driven by per-slot flags; slot 0 has no branch and leaves the
 * image as it is.
 */
package app.beauty.core.filter.effect.distortion;

import app.beauty.core.filter.gl.FilterNode;
import app.beauty.core.filter.gl.GlContext;

/**
 * 扭曲：按distortion_name_list的顺序，用标志为1的方式变形画面
 */
public class EffectFilter extends FilterNode {

    public EffectFilter(GlContext context, int mode) {
        // Inside radius 0.5, slot 1 scales the offset by 0.5+r, which magnifies the middle; slot 2
        // then rotates it by (0.5-r)×3 radians, 1.5 at the centre and 0 at the edge.
        super(context, "uniform float distortion[3];void main(){vec2 d=uv-0.5;float r=length(d);"
                + "if(distortion[1]>0.5&&r<0.5){d*=0.5+r;}"
                + "if(distortion[2]>0.5&&r<0.5){float a=(0.5-r)*3.0;d=mat2(cos(a),sin(a),-sin(a),cos(a))*d;}"
                + "gl_FragColor=texture2D(tex,0.5+d);}");
    }

    public void setDistortionFlags(int[] flags) {
        setFlags("distortion", flags);
    }
}
