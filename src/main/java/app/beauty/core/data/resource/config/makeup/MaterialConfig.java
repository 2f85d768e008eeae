/*
 * Plain holder for one makeup material: the image file path and its blend strength.
 */
package app.beauty.core.data.resource.config.makeup;

/**
 * 彩妆素材：图片路径与强度
 */
public class MaterialConfig {

    public String image;
    public float strength;
}
