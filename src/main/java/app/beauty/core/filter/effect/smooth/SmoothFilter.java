/*
 * Skin smoothing: averages a 5×5 grid of samples spaced two texels apart and mixes that blur into
 * the original by level.
 */
package app.beauty.core.filter.effect.smooth;

import app.beauty.core.filter.gl.FilterNode;
import app.beauty.core.filter.gl.GlContext;

/**
 * 磨皮：周围像素的模糊按等级混入
 */
public class SmoothFilter extends FilterNode {

    public SmoothFilter(GlContext context) {
        super(context, "uniform float level;void main(){vec4 c=texture2D(tex,uv);vec3 s=vec3(0.0);"
                + "for(int i=-2;i<=2;i++){for(int j=-2;j<=2;j++){s+=texture2D(tex,uv+vec2(float(i)*texel[0],float(j)*texel[1])*2.0).rgb;}}"
                + "gl_FragColor=vec4(mix(c.rgb,s/25.0,level),c.a);}");
    }

    /**
     * level 0 keeps the frame and 1 replaces it with the blur; 0.6 gives 60% blur.
     */
    public void setSmoothLevel(float level) {
        setFloats("level", level);
    }
}
