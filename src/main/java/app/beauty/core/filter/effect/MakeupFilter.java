/*
 * Blends a material image over each frame: each pixel moves toward the material colour by the
 * material's alpha times strength, and the frame's alpha is kept.
 */
package app.beauty.core.filter.effect;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.beauty.core.data.resource.config.makeup.MaterialConfig;
import app.beauty.core.filter.gl.FilterNode;
import app.beauty.core.filter.gl.GlContext;

/**
 * 彩妆：素材图片按强度叠加在画面上
 */
public class MakeupFilter extends FilterNode {

    public MakeupFilter(GlContext context) {
        super(context, "uniform sampler2D material;uniform float strength;void main(){vec4 c=texture2D(tex,uv);"
                + "vec4 m=texture2D(material,uv);gl_FragColor=vec4(mix(c.rgb,m.rgb,m.a*strength),c.a);}");
    }

    /**
     * null: 无素材
     */
    public void setMaterialConfig(MaterialConfig config) {
        // A null config and an image that fails to decode both leave strength at 0, so the mix
        // factor is 0 and the frame passes unchanged; any earlier material texture stays in
        // textures. E.g. strength 0.6 on an opaque material pixel gives 60% material.
        Bitmap image = config == null ? null : BitmapFactory.decodeFile(config.image);
        if (image != null) {
            images.put("material", image);
        }
        setFloats("strength", image == null ? 0 : config.strength);
    }
}
