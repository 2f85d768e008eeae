/*
 * Immutable pair of a material's name and the name of its folder.
 */
package app.beauty.core.data.resource.material.model;

/**
 * 素材名称及其目录
 */
public class MaterialItem {

    public final String name;
    public final String folder;

    public MaterialItem(String name, String folder) {
        this.name = name;
        this.folder = folder;
    }
}
