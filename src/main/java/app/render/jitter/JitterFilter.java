/*
 * Per-slot visual effects. Slot 0 has no branch; slot 1 samples red 0.01 to the right and blue
 * 0.01 to the left; slot 2 blends in 40% of a 1.2× zoom about the centre.
 */
package app.render.jitter;

import app.beauty.core.filter.gl.FilterNode;
import app.beauty.core.filter.gl.GlContext;

/**
 * 特效：按specially_name_list的顺序，画标志为1的效果
 */
public class JitterFilter extends FilterNode {

    public JitterFilter(GlContext context, int mode) {
        super(context, "uniform float special[3];void main(){vec4 c=texture2D(tex,uv);"
                + "if(special[1]>0.5){c.rb=vec2(texture2D(tex,uv+vec2(0.01,0.0)).r,texture2D(tex,uv-vec2(0.01,0.0)).b);}"
                + "if(special[2]>0.5){c=mix(c,texture2D(tex,0.5+(uv-0.5)/1.2),0.4);}"
                + "gl_FragColor=c;}");
    }

    public void setSpecialFlags(int[] flags) {
        setFlags("special", flags);
    }
}
