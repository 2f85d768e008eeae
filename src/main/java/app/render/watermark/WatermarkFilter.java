/*
 * Overlays a bitmap at its own pixel size in one corner with alpha blending; pixels outside its
 * rectangle pass unchanged.
 */
package app.render.watermark;

import android.content.Context;
import android.graphics.Bitmap;

import app.beauty.core.filter.gl.FilterNode;
import app.beauty.core.filter.gl.GlContext;
import com.meihu.beautylibrary.bean.WaterAlignEnum;

/**
 * 水印：按原尺寸画在align所指的角上，uv.y为0处是画面顶部（数据第0行）
 */
public class WatermarkFilter extends FilterNode {

    public WatermarkFilter(GlContext context, Context appContext) {
        super(context, "uniform sampler2D mark;uniform float size[2];uniform float corner[2];void main(){vec4 c=texture2D(tex,uv);"
                + "vec2 s=vec2(size[0]*texel[0],size[1]*texel[1]);vec2 p=(uv-vec2(corner[0],corner[1])*(1.0-s))/s;"
                + "if(s.x>0.0&&p==clamp(p,0.0,1.0)){vec4 m=texture2D(mark,p);c.rgb=mix(c.rgb,m.rgb,m.a);}"
                + "gl_FragColor=c;}");
    }

    public void setWatermark(Bitmap bitmap, WaterAlignEnum align) {
        images.put("mark", bitmap);
        setFloats("size", bitmap.getWidth(), bitmap.getHeight());
        // Corner flags come from the name: RIGHT_* sets x to 1 and *_BOTTOM sets y to 1.
        setFloats("corner", align.name().startsWith("RIGHT") ? 1 : 0, align.name().endsWith("BOTTOM") ? 1 : 0);
    }
}
