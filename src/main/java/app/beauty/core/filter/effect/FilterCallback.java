/*
 * Colour adjustment stage: twelve integer settings, each divided by 100 into a float uniform,
 * drive one fragment shader that applies them in a fixed order to every input pixel.
 */
package app.beauty.core.filter.effect;

import app.beauty.core.filter.gl.FilterNode;
import app.beauty.core.filter.gl.GlContext;

/**
 * 调色：每项取值/100为uniform，0不改变画面
 */
public class FilterCallback extends FilterNode {

    public FilterCallback(GlContext context) {
        // Order matters: sharpen adds sharpen×2 times the difference from the average of two
        // diagonal neighbours; exposure multiplies by 2^exposure; then come lightness, shadow and
        // highlight lifts weighted by luma, saturation and vibrance as mixes away from grey or the
        // max channel, warmth and tint offsets, hue rotation about the grey axis, vignette and
        // hash grain; the result is clamped to 0..1 and alpha is kept.
        super(context, "uniform float hue,saturation,sharpen,grain,lightness,shadow,vignette,highlight,exposure,warmth,tint,vibrance;"
                + "void main(){vec4 c=texture2D(tex,uv);vec2 d=vec2(texel[0],texel[1]);"
                + "vec3 b=(texture2D(tex,uv+d).rgb+texture2D(tex,uv-d).rgb)*0.5;"
                + "vec3 r=(c.rgb+(c.rgb-b)*sharpen*2.0)*exp2(exposure)+lightness*0.5;"
                + "float l=dot(r,vec3(0.299,0.587,0.114));"
                + "r+=shadow*0.5*(1.0-smoothstep(0.0,0.5,l))+highlight*0.5*smoothstep(0.5,1.0,l);"
                + "r=mix(vec3(l),r,1.0+saturation);"
                + "float m=max(r.r,max(r.g,r.b));r=mix(vec3(m),r,1.0+vibrance*(1.0-m+min(r.r,min(r.g,r.b))));"
                + "r+=vec3(warmth,tint,-warmth)*0.1;"
                + "vec3 k=vec3(0.57735);float a=hue*3.14159;r=r*cos(a)+cross(k,r)*sin(a)+k*dot(k,r)*(1.0-cos(a));"
                + "r*=1.0-vignette*dot(uv-0.5,uv-0.5)*2.0;"
                + "r+=(fract(sin(dot(uv,vec2(12.9898,78.233)))*43758.5453)-0.5)*grain*0.2;"
                + "gl_FragColor=vec4(clamp(r,0.0,1.0),c.a);}");
    }

    public void setHue(int hue) {
        // hue 100 gives 1.0, a rotation of π (180°) around the grey axis; 50 gives 90°.
        setFloats("hue", hue / 100f);
    }

    public void setSaturation(int saturation) {
        setFloats("saturation", saturation / 100f);
    }

    public void setSharpen(int sharpen) {
        setFloats("sharpen", sharpen / 100f);
    }

    public void setGrain(int grain) {
        setFloats("grain", grain / 100f);
    }

    public void setLightness(int lightness) {
        setFloats("lightness", lightness / 100f);
    }

    public void setShadow(int shadow) {
        setFloats("shadow", shadow / 100f);
    }

    public void setVignette(int vignette) {
        setFloats("vignette", vignette / 100f);
    }

    public void setHighlight(int highlight) {
        setFloats("highlight", highlight / 100f);
    }

    public void setExposure(int exposure) {
        // exposure 100 gives 1.0, so exp2 doubles each channel; -100 halves it.
        setFloats("exposure", exposure / 100f);
    }

    public void setWarmth(int warmth) {
        setFloats("warmth", warmth / 100f);
    }

    public void setTint(int tint) {
        setFloats("tint", tint / 100f);
    }

    public void setVibrance(int vibrance) {
        setFloats("vibrance", vibrance / 100f);
    }
}
